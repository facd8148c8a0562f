/*
 * Runs playlist work in the background: LOAD reads a saved playlist file and checks its age,
 * EXPAND rebuilds the current playlist with tracks from four string-array resources, and SAVE
 * writes the current playlist to a file. Intents are handled one at a time on the IntentService
 * worker thread, while CANCEL is intercepted on the main thread in onStartCommand so it can stop
 * the loader or builder already in progress. The working playlist sits in a static field shared by
 * all three actions, so EXPAND and SAVE act on whatever the last LOAD or EXPAND produced, or what
 * setCurrentPlaylist installed. Each step records its status in private SharedPreferences, which
 * the static getStatus and is* queries read, and outcomes are announced by broadcasts carrying
 * filename, playlist id or status extras.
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
 * Service used to load, expand, and save {@link Playlist}s in the background.
 */
public class Audio266493_PlaylistManager extends IntentService {
	/* (non-Javadoc) @see android.app.Service#onCreate() */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/* (non-Javadoc) @see android.app.Service#onDestroy() */
	@Override
	public void onDestroy() {
		// Cancel progress:
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			// Skipped while the status is SAVING, so a save in progress is left to finish on
			// teardown; a load is cancelled by writing the loader's state field directly.
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread in onHandleIntent;
	 * volatile so the worker sees it without locking. It is set only to true, so it stays set for
	 * the rest of this service instance's life.
	 */
	private volatile boolean canc;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Communicate cancellation attempts directly to the service rather than
		// to the handling thread so it is seen immediately:
		if(intent != null) {
			String action = intent.getAction();
			if("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.action.CANCEL".equals(action)) {
				canc = true;
				// Cancel progress:
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats its own cancellation
				// checks.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent reaches it later and
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc) @see android.app.IntentService#onHandleIntent(android.content.Intent) */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
		// overlap each other; only CANCEL acts concurrently, through onStartCommand.
		if(intent != null) {
			final String action = intent.getAction();
			if("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
				// The default is one day: 24*60*60*1000 = 86,400,000 ms. A value of zero or less
				// turns the age check in loadPlaylist off.
				final long maxAge = intent.getLongExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				if(filename != null && !"".equals(filename)) {
					// Try to load the playlist if it exists:
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If playlist loading was cancelled, stop:
					if(canc || ((playlistFile != null && playlistFile.isCancelled())) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation takes precedence over any result: a playlist returned by
						// loadPlaylist is dropped and currentPlaylist keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							outIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(outIntent);
						}
					}
					else {
						// Unable to load it; let the application know:
						Intent outIntent = new Intent();
						outIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist lets receivers tell cases such as
						// NOT_FOUND, STALE and ERROR_LOADING apart.
						outIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
						outIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(outIntent);
					}
				}
				else {
					// Reached when FILENAME is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared static field once, so a later setCurrentPlaylist call does not
				// change which playlist this expand works on.
				final Playlist workPlaylist = currentPlaylist;
				String playlistId = null;
				if(workPlaylist != null) {
					playlistId = workPlaylist.id;
					// Callers must supply all four resource ids; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					final int filesXmlRes = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesXmlRes = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsXmlRes = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesXmlRes = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
					// A missing FILENAME passes the empty-string test, because "".equals(null) is
					// false, and savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					if(canc) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(workPlaylist != null) {
						final Resources res = getResources();
						if(res != null) {
							// Starts a new builder with the same id and title, copies the header
							// fields across, then appends tracks from the four resource arrays
							// before building.
							playlistExpander = new Playlist.PlaylistBuilder(workPlaylist.id, workPlaylist.title);
							if(playlistExpander != null) {
								final String[] files = res.getStringArray(filesXmlRes);
								final String[] titles = res.getStringArray(titlesXmlRes);
								final String[] descs = res.getStringArray(descsXmlRes);
								final String[] trackTypes = res.getStringArray(trackTypesXmlRes);
								playlistExpander.author = workPlaylist.author;
								playlistExpander.info = workPlaylist.info;
								playlistExpander.description = workPlaylist.description;
								playlistExpander.image = workPlaylist.image;
								playlist = playlistExpander.addTracks(files, titles, descs, trackTypes)
										.build();
							}
						}						
					}
					// If playlist expanding was cancelled, stop:
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workPlaylist.id);
					}
					else {
						// The status is stored before the broadcast goes out, so a receiver
						// calling getStatus sees EXPANDED or ERROR_EXPANDING.
						setStatus(playlist != null ? PlaylistStatus.EXPANDED : PlaylistStatus.ERROR_EXPANDING);
						if(playlist != null) {
							if(playlist != null) {
								Intent outIntent = new Intent();
								outIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								outIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(outIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfter) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							broadcastError(null, workPlaylist.id);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist or the filename is null or empty, savePlaylist
				// goes straight to ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME"));
			}
			else if("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Static so it outlives each service instance, since an IntentService stops once its queue is
	 * empty; LOAD, EXPAND, SAVE and outside callers all share it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * In-memory copy of the status that goes into broadcasts; the static queries read the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or builder
	 * the worker thread is using and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the persisted value, so other components can call this without a service instance;
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", status.name()));
		}
		return status;
	}
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new value.
				editor.commit();
			}
		}
	}
	static boolean isExpanding(ContextWrapper context) { return (getStatus(context) == PlaylistStatus.EXPANDING); }
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio266493_PlaylistManager() {
		super("Audio266493_PlaylistManager");
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// Carries the current status plus whichever of filename and playlist id is non-null;
		// receivers read STATUS to learn which step failed.
		Intent outIntent = new Intent();
		outIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.ERROR");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			outIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			outIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(outIntent);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile == null) { return; }
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent outIntent = new Intent();
				outIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_SAVED");
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(outIntent);
				// Returning here means the error path below runs only on invalid input or an
				// IOException.
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. Cancelled
	 * reads leave the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				// now is taken before the read, so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// the limit and the status becomes STALE. A timestamp in the future gives a
					// negative age, which also counts as stale unless the check is off.
					long age = now - playlistFile.timestampMillis;
					if(maxAgeMilliseconds <= 0
							|| (age >= 0 && age <= maxAgeMilliseconds))
					{
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return playlist;
	}
}
