/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A caller starts the service with an ACTION_* intent plus
 * extras, and onHandleIntent sends it to loadPlaylist, the resource-driven expansion or
 * savePlaylist. Each step records progress through updateStatus, which writes both the status
 * field and a private SharedPreferences entry that other components query through readStatus and
 * the is* helpers. The loaded or expanded playlist lives in a static field, so expand and save
 * depend on an earlier load or setCurrentPlaylist. Cancel requests arrive on the main thread in
 * onStartCommand and raise flags that the worker checks around its load and build steps.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the {@link Playlist}
 * modelling the Audio266500 app's audio track collection.
 * <p>
 * It loads, expands and saves the current {@link Playlist} and reports the outcome through broadcasts.
 */
public class Audio266500_PlaylistManager extends IntentService
{
	// Actions
	public static final String   ACTION_LOAD                  = "com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.action.LOAD";
	public static final String   ACTION_EXPAND                = "com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.action.EXPAND";
	public static final String   ACTION_SAVE                  = "com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.action.SAVE";
	public static final String   ACTION_CANCEL                = "com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.action.CANCEL";
	// Broadcast actions
	public static final String   BROADCAST_PLAYLIST_LOADED    = "com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String   BROADCAST_PLAYLIST_NOT_LOADED =
	"com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String   BROADCAST_PLAYLIST_EXPANDED  =
	"com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String   BROADCAST_PLAYLIST_SAVED     =
	"com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String   BROADCAST_ERROR              = "com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.ERROR";
	// Extras
	public static final String   EXTRA_STATUS                 = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS";
	/**
	 * Input for load and save requests, and echoed back on the loaded, not-loaded, saved and error
	 * broadcasts.
	 */
	public static final String   EXTRA_FILENAME               = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by load requests; it defaults to one day, and zero or less turns off the age
	 * check.
	 */
	public static final String   EXTRA_MAX_AGE_MILLISECS      = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only ever written, on the expanded broadcast and on some error broadcasts; incoming intents
	 * are not read for it.
	 */
	public static final String   EXTRA_PLAYLIST_ID            = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Each of the four resource id extras is read with a default of 0, and
	 * Resources.getStringArray throws Resources.NotFoundException for an id that does not exist.
	 */
	public static final String   EXTRA_FILES_RES_ID           = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID";
	public static final String   EXTRA_TITLES_RES_ID          = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID";
	public static final String   EXTRA_DESCRIPTIONS_RES_ID    =
	"com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String   EXTRA_TRACK_TYPES_RES_ID     =
	"com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Takes effect only together with a filename; the save then runs right after the expanded
	 * broadcast.
	 */
	public static final String   EXTRA_SAVE_AFTER_EXPANDING   =
	"com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private static final String                PLAYLIST_MANAGER_SHARED_PREFS_ID = "com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager";

	// Preferences names
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Set only in onStartCommand and never reset, so once set it affects every later load and
	 * expand request handled by this service instance.
	 */
	private volatile     boolean           cancelled;
	/**
	 * Static, so it outlives a single service instance; it is the hand-off point between this
	 * service and its callers.
	 */
	private static       Playlist          currentPlaylist;
	/**
	 * Mirrors the last updateStatus call; onDestroy reads it to spare saves, and broadcastError
	 * copies it into EXTRA_STATUS.
	 */
	private volatile     PlaylistStatus    status           = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so it always refers to the latest loader, which
	 * onDestroy and onStartCommand mark as cancelled.
	 */
	private volatile     Playlist.PlaylistLoader store;

