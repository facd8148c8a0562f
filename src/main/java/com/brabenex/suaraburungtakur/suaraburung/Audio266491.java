/*
 * An Android screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService. It mirrors the service's state in a control bar with play and pause, a seek bar,
 * elapsed and total time, and shuffle and repeat indicators. The playlist is either built straight
 * from resource arrays or loaded, expanded and saved by Audio266491_PlaylistManager, which answers
 * through broadcasts. The activity, its PlaylistAdapter and the service can end up sharing one
 * Playlist object, while the shuffle and repeat modes live in SharedPreferences. Binding and
 * receiver registration happen in onStart and are undone in onStop, and track context menus lead
 * to permission flows, sharing and a track-info dialog.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import android.media.AudioManager;

/**
 * The adapter reports row taps through onTrackSelected and builds row menus through
 * onCreateTrackContextMenu. The control bar buttons all route to onClick, because onCreate
 * registers this activity as their listener.
 */
public class Audio266491 extends AndromoActivity implements View.OnClickListener,
                                                              PlaylistAdapter.OnTrackSelectedListener,
                                                              PlaylistAdapter.OnTrackContextMenuListener {
   
   /**
    * Legacy managed-dialog ids that go through showDialog, onCreateDialog and onPrepareDialog. Id
    * 2 is the finished track-info dialog and id 3 (2 + 1) is the progress dialog shown while the
    * info is fetched.
    */
   static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
   static final int GETTING_TRACK_INFO_DIALOG_ID = SHOW_TRACK_INFO_DIALOG_ID + 1;
   
   /**
    * Shared by every instance, and used only by isParentReachable.
    */
   private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
   
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   private static boolean isFirstRun = true;
   /**
    * -1 means not yet resolved. onCreate replaces it with AppLabels.getLabelResId, and the share
    * actions pass it to AppLabels.getLabel to build their fallback text.
    */
   int themeColor = -1;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
    * instance state and re-applied in onCreate, and it is compared with R.string.no_track before a
    * stopped player blanks the title.
    */
   private String statusText;
   /**
    * Looked up lazily. playTrack and onStop reset it to null, so the next updateSeekBar fetches
    * the title again from the service.
    */
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;
   /**
    * When true, the next service connection or refreshPlaylistAdapter starts track 0 and then
    * clears the flag.
    */
   private boolean pendingTrackScroll;
   
   /**
    * Set only when the menu keeps its refresh entry. showRefreshButton and hideRefreshButton swap
    * its action view between a progress spinner and the normal icon.
    */
   private MenuItem refreshMenuItem;
   
   /**
    * This screen's list. onServiceConnected may replace it with the service's own instance when
    * both describe the same playlist, and PlaylistManagerReceiver replaces it with a loaded or
    * expanded list.
    */
   private Playlist playlist;
   
   /**
    * Set by playerConnection and cleared in onDestroy. Most methods check it for null, because the
    * bind completes asynchronously after onStart.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set when cacheConnection connects. CacheSyncTask and the download, cancel and delete menu
    * actions use it directly when present; otherwise the download and delete actions fall back to
    * intents.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private CacheMap cacheHelper;
   private CacheSyncTask cacheSyncTask;
   /**
    * -1 means no request is waiting. Together with pendingTrackPosition it carries a set-as-sound
    * request across the permission prompt or the system write-settings screen and back.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackPosition = -1;
   
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private boolean playlistExpandable;
   private Toast toast = null;
   /**
    * Tint for active controls. applyToolbarColors replaces it, and it keeps its initial value only
    * until then.
    */
   private int accentColor = -536870913;
   /**
    * Tint for the shuffle and repeat indicators when their mode is off. applyToolbarColors
    * replaces it.
    */
   private int inactiveColor = -536870913;
   private int swatchColor;
   /**
    * True from onServiceConnected until onStop or onServiceDisconnected. playTrack binds only
    * while it is false.
    */
   private boolean serviceBound = false;
   /**
    * Marks a bind that has been issued and not yet undone, so that onStart and playTrack do not
    * bind twice. onStop resets it along with serviceBound.
    */
   private boolean serviceStartRequested = false;
   private boolean cacheBound;
   /**
    * These flags decide which entries onCreateTrackContextMenu adds and whether
    * onContextItemSelected acts on them. shareOptionEnabled controls the toolbar share action
    * instead.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareOptionEnabled = true;
   private boolean blinkOn = false;
   /**
    * Created during field initialisation on the thread that builds the activity. showTrackInfo and
    * the asset error path post to it so their dialog work runs there.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Each run flips the elapsed-time view between visible and invisible. start is called when the
    * service reports Paused, and stop is called, with the view forced visible, on Playing,
    * Preparing and Stopped.
    */
   private BlinkController blinkController = new BlinkController(new Runnable() {
      public final void run() {
         if (Audio266491.this.currentTimeView != null) {
            if (Audio266491.this.blinkOn) {
               Audio266491.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio266491.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio266491.this.blinkOn = !Audio266491.this.blinkOn;
         }

      }
   });
   
   /**
    * Reads the service position into the seek bar and the elapsed-time label, and reschedules
    * itself after 1000 ms only while the service is playing. The loop therefore ends on pause or
    * stop, and updateSeekBar starts it again. A position of -1 means the service has none, and the
    * label then shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      public final void run() {
         if (Audio266491.this.audioService != null) {
            if (Audio266491.this.seekBar != null) {
               int position = Audio266491.this.audioService.getCurrentPosition();
               if (position != -1) {
                  Audio266491.this.seekBar.setProgress(position);
                  Audio266491.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio266491.this.seekBar.setProgress(position);
                  Audio266491.this.setCurrentTime("0:00");
               }

               if (Audio266491.this.audioService.isPlaying()) {
                  Audio266491.this.seekBar.postDelayed(this, 1000L);
               }
            }
         }

      }
   };
   
   /**
    * The binder is expected to be a ServiceBinder, whose serviceReference yields the AudioService.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio266491.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         Audio266491.this.serviceBound = true;
         Audio266491.this.updateSeekBar();
         // A service that is already paused when the activity binds starts the blinking elapsed
         // time straight away, without waiting for a broadcast.
         if (Audio266491.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
               && Audio266491.this.blinkController != null) {
            Audio266491.this.blinkController.start();
         }

         // The playlist is reconciled in three ways. If the service holds a non-empty list equal
         // to ours, ours is replaced by the service's instance so both share one current index and
         // state. If the service holds nothing or an empty list, ours is handed over. If it holds
         // a different list, both keep their own.
         if (Audio266491.this.playlist != null && Audio266491.this.audioService != null) {
            Playlist servicePlaylist = Audio266491.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (Audio266491.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio266491.this.playlist = servicePlaylist;
                  // The error count is reset and autoplay turned off so that the handover alone
                  // does not start playback.
                  Audio266491.this.audioService.errorCount = 0;
                  Audio266491.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio266491.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio266491.this.audioService.setPlaylist(Audio266491.this.playlist);
               Audio266491.this.audioService.errorCount = 0;
               Audio266491.this.audioService.setAutoPlay(false);
            }

            if (Audio266491.this.pendingTrackScroll) {
               Audio266491.this.playTrack(0);
               Audio266491.this.pendingTrackScroll = false;
            }

         }

         // The indicators are repainted now because getShuffleMode and getRepeatMode can fall back
         // to the service's modes.
         Audio266491.this.updateShuffleIndicator(Audio266491.this.getShuffleMode());
         Audio266491.this.updateRepeatIndicator(Audio266491.this.getRepeatMode());
      }

      // Clearing serviceBound makes a later playTrack bind again instead of only refreshing the
      // seek bar.
      public final void onServiceDisconnected(ComponentName name) {
         Audio266491.this.serviceBound = false;
      }
   };
   
   /**
    * Once connected, it asks the cache service for this screen's cache file. Disconnecting drops
    * cacheHelper along with the bound flag.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio266491.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         Audio266491.this.cacheBound = true;
         Audio266491.this.audioCacheService.requestCacheFile("Audio266491_cache.dat");
      }

      public final void onServiceDisconnected(ComponentName name) {
         Audio266491.this.cacheBound = false;
         Audio266491.this.cacheHelper = null;
      }
   };
   
   /**
    * Background pass that reconciles the cache service's per-URL records with the files on disk
    * and with the player's current track. It returns true when any record changed, and
    * onPostExecute then redraws the list. It reads the activity's fields directly through the
    * activity reference.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Audio266491 activity;

      protected final void onCancelled() {
      }

      protected final Boolean doInBackground(Void... params) {
         boolean changed;
         // Without a playlist or a cache service the pass changes nothing and returns false.
         if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
            // With a player, stale play marks are corrected as well. Without one, only the on-disk
            // check runs.
            if (this.activity.audioService != null) {
               boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem currentItem;
               // When the service plays another list, a placeholder item is used as the comparison
               // target for isSameTrackAs.
               if (isCurrentPlaylist) {
                  currentItem = this.activity.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               int count = this.activity.playlist.size();
               changed = false;
               // The loop also stops once the task is cancelled, which onStop does.
               for (int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrentItem = item.isSameTrackAs(currentItem);
                     if (this.activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        // A download marked complete whose file is gone is no longer complete
                        if (cacheItem.complete && !(cacheEnabled && this.activity.isCachedFileOnDisk(url))) {
                           this.activity.audioCacheService.setCached(url, false);
                           changed = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // Queued records start downloading when auto-download is on, but only for
                        // cacheable items that are not live streams.
                        if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.streamType.isLiveStream()) {
                              this.activity.audioCacheService.downloadItem(item.uri, false, false);
                           }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                              && (!isCurrentPlaylist || !isCurrentItem)) {
                           this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track takes its mark from the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused. A stopped current track keeps whatever
                     // mark it had.
                     if (isCurrentPlaylist && isCurrentItem) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               int count = this.activity.playlist.size();
               changed = false;
               for (int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = this.activity.playlist.getItem(index);
                  if (item != null) {
                     String url = item.uri;
                     if (this.activity.audioCacheService.hasItem(url)
                           && this.activity.audioCacheService.getItem(url).complete
                           && !(cacheEnabled && this.activity.isCachedFileOnDisk(url))) {
                        this.activity.audioCacheService.setCached(url, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            if (this.activity.playlist != null) {
               AudioCacheService service = this.activity.audioCacheService;
            }
            changed = false;
         }

         return new Boolean(changed);
      }

      /**
       * The list is redrawn only when the pass was not cancelled and actually changed a record.
       */
      protected final void onPostExecute(Boolean result) {
         if (!this.isCancelled() && result && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * These texts make up the track-info dialog. onSaveInstanceState stores them and onCreate
    * restores them, so the dialog can be rebuilt after recreation.
    */
   String trackInfoShoutcast;
   String trackInfoDescription;
   private View trackInfoDialogView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;
   /**
    * Vertical scroll of the dialog's description. It is captured in onSaveInstanceState and
    * re-applied by a post in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Set when showRefreshButton runs before the options menu exists, so that onCreateOptionsMenu
    * shows the spinner once the menu is built.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh entry in the options menu. onCreate sets it for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is meant to be visible. Its OK button and cancel listener clear it.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info is being fetched. It is saved as a Parcelable, and onCreate uses it to see
    * that a fetch was under way.
    */
   AudioItem pendingTrackItem;
   /**
    * Running fetch. It is cancelled by the progress dialog's cancel listener and by onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URL compared by isNewErrorHtml. A live stream whose URL equals it skips the metadata fetch.
    * It is volatile so a write on one thread is seen by reads on others.
    */
   volatile String lastBadHtml;


   /**
    * Builds the share text for an item. Title T, no album, artist A and year Y give "T (A, Y)",
    * and a shareable URL is appended after a space. Without a title only the URI is used, and a
    * null item or one with no URI gives "". The result is always wrapped in the
    * R.string.listening_to format.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlaying;
      if (item != null) {
         nowPlaying = item.title;
         if (nowPlaying != null && nowPlaying.length() > 0) {
            String albumName = item.album;
            String artistName = item.artist;
            String releaseYear = item.year;
            boolean hasAlbumName;
            if (albumName != null && albumName.length() > 0) {
               hasAlbumName = true;
            } else {
               hasAlbumName = false;
            }

            boolean hasArtistName;
            if (artistName != null && artistName.length() > 0) {
               hasArtistName = true;
            } else {
               hasArtistName = false;
            }

            boolean hasReleaseYear;
            if (releaseYear != null && releaseYear.length() > 0) {
               hasReleaseYear = true;
            } else {
               hasReleaseYear = false;
            }

            // The brackets appear only when at least one of album, artist and year is present, and
            // the parts are joined with ", " in that order.
            if (hasAlbumName || hasArtistName || hasReleaseYear) {
               String text = nowPlaying + " (";
               if (hasAlbumName) {
                  text = text + albumName;
                  if (hasArtistName) {
                     text = text + ", " + artistName;
                  }

                  if (hasReleaseYear) {
                     text = text + ", " + releaseYear;
                  }
               } else if (hasArtistName) {
                  text = text + artistName;
                  if (hasReleaseYear) {
                     text = text + ", " + releaseYear;
                  }
               } else if (hasReleaseYear) {
                  text = text + releaseYear;
               }

               nowPlaying = text + ")";
            }

            if (item.hasShareableUrl()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying = nowPlaying + " ";
               }

               nowPlaying = nowPlaying + item.uri;
            }
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               nowPlaying = item.uri;
            } else {
               nowPlaying = "";
            }
         }
      } else {
         nowPlaying = "";
      }

      return this.getString(R.string.listening_to, nowPlaying);
   }

   /**
    * Second step of setting a sound: ensures write-external-storage permission, then calls
    * setAsSound. Permission types 1, 2 and 3 map to sound types 1, 2 and 4, the codes
    * getSoundTypeName knows as ringtone, notification and alarm. The type doubles as the
    * permission request code, so onRequestPermissionsResult can apply the same mapping.
    */
   private void requestWriteStorageForSound(int permissionType, int position) {
      this.pendingPermissionType = permissionType;
      this.pendingTrackPosition = position;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // When the platform asks for a rationale, the confirm dialog is shown first, and the
         // system request is made only after OK.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Negative, any
                  // other button and cancel all drop the pending request.
                  case -2:
                     Audio266491.this.pendingPermissionType = -1;
                     Audio266491.this.pendingTrackPosition = -1;
                     break;
                  case -1:
                     ActivityCompat.requestPermissions(Audio266491.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio266491.this.pendingPermissionType);
                     break;
                  default:
                     Audio266491.this.pendingPermissionType = -1;
                     Audio266491.this.pendingTrackPosition = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog) {
                  Audio266491.this.pendingPermissionType = -1;
                  Audio266491.this.pendingTrackPosition = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
         }
      } else {
         // Permission is already held, so the sound is set at once. For example, alarm request
         // type 3 becomes setAsSound(position, 4).
         switch(permissionType) {
         case 1:
            this.setAsSound(position, 1);
            break;
         case 2:
            this.setAsSound(position, 2);
            break;
         case 3:
            this.setAsSound(position, 4);
         }

         this.pendingPermissionType = -1;
         this.pendingTrackPosition = -1;
      }

   }

   /**
    * Negative positions are ignored. The getEventName and title calls have no effect on playback.
    */
   @Override
   public final void onTrackSelected(int position) {
      if (position >= 0) {
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Asks the playlist manager to load the saved JSON playlist, passing the maximum age it may
    * have. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
    * PlaylistManagerReceiver turns the latter into an expansion.
    */
   private void loadPlaylistIfStale(long maxAgeMillis) {
      Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.action.LOAD", (Uri)null, this, Audio266491_PlaylistManager.class);
      intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266491_playlist.json");
      intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * The fetch is over: drops the task and the pending item, so a restart does not fetch again.
    */
   void resetTrackInfo() {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
   }

   /**
    * Newly fetched info opens dialog 2 at its top; onPrepareDialog fills the views.
    */
   void populateTrackInfoViews() {
      this.trackInfoScrollY = 0;
   }

   /**
    * Completion path for a fetch, and it may be reached from a background callback. It clears the
    * fetch state at once, then posts the UI work to handler. The posted work removes the progress
    * dialog, builds the dialog texts and shows dialog 2.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            public final void run() {
               Audio266491.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               // A result counts as real only when it is non-null and not the TrackInfo2.empty()
               // instance, compared by reference.
               if (info != null && info != TrackInfo2.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     // A stream's current song title goes below the item title, separated by two
                     // line separators.
                     Audio266491.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                  } else {
                     Audio266491.this.trackInfoTitle = item.title;
                  }

                  String status;
                  if (info.online != 0) {
                     status = Audio266491.this.getString(R.string.metadata_status_online);
                  } else {
                     status = Audio266491.this.getString(R.string.metadata_status_offline);
                  }

                  // The stream block is built from five lines: online or offline status, current
                  // and unique listeners, peak listeners, maximum listeners and bitrate, each from
                  // a formatted string resource.
                  Audio266491.this.trackInfoShoutcast = status + lineSeparator + Audio266491.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + Audio266491.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + Audio266491.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + Audio266491.this.getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  Audio266491.this.trackInfoTitle = item.title;
                  Audio266491.this.trackInfoShoutcast = "";
               }

               // Artist, album and year are blanked, so onPrepareDialog hides those sections for
               // results built here.
               Audio266491.this.trackInfoArtist = "";
               Audio266491.this.trackInfoAlbum = "";
               Audio266491.this.trackInfoYear = "";
               Audio266491.this.trackInfoDescription = item.description;
               Audio266491.this.trackInfoScrollY = 0;
               Audio266491.this.showingTrackInfo = true;
               Audio266491.this.showDialog(SHOW_TRACK_INFO_DIALOG_ID);
               Audio266491.this.isNewErrorHtml(item.uri);
            }
         });
      }

   }

   /**
    * SHUFFLE only changes the tint to the accent colour. The other modes restore the shuffle
    * drawable and use the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         switch(mode) {
         case SEQUENTIAL:
            shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies the mode to our playlist and, when the service holds a different playlist object, to
    * the service's as well. Our list is shuffled first, and the service's list is shuffled only
    * when its order no longer matches ours. When both fields point at one instance, the orders
    * already match and no second shuffle happens.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            boolean needsShuffle;
            if (this.playlist != null) {
               needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
            } else {
               needsShuffle = true;
            }

            if (needsShuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(mode);
      // The mode is stored under PLAYLIST_MODE in a shared preferences file. getShuffleMode reads
      // it back, so the stored value is what every later read sees. commit writes synchronously.
      SharedPreferences preferences = this.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS get the accent tint, and OFF
    * gets the inactive tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         switch(mode) {
         case OFF:
            repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // The SRC_IN filter set on the next line replaces this one.
            repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * The service gets the mode first, then our playlist field and the indicator. The mode is
    * stored under REPEAT_MODE in the same preferences file that getRepeatMode reads.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * One click listener serves both buttons and tells them apart by its which argument. The cancel
    * listener covers back presses and taps outside the dialog.
    */
   private void showConfirmDialog(String alertText, DialogInterface.OnClickListener okCancel, DialogInterface.OnCancelListener cancel) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(alertText).setPositiveButton(android.R.string.ok, okCancel).setNegativeButton(android.R.string.cancel, okCancel).setOnCancelListener(cancel).create().show();
   }

   /**
    * Pause shows only while playing this activity's list. The other button is GONE, so only one
    * of the two buttons takes space.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if (playing && this.isPlayingThisPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True only for a non-null URL that differs from lastBadHtml. With lastBadHtml null, any
    * non-null URL is new, and a null URL is never new.
    */
   private boolean isNewErrorHtml(String url) {
      boolean isNew;
      if (url != null && !url.equals(this.lastBadHtml)) {
         isNew = true;
      } else {
         isNew = false;
      }

      return isNew;
   }

   /**
    * First step of setting a sound when the app may not change system settings. After confirmation
    * it opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
    * onActivityResult continues with requestWriteStorageForSound once access is granted.
    */
   private void requestWriteSettingsForSound(int permissionType, int position) {
      this.pendingPermissionType = permissionType;
      this.pendingTrackPosition = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audio266491.this.pendingPermissionType = -1;
               Audio266491.this.pendingTrackPosition = -1;
               break;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.brabenex.suaraburungtakur.suaraburung"));
               Audio266491.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio266491.this.pendingPermissionType = -1;
               Audio266491.this.pendingTrackPosition = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         public final void onCancel(DialogInterface dialog) {
            Audio266491.this.pendingPermissionType = -1;
            Audio266491.this.pendingTrackPosition = -1;
         }
      });
   }

   /**
    * A single Toast is reused, so a new message replaces the text of one still on screen instead
    * of queueing. Null or empty messages show nothing.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * An argument of -1 derives the accent from the toolbar theme's primary text colour; any other
    * value is used as the accent. The inactive tint is the theme's secondary text colour, with the
    * accent as the fallback argument. Playback controls, times and title get the accent, while the
    * shuffle and repeat indicators get the inactive tint until their update methods run.
    */
   private void applyToolbarColors(int color) {
      if (color == -1) {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         this.accentColor = color;
      }

      this.inactiveColor = this.accentColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
      }

      ImageView play = (ImageView)this.findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView)this.findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView)this.findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(this.accentColor);
      }

      TextView currentTime = (TextView)this.findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.accentColor);
      }

      ImageView prev = (ImageView)this.findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = (ImageView)this.findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView)this.findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(this.accentColor);
      }

   }

   /**
    * Final step of the set-as-sound flow. External storage must be mounted, the index valid and
    * the item not a live stream. The work is then handed to SetRingtoneService with the item, the
    * playlist folder and the sound type.
    */
   private void setAsSound(int position, int soundType) {
      String storageState = Environment.getExternalStorageState();
      // The literal matches Environment.MEDIA_MOUNTED.
      if ("mounted".equals(storageState)) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            } else {
               item = null;
            }

            if (item != null) {
               if (item.streamType.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               } else if (this.hasCellularPhone() || soundType != 1) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }

   }

   private void setTotalTime(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Selects the position in our playlist, then starts it through the service's play action with
    * the index as TRACK_INDEX. The service gets our playlist, a reset error count and autoplay
    * off. Without a connected service only the selection changes. The item is read from the
    * adapter, so a position the adapter cannot resolve does nothing more.
    */
   private void playTrack(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if (adapter != null) {
         item = (AudioItem)adapter.getItem(position);
      } else {
         item = null;
      }

      if (item != null) {
         if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            // The same intent, with the service's own class, is later used for bindService when no
            // binding exists.
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service.
            this.titleView = null;
            // serviceStartRequested stops onStart from binding a second time while this bind is
            // pending.
            if (!this.serviceBound) {
               this.serviceStartRequested = true;
               this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
               this.updateSeekBar();
            }
         }

      }
   }

   private void setCurrentTime(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio266491_activity_title);
   }

   private static String getEventName() {
      // Always returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared ParentChecker with the key "material".
      return parentResolver.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the return from the write-settings screen. If access is now granted and a
    * request is still pending, the flow continues with the storage permission step; otherwise the
    * pending request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingPermissionType != -1 && this.pendingTrackPosition != -1) {
               this.requestWriteStorageForSound(this.pendingPermissionType, this.pendingTrackPosition);
            }
         } else {
            this.pendingPermissionType = -1;
            this.pendingTrackPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Routes the control bar buttons. Play, pause and stop are sent to the service as intents
    * carrying its own action names. Previous and next go to the service only while it holds this
    * playlist; otherwise they just move our selection and redraw the list. The shuffle and repeat
    * indicators cycle their modes and show a toast.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.errorCount = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int trackIndex;
               if (this.playlist != null) {
                  // Play resumes at the playlist's current index, or index 0 without a playlist,
                  // and passes player type 0.
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through ONE_TRACK, ALL_TRACKS, OFF and back to ONE_TRACK.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            }
         }
      }

   }

   /**
    * Each entry's group id names the action and its item id carries the row position, so
    * onContextItemSelected can act without other state. Group 6 is track info, 1 ringtone, 2
    * notification, 3 alarm and 4 share. Nothing is added for an invalid index.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry needs both its flag and a device with telephony.
         if (this.ringtoneMenuEnabled && this.hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

      }
   }

   /**
    * Dispatches row menu actions by group id, using the item id as the playlist position. An item
    * id of -1 and unknown groups go to the superclass. Every known group reports the item as
    * handled, even when its action is skipped.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      boolean handled;
      if (itemId != -1) {
         switch(menuItem.getGroupId()) {
         case 1:
            // Groups 1 to 3 first need write-settings access, asked for through
            // requestWriteSettingsForSound, and then storage permission through
            // requestWriteStorageForSound.
            if (this.ringtoneMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestWriteStorageForSound(1, itemId);
                  break;
               }
               this.requestWriteSettingsForSound(1, itemId);
            }
            break;
         case 2:
            if (this.notificationMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestWriteStorageForSound(2, itemId);
                  break;
               }
               this.requestWriteSettingsForSound(2, itemId);
            }
            break;
         case 3:
            if (this.alarmMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestWriteStorageForSound(3, itemId);
                  break;
               }
               this.requestWriteSettingsForSound(3, itemId);
            }
            break;
         case 4:
            if (this.shareMenuEnabled) {
               Intent intent;
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(itemId);
                  if (item != null) {
                     String text = this.buildNowPlayingText(item);
                     // An empty share text falls back to the listening-to message built around the
                     // app label.
                     String shareText = text.length() == 0
                           ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.themeColor)) : text;
                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     intent = null;
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  intent = null;
               }

               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         case 6:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  item.streamType.isLiveStream();
                  // The progress dialog's onPrepareDialog reads this item and starts the fetch.
                  this.pendingTrackItem = item;
                  this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }
            break;
         // Groups 11 and 12 download a cacheable, non-live item, with autoplay on for 11 and off
         // for 12. When the cache service is not bound, an intent to AudioCacheService carries the
         // same request.
         case 11:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null && item.isCacheable() && !item.streamType.isLiveStream()) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.downloadItem(item.uri, false, true);
                  } else {
                     Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", item.uri);
                     intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }

                  getEventName();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         case 12:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null && item.isCacheable() && !item.streamType.isLiveStream()) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.downloadItem(item.uri, false, false);
                     break;
                  }

                  Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", item.uri);
                  intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", false);
                  this.startService(intent);
               }
            }
            break;
         case 13:
            if (this.playlist != null && this.audioCacheService != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  this.audioCacheService.cancelDownload(item.uri);
               }
            }
            break;
         // Groups 14 and 15 both start the track at this position.
         case 14:
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         // Groups 16 and 17 pause or stop only when this row is the service's current track in
         // this playlist; otherwise nothing is sent.
         case 16:
            if (this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.errorCount = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if (this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.errorCount = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
            break;
         // Group 18 rewinds. For the service's current track it seeks to 0, and in every case with
         // a cache service it sets the cached size to 0. The list is redrawn when either happened.
         case 18:
            if (this.audioService != null && this.playlist != null) {
               boolean changed;
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.errorCount = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setSize(this.playlist.getItemUri(itemId), 0);
                  }
                  changed = true;
               } else if (this.audioCacheService != null) {
                  this.audioCacheService.setSize(this.playlist.getItemUri(itemId), 0);
                  changed = true;
               } else {
                  changed = false;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Group 19 deletes the cached copy, directly through the bound cache service or with a
         // DELETE intent.
         case 19:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if (item != null) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.deleteItem(item.uri);
                     break;
                  }

                  Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", item.uri);
                  this.startService(intent);
               }
            }
            break;
         // Unknown groups return the superclass result at once and skip the handled flag.
         default:
            return super.onContextItemSelected(menuItem);
         }

         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   /**
    * Sets up the controls and the list, restores saved dialog and menu state, then decides where
    * the playlist comes from. If the manager is idle, an expandable playlist is loaded from disk
    * asynchronously, and any other playlist is built at once from resource arrays. If the manager
    * is busy, its result arrives later as a broadcast to the receiver registered in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio266491_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady looks
         // up as R.id.music_controls.
         stub.setInflatedId(View.NO_ID);
         // When nothing was inflated, the stub is hidden.
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }

      ImageButton next = (ImageButton)this.findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }

      ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }

      ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // setHasFixedSize tells RecyclerView that content changes do not change its own size, so it
      // need not measure itself again on every update.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.themeColor == -1) {
         this.themeColor = AppLabels.getLabelResId(this);
      }

      boolean trackInfoPending;
      if (savedInstanceState != null) {
         boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch counts as pending when a saved item exists or the dialog was showing.
         trackInfoPending = this.pendingTrackItem != null ? true : showing;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      this.pendingTrackScroll = false;
      if (!Audio266491_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266491_track_types, R.array.Audio266491_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // The maximum age is 86400000 ms, one day, and 0 while the track-info dialog is
            // showing or pending.
            this.loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            // Non-expandable playlists are built synchronously from the four resource arrays with
            // the saved shuffle and repeat modes, then shown.
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
            expander.playlistId = "Audio266491/playlist_749046_672437_266491";
            expander = expander.fromResources(this, R.array.Audio266491_track_files, R.array.Audio266491_track_titles, R.array.Audio266491_track_descriptions, R.array.Audio266491_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.activityClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         if (savedInstanceState == null) {
            // On a fresh start while the manager is busy, both the expandable flag and the refresh
            // action follow the resource check.
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266491_track_types, R.array.Audio266491_track_files);
         }

         // While the manager is expanding, the refresh spinner shows; if the menu does not exist
         // yet, startProgressWhenReady remembers it.
         if (Audio266491_PlaylistManager.isExpanding(this)) {
            this.showRefreshButton();
         }
      }

      // Volume keys on this screen adjust the music stream.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The literal "window" is Context.WINDOW_SERVICE.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // Initial colours come from the toolbar theme; onToolbarSwatchReady may later replace them.
      this.applyToolbarColors(-1);
   }

   /**
    * Managed dialogs are created once per id and reused until removeDialog. The track-info layout
    * is kept in trackInfoDialogView so onPrepareDialog can fill it each time the dialog is shown.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case SHOW_TRACK_INFO_DIALOG_ID:
         this.trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio266491.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
               Audio266491.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case GETTING_TRACK_INFO_DIALOG_ID:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the running fetch and removes the dialog, so the
         // next showDialog creates it afresh and its onPrepareDialog starts a new fetch.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
               if (Audio266491.this.trackInfoTask != null) {
                  Audio266491.this.trackInfoTask.cancel(true);
                  Audio266491.this.trackInfoTask = null;
                  Audio266491.this.pendingTrackItem = null;
                  Audio266491.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Share becomes an always-visible action with an icon, or is removed when disabled. Refresh is
    * kept only when needRefreshAction holds, and a spinner requested before the menu existed is
    * shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareOptionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.showRefreshButton();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * The fetch is cancelled and references dropped so a late callback finds no task or item. The
    * service reference is cleared here as well.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
   }

   /**
    * Handles toolbar and overflow actions. Refresh saves the list position before expanding. Share
    * builds its text from the service's now-playing text and URL when a track is loaded, or from
    * our current item otherwise. The shuffle entries leave handled false, so they are also passed
    * to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.savePlaylistPosition();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.share:
         String text = "";
         if (this.audioService != null && this.audioService.isTrackLoaded()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            // The service's placeholder no-track text is not shared as a title.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUrl()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0
               ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.themeColor)) : text;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
         handled = false;
         break;
      case R.id.stop:
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * The scroll position and playback marks are saved on every pause, so refreshPlaylistAdapter
    * can restore the scroll later.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistPosition();
      this.retainingInstance = false;
   }

   /**
    * Runs before each showing of a managed dialog. For dialog 2 it fills the info views and hides
    * each empty section together with its heading and divider. For dialog 3 it starts the fetch
    * that fits the pending item; its callbacks lead to showTrackInfo.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == SHOW_TRACK_INFO_DIALOG_ID) {
         if (this.showingTrackInfo && this.trackInfoDialogView != null) {
            TextView titleText = (TextView)this.trackInfoDialogView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoDialogView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoDialogView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoDialogView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoDialogView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoDialogView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoDialogView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoDialogView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoDialogView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoDialogView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoDialogView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoDialogView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoDialogView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoDialogView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoDialogView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoDialogView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoDialogView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted because the view has not been laid out yet, and
                     // scrollTo would have no effect before layout.
                     scrollView.post(new Runnable() {
                        public final void run() {
                           scrollView.scrollTo(0, Audio266491.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
         // Three fetch paths exist: live streams use MetadataFetchTask, bundled assets use
         // AssetTrackInfoTask, and other URLs use RemoteInfoTask.
         final AudioItem item = this.pendingTrackItem;
         if (item != null) {
            if (item.streamType.isLiveStream()) {
               // A live stream whose URL equals lastBadHtml skips the network and shows the dialog
               // with empty stream info.
               if (this.isNewErrorHtml(item.uri)) {
                  this.pendingTrackItem = item;
                  Audio266491_TrackInfoLoadListener callback = new Audio266491_TrackInfoLoadListener(this, item);
                  MetadataFetchTask task = new MetadataFetchTask(callback);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, TrackInfo2.empty());
               }
            } else {
               this.pendingTrackItem = item;
               Audio266491_TrackInfoReadyCallback callback = new Audio266491_TrackInfoReadyCallback(this, item);
               if (item.isLocalAsset()) {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                  this.trackInfoTask = task;

                  try {
                     String url = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // Folder "f" and URI "a.mp3" give "f/a.mp3"; a null or empty folder leaves
                     // "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           public final void run() {
                              Audio266491.this.showTrackInfo(item, TrackInfo2.empty());
                           }
                        });
                     }
                  }
               } else {
                  RemoteInfoTask task = new RemoteInfoTask(callback);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         } else if (this.handler != null) {
            // Without a pending item, an error task is posted instead of a fetch.
            this.handler.post(new Audio266491_TrackInfoErrorTask(this));
         }
      }

   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
    * reflects the values the other methods read.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      SubMenu submenu;
      if (item != null) {
         submenu = item.getSubMenu();
         if (submenu != null) {
            MenuItem item2 = submenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item2 != null) {
               item2.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int checkedId;
            switch(repeatMode) {
            case OFF:
               checkedId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               checkedId = R.id.repeat_mode_off;
            }

            MenuItem item2 = submenu.findItem(checkedId);
            if (item2 != null) {
               item2.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 come from requestWriteStorageForSound. A grant sets the sound with sound
    * types 1, 2 and 4. A denial or an empty result array, which is what a cancelled request
    * delivers, does nothing. The pending request is cleared on every path.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
               break;
            }
            setAsSound(this.pendingTrackPosition, 1);
            break;
         case 2:
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
               break;
            }
            setAsSound(this.pendingTrackPosition, 2);
            break;
         case 3:
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
               break;
            }
            setAsSound(this.pendingTrackPosition, 4);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      this.pendingPermissionType = -1;
      this.pendingTrackPosition = -1;
   }


   /**
    * On return to an expandable playlist, an earlier expansion is run again, and a saved playlist
    * is reloaded if it is older than one day.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.resumeAds();
         PlaylistStatus status = Audio266491_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylistIfStale(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Stores the dialog and menu state that onCreate reads back, so both key sets must stay
    * identical. The scroll offset is captured only while the dialog is showing and its view
    * exists.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoDialogView != null) {
         View scrollView = this.trackInfoDialogView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds to the service unless a binding exists or is pending, then registers the player,
    * ringtone and playlist-manager receivers. Each receiver is created only while its field is
    * null, so a second onStart without onStop does not register twice. The seek bar is refreshed
    * immediately, and again when the connection arrives.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);
      if (!this.serviceBound && !this.serviceStartRequested) {
         this.serviceStartRequested = true;
         Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      if (this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
         filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED");
         filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED");
         filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio266491.AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new Audio266491.SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Audio266491.PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
    * expanding, the sync task is cancelled, and the binding and receivers are released. Their
    * fields are reset so the next onStart sets them up again. The cached title and seek bar views
    * are dropped and the spinner hidden.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio266491_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistToDisk();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if (this.serviceBound) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceStartRequested = false;
      }

      if (this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshButton();
   }

   /**
    * A swatch of -1 leaves the control bar background unchanged. The accent is passed on to
    * applyToolbarColors, where -1 again selects the theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int accent) {
      if (swatch != -1) {
         this.swatchColor = swatch;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.swatchColor);
         }
      }

      this.applyToolbarColors(accent);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Settings.System.canWrite exists from API 23. Below that the check always passes, since older
    * releases grant the permission at install time.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if (Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * Stores the first fully visible row, with -1, meaning no fully visible row such as in an empty
    * list, saved as 0. It also stores our playlist's playback state and current index, all in this
    * activity's private preferences.
    */
   private void savePlaylistPosition() {
      if (this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
         if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
               ed.putInt("listIndex", listIndex);
               if (this.playlist != null) {
                  ed.putString("playerState", this.playlist.playbackState.name());
                  ed.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               ed.commit();
            }
         }
      }

   }

   /**
    * True whenever the bound service holds this playlist, whether it is playing, paused or
    * stopped.
    */
   private boolean isPlayingThisPlaylist() {
      boolean playing;
      if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
         playing = true;
      } else {
         playing = false;
      }

      return playing;
   }

   /**
    * Only sound types 1, 2 and 4 have names; any other value throws, so callers must pass the
    * mapped type and not the permission type.
    */
   private String getSoundTypeName(int soundType) {
      String name;
      switch(soundType) {
      case 1:
         name = this.getString(R.string.ringtone);
         break;
      case 2:
         name = this.getString(R.string.notification_sound);
         break;
      case 4:
         name = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return name;
   }

   private boolean hasCellularPhone() {
      boolean hasPhone = true;
      // The literal "phone" is Context.TELEPHONY_SERVICE.
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      // A missing TelephonyManager counts as having a phone.
      if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         hasPhone = false;
      }

      return hasPhone;
   }

   /**
    * statusText is updated even when the view is missing, so the title can be re-applied after
    * recreation.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if (this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(title);
      }

   }

   /**
    * With the menu built, the refresh item shows an indeterminate progress view. Without it, the
    * request is remembered for onCreateOptionsMenu.
    */
   private void showRefreshButton() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   private void hideRefreshButton() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Refreshes the control bar from the service. The seek bar is looked up again on each call,
    * because onStop clears it. It is enabled only while the service holds this playlist; its
    * maximum is the service's duration, the position and both times are shown, and progressUpdater
    * starts if the service is playing. A user drag seeks only in that case, but always updates the
    * elapsed-time label.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if (this.titleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               // -1 from the service means no position, so the bar and label show zero. A duration
               // of -1 likewise shows 0:00 as the total.
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser && Audio266491.this.audioService != null) {
                     if (Audio266491.this.isPlayingThisPlaylist()) {
                        Audio266491.this.audioService.seekTo(progress);
                     }

                     Audio266491.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               public final void onStartTrackingTouch(SeekBar bar) {
               }

               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            // The play and pause buttons follow the service state only in this branch, where the
            // service exists and holds our list.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }

      }
   }

   /**
    * The manager takes the playlist through its static setter, not the intent, so
    * setCurrentPlaylist must run before startService. The PLAYLIST_SAVED broadcast that follows
    * has no effect in PlaylistManagerReceiver.
    */
   private void savePlaylistToDisk() {
      Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.action.SAVE", (Uri)null, this, Audio266491_PlaylistManager.class);
      intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266491_playlist.json");
      Audio266491_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Seeds the manager with a playlist that carries this list's id and saved modes but no tracks
    * from the resource arrays. It passes the arrays' resource ids for the manager to expand and
    * asks for a save afterwards. The spinner shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING
    * broadcast hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio266491_PlaylistManager.class);
      Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
      expander.playlistId = "Audio266491/playlist_749046_672437_266491";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.activityClassName = this.getClass().getName();
      Audio266491_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266491_track_files);
      intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266491_track_titles);
      intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266491_track_descriptions);
      intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266491_track_types);
      intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266491_playlist.json");
      intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshButton();
   }

   /**
    * The adapter is created on first use and later only handed the new list, so the RecyclerView
    * keeps one adapter. The scroll goes back to the row saved by savePlaylistPosition, or 0.
    */
   private void refreshPlaylistAdapter() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio266491));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(index);
            }
         }

         if (this.pendingTrackScroll && this.playlist != null && this.audioService != null) {
            boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // && binds tighter than ||, so this reads "stopped, or paused on another playlist". A
            // service playing something keeps playing, and one paused on this list is not
            // restarted.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
               this.playTrack(0);
            }

            this.pendingTrackScroll = false;
         }
      }

   }

   /**
    * The stored name is parsed, and a missing key gives OFF. valueOf never returns null, so the
    * fallbacks to our playlist, then the service, then OFF run only when getSharedPreferences
    * returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * True only with a bound cache service, a non-empty URL, and a file at the path the service
    * maps that URL to.
    */
   private boolean isCachedFileOnDisk(String url) {
      return this.audioCacheService != null && url != null && url.length() > 0
            && new File(this.audioCacheService.getPath(url)).exists();
   }

   // Hands a newly loaded playlist to the service, keeping the service's current track selected
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Without a service or a new list nothing happens. When the service holds no list, the new
      // one is handed over directly.
      if (this.audioService != null && newPlaylist != null) {
         Playlist current = this.audioService.getPlaylist();
         if (current != null) {
            Playlist.beginSync();
            // When the service already holds our current object, no index mapping is needed. This
            // comparison is by instance, while the next one compares playlist identity.
            if (!current.isSameInstance(this.playlist)) {
               if (!current.isSamePlaylist(newPlaylist)) {
                  // The service is playing another playlist, so it is left untouched.
                  return;
               }

               int index = current.getCurrentIndex();
               // The service's index is kept only if it still points at the service's current
               // item. Otherwise the item is searched in the new list by identity and then by URI;
               // for example, a reordered list that holds the current URI at row 4 gives index 4.
               if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOfItem(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copying the playback state keeps the row marks consistent with what the service is
            // doing.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.errorCount = 0;
      }
   }

   /**
    * Every broadcast is ignored unless the bound service holds this playlist. A state change
    * updates the buttons, the blinking time and the title, then redraws the list so the row marks
    * follow. Position changes move the seek bar, now-playing changes set the title, and errors
    * show their message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio266491.this.isPlayingThisPlaylist()) {
            if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE");
               intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
               switch(AudioService.PlaybackState.valueOf(state)) {
               case Paused:
                  Audio266491.this.updatePlayPauseButtons(false);
                  if (Audio266491.this.blinkController != null) {
                     Audio266491.this.blinkController.start();
                  }
                  break;
               case Playing:
                  Audio266491.this.updateSeekBar();
                  Audio266491.this.updatePlayPauseButtons(true);
                  if (Audio266491.this.blinkController != null && Audio266491.this.currentTimeView != null) {
                     Audio266491.this.blinkController.stop();
                     Audio266491.this.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Preparing:
                  if (Audio266491.this.audioService != null) {
                     Audio266491.this.setTrackTitle(Audio266491.this.audioService.getNowPlayingText());
                  }

                  Audio266491.this.updatePlayPauseButtons(true);
                  if (Audio266491.this.blinkController != null && Audio266491.this.currentTimeView != null) {
                     Audio266491.this.blinkController.stop();
                     Audio266491.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (Audio266491.this.seekBar != null) {
                     Audio266491.this.seekBar.setProgress(0);
                  }

                  Audio266491.this.setCurrentTime("0:00");
                  break;
               // Stop resets the bar and the time, and blanks the title unless it already shows
               // the no-track text.
               case Stopped:
                  if (Audio266491.this.seekBar == null) {
                     Audio266491.this.seekBar = (SeekBar)Audio266491.this.findViewById(R.id.seekbar);
                  }

                  if (Audio266491.this.seekBar != null) {
                     Audio266491.this.seekBar.setProgress(0);
                  }

                  Audio266491.this.setCurrentTime("0:00");
                  Audio266491.this.updatePlayPauseButtons(false);
                  if (Audio266491.this.blinkController != null && Audio266491.this.currentTimeView != null) {
                     Audio266491.this.blinkController.stop();
                     Audio266491.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (Audio266491.this.statusText != null && !Audio266491.this.statusText.equals(Audio266491.this.getString(R.string.no_track))) {
                     Audio266491.this.setTrackTitle("");
                  }
                  break;
               default:
                  break;
               }

               RecyclerView.Adapter adapter = Audio266491.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio266491.this.seekBar != null) {
                  int position = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
                  Audio266491.this.seekBar.setProgress(position);
                  Audio266491.this.setCurrentTime(TimeFormatter.format(position));
               }
            } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no-track string. While stopped, new text is blanked unless
               // the current title is the no-track string.
               if (nowPlaying != null && nowPlaying.length() != 0) {
                  if (Audio266491.this.audioService != null && Audio266491.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio266491.this.statusText != null && !Audio266491.this.statusText.equals(Audio266491.this.getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               } else {
                  nowPlaying = Audio266491.this.getString(R.string.no_track);
               }

               Audio266491.this.setTrackTitle(nowPlaying);
            } else if (!"com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED".equals(action)) {
               if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR".equals(action)) {
                  String errorMessage = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE");
                  if (errorMessage != null) {
                     Audio266491.this.setTrackTitle(errorMessage);
                  }
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Adopts the playlists the manager loads or expands, turns a failed load into an expansion, and
    * hides the spinner on expansion results. Saved broadcasts do nothing.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         boolean updateService = true;
         String action = intent.getAction();
         if ("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service is updated only if it holds no playlist or one equal to the list being
            // replaced. The check runs before the assignment, so it compares against the old list.
            if (Audio266491.this.audioService == null
                  || Audio266491.this.audioService.getPlaylist() != null && !Audio266491.this.audioService.getPlaylist().isSamePlaylist(Audio266491.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio266491.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio266491.this.getShuffleMode();
            Playlist loaded = Audio266491_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               // The loaded list takes the stored modes, is synced into the service, shown,
               // written back to disk, and then the control bar is refreshed.
               Audio266491.this.playlist = loaded;
               Audio266491.this.playlist.repeatMode = repeatMode;
               Audio266491.this.playlist.shuffleMode = shuffleMode;
               Audio266491.this.syncServicePlaylist(Audio266491.this.playlist);
               Audio266491.this.refreshPlaylistAdapter();
               Audio266491.this.updateShuffleIndicator(Audio266491.this.getShuffleMode());
               Audio266491.this.updateRepeatIndicator(Audio266491.this.getRepeatMode());
               Audio266491.this.savePlaylistToDisk();
               if (updateService) {
                  Audio266491.this.audioService.setPlaylist(Audio266491.this.playlist);
                  Audio266491.this.audioService.errorCount = 0;
               }

               Audio266491.this.updateSeekBar();
               if (Audio266491.this.audioService != null && Audio266491.this.isPlayingThisPlaylist()
                     && Audio266491.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                     && Audio266491.this.blinkController != null) {
                  Audio266491.this.blinkController.start();
               }
            }
         } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // There is nothing to load, so the playlist is rebuilt from the resource arrays.
            Audio266491.this.expandPlaylist();
         } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audio266491.this.audioService == null
                  || Audio266491.this.audioService.getPlaylist() != null && !Audio266491.this.audioService.getPlaylist().isSamePlaylist(Audio266491.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio266491.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio266491.this.getShuffleMode();
            Playlist expanded = Audio266491_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               Audio266491.this.playlist = expanded;
               Audio266491.this.playlist.repeatMode = repeatMode;
               Audio266491.this.playlist.shuffleMode = shuffleMode;
               Audio266491.this.syncServicePlaylist(Audio266491.this.playlist);
               Audio266491.this.refreshPlaylistAdapter();
               Audio266491.this.updateShuffleIndicator(Audio266491.this.getShuffleMode());
               Audio266491.this.updateRepeatIndicator(Audio266491.this.getRepeatMode());
               // Unlike the loaded path, there is no save here, because the expand request itself
               // asked the manager to save afterwards.
               if (updateService) {
                  Audio266491.this.audioService.setPlaylist(Audio266491.this.playlist);
                  Audio266491.this.audioService.errorCount = 0;
               }
            }

            Audio266491.this.hideRefreshButton();
         } else if (!"com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.brabenex.suaraburungtakur.suaraburung.Audio266491.PlaylistManager.broadcast.ERROR".equals(action)) {
            // An unknown status name is ignored. Only ERROR_EXPANDING changes anything: it hides
            // the spinner.
            String statusName = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status;
               try {
                  status = PlaylistStatus.valueOf(statusName);
               } catch (IllegalArgumentException e) {
                  return;
               }
               switch (status) {
                  case ERROR_EXPANDING:
                     Audio266491.this.hideRefreshButton();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR".equals(action);
         }

      }
   }
}
