/*
 * Runs playlist load, expand and save jobs in the background, one queued intent at a time, and
 * reports each outcome by broadcast. Each job records its progress as a PlaylistStatus, both in a
 * field and in SharedPreferences, so the static queries can answer from any component. The loaded
 * or expanded playlist is kept in a process-wide static that the save action reads back. A cancel
 * intent is handled on the main thread as it arrives: it sets flags on the running loader or
 * builder, which the worker checks once that step returns.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266496_PlaylistManager extends IntentService {
    /**
     * Preferences file whose PREFS_STATUS entry holds the last status name written by setStatus,
     * so other components can read progress without binding to the service.
     */
    private static final String PREFS_NAME = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    private static final String ACTION_JUST_CANCEL = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE_PLAYLIST = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD_PLAYLIST = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.action.EXPAND";
    
    /**
     * Every broadcast carries CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry EXTRA_STATUS, and
     * most carry the filename or the playlist id when known.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS";
    
    /**
     * Process-wide playlist that the load and expand jobs replace on success and the save action
     * reads.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; broadcastError reads it, so setStatus must run before
     * each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by the cancel action and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Each job replaces the loader; the field lets onStartCommand and onDestroy reach the one now
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after an expand finishes, so a later load also checks whether this builder was
     * cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio266496_PlaylistManager() {
        super("Audio266496_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Falls back to UNKNOWN when nothing has been stored yet; setStatus stores enum names, which
     * valueOf turns back into constants.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != settings) {
            if (settings.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * These three helpers each read the stored status afresh, so they see changes committed by the
     * worker.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread before the intent is queued, which is how a cancel can reach a job
     * already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_JUST_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent matches none of its actions and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Cancels only work that is pending or running when the service is torn down.
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so a save in progress is never flagged as cancelled
        // here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, so LOAD, EXPAND and SAVE requests run one after
     * another in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the maximum age is 86400000 ms, that is 24 hours; loadPlaylist
                // skips the age check when the value is zero or less.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || ("").equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result, so a playlist that finished loading is
                    // dropped if a cancel arrived meanwhile.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status stays FRESH as set by loadPlaylist; the playlist becomes
                            // current before receivers are told.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on the current playlist, so a load or a setCurrentPlaylist call
                // must come first; otherwise it ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist p = currentPlaylist;
                if (p != null) {
                    final String plid = p.id;
                    // The four IDs must name string-array resources read in parallel by addTracks;
                    // a missing extra gives 0, which names no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int namesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so with the flag set the
                    // save runs and fails with ERROR_SAVING; an empty name turns saving off.
                    boolean saveWhenDone =
                        (!("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that came before this job
                    // skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes id and title from its constructor and the other
                            // metadata from the fields below, so the expanded playlist keeps the
                            // original's header.
                            expander = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] names = res.getStringArray(namesResId);
                                final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                final String[] types =
                                    res.getStringArray(typesResId);
                                expander.location = p.location;
                                expander.author = p.author;
                                expander.description = p.description;
                                expander.version = p.version;
                                expandedPlaylist = expander.addTracks(filenames, names,
                                    descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build reports CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers can read it at once.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current when this intent reaches the worker, not when
                // it was sent.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio266496_PlaylistManager.currentPlaylist, filename);
            }
        }
    }
    
    /**
     * Shared by the SAVE action and save-after-expand; a null playlist, null or empty filename
     * gives ERROR_SAVING without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || ("").equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so during a save a cancel reaches this loader and not an
            // earlier one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Only IOException is caught here; SAVED and its broadcast follow only when
                    // save returns normally.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled, and sets the
     * matching status. A failed header without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel arriving during load can set its
        // state.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is read before load, so the time spent reading the file does
                // not count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If load returns cancelled, no status is set here and the caller reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // age of the stored playlist; a negative age means the clock went back
                        long length = (now - loader.timestampMillis);
                        // Example: stored at 1000, now 5000, age 4000; with maxAge 3000 the
                        // playlist is STALE, with 0 it is accepted. A negative age is also STALE.
                        if (maxAge > 0 && (length < 0 || length > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch(FileNotFoundException e) {
                // Caught before IOException, so a missing file reports NOT_FOUND and not
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Updates both copies of the status: the field for this service's broadcasts and the
     * preference for the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so the stored status is updated before any
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are
     * added only when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
