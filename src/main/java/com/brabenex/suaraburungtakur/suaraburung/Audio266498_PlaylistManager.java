/*
 * Runs playlist jobs for one shared static playlist on the IntentService worker thread, one intent
 * at a time. It records each step's status in a private SharedPreferences file, and the static
 * helpers let other components poll that status. LOAD reads a file through Playlist.PlaylistLoader
 * and keeps the playlist only if it is younger than a maximum age. EXPAND rebuilds the current
 * playlist from four string-array resources with Playlist.PlaylistBuilder and can save it
 * afterwards, while SAVE writes the current playlist. Results go out as broadcasts. CANCEL is
 * caught in onStartCommand on the main thread, which flags the service and cancels the loader and
 * builder the worker may be using.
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

public class Audio266498_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; inside this class it is replaced only after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by CANCEL in onStartCommand and never cleared, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; it supplies the STATUS extra of broadcasts, while
     * setStatus also persists it for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder builder;

    public Audio266498_PlaylistManager() {
        super("Audio266498_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on any failure. A cancelled read sets no status here, which leaves the
     * caller's LOADING in place; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestampMillis;
                    // A maxAge of zero or less turns the age check off, and a negative age
                    // (timestamp in the future) is rejected. Example: with maxAge 86400000, a file
                    // stamped 2 hours ago has age 7200000 and is accepted; at 30 hours the age is
                    // 108000000, so the status becomes STALE and null is returned.
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        Playlist playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                }
                else if(this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, giving UNKNOWN if no status
     * was ever stored; valueOf throws IllegalArgumentException for a stored name the enum lacks.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the
     * filename, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees it; while the status is SAVING, onDestroy leaves
            // this loader alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }
            else {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent extra = new Intent();
                    extra.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    extra.addCategory("android.intent.category.DEFAULT");
                    extra.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(extra);
                }
                catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so setStatus has to run first; each call site
     * in this class does that.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent extra = new Intent();
        extra.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.ERROR");
        extra.addCategory("android.intent.category.DEFAULT");
        extra.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            extra.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            extra.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(extra);
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper, not only from inside the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is not cancelled, which lets a save in progress finish; a
        // running builder is cancelled in every status.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.loader != null &&
                    ((this.loader.isPending()) || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each action sets its status before working, so a poller sees
     * LOADING, EXPANDING or SAVING while the job runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        Playlist pl = null;
        String action = intent.getAction();
        if("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, one day.
            long maxAge = intent
                    .getLongExtra(
                            "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);
            if(filename != null && !"".equals(filename)) {
                pl = loadPlaylistFile(filename, maxAge);
                // Success needs no cancel from the service flag, the loader or the builder; the
                // builder may be left over from an earlier EXPAND handled by this instance.
                if(!cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                        (this.builder == null || !this.builder.isCancelled())) {
                    if(pl != null) {
                        if(pl != null) {
                            Intent extra = new Intent();
                            extra.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            extra.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = pl;
                            extra.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(extra);
                        }
                    }
                    else {
                        Intent extra = new Intent();
                        extra.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        extra.addCategory("android.intent.category.DEFAULT");
                        // Here the status is NOT_FOUND, STALE or ERROR_LOADING.
                        extra.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
                        extra.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(extra);
                    }
                }
                else {
                    // Any cancel overrides a loaded result: the playlist is dropped and
                    // CANCELLED_LOADING is reported instead.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if(playlist != null) {
                playlistId = playlist.id;
            }
            // Expanding needs a current playlist, normally from an earlier LOAD or
            // setCurrentPlaylist; without one this reports ERROR_EXPANDING with no playlist id.
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else {
                int titlesRes = intent
                        .getIntExtra(
                                "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                int filesRes = intent
                        .getIntExtra(
                                "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID",
                                0);
                int descriptionsRes = intent
                        .getIntExtra(
                                "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                int trackTypesRes = intent
                        .getIntExtra(
                                "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);

                String filename = intent
                        .getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
                // A null filename passes this check ("".equals(null) is false), and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                // A service cancelled earlier skips the build altogether and reports
                // CANCELLED_EXPANDING.
                if(this.cancelled) {
                    pl = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    // Build the expanded playlist from the track arrays in the resources
                    Resources resources = getResources();
                    if(resources != null) {
                        // Stored in the field so CANCEL or onDestroy can cancel it while addTracks
                        // or build is running.
                        this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if(this.builder != null) {
                            String[] files = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descriptionsRes);
                            String[] trackTypes = resources.getStringArray(trackTypesRes);
                            Playlist.PlaylistBuilder expander = this.builder;
                            // Metadata is carried over from the current playlist, so only the
                            // tracks come from the resource arrays.
                            expander.description = playlist.description;
                            expander.version = playlist.version;
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled build reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if(this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    // EXPANDED is set and broadcast before any save, so with saveAfter the status
                    // then moves on to SAVING and ends at SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if(pl != null) {
                        Intent extra = new Intent();
                        extra.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        extra.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = pl;
                        extra.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        sendBroadcast(extra);
                    }
                    if(saveAfter) {
                        savePlaylist(pl, filename);
                    }
                }
            }
        }
        else if("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again on a valid request, or ERROR_SAVING if there is no
            // current playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
        else if("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.builder != null) {
                    this.builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
