/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, through onHandleIntent. A CANCEL intent is caught earlier, in onStartCommand on the main
 * thread, where it flags cancellation and marks any running loader or builder cancelled. The
 * resulting playlist is kept in a static field that LOAD and EXPAND replace and that EXPAND and
 * SAVE read, and other classes in the package can reach it through the static accessors. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static helpers
 * can report progress without a service instance. Results go out as broadcasts carrying the file
 * name, the playlist id or the status name.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266499_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives each service instance. It stays null until a LOAD or EXPAND succeeds
     * or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This flag is only ever set to true, by a CANCEL intent. After that, every later LOAD or
     * EXPAND handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. The error and not-loaded broadcasts send its name
     * as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    public Audio266499_PlaylistManager() {
        super("Audio266499_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the file loads without being cancelled or failing and its data
     * is fresh enough. Otherwise it returns null and leaves the reason in status. A maximum age of
     * zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long doRefreshAfterHowManyMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, 
                                    fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a load at time 5000 of data stamped 4000 gives a diff of 1000,
                    // which is fresh under the 86400000 ms default. A timestamp later than now
                    // gives a negative diff, so the data counts as stale unless the age check is
                    // off.
                    long diff = now - loader.timestampMillis;                
                    if(doRefreshAfterHowManyMillis <= 0 || 
                                (diff > -1 && diff <= doRefreshAfterHowManyMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                                    // A stale file builds no playlist, so the method returns null.
                                    setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe) {
                // the playlist file is not present, or has been deleted
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the value that setStatus persisted, so any context can check progress after the
     * service has stopped. It returns UNKNOWN when nothing has been stored yet. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager",
                         ContextWrapper.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                                                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }
    
    /**
     * A null playlist, or a null or empty file name, ends as ERROR_SAVING with an error broadcast.
     * Otherwise the playlist is wrapped in a loader and written, and on success PLAYLIST_SAVED is
     * broadcast with the file name.
     */
    private void savePlaylist(Playlist nonBlankPlaylist, String fileName) {
        if(nonBlankPlaylist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field lets cancellation reach it. onDestroy skips it while
            // the status is SAVING, but a CANCEL intent still marks it cancelled.
            loader = new Playlist.PlaylistLoader(nonBlankPlaylist);
            if(loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    
                    // notify that the playlist was saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }        
    }
    
    /**
     * commit() writes synchronously, so getStatus called from another context sees the new value
     * once this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager",
                         ContextWrapper.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status must be set before this call, because its current name is sent as the reason. The
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks use the persisted status, so they reflect the last recorded step even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Marks an active loader cancelled unless the status is SAVING. An active builder is
        // cancelled whatever the status.
        if(status != PlaylistStatus.SAVING &&
           loader != null &&
           (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null &&
           (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports busy while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
                // hours.
                long doRefreshAfterHowManyMillis = 
                                    intent.getLongExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                                                        86400000L);
                if(fileName != null && !"".equals(fileName)) {
                    Playlist playlist=loadPlaylist(fileName, doRefreshAfterHowManyMillis);
                    // Any one of these cancels the result: the CANCEL flag, a cancelled loader, or
                    // a cancelled builder left from an earlier EXPAND in this instance. The
                    // outcome is then CANCELLED_LOADING even if a playlist was loaded.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && 
                                       (expander == null || !expander.isCancelled())) {
                        // if we have a playlist,
                        // notify that it was loaded
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new one.
                                currentPlaylist=playlist;
                                broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        // or that it wasn't loaded
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason left by loadPlaylist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the current playlist, so a LOAD, or setCurrentPlaylist, must
                // have provided one first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    // The id is captured so that error broadcasts can name the playlist.
                    String playlistId = playlist.id;
                    // resource ids of the arrays to expand the playlist with
                    int filesArrayResId = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = 
                                    intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId =
                                    intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the flag is true and the file name is not empty. A
                    // null file name passes this test and is then rejected by savePlaylist as
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && 
                                intent.getBooleanExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // also, only expand if the thread wasn't already cancelled
                    Playlist expandedPlaylist = null;
                    if(!cancelled && playlist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The new builder takes the current playlist's id and title. Its
                            // description, image, author and date are copied below, and its tracks
                            // come from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = 
                                                resources.getStringArray(
                                                                descriptionsArrayResId);
                                String[] trackTypes = 
                                                resources.getStringArray(
                                                                trackTypesArrayResId);
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.date = playlist.date;
                                expandedPlaylist = 
                                                expander.addTracks(files, 
                                                                titles, 
                                                                descriptions,
                                                                trackTypes).build();
                            }
                        }
                    }
                    else {
                        // The CANCEL flag was already set, so nothing is built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    // This is checked after building because a CANCEL can arrive on the main
                    // thread while addTracks runs, and it marks the builder cancelled.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // if we have a playlist,
                        // notify that it was expanded
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers can read it
                            // at once.
                            currentPlaylist=expandedPlaylist;
                            broadcastIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", 
                                                     expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }                    
                        // if saving the playlist after expanding is required, do so
                        if(saveAfterExpanding) {
                            // The save runs on the same worker thread, so SAVING and then SAVED or
                            // ERROR_SAVING follow EXPANDED.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        // Reached when getResources returned null or build() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }                    
                else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds. A null playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, 
                             intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME"));
            }
            else if("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL can stop work already in
     * progress instead of waiting behind it. The intent is still passed to super, which queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.brabenex.suaraburungtakur.suaraburung.Audio266499.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service. Intents still queued behind the current one are
                // dropped when the service is destroyed.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
