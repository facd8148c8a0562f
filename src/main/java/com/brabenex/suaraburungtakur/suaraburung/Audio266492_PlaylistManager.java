/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread. A single Playlist is kept in a static field that
 * every instance shares, so LOAD and EXPAND replace it and EXPAND and SAVE read it. Progress is
 * written as a status name to private shared preferences and announced by broadcasts, so other
 * components can follow a job without binding. onHandleIntent dispatches on the intent action, and
 * EXPAND can chain into savePlaylist. CANCEL is acted on in onStartCommand on the main thread,
 * which sets a flag and stops the active loader or builder while the worker is still busy.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.brabenex.suaraburungtakur.suaraburung.Playlist.PlaylistBuilder;
import com.brabenex.suaraburungtakur.suaraburung.Playlist.PlaylistLoader;
import com.brabenex.suaraburungtakur.suaraburung.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266492_PlaylistManager extends IntentService {

	private static Playlist currentPlaylist; // shared by all instances of the service
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set to true only by a CANCEL intent in onStartCommand; LOAD checks it after loading and
	 * EXPAND checks it before building.
	 */
	private volatile boolean cancelled;

	public Audio266492_PlaylistManager() {
		super("Audio266492_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { // package visible
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist current) { // package visible
    	currentPlaylist = current;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough; otherwise it returns null and leaves the reason in status. A cancelled load that did
     * not fail changes no status here, so the caller's cancel check must handle it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The clock is read before loading, so the age is measured from when the request
    			// started, not from when the file finished reading.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
        			long fileAge = now - loader.timestampMillis;
        			// A maxAgeMillis of zero or less turns the age check off. For example, with
        			// maxAge 86400000 and a file written two days ago, fileAge is 172800000, which
        			// is larger, so the result is STALE and null. A timestamp in the future gives
        			// a negative age and is also treated as stale.
        			if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
            			setStatus(PlaylistStatus.STALE);
        			} else {
        				playlist = loader.createPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			}
    			} else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
			} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename, then returns
     * early. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	loader = new PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    	        Intent intent = new Intent();
    	        intent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
    	        sendBroadcast(intent);
    	        return;
			} catch (IOException e) {
				e.printStackTrace();
				// fall thru to error handling code at end of method
			}
    	}
   		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status name goes into the broadcast so receivers can tell which failure or
     * cancellation happened. The filename and playlist-id extras are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet.
     * valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences settings = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
        	Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }

    /**
     * These static checks read the persisted status rather than the instance field, so they work
     * from any Context, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = getStatus(context);
    	return (currentStatus == PlaylistStatus.EXPANDING);
    }

    public void onCreate() {
    	super.onCreate();
    }

    /**
     * A loader that is saving is left running, so destroying the service does not interrupt a
     * write. The loader is cancelled by setting its state field directly.
     */
    public void onDestroy() {
    	// if there is an active loader, cancel it
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		// if there is an active expander, cancel it
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
     * worker may still be in the middle of a job. The CANCEL intent is still passed to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			String action = intent.getAction();
			if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// if there is an active loader, cancel it
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				// if there is an active expander, cancel it
				if (expander != null) {
					expander.cancel();
				}
	       		stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename is rejected before any loader is created.
				if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				} else {
					// If maxAgeMillis is zero or negative, loadPlaylist skips the age check.
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel is checked before the result, so a playlist that did load is
					// discarded if a cancel arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
				        	Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = playlist; // set current before the broadcast goes out
				        	broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
				        	sendBroadcast(broadcastIntent);
						}
					} else {
			        	Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
			        	// or ERROR_LOADING.
			        	broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
			        	broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
			        	sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
	        	String filename = null;
	        	String playlistId = null;
				// The static field is read once into a local, so a later change to it does not
				// affect this expansion.
				Playlist template = currentPlaylist;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
		        	playlistId = template.id;
					// All four resource IDs must be supplied; the default 0 is not a valid
					// resource id, and getStringArray would throw Resources.NotFoundException.
					int filesResID = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null filename passes this test and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (template != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(template.id, template.title);
							if (expander != null) {
		    					String[] files = resources.getStringArray(filesResID);
		    					String[] titles = resources.getStringArray(titlesResID);
		    					String[] descriptions = resources.getStringArray(descriptionsResID);
		    		        	String[] trackTypes = resources.getStringArray(trackTypesResID);
		    		        	// The template's folder, prefix, suffix and source are copied so
		    		        	// the expanded tracks resolve the same way as the template's
		    		        	// tracks.
		    		        	expander.folder = template.folder;
		    		        	expander.suffix = template.suffix;
		    		        	expander.prefix = template.prefix;
		    		        	expander.source = template.source;
		    		        	// The four arrays are passed as parallel lists, with matching
		    		        	// indexes describing the same track.
		    		        	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel made through the builder wins over any playlist it returned.
					if (expander != null && expander.isCancelled() == true) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
				        	Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = playlist;
				        	broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				        	sendBroadcast(broadcastIntent);
						}
						// The save happens after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
				// If no playlist has been loaded or expanded yet, the current playlist is null and
				// this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

}
