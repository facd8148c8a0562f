/*
 * A background service that loads a playlist file, expands the in-memory playlist with tracks
 * taken from resource string arrays, or saves it to a file, handling one queued request at a time
 * on the IntentService worker thread. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll progress through the static status
 * helpers without holding the service. Results go out as broadcasts carrying the file name, the
 * status name or the playlist id. The loaded or expanded playlist is kept in a static field shared
 * across the process. Cancel requests are handled in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after loading or expanding.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, or saving a playlist in the background.
 * <p>
 * This service is used to handle various playlist actions, such as loading, expanding, or saving playlists.
 * It runs a separate task in the background for each action upon request.
 */
public class Audio266494_PlaylistManager extends IntentService {


	/**
	 * getStatus and setStatus must use this preferences name and the PROPERTY_STATUS key, or
	 * readers and writers would see different values.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager";
	private static final String PROPERTY_STATUS = "STATUS";
    /**
     * Outgoing broadcast actions; each broadcast is sent with CATEGORY_DEFAULT.
     */
    public static final String ACTION_LOAD_PLAYLIST_COMPLETE = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_LOAD_PLAYLIST_FAILED = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPAND_PLAYLIST_COMPLETE = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_SAVE_PLAYLIST_COMPLETE = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Request actions matched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are used both as request extras and as
     * extras on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS   = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS     		   = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID         = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID         = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * the shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; it supplies EXTRA_STATUS in broadcasts and
	 * decides in onDestroy whether the loader may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance; the expand and save actions read it, and
	 * successful loads and expansions replace it.
	 */
	private static Playlist currentPlaylist;



	/**
	 * Each task replaces these, and they are kept as fields so cancel and destroy can reach the
	 * task that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The status comes from preferences, not from a live service, so a stored LOADING or EXPANDING
	 * stays until another setStatus call overwrites it.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);

		return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);

		return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding (ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);

		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/*
	 *  Read the last status saved in the SharedPreferences
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Returned when no status has been stored yet.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PROPERTY_STATUS)) {
			// valueOf throws if the stored string is not a constant name; setStatus always writes
			// name(), so values it wrote parse back.
			currentStatus = PlaylistStatus.valueOf(settings.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));

		}

		return currentStatus;
	}

	public Audio266494_PlaylistManager() {
		super("Audio266494_PlaylistManager");
	}

    @Override
	public void onCreate () {
		super.onCreate();
	}

    @Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier task is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// has its own cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still passed on and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
	public void onDestroy () {
		// While saving, the loader is left alone so a save in progress is not marked cancelled; a
		// running or pending expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() ||
						loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals (action)) {
				/*
				 *  Try to load/reload the playlist
				 */
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, which is 24 hours; loadPlaylist skips the age check
				// when the value is zero or negative.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// With a null file name, broadcastError omits the file name extra and sends only
				// the ERROR_LOADING status.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// A task counts as cancelled through any of three routes: the service flag,
					// the loader state or the expander state.
					if (!cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {

						Intent broadcastIntent = null;

						// A null playlist covers stale, not-found, failed and internally cancelled
						// loads; the failure broadcast carries the status name so receivers can
						// tell STALE from NOT_FOUND or ERROR_LOADING.
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_LOAD_PLAYLIST_COMPLETE);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								this.sendBroadcast(broadcastIntent);
							}

						} else {
							/*
							 *  Loading failed
							 */
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_LOAD_PLAYLIST_FAILED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							this.sendBroadcast(broadcastIntent);
						}

					} else {
						/*
						 *  Loading should now be assumed to have been cancelled
						 */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				/*
				 *  Try to expand the current playlist with track information taken from
				 *  resource string arrays
				 */
				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot of the static field, so the rest of the task uses one playlist
				// even if the field is reassigned meanwhile.
				final Playlist oldPlaylist = currentPlaylist;

				String playlistId = null;

				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;

				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist newPlaylist = null;
				// Each of the four resource ids falls back to 0 when its extra is missing.
				final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The save flag is read only when the file name is not the empty string; a null
				// name still passes here, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding =
							   (!"".equals(fileName) ?
							   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
							   false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);

				} else if (oldPlaylist != null) {
					final Resources resources = getResources();

					if (resources != null) {
						// The builder is seeded with the old id and title, and the old
						// description, version, author and date are copied, so only the tracks
						// differ in the expanded playlist.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

						if (expander != null) {
							String[] filenames = resources.getStringArray(filenamesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							expander.author = oldPlaylist.author;
							expander.date = oldPlaylist.date;
							newPlaylist = expander.addTracks(
									filenames,
									titles,
									descriptions,
									trackTypes).build();
						}
					}
				}

				/*
				 *  Make sure we exit on cancel
				 */
				if (expander != null && expander.isCancelled()) {
					// This checks the expander after build because cancel() can arrive while
					// addTracks runs; that case takes priority over a non-null result.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (newPlaylist != null) {
					/*
					 *  Replace the current playlist with the expanded version and send a broadcast message
					 */
					this.setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_EXPAND_PLAYLIST_COMPLETE);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// look up the id find the expanded version.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored
						// EXPANDED status does not last.
						savePlaylist(newPlaylist, fileName);
					}

				} else {
					/*
					 *  Expanding unsuccessful somehow; send error broadcast message
					 */
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				/*
				 *  Try to save a playlist
				 */
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; a null playlist or a missing file name
				// ends in ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));



			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/*
	 *  Load a playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so a cancel from onStartCommand can reach this loader during load.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading. Example: with a file timestamp 90,000,000 ms
				// before this moment and a maximum of 86,400,000, the age exceeds the limit, so
				// the status becomes STALE and null is returned. A timestamp in the future gives a
				// negative age and is also STALE.
				final long currentMillisecs = System.currentTimeMillis();

				loader.load(this, fileName);

				// If the load was cancelled, null is returned and the status stays LOADING. If it
				// failed without throwing, null is returned and the status becomes ERROR_LOADING.
				if (!loader.isCancelled() &&
					!loader.hasFailed()) {

					final long fileAgeMillis = currentMillisecs - loader.timestampMillis;

					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);

					} else {
						playlist = loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass and
				// would otherwise be reported as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		return playlist;
	}

	/*
	 *  Save a playlist
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name stops here before any loader is created.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means onDestroy, which sees the SAVING status, leaves this
		// save running.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_SAVE_PLAYLIST_COMPLETE);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				this.sendBroadcast(broadcastIntent);

			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/*
	 *  Broadcast an error message
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so it reports the most recent setStatus value,
		// such as CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.sendBroadcast(intent);
	}

	/*
	 *  Save the status in a SharedPreference
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PROPERTY_STATUS, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the task continues to any broadcast.
				editor.commit();
			}
		}
	}

}
