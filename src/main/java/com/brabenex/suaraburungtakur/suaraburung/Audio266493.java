/*
 * Shows a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and lets the user set a track as ringtone, notification or alarm sound, share it, or
 * view its track info. Playback runs in AudioService, which the activity binds in onStart and
 * unbinds in onStop; the activity's Playlist and the service's Playlist are kept in step through
 * onServiceConnected, syncPlaylistWithService and the playlist manager broadcasts. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio266493_PlaylistManager,
 * whose results come back as broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes live
 * in shared preferences and are re-read whenever a playlist is installed or an indicator is drawn.
 * Track info uses dialog 3 as a progress dialog while a background task fetches data, then dialog
 * 2 to show the result.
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
import android.content.pm.PackageManager;
import android.media.AudioManager;

/**
 * The activity is its own click listener for every control button and also the adapter's
 * track-selection and context-menu listener, so row taps reach onTrackSelected and row
 * long-presses reach onCreateTrackContextMenu and then onContextItemSelected.
 */
public class Audio266493
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnTrackSelectedListener,
PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppLabels.getLabelResId; both share paths use it to
     * build fallback text when a track gives no description.
     */
    private int shareSourceId = -1;
    /**
     * Holds the context-menu action (1, 2 or 3) while a permission prompt or the write-settings
     * screen is open; -1 means nothing is pending. Every deny, cancel or result path puts it back
     * to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index that goes with pendingRequestCode; it is read back in
     * onRequestPermissionsResult and onActivityResult to finish the action after the user answers.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily in showToast and then reused, with only its text replaced, so a new message
     * takes over the same toast instead of making a new one.
     */
    private Toast toast = null;
    /**
     * Stores the last swatch background from onToolbarSwatchReady, which is also applied to the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Starting tint for icons and text until applyToolbarColors replaces it with a theme or swatch
     * color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * derives it from the theme's secondary text color.
     */
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and the unbind in onStop; updateSeekBar and playTrackAt
     * use it to pick between refreshing at once and binding first.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart and playTrackAt never
     * issue a second bind while the first is still connecting.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each of the four sound and share flags adds or hides one context-menu entry and is checked
     * again when that entry is chosen; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * The blink phase of the current-time text; the blinker runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Used to post the track-info dialog changes and fallback tasks, so they run on the thread
     * that constructed the activity rather than on a background task's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Captured in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;
    private static boolean sFirstLaunch = true;
    /**
     * Receives the AudioService binder; on connect it decides which side's playlist wins, sets the
     * paused blink, and draws the seek bar and mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service, which is read out here and
            // kept for every later control call.
            Audio266493.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio266493.this.serviceBound = true;
            Audio266493.this.updateSeekBar();
            // A service that is already paused shows the blinking time display at once.
            if (Audio266493.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio266493.this.startBlinker();
            }
            // Three outcomes: the service holds the same playlist, and the activity adopts the
            // service's instance so both share one current index and state; the service holds no
            // tracks, and it is given the activity's playlist; the service holds another playlist,
            // which is left playing untouched.
            if (Audio266493.this.playlist != null && Audio266493.this.audioService != null) {
                Playlist playlist = Audio266493.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio266493.this.playlist.isSamePlaylist(playlist)) {
                        Audio266493.this.playlist = playlist;
                        // Restarts from position 0 and turns auto-play off, so handing over the
                        // playlist does not start sound by itself.
                        Audio266493.this.audioService.startPosition = 0;
                        Audio266493.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio266493.this.playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio266493.this.audioService.setPlaylist(Audio266493.this.playlist);
                    Audio266493.this.audioService.startPosition = 0;
                    Audio266493.this.audioService.setAutoPlay(false);
                }
                // A refresh that was waiting for the service starts the first track now that the
                // service is available, then the flag is cleared so it runs once.
                if (Audio266493.this.pendingRefresh) {
                    Audio266493.this.playTrackAt(0);
                    Audio266493.this.pendingRefresh = false;
                }
            }
            // Both indicators are redrawn from the saved preferences, because the service may have
            // changed the playlist's modes.
            Audio266493.this.updateShuffleIndicator(Audio266493.this.getShuffleMode());
            Audio266493.this.updateRepeatIndicator(Audio266493.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old service until
            // onDestroy sets it to null.
            Audio266493.this.serviceBound = false;
        }
    };
    private AudioService audioService;
    /**
     * Receives the AudioCacheService binder; once connected it keeps the service and asks it for
     * the cache file named below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio266493.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio266493.this.cacheBound = true;
            // The cache file name is fixed per activity, so this screen's cache entries stay apart
            // from other screens' files.
            Audio266493.this.cacheService.requestCacheFile("Audio266493_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio266493.this.cacheBound = false;
            // Dropping cacheLoader on disconnect keeps a stale cache map from being read after the
            // service is gone.
            Audio266493.this.cacheLoader = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks there keep each from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text shown in the title view; it is saved in the instance state and compared with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Each tick flips the current-time text between VISIBLE and INVISIBLE; INVISIBLE keeps
     * the view's space, so the controls do not shift. Example: with blinkOn false the text is
     * hidden and blinkOn becomes true; the next tick shows it and sets false.
     */
    private BlinkController blinker = new BlinkController(new Runnable(){

        @Override
        public final void run() {
            boolean nextBlinkOn = false;
            if (Audio266493.this.currentTimeView != null) {
                if (Audio266493.this.blinkOn) {
                    Audio266493.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio266493.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                if (!Audio266493.this.blinkOn) {
                    nextBlinkOn = true;
                }
                Audio266493.this.blinkOn = nextBlinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and current-time text once per second. Each run schedules the next one
     * only while the service is playing, so the chain ends by itself on pause or stop, or when the
     * service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio266493.this.audioService != null && Audio266493.this.seekBar != null) {
                int position = Audio266493.this.audioService.getCurrentPosition();
                // A position of -1 means the service has no position to report, so the time text
                // falls back to 0:00.
                if (position != -1) {
                    Audio266493.this.seekBar.setProgress(position);
                    Audio266493.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio266493.this.seekBar.setProgress(position);
                    Audio266493.this.setCurrentTimeText("0:00");
                }
                if (Audio266493.this.audioService.isPlaying()) {
                    // postDelayed on the seek bar runs the update on the UI thread about 1000 ms
                    // later.
                    Audio266493.this.seekBar.postDelayed(Audio266493.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * These views are looked up lazily through findViewById and cached; onStop clears
     * trackTitleView and seekBar so they are found again on the next start.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private CacheMap cacheLoader;
    /**
     * Set in onCreate before any playlist work, so the playlist methods that read it without a
     * null check expect it to be present.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the options menu was built with the refresh action kept; showRefreshIcon
     * and hideRefreshIcon swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the next point that has both a playlist and a service starts track 0; onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog 2 is open; the OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in dialog 2, captured in onSaveInstanceState and replayed
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings that dialog 2 shows; each is saved and restored, and an empty or null
     * string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's inner views.
     */
    private View trackInfoView;
    /**
     * Non-null while track info is being fetched for this item; it is saved as a parcelable, so a
     * recreated activity can tell the fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; it is cancelled by the progress dialog's cancel and by onDestroy,
     * and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread visible to the reads in isNewHtml. A live stream
     * whose uri equals this value skips the metadata fetch and shows empty info.
     */
    volatile String lastBadHtml;
    /**
     * The activity's playlist; after onServiceConnected it can be the very instance the service
     * holds.
     */
    private Playlist playlist;
    /**
     * Whether the track resources need the playlist manager to expand them; it decides between
     * loading and building in place, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * A background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for one item. With a title it adds the non-empty artist, album and
     * year in brackets, then the uri when the item has a shareable URL. Example: title "T", no
     * artist, album "A", year "Y" gives "T (A, Y)". With no title it uses the uri, or "" when that
     * is empty too. A null item also gives "". The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                // The URL is only appended in the titled branch; an untitled item already uses the
                // uri as its whole description.
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                description = item.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * requestCode is 1, 2 or 3 (ringtone, notification or alarm sound), and trackIndex is the
     * track index. The sound is set at once when storage permission is held; otherwise permission is
     * requested first.
     */
    private void requestSetSound(int requestCode, int trackIndex) {
        // Stored before any branch, because the rationale dialog's listener and the permission
        // result read these fields rather than the parameters.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when the system reports it should be shown,
            // typically after an earlier denial; otherwise the system prompt is raised directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE, which asks for the permission.
                        // Any other button, such as negative (-2), drops the pending action.
                        switch (which) {
                            default: {
                                Audio266493.this.pendingRequestCode = -1;
                                Audio266493.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                // The pending menu code doubles as the permission request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart by code alone.
                                ActivityCompat.requestPermissions(Audio266493.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio266493.this.pendingRequestCode);
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio266493.this.pendingRequestCode = -1;
                        Audio266493.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With permission held, menu codes map to ringtone types: 1 gives 1, 2 gives 2, and 3
            // gives 4, matching getRingtoneTypeName. Any other code does nothing, and the pending
            // fields are still cleared.
            switch (requestCode) {
                default: {
                    break;
                }
                case 1: {
                    this.setRingtoneFromTrack(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneFromTrack(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneFromTrack(trackIndex, 4);
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second makes PlaylistManagerReceiver expand the
     * playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.action.LOAD", null, this, Audio266493_PlaylistManager.class);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266493_playlist.json");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler, which is created
     * with the activity, so the dialog calls run on that thread. Only the exact object returned by
     * TrackInfo2.empty() counts as no info, because this is an identity test.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            Runnable runnable = new Runnable(){

                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it fresh through onCreateDialog(3).
                    Audio266493.this.removeDialog(3);
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title;
                        // A song title from the stream is added below the item title after a blank
                        // line. Example: item "Radio" and song "Song" give "Radio", an empty line,
                        // then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        Audio266493.this.trackInfoTitle = title;
                        // Builds the stream status block: online or offline (online is a non-zero
                        // flag), then the current and unique listeners, peak listeners, max
                        // listeners and bitrate, each on its own line.
                        Audio266493.this.trackInfoShoutcast = (trackInfo.online != 0 ? Audio266493.this.getString(R.string.metadata_status_online) : Audio266493.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio266493.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + Audio266493.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + Audio266493.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + Audio266493.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        Audio266493.this.trackInfoTitle = audioItem.title;
                        Audio266493.this.trackInfoShoutcast = "";
                    }
                    // These three are always cleared, so values from an earlier track never show
                    // in this dialog.
                    Audio266493.this.trackInfoArtist = "";
                    Audio266493.this.trackInfoAlbum = "";
                    Audio266493.this.trackInfoYear = "";
                    Audio266493.this.trackInfoDescription = audioItem.description;
                    // The description always starts at the top; onPrepareDialog posts a scroll to
                    // this value.
                    Audio266493.this.trackInfoScrollY = 0;
                    Audio266493.this.showingTrackInfo = true;
                    // showDialog runs onPrepareDialog(2), which copies the fields set above into
                    // the views.
                    Audio266493.this.showDialog(2);
                    Audio266493.this.isNewHtml(audioItem.uri);
                }
            };
            this.handler.post(runnable);
        }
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
     * Sets the mode on the activity's playlist and the service's playlist and shuffles them when
     * the mode is SHUFFLE. The service's copy is shuffled only when there is no activity playlist
     * or hasSameTracks says the track lists differ, so a playlist that is shared with or matches
     * the activity's is not shuffled twice. The mode is then drawn, saved under PLAYLIST_MODE, and
     * announced when a non-empty message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // This preferences file also holds REPEAT_MODE and is read by getShuffleMode; commit
        // writes it synchronously before the method returns.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null to change the mode silently; button callers pass a message, which
        // is shown as a toast.
        if (message != null) {
            int length = message.length();
            if (length > 0) {
                this.showToast(message);
            }
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode get the shuffle icon with the inactive tint. SHUFFLE falls
     * out of the switch, keeps whatever drawable is set, and only takes the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: 
            }
            imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and unlisted modes show the plain repeat icon in the inactive tint, ONE_TRACK shows the
     * repeat-one icon in the active tint, and ALL_TRACKS falls out of the switch to the plain icon
     * in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: 
            }
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            imageView.setColorFilter(primaryColor);
            // The SRC_IN filter set last is the one that stays, so ALL_TRACKS ends up with the
            // same active tint as ONE_TRACK.
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first so playback follows the new mode at once, then the activity's
     * playlist, the indicator, the REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            int length = message.length();
            if (length > 0) {
                this.showToast(message);
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its button argument; back
     * or touching outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and
     * the service plays this very playlist; otherwise play shows and pause is GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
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
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the service maps it to.
     */
    private boolean isCachedFile(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Null gives false. Otherwise it is true unless the uri equals lastBadHtml: with lastBadHtml
     * "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewHtml(String uri) {
        boolean isNew = uri != null;
        if (isNew) {
            isNew = !uri.equals(this.lastBadHtml);
        }
        return isNew;
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, so callers can pass optional text without checking
        // it.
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
     * Explains that the app needs the write-settings permission and, on OK, opens the system
     * screen for this package with request code 50. onActivityResult then either resumes the saved
     * action or drops it.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio266493.this.pendingRequestCode = -1;
                        Audio266493.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -2: {
                        Audio266493.this.pendingRequestCode = -1;
                        Audio266493.this.pendingTrackIndex = -1;
                        return;
                    }
                    // The positive button (-1) falls out of the switch to the code below that
                    // opens the settings screen.
                    case -1: 
                }
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package: URI makes the settings screen open straight to this app's entry.
                intent.setData(Uri.parse("package:com.brabenex.suaraburungtakur.suaraburung"));
                Audio266493.this.startActivityForResult(intent, 50);
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio266493.this.pendingRequestCode = -1;
                Audio266493.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Looks up the total-time view once and caches it; nothing happens when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * With color == -1 the active color comes from the toolbar theme's text color; any other value is
     * used as it is. The inactive color is the theme's secondary text color, or the active color
     * when the theme attribute is unset. Shuffle and repeat start with the inactive tint, and
     * their update methods apply the active tint when a mode is on.
     */
    private void applyToolbarColors(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = color;
        }
        // The active color is the fallback for the inactive one, used when the theme has no
        // toolbar theme attribute.
        this.inactiveColor = this.activeColor;
        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * trackIndex is the playlist index and ringtoneType is 1, 2 or 4. This needs mounted external
     * storage, a playlist, a valid index and an item that is not a live stream. Each failure shows
     * a long toast instead. The playlist folder is sent along with the item.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        String text = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as removed or
        // read-only, gets the no-storage toast.
        if ("mounted".equals(text)) {
            AudioItem audioItem;
            if (this.playlist != null) {
                audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLiveStream()) {
                        text = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent;
                        boolean hasPhone = this.hasCellularPhone();
                        // Only the ringtone type (1) needs a phone; on a device without one,
                        // notification and alarm sounds can still be set.
                        if (!hasPhone && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work is handed to SetRingtoneService as a started service,
                            // together with the item, the playlist's asset folder and the ringtone
                            // type.
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            text = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item through the adapter. Without
     * an adapter, an item, or a service, only the index changes. Otherwise it hands the playlist
     * to the service, sends a play intent with the index, and binds or refreshes the seek bar.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem selectedItem = null;
        if (playlistAdapter != null) {
            selectedItem = (AudioItem)playlistAdapter.getItem(index);
        }
        if (selectedItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // Position 0 and auto-play off are set before the play intent, so the new track
                // starts from the beginning.
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Clearing the cached title view makes the next updateSeekBar read the now-playing
                // text again, because that method sets the title only when the view is uncached.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    // If not yet bound, the same play intent is used for binding, and
                    // onServiceConnected then refreshes the bar.
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a ringtone type into its display name: 2 is the notification sound, 4 is the alarm
     * sound, and 1 falls out of the switch to the ringtone. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 1: 
        }
        return this.getString(R.string.ringtone);
    }

    private void setTrackTitle(String title) {
        // Kept so the title survives recreation through the StatusText bundle key.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a new playlist with no tracks yet, carrying this playlist id and the saved modes,
     * as the manager's current playlist. It then asks the manager to fill it from the four
     * resource arrays and save it afterwards, and starts the refresh spinner. The
     * PLAYLIST_EXPANDED broadcast installs the result and hides the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio266493_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio266493/playlist_749046_672437_266493";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        Audio266493_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266493_track_files);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266493_track_titles);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266493_track_descriptions);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266493_track_types);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266493_playlist.json");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshIcon();
    }

    /**
     * Creates the adapter on first use and later just swaps in the current playlist, then scrolls
     * to the position saveListPosition stored.
     */
    private void refreshPlaylistView() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio266493));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A waiting refresh starts track 0 when the service is stopped, or when it is paused
            // on another playlist. A service paused on this playlist, or playing anything, is left
            // alone. The flag is cleared either way.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Returns the saved REPEAT_MODE, which defaults to OFF when the key is absent. valueOf throws
     * IllegalArgumentException for a stored name the enum lacks. The playlist, service and OFF
     * fallbacks are reached only when no SharedPreferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode but for PLAYLIST_MODE, which defaults to SEQUENTIAL; the same
     * valueOf and fallback rules apply.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty or mid-scroll,
            // and it is stored as 0 so the restore scroll still has a valid target.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state name and current index are saved only when a playlist
                    // exists; the list position is saved either way.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service is not bound or there is no playlist; otherwise the result of
     * isSamePlaylist against the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            playingThis = this.playlist.isSamePlaylist(servicePlaylist);
        }
        return playingThis;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the write-settings permission is granted at install, so the check only
        // applies from API 23 on.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Defaults to true when no TelephonyManager is available.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        // "phone" is Context.TELEPHONY_SERVICE; PHONE_TYPE_NONE marks a device without a cellular
        // radio, such as a Wi-Fi-only tablet.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Puts an indeterminate progress view in the refresh action's place. When the menu has not
     * been created yet, it sets progressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshIcon() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any pending spinner request.
     */
    private void hideRefreshIcon() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * The text is made visible as the blinker starts; nothing happens before the time view has
     * been cached.
     */
    private void startBlinker() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the time text visible, so stopping mid-blink never leaves it hidden.
     */
    private void stopBlinker() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00, for example after a Stopped broadcast.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /*
     * Moves the current track position and playback state of the service's playlist
     * over to the given playlist and hands it to the service.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.beginSync is called once a service playlist is known, before the
                // instance and track comparisons below.
                Playlist.beginSync();
                // When the service already holds this very instance, the index is already shared
                // and only the playback state is copied.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A different playlist in the service leaves it playing its own list; the
                    // early return also skips the hand-over below.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri. Example: the service plays an item at index 3 and
                    // the new playlist holds the same uri at index 5, so index 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOfItem(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached both after a successful sync and when the service had no playlist, so the
            // service always ends up holding the given playlist.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call, because onStop clears the cached seek bar.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and shows the last progress.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    // The duration from the service becomes the bar's maximum, so progress values
                    // are playback positions on the same scale.
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    if (this.trackTitleView == null) {
                        String text = this.audioService.getNowPlayingText();
                        this.setTrackTitle(text);
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        this.setCurrentTimeText(text);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        String text = TimeFormatter.format(duration);
                        this.setTotalTimeText(text);
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress chain; the runnable stops it by itself once
                    // playback ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek, and only on this
                // playlist; the time text follows the drag even when the service plays something
                // else.
                SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio266493.this.audioService != null) {
                            if (Audio266493.this.isPlayingThisPlaylist()) {
                                Audio266493.this.audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            Audio266493.this.setCurrentTimeText(text);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                // Drawn last so the buttons agree with the service state that was just read.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist and asks the manager to
     * write it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.action.SAVE", null, this, Audio266493_PlaylistManager.class);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266493_playlist.json");
        Audio266493_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            Audio266493.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio266493_activity_title);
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
        // Uses the shared static checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettings used. With the permission now held, the
        // saved action goes back through requestSetSound, which may still ask for storage
        // permission; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches every control button by view id, and ignores a null view.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands the activity's playlist to the service and sends its
                    // current index (0 without a playlist) with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int n2 = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", n2);
                    intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio266493.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, with no playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE using the saved mode, not the
                // playlist's field.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Each press moves to the next repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS,
                // then back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 and unknown groups go to the superclass. Every known group returns true, even
     * when a guard lets nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 need write-settings access first; with it, requestSetSound handles
                // the storage permission, and without it requestWriteSettings shows the
                // explanation.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetSound(1, itemId);
                            break;
                        }
                        this.requestWriteSettings(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetSound(2, itemId);
                            break;
                        }
                        this.requestWriteSettings(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetSound(3, itemId);
                            break;
                        }
                        this.requestWriteSettings(3, itemId);
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = this.describeTrack(audioItem);
                                // When the description is empty, the share text falls back to
                                // listening_to with the app's label.
                                String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.shareSourceId)) : description;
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
                }
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.streamType.isLiveStream();
                            // Remembers the item, then opens the progress dialog;
                            // onPrepareDialog(3) reads pendingTrackItem and starts the right
                            // fetch.
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 queue a download of a cacheable, non-live item, with auto-play
                // on or off; they use the bound cache service, or a started download intent when
                // it is not bound.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Audio266493.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling only works through a bound cache service; without one nothing is
                // sent.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    Audio266493.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    Audio266493.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the playlist the service is playing.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewind: the current playing track is sought back to 0 and its cached size reset;
                // for any other track only the cache size is reset, and only when the cache
                // service is bound. The list redraws when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setSize(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setSize(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, either directly or through a started DELETE intent when
                // the cache service is not bound.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Wires the controls, builds the list view, restores saved state, then gets a playlist: either
     * by asking the manager to load it, or by building it from resources and showing it at once.
     * Ads, the display rotation and the theme colors come last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio266493_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            // Without a layout to inflate, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton imageButton;
        if ((imageButton = (ImageButton)this.findViewById(R.id.prev)) != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row count changes do not resize the RecyclerView itself, so it can skip relayout of its
        // own bounds.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.shareSourceId == -1) {
            this.shareSourceId = AppLabels.getLabelResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The bundle key must match the one written in onSaveInstanceState, exactly as
            // spelled.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a track-info fetch was in flight or its dialog was
            // showing.
            restoringTrackInfo = this.pendingTrackItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored title is put back at once so the screen does not flash empty before the
            // service reports its state.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.pendingRefresh = false;
        // A load or expand already running in the manager must not be started again; in that case
        // only the flags are derived, and on a fresh start only, while a restore keeps the
        // bundle's values.
        if (!Audio266493_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266493_track_types, R.array.Audio266493_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. While track info is showing or
                // being restored, 0 is passed instead of that one-day age.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays, with the saved modes, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio266493/playlist_749046_672437_266493";
                Playlist.PlaylistBuilder playlistBuilder2 = playlistBuilder.fromResources(this, R.array.Audio266493_track_files, R.array.Audio266493_track_titles, R.array.Audio266493_track_descriptions, R.array.Audio266493_track_types);
                playlistBuilder2.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder2.shuffleMode = this.getShuffleMode();
                playlistBuilder2.repeatMode = this.getRepeatMode();
                playlistBuilder2.activityClassName = this.getClass().getName();
                this.playlist = playlistBuilder2.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266493_track_types, R.array.Audio266493_track_files);
            }
            // A recreated activity shows the spinner again when the manager is still expanding.
            if (Audio266493_PlaylistManager.isExpanding(this)) {
                this.showRefreshIcon();
            }
        }
        // The volume keys change media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the theme's colors until a toolbar swatch arrives through
        // onToolbarSwatchReady.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // Dialog 3 is an indeterminate progress dialog. Cancelling it also cancels the running
            // fetch and removes the dialog, so a later request builds it fresh.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio266493.this.trackInfoTask != null) {
                            Audio266493.this.trackInfoTask.cancel(true);
                            Audio266493.this.trackInfoTask = null;
                            Audio266493.this.pendingTrackItem = null;
                            Audio266493.this.removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                return progressDialog;
            }
            case 2: 
        }
        // Dialog 2 is built around an inflated view that is kept in a field, because
        // onPrepareDialog fills that same view every time the dialog is shown.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Both closing paths clear showingTrackInfo, so the dialog is not brought back
                // after the activity is recreated.
                Audio266493.this.showingTrackInfo = false;
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio266493.this.showingTrackInfo = false;
            }
        };
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only for expandable playlists, and a spinner asked for
        // earlier is applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshIcon();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload gets the inflater and false along with the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The service was already unbound in onStop; here the fetch is cancelled and the service
        // reference dropped so late callbacks find nothing to act on.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This menu entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                Audio266493.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String description = "";
                // With a loaded track in the service, the share text is its now-playing text
                // (unless that is the no_track text) plus the current item's shareable URL.
                // Otherwise it describes the playlist's current item.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.shareSourceId)) : description;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle entries report unhandled, so super.onOptionsItemSelected still runs for
            // them after the mode changes.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list position and playback state are on disk before the
        // activity can be killed.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is only filled while showingTrackInfo is set and the view exists.
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleView.setText(this.trackInfoTitle);
                } else {
                    titleView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            // The same pattern repeats for artist, album, year, stream and description: the
            // heading, divider line and text are shown when the string is non-empty and set to
            // GONE otherwise.
            View view = this.trackInfoView.findViewById(R.id.artist_heading);
            View view2 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.album_heading);
            view2 = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.year_heading);
            view2 = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.description_heading);
            view2 = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // ScrollView knows its content height.
                        Runnable runnable = new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio266493.this.trackInfoScrollY);
                            }
                        };
                        scrollView.post(runnable);
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the item: stream metadata for live streams,
            // asset info for bundled files, and remote info for other uris. The result arrives
            // through the listener or callback objects.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.streamType.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        MetadataFetchTask.Listener metadataCallback = new Audio266493_TrackInfoLoadListener(this, audioItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        // A live stream equal to lastBadHtml skips the fetch and opens the dialog
                        // at once with empty info.
                        this.showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    InfoCallback trackInfoCallback = new Audio266493_TrackInfoReadyCallback(this, audioItem);
                    if (audioItem.isLocalAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Bundled files sit under the playlist's folder when it is set; for
                            // example folder "f" and uri "a.mp3" open "f/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException iOException) {
                            iOException.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio266493_TrackInfoFallbackTask(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // Without a pending item there is nothing to fetch, so an error task is posted.
                this.handler.post(new Audio266493_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Runs before every showing of the menu, so the checked shuffle and repeat entries always
     * match the saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int n;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(n);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestSetSound and map to ringtone types 1, 2 and 4. Any other
        // code goes to the superclass. The pending fields are cleared after every result.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result array means the request was interrupted. A denial does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 4);
                }
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are rebuilt in onCreate and need nothing here. For expandable
        // ones, the manager's status picks between expanding again and reloading the saved file
        // within a one-day age.
        if (this.playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus playlistStatus = Audio266493_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only when it is showing; otherwise the
        // last stored value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is re-read on each start, so preference changes made elsewhere
        // take effect.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding uses a START intent with player type 0; the results come back through
        // playerConnection.
        if (!this.serviceBound) {
            if (!this.serviceBindRequested) {
                this.serviceBindRequested = true;
                Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only if it is not already registered; onStop unregisters and
        // nulls them, so each start/stop pair registers them exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                AudioServiceReceiver audioServiceReceiver = this.audioServiceReceiver;
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                SetRingtoneReceiver setRingtoneReceiver = this.setRingtoneReceiver;
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                PlaylistManagerReceiver playlistManagerReceiver = this.playlistManagerReceiver;
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Called straight after binding starts, when the service is usually not yet connected; the
        // bar then stays disabled until onServiceConnected refreshes it.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to disk on each stop unless the manager is already
        // saving.
        if (this.playlistExpandable) {
            if (!Audio266493_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        CacheSyncTask cacheSyncTask = this.cacheSyncTask;
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (this.serviceBound) {
            ServiceConnection serviceConnection = this.playerConnection;
            this.unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            AudioServiceReceiver audioServiceReceiver = this.audioServiceReceiver;
            this.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            SetRingtoneReceiver setRingtoneReceiver = this.setRingtoneReceiver;
            this.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            PlaylistManagerReceiver playlistManagerReceiver = this.playlistManagerReceiver;
            this.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color, so the background is left as it is. textColor goes through to
        // applyToolbarColors, where -1 selects the theme colors.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the player's state for
     * every playlist item, and returns whether anything changed. The owner field must be set
     * before execute. onPostExecute redraws the list when the result is true and the task was not
     * cancelled.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio266493 owner;

        @Override
        protected final Object doInBackground(Object ... params) {
            boolean changed;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean servicePlaysThis = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, servicePlaysThis is false, so the
                    // current-item checks below never match.
                    AudioItem currentItem = servicePlaysThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();
                    changed = false;
                    // Each pass checks isCancelled, so onStop's cancel ends the loop between
                    // items.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameTrackAs(currentItem);
                        if (this.owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                            // A complete entry is marked not cached when caching is turned off or
                            // its file is missing.
                            if (cacheItem.complete && !(cacheEnabled && this.owner.isCachedFile(uri))) {
                                this.owner.cacheService.setCached(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued entries for cacheable, non-live items
                            // are started. Otherwise, entries still marked playing or streaming
                            // that are no longer the current track are reset to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                                    this.owner.cacheService.downloadItem(audioItem.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!servicePlaysThis || !isCurrent)) {
                                this.owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (servicePlaysThis && isCurrent) {
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs, because no track can be current.
                    int size = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (this.owner.cacheService.hasItem(uri) && this.owner.cacheService.getItem(uri).complete && !(cacheEnabled && this.owner.isCachedFile(uri))) {
                            this.owner.cacheService.setCached(uri, false);
                            changed = true;
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.owner.playlistView != null) {
                RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Installs playlists that the manager loaded or expanded, starts an expand when loading fails,
     * and hides the refresh spinner on expansion or an expansion error.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handToService = true;
            String action = intent.getAction();
            if ("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced. The new playlist is not handed over
                // when there is no service or the service already holds a different playlist; a
                // service with no playlist does get it.
                if (Audio266493.this.audioService == null || Audio266493.this.audioService.getPlaylist() != null && !Audio266493.this.audioService.getPlaylist().isSamePlaylist(Audio266493.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio266493.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio266493.this.getShuffleMode();
                // The manager's current playlist takes the saved modes, so the user's shuffle and
                // repeat choices survive a reload.
                Playlist playlist = Audio266493_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio266493.this.playlist = playlist;
                    Audio266493.this.playlist.repeatMode = repeatMode;
                    Audio266493.this.playlist.shuffleMode = shuffleMode;
                    Audio266493.this.syncPlaylistWithService(Audio266493.this.playlist);
                    Audio266493.this.refreshPlaylistView();
                    Audio266493.this.updateShuffleIndicator(Audio266493.this.getShuffleMode());
                    Audio266493.this.updateRepeatIndicator(Audio266493.this.getRepeatMode());
                    // The loaded playlist is written back through savePlaylist.
                    Audio266493.this.savePlaylist();
                    if (handToService) {
                        Audio266493.this.audioService.setPlaylist(Audio266493.this.playlist);
                        Audio266493.this.audioService.startPosition = 0;
                    }
                    Audio266493.this.updateSeekBar();
                    // A service paused on this playlist gets the blinking time display straight
                    // away.
                    if (Audio266493.this.audioService != null && Audio266493.this.isPlayingThisPlaylist() && Audio266493.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio266493.this.startBlinker();
                    }
                }
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                Audio266493.this.expandPlaylist();
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as for a loaded playlist, checked before the playlist is
                // replaced.
                if (Audio266493.this.audioService == null || Audio266493.this.audioService.getPlaylist() != null && !Audio266493.this.audioService.getPlaylist().isSamePlaylist(Audio266493.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio266493.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio266493.this.getShuffleMode();
                Playlist playlist = Audio266493_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio266493.this.playlist = playlist;
                    Audio266493.this.playlist.repeatMode = repeatMode;
                    Audio266493.this.playlist.shuffleMode = shuffleMode;
                    Audio266493.this.syncPlaylistWithService(Audio266493.this.playlist);
                    Audio266493.this.refreshPlaylistView();
                    Audio266493.this.updateShuffleIndicator(Audio266493.this.getShuffleMode());
                    Audio266493.this.updateRepeatIndicator(Audio266493.this.getRepeatMode());
                    if (handToService) {
                        Audio266493.this.audioService.setPlaylist(Audio266493.this.playlist);
                        Audio266493.this.audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager has no playlist to give.
                Audio266493.this.hideRefreshIcon();
            } else if (!"com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.brabenex.suaraburungtakur.suaraburung.Audio266493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name the enum lacks is ignored.
                    // Only ERROR_EXPANDING stops the refresh progress; other statuses are ignored.
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(status);
                    }
                    catch (IllegalArgumentException illegalArgumentException) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio266493.this.hideRefreshIcon();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service plays this
     * activity's playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio266493.this.isPlayingThisPlaylist()) return;
            if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE");
                intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name that valueOf turns back into the
                // enum.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // zeroes the bar before playback starts.
                    case Preparing: {
                        if (Audio266493.this.audioService != null) {
                            Audio266493.this.setTrackTitle(Audio266493.this.audioService.getNowPlayingText());
                        }
                        Audio266493.this.updatePlayPauseButtons(true);
                        Audio266493.this.stopBlinker();
                        if (Audio266493.this.seekBar != null) {
                            Audio266493.this.seekBar.setProgress(0);
                        }
                        Audio266493.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and shows play; the title is blanked unless it
                    // already reads no_track.
                    case Stopped: {
                        Audio266493.this.resetSeekBar();
                        Audio266493.this.updatePlayPauseButtons(false);
                        Audio266493.this.stopBlinker();
                        if (Audio266493.this.statusText != null && !Audio266493.this.statusText.equals(Audio266493.this.getString(R.string.no_track))) {
                            Audio266493.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing does a full refresh through updateSeekBar, which also restarts
                        // the one-second progress chain.
                        Audio266493.this.updateSeekBar();
                        Audio266493.this.updatePlayPauseButtons(true);
                        Audio266493.this.stopBlinker();
                        break;
                    }
                    case Paused: {
                        Audio266493.this.updatePlayPauseButtons(false);
                        Audio266493.this.startBlinker();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list, so row state icons follow the player.
                RecyclerView.Adapter adapter = Audio266493.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio266493.this.seekBar != null) {
                    int position = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
                    Audio266493.this.seekBar.setProgress(position);
                    Audio266493.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. Non-empty text while the service is
                // stopped blanks the title, unless it already reads no_track.
                if (text != null && text.length() != 0) {
                    if (Audio266493.this.audioService != null && Audio266493.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio266493.this.statusText != null && !Audio266493.this.statusText.equals(Audio266493.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio266493.this.getString(R.string.no_track);
                }
                Audio266493.this.setTrackTitle(text);
            } else if (!"com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED".equals(action) && "com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio266493.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
