/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in a process-wide static playlist, and each outcome is announced by a
 * broadcast carrying the filename, playlist id or status. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can poll progress
 * through the static helpers without binding to the service. Expanding works on the current
 * playlist, so a load or setPlaylist must come first, and it can save the result afterwards. A
 * CANCEL request is intercepted in onStartCommand on the main thread, where it flags the running
 * loader and builder.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import android.content.Context;

public class Audio266490_PlaylistManager extends IntentService {
    /**
     * Key under which setStatus stores the enum name in the preferences file named below.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager";
    /**
     * Set only by a CANCEL start command and never reset, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Shared across the process. It is replaced after a successful load or expansion and read by
     * getPlaylist and by the SAVE action.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while the
     * worker thread replaces and uses these helpers.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status;
    
    public Audio266490_PlaylistManager()
    {
        super("Audio266490_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the load succeeded and the file is fresh; otherwise it
     * returns null and sets a status saying why. A maxAge of 0 or less turns the age check off,
     * and a timestamp in the future counts as stale. For example, a maxAge of 60000 with a file
     * written 90000 ms earlier gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load leaves the status untouched, so the caller can report
                // CANCELLED_LOADING instead.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestampMillis;
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                if(!playlistLoader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // A missing file gets its own status, separate from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the last status written by any instance of the service, or UNKNOWN if none has been
     * stored yet. valueOf throws if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
        return playlistStatus;
    }
    
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * On success this sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
     * a null or empty filename and an IOException each end as ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows, and
     * a receiver that calls getStatus sees it.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Always carries the current status name; the filename and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
    	// The loader is only stopped while it is not saving
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            // Setting the state is how the worker thread, still inside load or save, sees the
            // stop.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Any building or expanding in progress is cancelled, whatever the status.
        if(playlistExpander != null && (playlistExpander.isBuilding() || playlistExpander.isExpanding()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread one intent at a time and dispatches on the action string; unknown
     * actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
		{
			return;
		}
        String action = intent.getAction();
        if("com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
            // A missing max-age extra falls back to the default given here, and passing 0 turns
            // the age check off.
            long maxAge = intent.getLongExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation takes precedence over the load result, so a playlist produced before
            // the cancel is dropped.
            if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else
            if(loadedPlaylist != null)
            {
                if(loadedPlaylist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                }
            } else
            {
                // A null result without cancellation (stale, not found or unreadable) passes on
                // the status that loadPlaylist set.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notLoadedIntent);
            }
            return;
        }
        if("com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // Expanding needs a playlist from an earlier load or setPlaylist.
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each id must name a string-array resource, because all four are read through
            // getStringArray and passed together to addTracks.
            int filesResId = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            boolean saveAfterExpanding = false;
            Playlist expandedPlaylist;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
            } else
            if(playlist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                	playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if(playlistExpander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // The builder is seeded with the loaded playlist's metadata, so the
                        // expanded copy keeps the same id, title, author, description and version.
                        playlistExpander.title = playlist.title;
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.version = playlist.version;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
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
            String filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
            // Saving afterwards needs both the flag extra and a filename other than the empty
            // string.
            if(!"".equals(filename) && intent.getBooleanExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                saveAfterExpanding = true;
            }
            // A cancel that reached the builder overrides a finished result.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if(expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                if(expandedPlaylist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one before the broadcast is sent,
                    // so receivers that call getPlaylist get the new one.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(expandedIntent);
                }
                if(saveAfterExpanding)
                {
                    // Saving runs within the same worker call, after EXPANDED is stored, and moves
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if("com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.action.SAVE".equals(action))
        {
            // Saves whatever playlist is current; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;
        }
        // The cancel was already applied in onStartCommand, so the queued intent has nothing left
        // to do.
        if("com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.action.CANCEL".equals(action)) {
            return;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches work that is
        // already running instead of waiting behind it in the queue.
        if(intent != null && "com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Stop loading
            }
            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The intent is still passed on, so CANCEL is also queued and later reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
