/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The latest playlist is kept in a static field shared by all requests. Each step writes its
 * progress to a status field and copies it into private SharedPreferences under "STATUS", so the
 * static query helpers can read it without a service instance. Results leave as default-category
 * broadcasts: loaded, not loaded, expanded, saved, or an error that carries the status name.
 * EXPAND works on the playlist stored by an earlier LOAD or by setCurrentPlaylist, and can go on
 * to save it. CANCEL is acted on in onStartCommand, on the main thread, by flagging and cancelling
 * whichever loader or builder is active.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266497_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance in the process. It is replaced by a successful LOAD or EXPAND and
     * by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy touch it from the main thread while
     * onHandleIntent uses it on the worker thread. The same field holds the reading loader during
     * LOAD and the writing loader during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Builder of the most recent EXPAND. It stays set after the request ends, so later
     * cancellation checks in this instance still see it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set only by a CANCEL intent and never reset, so every later request handled by this instance
     * treats itself as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the status. The static helpers read the preference copy that setStatus
     * writes.
     */
    private volatile PlaylistStatus status;
    
    public Audio266497_PlaylistManager() {
        super("Audio266497_PlaylistManager");
        // Sets only the field and does not call setStatus, so the stored preference keeps whatever
        // status an earlier run left.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the file and accepts it only when its stored timestamp is within buildServerInterval
     * of now. It returns null when the data is stale, missing, unreadable or cancelled, and the
     * status set here tells the caller which case occurred.
     */
    private Playlist loadPlaylist(String filename, long buildServerInterval) {
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taking the time before the read means the time spent reading does not count
                // toward the data's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read sets no status of its own, so status stays LOADING and the
                // method returns null. A failed read sets ERROR_LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default interval of 86400000 and a timestamp 3600000 ms
                    // before now, elapsed is 3600000, so the list is FRESH. A timestamp in the
                    // future makes elapsed negative, which counts as STALE. An interval of zero or
                    // less turns the age check off.
                    long elapsed = now - loader.timestampMillis;
                    if ((buildServerInterval <= 0)
                            || ((elapsed >= 0) && (elapsed <= buildServerInterval))) {
                        // The list is built only after the age check passes, so stale data never
                        // becomes a Playlist.
                        list = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
        return list;
    }
    
    /**
     * Static, so any component with a Context can ask for the status. It returns UNKNOWN when no
     * status was ever stored. valueOf throws if the stored string is not an enum constant name;
     * setStatus stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences = context.getSharedPreferences(
                "com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager", MODE_PRIVATE);
        if ((playlistManagerPreferences != null) && playlistManagerPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Lets other code hand in a playlist, for example before sending EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast. An IOException during the write ends up in the same
     * place because error stays true.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loading loader, so onDestroy and CANCEL now act on this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Cleared only after save returns without throwing.
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent playlistSaved = new Intent();
                    playlistSaved
                            .setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(
                            "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME",
                            filename);
                    
                    // The saved broadcast carries the filename so receivers can tell which file
                    // was written.
                    sendBroadcast(playlistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Sends the filename, which may be null, and no playlist id.
            sendErrorBroadcast(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call that runs after this method returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences playlistManagerPreferences = this.getSharedPreferences(
                "com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor playlistManagerEditor = playlistManagerPreferences.edit();
            if (playlistManagerEditor != null) {
                playlistManagerEditor.putString("STATUS", playlistStatus.name());
                playlistManagerEditor.commit();
            }
        }
    }
    
    /**
     * Reads the status field at send time, so each caller sets the error status first.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent
                .setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            errorIntent.putExtra(
                    "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
    
    /**
     * Reads the stored status, so it reflects the most recent setStatus call in any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio266497_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Also treats EXPANDING as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio266497_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Also treats EXPANDING as saving, because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio266497_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is writing a file, so it is left alone. Only a pending
        // or running reader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                // Sets the state directly. loadPlaylist then sees isCancelled and returns null,
                // and onHandleIntent reports CANCELLED_LOADING.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.action.LOAD".equals(action)) {
                
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent
                        .getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long buildServerInterval = intent
                        .getLongExtra(
                                "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                
                // A missing or empty filename reports ERROR_LOADING without touching the loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, buildServerInterval);
                    // Cancellation wins even if a list was built. The expander check can also
                    // match a builder left over from an earlier EXPAND in this instance.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded
                                    .setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new list. The status
                            // stays FRESH.
                            currentPlaylist = playlist;
                            playlistLoaded
                                    .putExtra(
                                            "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME",
                                            filename);
                            
                            sendBroadcast(playlistLoaded);
                        }
                    } else {
                        // No list and no cancellation. The STATUS extra then holds NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded
                                .setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoaded
                                .putExtra(
                                        "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS",
                                        status.name());
                        playlistNotLoaded
                                .putExtra(
                                        "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME",
                                        filename);
                        
                        sendBroadcast(playlistNotLoaded);
                    }
                }
                
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                
                // EXPANDING is stored first so that isLoading and isSaving both report true while
                // tracks are added.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = Audio266497_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids have to be supplied, because 0 is the fallback when an
                    // extra is missing.
                    int filesResId = intent
                            .getIntExtra(
                                    "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId = intent
                            .getIntExtra(
                                    "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra(
                                    "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving. A null filename leaves the flag as
                    // sent, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent
                            .getBooleanExtra(
                                    "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));
                    
                    Playlist expandedPlaylist = null;
                    
                    // The flag from an earlier CANCEL stops the build before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A new builder takes the current id and title, copies the remaining
                            // metadata, then appends tracks from the four parallel string arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.image = playlist.image;
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A builder cancelled from the main thread overrides any result. Without a
                    // cancellation, a null result falls through to ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded
                                    .setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced by the expanded one, and the
                            // broadcast carries its id.
                            currentPlaylist = expandedPlaylist;
                            playlistExpanded
                                    .putExtra(
                                            "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID",
                                            expandedPlaylist.id);
                            
                            sendBroadcast(playlistExpanded);
                        }
                        // The status then moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING, and a separate save broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
                
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Set again inside savePlaylist; storing it here marks the request as saving from
                // its start.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent
                        .getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist. If none exists, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while
        // another request is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks the active loader cancelled even if it is saving, unlike onDestroy.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which runs onDestroy. The CANCEL intent is still
                // passed to super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