	/**
	 * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Gives UNKNOWN when no status has ever been written; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_ID,Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
			{
				// Read the stored status name, defaulting to UNKNOWN
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist = list;
	}

	/**
	 * EXPANDING also returns true here, as it does in isSaving, because an expand request can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	public Audio266500_PlaylistManager()
	{
		super("Audio266500_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING)
		{
			// Attempt to interrupt the  playlist loader.
			if (store != null)
			{
				// Only a loader that is still running or pending is marked; the worker picks up
				// the mark through isCancelled.
				if (store.isRunning() || store.isPending())
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Attempt to interrupt the playlist builder.
		if (expander != null)
		{
			// The builder is cancelled even during a save, unlike the loader above.
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread, one at a time.
	 *
	 * @param intent The request; may be null if the service is being restarted.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		// A null intent, as on a restart, is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// The status is set before the filename is checked, so isLoading is already true
				// while the request is in progress.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename)))
				{

					// loadPlaylist itself leaves FRESH, STALE, NOT_FOUND, CANCELLED_LOADING or
					// ERROR_LOADING in status.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Obtain the whether the service, the loader or the builder has been cancelled.
					boolean cancellationRequested = cancelled
					                                || ((store != null) && (store.isCancelled()))
					                                || ((expander != null) && (expander.isCancelled()));
					// Cancellation wins over a successful load: the returned playlist is
					// discarded, the status becomes CANCELLED_LOADING, and an error broadcast
					// carrying the filename is sent instead.
					if (cancellationRequested)
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
					{
						if (playlist != null)
						{
							Intent intentPlaylistLoaded = new Intent();
							intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only when a load succeeds; STALE or
							// failed loads leave the previous one in place.
							setCurrentPlaylist(playlist);
							intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentPlaylistLoaded);
						} else
						{
							Intent intentPlaylistNotLoaded = new Intent();
							intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status written by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentPlaylistNotLoaded);
						}
					}
				} else
				{
					// Reached for a null or empty filename, without touching the loader.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is written even when there is no playlist to expand, and it is
				// replaced right away by ERROR_EXPANDING.
				updateStatus(PlaylistStatus.EXPANDING);
				// Works on a local copy of the static field, so a concurrent setCurrentPlaylist
				// does not change the playlist partway through the expansion.
				Playlist expandablePlaylist = currentPlaylist;
				if (expandablePlaylist != null)
				{
					String    playlistID     = expandablePlaylist.id;
					final int filesID        = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesID       = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int typesID        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String    filename       = intent.getStringExtra(EXTRA_FILENAME);
					boolean   saveExpanded   = false;
					// A null filename also passes the empty-string test; savePlaylist then rejects
					// it and reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false))
					{
						saveExpanded = true;
					}
					Playlist expandedPlaylist;
					// A service-level cancel skips the build completely, but the builder check
					// below can still run against an earlier builder.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,expandablePlaylist.id);
						expandedPlaylist = null;
					} else if (expandablePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(expandablePlaylist.id,expandablePlaylist.title);
							if (expander != null)
							{
								// The four arrays are passed to addTracks in this order: files,
								// titles, descriptions, types.
								String[] audioFiles         = resources.getStringArray(filesID);
								String[] audioTitles        = resources.getStringArray(titlesID);
								String[] audioDescriptions  = resources.getStringArray(descriptionsID);
								String[] audioTrackTypesStr = resources.getStringArray(typesID);
								// The metadata of the playlist being expanded is copied onto the
								// builder so the rebuilt playlist keeps it.
								Playlist.PlaylistBuilder builder = expander;
								builder.title = expandablePlaylist.title;
								builder.author = expandablePlaylist.author;
								builder.description = expandablePlaylist.description;
								builder.version = expandablePlaylist.version;
								expandedPlaylist = builder.addTracks(audioFiles,audioTitles,audioDescriptions,audioTrackTypesStr).build();
							} else
							{
								expandedPlaylist = null;
							}
						} else
						{
							expandedPlaylist = null;
						}
					} else
					{
						expandedPlaylist = null;
					}
					// Checks whether the builder itself has been cancelled.
					if ((expander != null) && (expander.isCancelled()))
					{
						// A builder that was cancelled during build takes precedence over whatever
						// build returned.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistID);
					} else if (expandedPlaylist != null)
					{
						// EXPANDED is written before the broadcast; when a save follows, the
						// status then moves on to SAVING and then SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
							sendBroadcast(intentPlaylistExpanded);
						}
						if (saveExpanded)
						{
							// savePlaylist sends its own saved or error broadcast, separate from
							// the expanded one.
							savePlaylist(expandedPlaylist,filename);
						}
					} else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistID);
					}
				} else
				{
					// There is no loaded playlist, so the error broadcast carries neither a
					// filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast from savePlaylist.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles a cancellation request immediately on the main thread before the intent is queued.
	 *
	 * @param intent  The Intent supplied to startService; may be null.
	 * @param flags   Additional data about this start request.
	 * @param startId A unique integer representing this specific request to start.
	 * @return The value returned by the super class implementation.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCELLATION is performed immediately, concurrently and asynchronously.
		final boolean cancelInvocation = intent != null && ACTION_CANCEL.equals(intent.getAction());
		// Runs on the main thread while the worker may be busy, so the flags set here are seen by
		// the request that is currently running.
		if (cancelInvocation)
		{
			cancelled = true;
			if (store != null)
			{
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}

			// stopSelf without a start id asks to stop the whole service whatever is still queued;
			// onDestroy then marks the loader and builder again.
			stopSelf();
		}

		// The cancel intent is still handed to super, so it is queued and later reaches
		// onHandleIntent, where ACTION_CANCEL does nothing.
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Loads a previously saved playlist file.
	 *
	 * @param filename The playlist file name.
	 * @param maxAge   The maximum age of the file (in millisecs); zero or less accepts any age.
	 * @return null, If the playlist couldn't be loaded successfully.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// The age is measured from the moment the request starts, before any file I/O.
				long startTime = System.currentTimeMillis();
				store.load(this,filename);
				// A cancelled or failed load returns null and writes CANCELLED_LOADING or
				// ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed())
				{
					// For example, startTime 100000 and a timestamp of 40000 give an age of 60000,
					// which is FRESH under the one-day default. A timestamp later than startTime
					// gives a negative age, which is STALE unless maxAge is zero or less.
					long playlistAge = startTime - store.timestampMillis;
					if ((maxAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAge)))
					{
						result = store.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				} else
				{
					updateStatus(store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf)
			{
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist savePlaylist, String filename)
	{
		if ((savePlaylist != null) && (filename != null) && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);

			// Replacing store here means onDestroy sees the saver, but onDestroy leaves it alone
			// while the status is SAVING.
			store = new Playlist.PlaylistLoader(savePlaylist);
			if (store == null)
			{
				return;
			}
			try
			{
				store.save(this,filename);

				updateStatus(PlaylistStatus.SAVED);

				// Broadcast to interested registered listeners that playlist has been saved.
				Intent intentPlaylistSaved = new Intent();
				intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				intentPlaylistSaved.putExtra(EXTRA_FILENAME,filename);
				sendBroadcast(intentPlaylistSaved);
				// The return skips the error path below, which handles both invalid arguments and
				// an IOException.
				return;
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	private void updateStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads it straight after this call.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_ID,Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor statusEditor = prefs.edit();
			if (statusEditor != null)
			{
				statusEditor.putString(KEY_STATUS,newStatus.name());
				// commit writes synchronously, so readStatus from other components sees the new
				// value as soon as this returns.
				statusEditor.commit();
			}
		}

	}

	/**
	 * The status extra is taken from the field, so callers run updateStatus before this method.
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intentPlaylistError = new Intent();
		intentPlaylistError.setAction(BROADCAST_ERROR);
		intentPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);
		intentPlaylistError.putExtra(EXTRA_STATUS,status.name());
		if (filename != null)
		{
			intentPlaylistError.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistID != null)
		{
			intentPlaylistError.putExtra(EXTRA_PLAYLIST_ID,playlistID);
		}
		sendBroadcast(intentPlaylistError);
	}
}
