/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker thread
 * and reports each outcome as a broadcast. Requests arrive as intents with ACTION_LOAD,
 * ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL. onHandleIntent handles them one at a time, while
 * onStartCommand catches cancellation on the main thread so it can reach a job that is already
 * running. A loaded or expanded playlist is kept in a static field that other code reads and
 * replaces through getPlaylist and setPlaylist. Each status change goes through setStatus, which
 * persists it to private shared preferences, so the static helpers such as isExpanding can read it
 * without a service instance.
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

public class Audio266495_PlaylistManager extends IntentService {
	public static final String PREFS_NAME = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Shared by all instances. It is replaced by a successful load, a successful expand or
	 * setPlaylist, and it is read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the loader of the most recent load or save. It is volatile because onStartCommand and
	 * onDestroy mark it cancelled on the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL and never cleared. After that, every later load or expand handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status. Broadcasts read it for EXTRA_STATUS, and onDestroy
	 * checks it so that a save is allowed to finish.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status name that setStatus stored and returns UNKNOWN when nothing has been stored
	 * yet. Because it reads preferences, it reflects the last status any instance wrote, even
	 * after that service is gone.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus status = Audio266495_PlaylistManager.getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	/**
	 * True for LOADING or EXPANDING, taken from the persisted status on every call.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus status = Audio266495_PlaylistManager.getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	/**
	 * True for SAVING or EXPANDING, taken from the persisted status on every call.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus status = Audio266495_PlaylistManager.getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio266495_PlaylistManager() {
		super("Audio266495_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write is not cut short. A pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService queues intents behind the one being handled, so cancellation must act
			// here on the main thread, or it would wait until the running job had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Calling stopSelf without a start id stops the service even if intents are still
				// queued, and this leads to onDestroy.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one
				// day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// Load playlist from file and broadcast whether it was loaded.
				if (fileName != null && !"".equals(fileName)) {
					final Playlist loaded = loadPlaylist(fileName, maxAge);

					// The load runs on this worker thread while a cancel can arrive on the main
					// thread, so all three cancel markers are checked after it returns.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Load either succeeded or failed in this (separate) thread.
						if (loaded != null) {
							// Playlist loaded.
							if (loaded != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The shared playlist is replaced only when the load was not
								// cancelled.
								currentPlaylist = loaded;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Playlist failed to load -- it may not have existed
							// yet or there may have been a corruption issue.

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing was returned, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// This overwrites whatever status loadPlaylist set, even FRESH, so a
						// cancelled load never reports success.
						broadcastError(fileName, null);
					}
				}
				else {
					// No fileName specified to load content from.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached when EXTRA_FILENAME is null or empty.
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist and broadcast the result.
				final Playlist base = currentPlaylist;
				if (base != null) {
					final String id = base.id;
					Playlist expanded = null;

					// Callers must supply all four resource ids. The default of 0 is not a valid
					// resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns the save off. A null name leaves the flag as sent,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, base.id);
					}
					else if (base != null) {
						// Build the expanded playlist from the resource arrays.
						final Resources res = this.getResources();
						if (res != null) {
							// A new builder is created for each expand. It is kept in a field so
							// that onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistBuilder(base.id, base.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Id and title go to the constructor. The remaining metadata is
								// copied from the base playlist.
								expander.description = base.description;
								expander.author = base.author;
								expander.category = base.category;
								expander.version = base.version;

								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist that was built but
					// then cancelled is dropped. The id captured earlier identifies the base
					// playlist in the error broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, id);
					}
					else if (expanded != null) {
						// Expanded playlist created successfully.
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {
							// Send broadcast...
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced before the broadcast, so receivers
							// that call getPlaylist see the expanded version.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// The save runs inside the same request. The status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, id);
					}
				}
				else {
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Reached when no playlist has been loaded or set.
					broadcastError((String) null, (String) null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only if the file is no older than maxAgeMillisecs, with status FRESH.
	 * Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged
	 * after a cancelled load.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
		Playlist result = null;

		// The new loader replaces the previous one in the shared field so that cancellation can
		// reach it.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				store.load(this, fileName);

				// A cancelled load leaves the status at LOADING. The caller then sees the cancel
				// flag and sets CANCELLED_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					// Cancelled or error occurred.
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// If maxAgeMillisecs is negative or 0, no need to check file
					// modified time.  If positive, check file modified time and
					// mark the stored playlist stale if it's older than maxAgeMillisecs.
					final long age = now - store.timestampMillis;

					// Example: with a maximum age of 86,400,000 ms and a file written 90,000,000
					// ms ago, the age exceeds the limit, so the status becomes STALE and null is
					// returned. A timestamp in the future gives a negative age, which is also
					// stale. A maximum age of 0 accepts any age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist listToSave, final String fileName) {
		boolean success = false;

		if (listToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader wraps the playlist to be written. Because status is SAVING, onDestroy
			// will not cancel it.
			store = new Playlist.PlaylistLoader(listToSave);
			if (store != null) {
				try {
					store.save(this, fileName);
					// Success is set only after save returns without throwing.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Missing input and a failed write both end here as ERROR_SAVING, with the file name in
		// the error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first so that broadcasts sent right after this call carry the new
		// status.
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the static helpers see the new status before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is always sent. The file name and playlist id are added only when they are
	 * non-null, so receivers must check that they are present.
	 */
	private void broadcastError(final String fileName, final String expandResultsForId) {
		// Send broadcast...
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (expandResultsForId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandResultsForId);
		}

		sendBroadcast(broadcastIntent);
	}
}
