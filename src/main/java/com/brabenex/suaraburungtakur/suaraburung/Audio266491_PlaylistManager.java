/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome as a broadcast carrying the status and the filename or playlist id. A load
 * reads a file through a loader and keeps the result only if it is recent enough. An expand
 * rebuilds the current playlist from four string-array resources and can save the result. Results
 * go into a static current playlist that other components read back, and the status is kept both
 * in a field and in private preferences so they can query it. Cancel requests act at once on the
 * main thread through the shared loader, builder and cancelled flag.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio266491_PlaylistManager extends IntentService {
  
  /** Available operations */
  private static final String ACTION_LOAD = "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.action.CANCEL";

  /** Parameters */
  private static final String EXTRA_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS";
  
  /** Broadcast actions */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.ERROR";
  
  /**
   * Static, so it outlives any one service instance while the process lives; load and expand
   * replace it only on success, just before broadcasting.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile, as are the fields below, because onStartCommand and onDestroy run on the main thread
   * while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  private volatile boolean cancelled;

  public Audio266491_PlaylistManager() {
    super("Audio266491_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Reads the status persisted by setStatus, so it works without a running service and returns the
   * last value written, even after the service has stopped. UNKNOWN means nothing was stored; a
   * stored name that is not a constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences name must match the one in setStatus.
    final SharedPreferences prefs = context.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  private void setStatus(final PlaylistStatus value) {
    status = value;
    final SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", value.name());
        // commit writes at once, so readStatus called from elsewhere sees the new value as soon as
        // setStatus returns.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(Audio266491_PlaylistManager.BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells receivers which failure or cancellation caused the error, since every error
    // shares one action.
    broadcastIntent.putExtra(Audio266491_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) broadcastIntent.putExtra(Audio266491_PlaylistManager.EXTRA_FILENAME, filename);
    if (playlistId != null) broadcastIntent.putExtra(Audio266491_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(broadcastIntent);
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Audio266491_PlaylistManager.readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Audio266491_PlaylistManager.readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(final ContextWrapper context) {
    return (Audio266491_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // cancel loader?
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    // cancel builder?
    if (builder != null && (builder.isStarted() || builder.isRunning())) {
      builder.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent i) {
    Intent broadcastIntent;
    if (i != null) {
      final String action = i.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = i.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        final long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancelled load leaves the status at LOADING inside loadPlaylist, so the cancellation
          // is recorded here instead. The builder check also covers a builder cancelled by an
          // earlier request on this instance.
          if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio266491_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending so receivers can fetch the new playlist through
              // getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(Audio266491_PlaylistManager.EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            // A null result that was not cancelled carries the status set by loadPlaylist, such as
            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
            broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio266491_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio266491_PlaylistManager.EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(Audio266491_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // Zero is the default when an extra is missing. All four ids must name string arrays, or
          // getStringArray in expandPlaylist throws.
          final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = i.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off. With a null filename and the flag set,
          // savePlaylist runs and reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          final Playlist expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId,  descriptionsResId, trackTypesResId);
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio266491_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(Audio266491_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              // Saving runs after the EXPANDED broadcast, so receivers first see EXPANDED, then
              // SAVING and finally SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = i.getStringExtra(EXTRA_FILENAME);
        // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
        ;
      }
    }
  }
      
  @Override
  public int onStartCommand(final Intent i, final int flags, final int startId) {
    if (i != null) {
      final String action = i.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is never cleared on this instance, so later expand requests to the same
        // instance fail as cancelled until a new instance is created.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        // stopSelf ends the service, which brings onDestroy and its own cancellation checks.
        stopSelf();
      }
    }
    return super.onStartCommand(i, flags, startId);
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The save loader replaces the loader field, so a cancel request or onDestroy during the
      // save acts on this loader and not on the one from the last load.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(Audio266491_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(Audio266491_PlaylistManager.EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          // An IOException from writing is reported as ERROR_SAVING. The status stays SAVED only
          // when save returns normally.
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
   * records which case applied, except for a cancelled load, which leaves the status unchanged.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the time spent reading does not add to the file's
        // age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.hasFailed())) {
          final long age = now - loader.timestampMillis;
          // A maxAge of zero or less turns off the age check. A negative age means a timestamp in
          // the future and counts as stale. Example: with maxAge 86,400,000 and a file written
          // 90,000,000 ms ago, age exceeds maxAge, so the status becomes STALE and null is
          // returned.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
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

  private Playlist expandPlaylist(final Playlist pl, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
    Playlist playlist;
    // This broadcasts its own error and returns null, so onHandleIntent then also reports. It uses
    // ERROR_EXPANDING unless a cancelled builder from an earlier request is still set. pl.id needs
    // a non-null pl, which onHandleIntent ensures.
    if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, pl.id);
      playlist = null;
    } else if (pl != null) {
      final Resources resources = getResources();
      if (resources != null) {
        // The builder is stored in the field before tracks are added, so a cancel request can
        // reach it while it works.
        builder = new Playlist.PlaylistBuilder(pl.id, pl.title);
        if (builder != null) {
          final String[] files = resources.getStringArray(filesResId);
          final String[] titles = resources.getStringArray(titlesResId);
          final String[] descriptions = resources.getStringArray(descriptionsResId);
          final String[] trackTypes = resources.getStringArray(trackTypesResId);
          // Playlist metadata is copied from the source so the expanded playlist keeps it. Only
          // the track list comes from resources.
          builder.description = pl.description;
          builder.version = pl.version;
          builder.author = pl.author;
          builder.image = pl.image;
          // The four arrays go to addTracks together. Their matching is left to the builder and is
          // not checked here.
          playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
        } else {
          playlist = null;
        }
      } else {
        playlist = null;
      }
    } else {
      playlist = null;
    }
    return playlist;
  }
  
}
