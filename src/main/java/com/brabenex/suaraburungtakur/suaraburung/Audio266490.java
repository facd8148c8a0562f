/*
 * Shows one fixed set of audio tracks and plays them through a bound AudioService, with a seek
 * bar, play/pause, previous/next, shuffle and repeat controls and a per-track context menu for
 * ringtones, sharing, track info and cache actions. When the playlist is expandable,
 * Audio266490_PlaylistManager loads or expands it and reports back by broadcast; otherwise it is
 * built straight from resource arrays. Each new playlist is synced to the service and shown
 * through PlaylistAdapter. The service reports back by broadcast, and the controls follow those
 * reports only while it plays this playlist. onStart binds and registers receivers and onStop
 * undoes both, so every service or broadcast path depends on that window.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Listens to its own control buttons and to PlaylistAdapter, which calls onTrackSelected for row
 * taps and onCreateTrackContextMenu for long presses. The actions chosen in those menus are
 * dispatched by group id in onContextItemSelected.
 */
public class Audio266490 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackSelectedListener,
                   PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static final String EVENT_TYPE = "Audio";

    /**
     * Named preference file holding only the shuffle and repeat modes. Scroll position, player
     * state and current index go to getPreferences instead, the file private to this activity, so
     * a reader must use the matching store.
     */
    private static final String SHARED_PREFS_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.AudioActivity";

    /**
     * Keys in the getPreferences store, written by saveScrollPosition; refreshAdapter reads the
     * scroll index back after each playlist change.
     */
    private static final String PREF_SCROLL_POSITION = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the named file; each holds an enum constant's name(), parsed back with valueOf,
     * which throws on a name that matches no constant.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File names passed to the playlist manager for load, save and expand, and to the cache
     * service through requestCacheFile.
     */
    private static final String PLAYLIST_FILENAME = "Audio266490_playlist.json";
    private static final String CACHE_FILENAME = "Audio266490_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, its scroll offset, the spinner request, the refresh flags and the status text
     * survive recreation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Prefixes for action and extra names; a full name is the prefix plus a suffix, such as
     * BROADCAST_GROUP plus "STATE_CHANGED", and must match what the services send and expect.
     */
    private static final String BROADCAST_GROUP = "com.brabenex.suaraburungtakur.suaraburung.broadcast.";
    private static final String BROADCAST_EXTRA = "com.brabenex.suaraburungtakur.suaraburung.extra.";
    private static final String BROADCAST_EXTRA_FROM_URI =
            BROADCAST_EXTRA + "FROM_URI";
    private static final String BROADCAST_EXTRA_PLAYER_TYPE =
            BROADCAST_EXTRA + "PLAYER_TYPE";

    /**
     * The playlist manager receives actions under PLAYLIST_ACTION_GROUP and answers under
     * PLAYLIST_BROADCAST_GROUP; the ringtone and cache prefixes build the names used with their
     * services.
     */
    private static final String RINGTONE_BROADCAST_GROUP = "com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.";

    private static final String PLAYLIST_BROADCAST_GROUP = "com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.broadcast.";
    private static final String PLAYLIST_ACTION_GROUP = "com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.action.";
    private static final String PLAYLIST_EXTRA = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.";

    private static final String CACHE_BROADCAST_GROUP = "com.brabenex.suaraburungtakur.suaraburung.AudioCache.";

    /**
     * Each value is a context-menu group id, the pendingType marker and the request code passed to
     * requestPermissions, so onRequestPermissionsResult maps the code straight back to a ringtone
     * type. They must stay distinct from 50 and from the other menu groups.
     */
    private final static int STORAGE_PERMISSION_RINGTONE = 1;
    private final static int STORAGE_PERMISSION_NOTIFICATION = 2;
    private final static int STORAGE_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int RINGTONE_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * The recycler is set to a fixed size in onCreate; refreshAdapter creates its adapter once a
     * playlist exists.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds -1 until onCreate stores AppLabels.getLabelResId; the share fallbacks pass it to
     * AppLabels.getLabel.
     */
    int labelColor = -1;

    /**
     * Background colour last given by onToolbarSwatchReady and painted onto the music controls
     * bar.
     */
    private int toolbarSwatch;

    /**
     * Set only between onStart and onStop; null means not registered, which the null checks in
     * onStart rely on to avoid registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text for dialog 2. showTrackInfo sets these fields and the instance bundle preserves them;
     * onPrepareDialog hides every row whose value is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum;
    String trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info is being fetched. Context group 6 sets it before dialog 3 opens,
     * onPrepareDialog consumes it, and a result or failure clears it. It is saved as a Parcelable,
     * so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml: for a live stream, a URI equal to this value skips the metadata
     * fetch and shows empty info. Declared volatile, so a write made on one thread is visible to
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * needRefreshAction keeps the refresh item in the options menu; playlistExpandable records
     * whether the playlist-manager path is used; startProgressWhenReady remembers a spinner
     * request made before the menu existed.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; both spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist on screen. After onServiceConnected it can be the same instance the service
     * holds, so changes to it also reach the service's copy.
     */
    private Playlist playlist;

    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears the
     * flag; onCreate sets it to false.
     */
    private boolean pendingRefresh;

    private boolean retainingInstance;

    /**
     * Sound type (1 to 3) and track index carried across the settings screen and the permission
     * dialogs. -1 in either field means nothing is pending, and every end of that chain resets
     * both.
     */
    private int pendingType = -1, pendingIndex = -1;

    /**
     * Set from the service binders; onDestroy clears audioService. Binding completes
     * asynchronously after onStart, which is why most UI paths check these for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private CacheMap cacheLoader;

    /**
     * Background scan of cache states; onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * True while dialog 2 should show. Its OK button and cancel clear the flag, and onCreate
     * passes a zero maxAge to the playlist load when it is restored as true.
     */
    boolean showingTrackInfo;

    // Player control buttons
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle. It restores the title after recreation and decides whether
     * a Stopped broadcast blanks the title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast created lazily by showToast and reused, so each message replaces the text of the
     * same toast.
     */
    private Toast toast = null;

    /**
     * ARGB start values with alpha 0xdf over white. applyToolbarColor replaces both: activeColor
     * for enabled controls and inactiveColor for indicators in their off state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, so a repeated start does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches checked both when building the row context menu and when handling a selection;
     * allowShareMenu decides whether the toolbar share item is kept.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean allowRingtone = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean allowNotification = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean allowAlarm = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean allowShare = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean allowShareMenu = true;

    // For blinking the current time display while paused
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * it, the UI thread. Track-info results and error tasks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Lower-cases EVENT_TYPE and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Reads the repeat mode from the named preference file and defaults to OFF when nothing is
     * stored. The playlist, then service, then OFF fallbacks apply only when getSharedPreferences
     * gives null. valueOf throws if a stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode repeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts in setAsSound. Any other
     * value throws IllegalArgumentException; for example, 0 gives "Invalid type: 0".
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneName;
        String tempString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                tempString = "Invalid type: ";
                tempString += ringtoneType;
                throw new IllegalArgumentException(tempString);
        }

        return ringtoneName;
    }

    /**
     * True only when the service is bound and its current playlist passes isSamePlaylist against
     * this one. Broadcast handling, control state and seeking are all gated on it, so playback of
     * another playlist leaves these controls alone.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastBadHtml. onPrepareDialog passes the stream
     * URI, so a URI equal to lastBadHtml skips the fetch.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the cache service to build the path. A null or empty URI counts as absent without
     * touching the file system.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Below Android M the WRITE_SETTINGS permission is granted at install, so only M and above ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * First step for setting a sound when settings cannot be written. It stores the pending pair
     * and offers the system write-settings screen for this package, started with code 50 so
     * onActivityResult can resume at the storage step. Cancel, back or any non-positive button
     * clears the pending pair.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg,
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brabenex.suaraburungtakur.suaraburung"));
                                startActivityForResult(intent, RINGTONE_PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Treats the device as phone-capable unless telephony reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null &&
                manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Builds share text from the title, then album, artist and year in parentheses joined by
     * commas, then the URI after a space when hasShareableUrl is true. With no title only the URI
     * is used and the metadata is skipped. The result is wrapped in the listening_to string.
     * Example: title "Dawn", album "Birds", no artist, year "2019", not shareable gives "Dawn
     * (Birds, 2019)".
     */
    private String trackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            label = item.title;
            if (label == null || label.length() <= 0) {
                label = item.uri;
                if (label == null || label.length() <= 0) {
                    label = "";
                }
                else {
                    label = item.uri;
                }
            }
            else {
                String albumString = item.album;
                String artistString = item.artist;
                String yearString = item.year;

                boolean haveAlbum = (albumString != null && albumString.length() > 0) ? true : false;
                boolean haveArtist = (artistString != null && artistString.length() > 0) ? true : false;
                boolean haveYear = (yearString != null && yearString.length() > 0) ? true : false;

                if (haveAlbum || haveArtist || haveYear) {
                    label += " (";
                    if (haveAlbum) {
                        label = label + albumString;
                        if (haveArtist) {
                            label = label + ", " + artistString;
                        }
                        if (haveYear) {
                            label = label + ", " + yearString;
                        }
                    }
                    else {
                        if (haveArtist) {
                            label += artistString;
                            if (haveYear) {
                                label = label + ", " + yearString;
                            }
                        }
                        else {
                            if (haveYear) {
                                label += yearString;
                            }
                        }
                    }
                    label += ")";
                }

                if (item.hasShareableUrl()) {
                    String shoutcast = item.uri;
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += shoutcast;
                }
            }
        }
        // A null item reaches this point with an empty label, so the result is the listening_to
        // text with an empty argument.
        label = getString(R.string.listening_to, label);

        return label;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences. When a playlist exists it also stores the playback state name and the current
     * index. commit writes synchronously, so the values are on disk before this method returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition;
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_SCROLL_POSITION, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Colours the control bar. -1 takes the primary text colour of the toolbar theme; any other
     * value is used as is. Play, pause, previous, next and the time and title texts get
     * activeColor. The shuffle and repeat indicators start with inactiveColor, and the indicator
     * update methods recolour them later by mode.
     */
    private void applyToolbarColor(int toolbarColor) {
        // -1 means: take the color from the toolbar theme
        if (toolbarColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            activeColor = toolbarColor;
        }
        // Without a toolbar theme both colours stay equal, so the on and off states of the
        // indicators look alike.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service plays
     * this playlist, play otherwise. The button fields are looked up lazily and stay null if the
     * layout lacks them.
     */
    private void updateControls(boolean playing) {
        boolean show = (playing && isPlayingPlaylist()) ? true : false;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Repaints both indicators from the persisted modes, not from the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(shuffleMode());
        updateRepeatIndicator(repeatMode());
    }

    /**
     * stopBlinking below also forces the current-time view visible, so stopping mid-cycle never
     * leaves the time hidden.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the time text; the Stopped broadcast uses it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * On connect it keeps the service reference, refreshes the seek bar and blinks if the service
     * is paused. If the service already holds this playlist, the local field and the adapter
     * switch to the service's instance so both work on one object. If the service has no playlist
     * or an empty one, this playlist is handed over. A service holding a different non-empty
     * playlist is left untouched, and the mode indicators are repainted last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService)b.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's copy when it is playing this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time the service is given or confirmed a playlist here, its start
                        // offset resets to 0 and auto-play is turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Starts track 0 for a pending refresh now that the service is available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Row taps with a negative index are ignored; valid ones start that track through playTrack.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries only for a valid position. Every item id is the row position, so
     * onContextItemSelected knows the track, and the group id picks the action: 6 info, 1 ringtone
     * (only when phone-capable), 2 notification, 3 alarm, 4 share. A null item gets the generic
     * header and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Keeps the cache service reference and asks it for this screen's cache file as soon as it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService)b.serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Tick handed to BlinkController: each run shows the current time if blinkOn was set and hides
     * it otherwise, then flips blinkOn. startBlinking and stopBlinking drive it while playback is
     * paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }
    });

    /**
     * Reads the position once, shows it, and schedules itself again 1000 ms later only while the
     * service is playing, so the loop ends by itself after a pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Caches the view on first use. setCurrentTime and setTrackTitle follow the same pattern, and
     * onStop drops titleView so the next lookup finds it again.
     */
    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared
     * against no_track by the broadcast handler.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when shuffle turns on, then to the
     * service's playlist. The service's copy is shuffled only when hasSameOrder says its order
     * differs from the local one, or when there is no local playlist. The mode is persisted with
     * commit. A toast shows only for non-empty text, so the options-menu calls, which pass null,
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist.ShuffleMode shuffleMode = mode;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the repeat mode to the service through setRepeatMode and to the local playlist field,
     * repaints the indicator, persists the mode's name, then shows the toast if there is text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and reused for later
     * messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Audio broadcast receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Acts only while the service plays this playlist. STATE_CHANGED updates the controls,
         * blinking and title for the new state, then redraws every row. POSITION_CHANGED moves the
         * seek bar. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its message as the title.
         * TRACK_CHANGED is received but does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ((BROADCAST_GROUP + "STATE_CHANGED").equals(action)) {
                    String stateString = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE");
                    intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing: show the new title, show pause, stop blinking and zero the
                        // position before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                String nowPlaying = audioService.getNowPlayingText();
                                setTrackTitle(nowPlaying);
                            }
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped: the title is blanked unless it already shows no_track, so that
                        // text remains after a stop.
                        case Stopped:
                            resetSeekBar();
                            updateControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            stopBlinking();
                            break;
                        // Paused: show play and blink the current time.
                        case Paused:
                            updateControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their per-track state follows
                    // the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ((BROADCAST_GROUP + "POSITION_CHANGED").equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ((BROADCAST_GROUP + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is replaced by blank while the
                    // service is stopped and the title is not no_track, so a stopped player does
                    // not show the old track name.
                    if (nowPlayingText == null ||
                            nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!(BROADCAST_GROUP + "TRACK_CHANGED").equals(action)
                        && (BROADCAST_GROUP + "ERROR").equals(action)) {
                    // Reached only for ERROR; an error without a message extra leaves the title as
                    // it is.
                    String errorString = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        setTrackTitle(errorString);
                    }
                }
            }
        }
    }

    /**
     *  Cache broadcast receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ringtone broadcast receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((RINGTONE_BROADCAST_GROUP + "RINGTONE_SET").equals(action)) {
            }
            else if ((RINGTONE_BROADCAST_GROUP + "ERROR").equals(action)) {
            }
        }
    }

    /**
     * Playlist manager broadcast receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist.
         * newPlaylistPlaying is judged against the old local playlist first: true when the service
         * exists and holds either no playlist or the same one. The new playlist takes the
         * persisted modes, is synced to the service and shown, and is handed to the service again
         * when that test passed. PLAYLIST_NOT_LOADED falls back to expanding from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((PLAYLIST_BROADCAST_GROUP + "PLAYLIST_LOADED").equals(action)) {
                boolean newPlaylistPlaying = true;
                // Example: the service holds an earlier copy of this playlist, so isSamePlaylist
                // is true and the new copy replaces it. If the service holds another playlist, the
                // flag is false and that playback is left alone.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    newPlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist mediaPlaylist = Audio266490_PlaylistManager.getPlaylist();
                if (mediaPlaylist != null) {
                    playlist = mediaPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Only the load path saves here; expansion asks the manager to save by itself
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (newPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Resumes blinking for a paused service once the controls reflect the new
                    // playlist.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ((PLAYLIST_BROADCAST_GROUP + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
            else if ((PLAYLIST_BROADCAST_GROUP + "PLAYLIST_EXPANDED").equals(action)) {
                boolean newPlaylistPlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    newPlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist mediaPlaylist = Audio266490_PlaylistManager.getPlaylist();
                if (mediaPlaylist != null) {
                    playlist = mediaPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (newPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshIcon();
            }
            else if (!(PLAYLIST_BROADCAST_GROUP + "PLAYLIST_SAVED").equals(action)
                    && (PLAYLIST_BROADCAST_GROUP + "ERROR").equals(action)) {
                // Only the ERROR broadcast reads a status extra; PLAYLIST_SAVED takes no action.
                String statusString = intent.getStringExtra(PLAYLIST_EXTRA + "STATUS");
                if (statusString != null) {
                    // A status name that is not a PlaylistStatus constant is ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different object that is a different playlist, nothing is handed
        // over. If it holds another copy of the same playlist, the new list's current index is set
        // to the playing track's position. If it already holds the local instance, only the
        // playback state is copied. Finally the new playlist goes to the service with the start
        // offset reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The copy's own index is kept when it still holds the service's current item.
                    // Otherwise that item is searched in the new list by item, then by URI.
                    // Example: index 3 of the copy no longer holds the playing item, which sits at
                    // index 5 of the new list, so 5 becomes current. A failed search leaves -1,
                    // which fails isValidIndex, so the new list keeps its own index.
                    int trackPosition = servicePlaylist.getCurrentIndex();
                    if (trackPosition == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
                        AudioItem newPlayingItem = audioService.getCurrentItem();
                        if (newPlayingItem != null) {
                            trackPosition = newPlaylist.indexOfItem(newPlayingItem);
                            if (trackPosition == -1) {
                                trackPosition = newPlaylist.indexOfUri(newPlayingItem.uri);
                            }
                        }
                        else {
                            trackPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackPosition)) {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // Copies the service's state so the list shows the right state for the playing
                // row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it active. Sequential, and any other mode,
     * resets the plain shuffle drawable and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorButton =
                (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon inactive, ALL_TRACKS the same icon active, and
     * ONE_TRACK the repeat-one icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView =
                (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Play hands the playlist to the service and starts it with the play action, the current index
     * (or 0 without a playlist) and player type 0. Pause and stop send their actions. Previous and
     * next go through the service while it plays this playlist; otherwise they only move the local
     * selection and redraw the list, or report that there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(BROADCAST_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, based on the persisted mode.
                if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = repeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Both buttons report to the same click listener, so callers tell them apart by the which
     * argument; dismissal by back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener yesListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE it either explains first and
     * requests on OK, or requests at once; either way the type is the request code, and the answer
     * arrives in onRequestPermissionsResult. With the permission already held it calls setAsSound
     * for the type and clears the pending pair.
     */
    private void requestStoragePermission(final int audioItemType,
                                          final int audioItemIndex) {
        pendingType = audioItemType;
        pendingIndex = audioItemIndex;

        if (ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.
                                    WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still holds audioItemType at this point,
                                        // because only the other branches clear it.
                                        ActivityCompat.
                                                requestPermissions(Audio266490.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingType);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        audioItemType);
            }
        }
        else {
            // Permission already granted
            switch (audioItemType) {
                case STORAGE_PERMISSION_RINGTONE:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSION_NOTIFICATION:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_ALARM:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Back from the write-settings screen: if settings can now be written and a sound request is
     * pending, go on to the storage step; otherwise drop the request. Every request code is also
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches row actions by group id, with the item id as the track index; an id of -1 goes
     * straight to the superclass. Groups 1 to 3 check the write-settings permission first, then
     * storage. Groups this switch does not handle go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    }
                    else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                handled = true;
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    }
                    else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                handled = true;
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    }
                    else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                handled = true;
                break;
            // Share: sends the row's trackLabel, or the app label inside listening_to when that
            // label is empty. A missing item or playlist shows an error toast, and nothing is
            // sent.
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemId);
                        if (ai != null) {
                            String trackLabel = trackLabel(ai);
                            if (trackLabel.length() == 0) {
                                // Fallback text built from the app label when the track gives
                                // none.
                                String label = AppLabels.getLabel(this, labelColor);
                                trackLabel = getString(R.string.listening_to, label);
                            }

                            // Make share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            // Info: stores the item and opens progress dialog 3, whose onPrepareDialog starts the
            // actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.streamType.isLiveStream();
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            // Groups 11 and 12 download a cacheable, non-live item, the first with auto-play and
            // the second without. They use the bound cache service, or start it with a DOWNLOAD
            // intent when none is bound.
            case 11:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(itemId);
                    if (item3 != null) {
                        if (item3.isCacheable() && !item3.streamType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item3.uri, false, true);
                            } else {
                                Intent intent = new Intent(CACHE_BROADCAST_GROUP + "action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(BROADCAST_EXTRA_FROM_URI, item3.uri);
                                intent.putExtra(BROADCAST_EXTRA + "AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item4 = playlist.getItem(itemId);
                    if (item4 != null) {
                        if (item4.isCacheable() && !item4.streamType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item4.uri,
                                        false, false);
                            } else {
                                Intent intent = new Intent(CACHE_BROADCAST_GROUP + "action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(BROADCAST_EXTRA_FROM_URI, item4.uri);
                                intent.putExtra(BROADCAST_EXTRA + "AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            // Cancels a download; this needs the bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item5 = playlist.getItem(itemId);
                    if (item5 != null) {
                        cacheService.cancelDownload(item5.uri);
                    }
                }
                handled = true;
                break;
            // Groups 14 and 15 both start the row's track.
            case 14:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service holds.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean hasSelected = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) ? true : false;
                    if (hasSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean hasSelected = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) ? true : false;
                    if (hasSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            // On the current track of the playing playlist, rewinds to 0 and sets the cached size
            // to 0. For any other row it only resets the size, which needs the cache service. The
            // list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean hasSelected = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) ? true : false;
                    boolean updateList = false;
                    if (hasSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getItemUri(itemId), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getItemUri(itemId), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Deletes the row's cached file through the bound service, or by starting the service
            // with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(itemId);
                    if (item5 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item5.uri);
                        }
                        else {
                            Intent intent = new Intent(CACHE_BROADCAST_GROUP + "action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(BROADCAST_EXTRA_FROM_URI, item5.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
        }

        // If item not handled, call superclass and let it handle them
        return (handled == true) ?
                true : super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls into their stub, wires the buttons, sets up the recycler and restores
     * the dialog and title state. If the playlist manager is idle, an expandable playlist is
     * requested from it and arrives later by broadcast; a plain one is built from the resource
     * arrays and shown at once. If the manager is already busy, only the flags are set, and the
     * spinner shows while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio266490_activity_title);

        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id it has in its layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton =
                (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
                (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
                (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (labelColor == -1) {
            labelColor = AppLabels.getLabelResId(this);
        }

        boolean loadOnResume = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A fetch that was under way, or an open info dialog, marks the screen for an
            // immediate playlist load.
            loadOnResume = (pendingItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;
        if (!Audio266490_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio266490_track_types,
                    R.array.Audio266490_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, replaced by 0 when track info
                // is pending or shown.
                long maxAge = 1 * 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || loadOnResume) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string that expandPlaylist sets.
                builder.playlistId =
                        "Audio266490/playlist_749046_672437_266490";
                Playlist.PlaylistBuilder tracksBuilder = builder
                        .fromResources(this,
                                R.array.Audio266490_track_files,
                                R.array.Audio266490_track_titles,
                                R.array.Audio266490_track_descriptions,
                                R.array.Audio266490_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = shuffleMode();
                tracksBuilder.repeatMode = repeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes the flags; a recreated screen keeps the values
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio266490_track_types,
                        R.array.Audio266490_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio266490_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this,
                adLayout);
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a text
        // colour.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog. When a fetch is running, cancelling dialog 3 cancels the
     * fetch, drops the pending item and removes the dialog, so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the refresh item only when needRefreshAction is set, and applies a spinner request
     * that arrived before the menu existed. When sharing is allowed, share becomes an always-shown
     * icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (allowShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch with interruption and drops the service reference; unbinding
     * happens earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Refresh saves the scroll position, then expands again. Repeat items count as handled only
     * when a playlist exists. Shuffle items change the mode but leave handled false, so the
     * superclass also sees them.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text plus the shareable URI, then
                // the trackLabel of the local current item, then the app label.
                String trackLabel = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUrl()) {
                            String shoutcast = item2.uri;

                            if (trackLabel.length() > 0) {
                                trackLabel += " ";
                            }
                            trackLabel += shoutcast;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = trackLabel(playlist.getCurrentItem());
                }
                if (trackLabel.length() == 0) {
                    String label = AppLabels.getLabel(this, labelColor);
                    trackLabel = getString(R.string.listening_to, label);
                }

                // Make share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);

                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        return (handled == true) ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each optional field has a heading, a line and a text view, shown together when the
     * value is non-empty and hidden together otherwise; a missing title shows track_has_no_title.
     * Dialog 3 starts the fetch for pendingItem, or posts an error task when there is no pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo == true) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View colon = trackInfoView.findViewById(R.id.artist_heading);
                    View blank = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (colon != null) {
                            colon.setVisibility(View.VISIBLE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (colon != null) {
                            colon.setVisibility(View.GONE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    colon = trackInfoView.findViewById(R.id.album_heading);
                    blank = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (colon != null) {
                            colon.setVisibility(View.VISIBLE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (colon != null) {
                            colon.setVisibility(View.GONE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    colon = trackInfoView.findViewById(R.id.year_heading);
                    blank = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (colon != null) {
                            colon.setVisibility(View.VISIBLE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (colon != null) {
                            colon.setVisibility(View.GONE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    colon = trackInfoView.findViewById(R.id.shoutcast_heading);
                    blank = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (colon != null) {
                            colon.setVisibility(View.VISIBLE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (colon != null) {
                            colon.setVisibility(View.GONE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    colon = trackInfoView.findViewById(R.id.description_heading);
                    blank = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (colon != null) {
                            colon.setVisibility(View.VISIBLE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the saved offset is applied after the view has laid
                                // out the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (colon != null) {
                            colon.setVisibility(View.GONE);
                        }
                        if (blank != null) {
                            blank.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams: stream metadata is fetched only when the URI differs from
                // lastBadHtml; otherwise the item's own info shows at once with empty metadata.
                if (item.streamType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio266490_TrackInfoLoadListener mc = new Audio266490_TrackInfoLoadListener(this, item);

                        MetadataFetchTask metadataTask = new MetadataFetchTask(mc);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    Audio266490_TrackInfoReadyCallback callback = new Audio266490_TrackInfoReadyCallback(this, item);
                    // Local assets are opened from the app's assets, under the playlist folder
                    // when one is set: folder "sounds" and URI "a.mp3" open "sounds/a.mp3". Other
                    // items are fetched remotely by URI.
                    if (item.isLocalAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetFileName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" + assetFileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio266490_TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Audio266490_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu items that match the persisted shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                MenuItem shuffleMenuItem = shuffleModeMenu.
                        findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = repeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem repeatMenuItem = repeatModeMenu.
                        findItem(menuId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from requestStoragePermission; when granted, the sound is
     * set for pendingIndex. Denial, unknown codes and success all end by clearing the pending
     * pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On the manager path only: resume ads, expand again if the manager's last status is EXPANDED,
     * or reload with a one-day maximum age if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus playlistStatus = Audio266490_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 1 * 24 * 60 * 60 * 1000L;
                startPlaylistLoad(maxAge);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Final step of setting a sound. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and, for a ringtone,
     * that the device can make calls. Each failure shows a toast. On success SetRingtoneService
     * gets the item, the playlist folder and the type, and reports back through the ringtone
     * broadcasts registered in onStart.
     */
    private void setAsSound(int idx, int ringtoneType) {
        boolean storageMounted = false;

        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            storageMounted = true;
        }

        if (!storageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem ai = null;

            if (playlist != null) {
                if (playlist.isValidIndex(idx)) {
                    ai = playlist.getItem(idx);
                }
                if (ai != null) {
                    if (ai.streamType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(RINGTONE_BROADCAST_GROUP + "AUDIO_ITEM", ai);
                            intent.putExtra(RINGTONE_BROADCAST_GROUP + "AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra(RINGTONE_BROADCAST_GROUP + "RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows. Otherwise no
     * offset is saved, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View parent = trackInfoView.findViewById(R.id.scrollview);
            if (parent != null) {
                trackInfoScrollY = parent.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 0, unless it is already bound or
     * binding, and registers each of the three receivers that is not yet registered. Until the
     * binding completes, updateSeekBar finds no service and disables the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(BROADCAST_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(BROADCAST_GROUP + "STATE_CHANGED");
            filter.addAction(BROADCAST_GROUP + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST_GROUP + "POSITION_CHANGED");
            filter.addAction(BROADCAST_GROUP + "TRACK_CHANGED");
            filter.addAction(BROADCAST_GROUP + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(RINGTONE_BROADCAST_GROUP + "RINGTONE_SET");
            filter.addAction(RINGTONE_BROADCAST_GROUP + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(PLAYLIST_BROADCAST_GROUP + "PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_BROADCAST_GROUP + "PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_BROADCAST_GROUP + "PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_BROADCAST_GROUP + "PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_BROADCAST_GROUP + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, and unbinds and unregisters what onStart set up. Dropping titleView and seekBar
     * makes later calls look them up again, and the null titleView lets updateSeekBar reset the
     * title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio266490_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch colour of -1 leaves the bar background as it is. The text colour always goes to
     * applyToolbarColor, where -1 again means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarSwatch = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public String [] getParentClassNamesArray() {
        String resources[] = this.getResources().getStringArray(R.array.activity_000_classes);
        return resources;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266490_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Selects the index locally, then starts playback only when the adapter has an item there and
     * the service reference is set: the playlist is handed over and a play intent carries the
     * index. Clearing titleView lets updateSeekBar refresh the title. When serviceBound is false
     * the same intent is used to bind again, and the seek bar updates on connect instead.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the bar up again on every call. It is enabled only while the service plays this
     * playlist. With a loaded track it sets the maximum to the duration, shows position and total
     * time (-1 shows "0:00"), and starts seekUpdater when playing. The listener seeks only for
     * user drags and only while this playlist plays; the time text follows any user drag.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updateControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the indeterminate progress view on the refresh item. When the item does not exist yet,
     * sets startProgressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and cancels any deferred spinner request.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Walks the playlist in the background and reconciles cache entries with the files and the
     * player. It returns true when any entry changed, and unless the task was cancelled,
     * onPostExecute then redraws the list.
     */
    private final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
        Audio266490 activity;

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter =
                        activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Per item: a complete entry is marked not cached when caching is off or its file is gone.
         * A QUEUED entry is downloaded when auto-download is on. A PLAYING or STREAMING entry that
         * is not the current track becomes STOPPED. The current track then gets STREAMING, PLAYING
         * or PAUSED from the service. Without an audio service only the first check runs, and the
         * loop stops early once cancelled.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autodownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String fromUri = ai.uri;
                            boolean isCurrentTrack = ai.isSameTrackAs(currentItem);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem ci = activity.cacheService.getItem(fromUri);
                                if (ci.complete && !(cacheEnabled && activity.isCachedFileOnDisk(fromUri))) {
                                    activity.cacheService.setCached(fromUri, false);
                                    result = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                if (autodownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isCacheable() && !ai.streamType.isLiveStream()) {
                                        activity.cacheService.downloadItem(ai.uri,
                                                false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setState(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int n = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String fromUri = ai.uri;
                            if (activity.cacheService.hasItem(fromUri)
                                    && activity.cacheService.getItem(fromUri).complete
                                    && !(cacheEnabled && activity.isCachedFileOnDisk(fromUri))) {
                                activity.cacheService.setCached(fromUri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                result = false;
            }

            return result;
        }

    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS; the
     * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent(PLAYLIST_ACTION_GROUP + "LOAD",
                null, this, Audio266490_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static setter rather than the intent, and is set
     * before startService sends the SAVE action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_GROUP + "SAVE",
                null, this, Audio266490_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        Audio266490_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the manager a playlist built with only the id, source, modes and class name, then
     * sends the resource array ids, the file name and a request to save after expanding. The
     * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_GROUP + "EXPAND",
                null, this.getApplicationContext(), Audio266490_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId =
                "Audio266490/playlist_749046_672437_266490";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.activityClassName = getClass().getName();
        Audio266490_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID",
                R.array.Audio266490_track_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID",
                R.array.Audio266490_track_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID",
                R.array.Audio266490_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID",
                R.array.Audio266490_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshIcon();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved first row. With pendingRefresh set, a playlist and the service reference present,
     * track 0 starts when the service is stopped, or paused on a different playlist.
     */
    private void refreshAdapter() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio266490));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisiblePosition = prefs.getInt(PREF_SCROLL_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Removes progress dialog 3 and shows an internal_error toast.
     */
    private class NoPendingItemRunnable implements Runnable {
        private final Audio266490 activity;
        NoPendingItemRunnable(Audio266490 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            removeDialog(3);
            Toast.makeText(this.activity, getString(R.string.internal_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes progress dialog 3 and shows file_not_found, followed by the item's title in
     * parentheses after a blank line when an item is known.
     */
    private class AssetErrorRunnable implements Runnable {
        AudioItem item;
        Audio266490 activity;

        AssetErrorRunnable(Audio266490 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(3);

            String msg =
                    getString(R.string.file_not_found);
            AudioItem ai = item;
            if (ai != null) {
                msg += "\n\n(" + ai.title + ")";
            }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The fetch is over: drops the task and the pending item, so a restart does not fetch again.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Newly fetched info opens dialog 2 at its top; onPrepareDialog fills the views.
     */
    void populateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread closes dialog 3, builds the
     * texts and opens dialog 2. A result other than TrackInfo2.empty(), compared by identity, adds
     * the stream's song title under the item title, plus an online status and listener and bitrate
     * lines; otherwise only the item title shows. Artist, album and year are blanked, the
     * description comes from the item, and the scroll resets to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackInfoMessage = "";
                    String shoutcastInfo = "";

                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String streamTitle = trackInfo.getSongTitle();
                        // Example: item "Radio" with song "Dawn Chorus" gives "Radio", a blank
                        // line, then "Dawn Chorus"; an empty song title leaves just "Radio".
                        if (streamTitle.length() > 0) {
                            trackInfoMessage =
                                    item.title + lineSeparator + lineSeparator + streamTitle;
                        } else {
                            trackInfoMessage = item.title;
                        }
                        // A nonzero online value reads as online, zero as offline.
                        shoutcastInfo = (trackInfo.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners);
                        shoutcastInfo += lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners);
                        shoutcastInfo += lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners);
                        shoutcastInfo += lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoMessage = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoTitle = trackInfoMessage;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
