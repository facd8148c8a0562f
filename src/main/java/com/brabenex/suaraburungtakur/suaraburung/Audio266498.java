/*
 * An Android activity that lists audio tracks in a RecyclerView above a strip of player controls,
 * and plays them through a bound AudioService. When the playlist cannot be expanded, it is built
 * directly from string-array resources. When it can, Audio266498_PlaylistManager loads or expands
 * it, hands it back through static storage and announces it with broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers the receivers; onStop
 * saves the playlist, unbinds and unregisters, so service updates reach the screen only between
 * those two calls. Shuffle and repeat modes are kept in a shared preferences file, and a per-track
 * context menu sets sounds, shares, downloads and opens a track-info dialog fed by background
 * fetch tasks.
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
 * Serves as the click listener for every control-strip button and as PlaylistAdapter's
 * track-selected and context-menu listener, so row taps and long presses call back into
 * onTrackSelected, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio266498 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Ids for the managed dialogs. The track-info flow shows PROGRESS_DIALOG first, and its
     * onPrepareDialog starts the fetch; the result then replaces it with TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    private static boolean enabledByDefault = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable only
     * delegates to it with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and shown again in
     * onCreate. The receivers compare it against the no_track string to decide whether a stop or a
     * text change should blank the title.
     */
    private String statusText;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means not yet filled. onCreate fills it once from AppLabels.getLabelResId, and both share
     * actions pass it to AppLabels.getLabel for their fallback text.
     */
    int accentColor = -1;

    /**
     * Background color of the control strip, taken from the toolbar swatch when the base class
     * delivers one.
     */
    private int toolbarColor;

    /**
     * A bgColor of -1 leaves the strip background unchanged. The accent color is forwarded in
     * every case, and applyToolbarColors reads -1 there as a request to take the colors from the
     * toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout stick = (LinearLayout) findViewById(R.id.music_controls);
            if (stick != null)
                stick.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266498_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Base-class hook that returns the parent class names listed in the activity_000_classes
     * string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* UI members */

    private TextView trackTitleView;
    /**
     * Views looked up lazily on first use and cached. onStop clears the title and seek bar
     * references, so they are looked up afresh after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh item of the options menu. It is non-null only after onCreateOptionsMenu has run with
     * needRefreshAction set; the spinner methods defer their work while it is null.
     */
    private MenuItem refreshMenuItem;

    /* Service receivers */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is registered in onStart only while its field is null, and is unregistered and
     * nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /* Services */
    private boolean serviceBinding = false;   // Are we binding to the service?
    /**
     * Together with serviceBinding, this keeps onStart and playTrackAt from starting a second
     * bindService while a bind is done or pending.
     */
    private boolean serviceBound = false;     // Is the service bound to the activity?
    /**
     * Set only in onServiceConnected and cleared in onDestroy. Almost every playback action checks
     * it for null, because clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Filled by cacheServiceConnection. While it is null, download and delete requests fall back
     * to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* State management fields */
    private boolean startPlaylistWhenReady;  // Play first song when setting playlist?
    /**
     * When set, the first of updatePlaylistView or onServiceConnected that finds both a playlist
     * and the service plays a track from index 0 and clears the flag; onCreate resets it to false.
     */
    private boolean retainingInstance;       // Is the activity being retained for a configuration change?
    private boolean refreshSpinning;         // Is the refresh action item showing progress?
    private boolean needRefreshAction;       // Does the playlist have a refresh action item?
    private boolean playlistIsExpandable;    // Does the playlist need to be expanded?

    /* Track info state fields */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. If it is still set when state is saved, onCreate sees it
     * and loads the playlist with a max age of 0 instead of one day.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * isNewHtml compares uris against it: a live stream whose uri equals it skips the metadata
     * fetch and shows empty info. It is declared volatile so writes become visible across threads.
     */
    volatile String lastBadHtml;

    /* Options menu state fields */
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate the context-menu entries, and onContextItemSelected checks them again
     * before acting on a chosen entry.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * onCreateOptionsMenu uses this to either pin the share item to the toolbar or remove it.
     */
    private boolean shareVisible = true;

    /* Playlist information */
    private Playlist playlist;
    /**
     * Playlist shown in the list. onServiceConnected can replace it with the service's own
     * instance when both are the same playlist, so from then on the two share one object and one
     * current index.
     */
    protected RecyclerView recyclerView;  // UI element used to hold the list of tracks
    protected LinearLayoutManager layoutManager;

    /* Cache state */
    private CacheMap cacheLoader;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask statusTask;

    /**
     * Icon tints recomputed by applyToolbarColors. The shuffle and repeat indicators use
     * activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * A single toast reused by showToast, so each message updates the same toast instead of
     * creating a new one.
     */
    private Toast toast = null;

    /* Whether the current time is shown on the next blink */
    private boolean timeVisible = false;

    /**
     * Created during construction on the UI thread, so runnables posted from fetch callbacks run
     * their dialog work on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the key "audio_event" from the lowercased type name.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    // Context menu codes
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * These values serve both as context-menu group ids and as permission request codes, so
     * onRequestPermissionsResult can tell the pending sound type from the request code alone. Each
     * menu item's id is its track index.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;

    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_CLEAR_CACHE_ITEM = 18;

    private static final int CONTEXT_GROUP_DELETE = 19;

    /** Apply the toolbar colors to the player controls */
    private void applyToolbarColors(int color) {
        // With -1, activeColor comes from the primary text color of the toolbar theme, and keeps
        // its previous value when the theme attribute is absent. inactiveColor then starts equal
        // to activeColor and is replaced by the theme's secondary text color derived from it.
        if (color == -1) {
            // The color wasn't passed in, update from theme
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            activeColor = color;
        }
        // Without a toolbar theme both tints stay equal, so the on and off states of shuffle and
        // repeat look the same.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Colorize the icons, etc.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Inflates the control strip, wires the buttons and the list, and restores the saved fields.
     * It then either waits for a playlist-manager load or expansion already in progress, starts a
     * load for an expandable playlist, or builds a fixed playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the activity title, this is used in the action bar and menu
        setToolbarTitle(R.string.Audio266498_activity_title);

        // Hook up our player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control strip arrives through a ViewStub. With NO_ID as the inflated id, the
        // inflated layout keeps its own root id instead of taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id instead of taking a new
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Each button lookup runs only while its field is unset, so a cached reference is reused,
        // and a button missing from the layout is simply left without a listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is -1 only before its first fill, so this lookup runs once per instance.
        if (accentColor == -1)
            accentColor = com.brabenex.suaraburungtakur.suaraburung.AppLabels.getLabelResId(this);

        // Initialize our local members with our saved state
        boolean haveTrackInfo = false;
        // Restores the track-info and refresh fields written by onSaveInstanceState. The keys must
        // match that method exactly, "LastBad7Html" included, or the values restore as null, false
        // or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still running at save time counts as having track info, which later makes
            // the playlist load pass a max age of 0.
            haveTrackInfo = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text at once, before the service reports anything.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared before any playlist work, so nothing started from onCreate plays by itself.
        startPlaylistWhenReady = false;

        // Load the playlist
        if (Audio266498_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already loading or expanding, its broadcast will deliver the
            // playlist, so no new load starts. On a fresh start the refresh flags come from the
            // resource arrays; after a restore they keep their saved values.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio266498_track_types, R.array.Audio266498_track_files);

            // Only an expansion, not a plain load, shows the spinning refresh item.
            if (Audio266498_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            // An expandable playlist always gets the refresh action and is loaded through the
            // manager.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio266498_track_types, R.array.Audio266498_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Sends 0 when track info was showing or being fetched, and 86400000 ms, one day,
                // otherwise. The value travels as the MAX_AGE_MILLISECS extra.
                loadPlaylist(showingTrackInfo || haveTrackInfo ? 0L : 86400000L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four parallel
                // resource arrays, with the saved shuffle and repeat modes, and shown at once.
                // expandPlaylist builds with the same playlistId string.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio266498/playlist_749046_672437_266498";
                builder = builder.fromResources(this,
                        R.array.Audio266498_track_files,
                        R.array.Audio266498_track_titles,
                        R.array.Audio266498_track_descriptions,
                        R.array.Audio266498_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        }

        // Volume controls automatically change music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout of the audio_main layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is stored in displayRotation; with no display it keeps its initial -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Applies theme-based tints once the controls exist; a toolbar swatch arriving later can
        // override them.
        applyToolbarColors(-1);
    }

    /** Update the seek bar to match the current playback position */
    private void updateSeekBar() {
        // Enables the bar only while the service holds this activity's playlist. With a track
        // loaded, max is the service duration and progress its position, so both share one unit; a
        // position or duration of -1 shows as 0:00. Without a loaded track the bar resets to 0.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only while no title view is cached,
                    // which is the case after onStop or playTrackAt, so a restart or a new track
                    // refreshes it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1)
                        setTotalTimeText(TimeFormatter.format(pos));
                    else
                        setTotalTimeText("0:00");

                    // Start tracking progress every second
                    if (audioService.isPlaying()) {
                        // Starts the polling loop in seekBarUpdater, which stops rescheduling
                        // itself once the service reports it is not playing.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Track changes made by the user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags are acted on, so the setProgress calls from polling and
                    // broadcasts don't feed back into seekTo. While another playlist is playing,
                    // the time label still follows the thumb but playback doesn't move.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Update buttons as well
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disabled while the service is unbound or holds a different playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /** Use to update the seek bar while a track is playing */
    private Runnable seekBarUpdater = new Runnable() {
        // Polls the position about once a second while playing. A -1 position shows 0:00, and
        // nothing happens once the seek bar reference has been cleared by onStop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Looks the label up on first use and caches it; without the view in the layout, the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text goes to statusText even when no title view exists, so it is still saved with the
     * instance state and shown after a restore.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Blink controller makes the current time flash when paused */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick flips the current-time label between visible and invisible, so successive
        // ticks make it blink. Callers start it on pause and, after stopping it, set the label
        // visible again so it does not stay hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /** Update the icon state of the play and pause controls */
    private void updatePlayPauseButtons(boolean startMode) {
        // startMode true means playback is under way: pause shows and play hides. It counts only
        // when the service holds this activity's playlist, so while another playlist plays the
        // play button stays visible.
        boolean start = startMode && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (start)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (start)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** Is the service playing the playlist shown by this activity? */
    private boolean isPlayingCurrentPlaylist() {
        // Checks only that the service holds a playlist which isSamePlaylist accepts as this one;
        // it does not check that audio is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /* Pending actions that need storage permission */
    private int pendingRequestCode = -1;
    /**
     * The sound action and track waiting on a permission, kept across the settings-screen round
     * trip and the permission prompt. -1 in either means nothing is pending, and each handled
     * outcome resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Asks for confirmation, then opens the system screen that lets this package change system
     * settings. The result returns to onActivityResult with request code 50, which continues into
     * requestStoragePermission. The negative button or dismissing the dialog drops the pending
     * action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(
                                        Uri.parse("package:" + "com.brabenex.suaraburungtakur.suaraburung"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE it either explains first,
     * when the platform says a rationale should be shown, or asks directly, with the context-menu
     * group as the request code; onRequestPermissionsResult finishes the work. With the permission
     * already held, setAsSound runs at once.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission denied, do we need to explain ourselves?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Sends pendingRequestCode rather than the parameter; both
                                        // hold the same value, since the fields were set on entry.
                                        ActivityCompat.requestPermissions(Audio266498.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // Otherwise, just request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // We already have the permission
            switch (requestCode) {
                // Only the three sound groups lead to setAsSound; any other code is dropped, and
                // the pending state clears in every case.
                case CONTEXT_GROUP_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the context-menu group, which selects the ringtone type, and the track
     * comes from pendingTrackIndex. A denial or an empty result array does nothing. Other codes go
     * to the base class, and the pending fields are cleared afterwards either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument.
     * cancelListener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Code 50 is the settings screen opened by requestWriteSettingsPermission. The result code is
     * not consulted: the permission is checked again directly, and when it is granted and an
     * action is still pending, the flow moves on to the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         if (requestCode == 50) {
             if (canWriteSettings()) {
                 if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                     requestStoragePermission(pendingRequestCode, pendingTrackIndex);
             }
             else {
                 // Otherwise, reset and don't do anything
                 pendingRequestCode = -1;
                 pendingTrackIndex = -1;
             }
         }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /** Play the track at the specified index */
    private void playTrackAt(int index) {
        // Moves the local current index, then hands the playlist to the service and starts it with
        // a play intent that carries the index. Nothing more happens when the adapter has no item
        // there or the service is still unbound. If the binding was lost, the same intent binds
        // again; otherwise the seek bar refreshes at once.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            Intent intent;
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear our track title view so that it shows the track that we just loaded
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True when no TelephonyManager is available or the device reports any phone type, so only a
     * device that reports PHONE_TYPE_NONE counts as phone-less. That hides the ringtone menu entry
     * and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its localized name for the error toasts. TYPE_ALL or any
     * other value throws IllegalArgumentException, so callers must pass one of the three single
     * types.
     */
    private String getSoundTypeName(int type) {
        String what = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                what = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                what = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                what = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_ALL:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return what;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and a phone for ringtones. Each failure shows its own toast. When all pass, the
     * item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /** Show a toast. This must be called on the UI thread. */
    private void showToast(String message) {
        // Null or empty messages are ignored; the rest reuse the single cached toast.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads the saved name from the AudioActivity preferences file, with OFF as the default.
     * valueOf throws IllegalArgumentException for a stored name that is no constant and never
     * returns null, so the fallback below runs only when the preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default;
     * the fallback below likewise runs only for a null preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable the button already shows. Every
     * other mode resets the drawable and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reorders the local playlist. It reorders the service's playlist too when
     * there is no local playlist or the two don't have the same tracks. The mode name is committed
     * synchronously, and getShuffleMode reads it back from there, so the menu check state and the
     * next playlist build follow it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Push the shuffle mode into the local and the service playlists
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameTracks(playlist) : true))
                audioPlaylist.shuffle();
        }

        // Update the icon
        updateShuffleIcon(mode);

        // And persist the setting for next time
        SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // If we want to show a message, show that as well
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint: inactive for OFF, active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through its setter rather than onto its playlist
     * object. The local playlist, the icon and the saved preference then follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Push the repeat mode into the service and the local playlist
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the icon
        updateRepeatIcon(mode);

        // And persist the setting for next time
        SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // If we want to show a message, show that as well
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /** Apply the newly selected playlist */
    private void applyPlaylist(Playlist appliedPlaylist) {
        // Carries the service's position and playback state into a newly loaded playlist before
        // handing it over. When the service holds another instance than the local one, that
        // instance must be the same playlist, otherwise nothing changes. For example, the service
        // on item 3 of the old copy, now item 5 after expansion, leaves the new playlist's index
        // at 5.
        if (audioService != null && appliedPlaylist != null) {
            Playlist originalPlaylist = audioService.getPlaylist();
            if (originalPlaylist != null) {
                Playlist.beginSync();

                // We're playing a different playlist than the one that was loaded
                if (!originalPlaylist.isSameInstance(playlist)) {
                    // Returns before setPlaylist when the service holds a different playlist, so a
                    // load never replaces what it is playing.
                    if (!originalPlaylist.isSamePlaylist(appliedPlaylist))
                        return;

                    // Find the same index
                    int oldIndex = originalPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by its uri; an index not found stays -1 and is not applied.
                    if (oldIndex == -1 || !AudioItem.areSameTrack(originalPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = appliedPlaylist.indexOfItem(currentItem);
                            if (oldIndex == -1)
                                oldIndex = appliedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (appliedPlaylist.isValidIndex(oldIndex))
                        appliedPlaylist.setCurrentIndex(oldIndex);
                }

                // Set the current playback state of the new playlist
                appliedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the new playlist is handed over with
            // startPosition reset to 0.
            audioService.setPlaylist(appliedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Puts a playlist holding only the id, source, modes and class name into the manager's static
     * slot, then starts the EXPAND action with the resource array ids, so the manager builds the
     * expanded list and saves it to Audio266498_playlist.json. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh item spins until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio266498_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio266498/playlist_749046_672437_266498";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio266498_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266498_track_files);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266498_track_titles);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266498_track_descriptions);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266498_track_types);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266498_playlist.json");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read Audio266498_playlist.json. Success comes back as PLAYLIST_LOADED;
     * PLAYLIST_NOT_LOADED makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.action.LOAD", null,
                this, Audio266498_PlaylistManager.class);

        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266498_playlist.json");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Update the playlist view with the new playlist data */
    private void updatePlaylistView() {
        // Creates the adapter on the first call and only swaps its playlist afterwards, keeping
        // one adapter instance. It then scrolls to the first fully visible row that
        // savePreferences stored, or 0 if none was stored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create a new playlist adapter
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio266498);
                recyclerView.setAdapter(adapter);
            }
            else {
                // Set the new playlist on the adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int toIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(toIndex);
            }

            // Runs the deferred autoplay. Because && binds tighter than ||, track 0 plays if the
            // service is still loading on any playlist, or is paused on a different playlist. The
            // flag is cleared either way.
            if (startPlaylistWhenReady && playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isLoading() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                startPlaylistWhenReady = false;
            }
        }
    }

    /** Called when the user selects a track */
    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative positions are ignored; a valid row position goes straight to playTrackAt.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /** Build a share label for the specified track
     *
     * @param item The item that the label is for
     * @return A string such as "Title (Artist, Album, Year)"
     */
    private String buildTrackLabel(AudioItem item) {
        // Example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)"; with
        // only an artist it gives "Song (Artist)". Without a title the bare uri is used, and an
        // empty string when there is no uri either. The result is always wrapped in the
        // listening_to template.
        String what;
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            what = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                what += " (";
                if (hasArtist) {
                    what += artist;
                    if (hasAlbum)
                        what += ", " + album;
                    if (hasYear)
                        what += ", " + year;
                }
                else if (hasAlbum) {
                    what += album;
                    if (hasYear)
                        what += ", " + year;
                }
                else if (hasYear) {
                    what += year;
                }
                what += ")";
            }
            // The space test always passes here, because the label starts with a non-empty title.
            if (item.hasShareableUrl()) {
                if (what.length() > 0)
                    what += " ";
                what += item.uri;
            }
        }
        else {
            what = item != null && item.uri != null && item.uri.length() > 0 ? item.uri : "";
        }
        return getString(R.string.listening_to, what);
    }

    /**
     * Fills the context menu for a particular track.
     *
     * @param trackIndex
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Item ids carry the track index and group ids the action, which onContextItemSelected
        // decodes. Track info is offered only for a non-null item, and the ringtone entry only on
        // devices with phone service. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
                menu.add(CONTEXT_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when a context menu item is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu. An id of -1, or a group
        // not handled here, goes to the base class.
        boolean rc = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound actions need two grants in order: first the right to write system
                // settings, then storage permission. The second is requested directly when the
                // first is already held.
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(CONTEXT_GROUP_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, index);
                    }
                    rc = true;
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(CONTEXT_GROUP_NOTIFICATION, index);
                        else
                            requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, index);
                    }
                    rc = true;
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(CONTEXT_GROUP_ALARM, index);
                        else
                            requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, index);
                    }
                    rc = true;
                    break;
                // A missing item or playlist shows an error toast and sends no intent.
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String what = buildTrackLabel(audioItem);
                                if (what.length() == 0) {
                                    what = getString(R.string.listening_to,
                                            com.brabenex.suaraburungtakur.suaraburung.AppLabels.getLabel(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, what);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    rc = true;
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch from gettingTrackInfo, so the item must be stored first.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.streamType.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    rc = true;
                    break;
                // Only cacheable, non-live items are downloaded. With the cache service bound the
                // call is direct; otherwise a DOWNLOAD intent starts the service with the uri and
                // the autoplay flag, so the request still reaches it while unbound.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    rc = true;
                    break;
                // Same as download-and-play, but with autoplay off in both the direct call and the
                // intent.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    rc = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    rc = true;
                    break;
                // PLAY_NOW and PLAY do the same: both play the chosen row.
                case CONTEXT_GROUP_PLAY_NOW:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    rc = true;
                    break;
                case CONTEXT_GROUP_PLAY:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    rc = true;
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    rc = true;
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    rc = true;
                    break;
                // Resets the cached size for the track's uri to 0. For the track now playing,
                // playback first seeks back to 0. The list is redrawn after either change.
                case CONTEXT_GROUP_CLEAR_CACHE_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setSize(playlist.getItemUri(index), 0);
                            playlistChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setSize(playlist.getItemUri(index), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    rc = true;
                    break;
                // Deletes the cached file for the item, directly when the cache service is bound
                // or through a DELETE intent otherwise.
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteItem(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    rc = true;
                    break;
            }
        }
        // Groups not handled above go to the base class, which keeps any menu entries it adds
        // working.
        if (!rc)
            rc = super.onContextItemSelected(item);

        return rc;
    }

    /**
     * Screen rotation captured in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    /**
     * Before the menu item exists, refreshSpinning records the request and onCreateOptionsMenu
     * replays it. Once the item exists, the progress layout replaces its icon and the flag clears.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spin request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Removes the refresh item when the playlist has no refresh action, and otherwise keeps a
     * reference so the spinner methods can reach it, replaying a spin requested earlier. The base
     * class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle/repeat mode check state settings
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // The check marks are set from the saved modes each time the menu opens, so changes made
        // with the control buttons show up here too.
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem check = shuffleMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (check != null)
                    check.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId;
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem check = repeatMenu.findItem(selectedId);
                if (check != null)
                    check.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an item in the options menu is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave rc false, so the base class also sees them. Repeat entries need a
        // playlist and otherwise fall through to the base class as well.
        boolean rc = false;
        switch (item.getItemId()) {
            // Saves the list position and state first, then rebuilds the playlist through
            // expansion.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                rc = true;
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Shows the no_current_track toast in every case, without checking what is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            // Prefers the service's now-playing text when a track is loaded, skipping the no_track
            // placeholder, and appends a shareable uri. Without a loaded track it labels the
            // playlist's current item. The app-label text is used when both give an empty string.
            case R.id.share: {
                String what = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        what = getString(R.string.listening_to, text);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (what.length() > 0)
                            what += " ";
                        what += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    what = buildTrackLabel(playlist.getCurrentItem());
                }
                if (what.length() == 0) {
                    what = getString(R.string.listening_to,
                            com.brabenex.suaraburungtakur.suaraburung.AppLabels.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(intent);
                rc = true;
                break;
            }
            // Stopping goes through the service's stop action; with no service bound, only rc is
            // set.
            case R.id.stop:
                // Stop playing music
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                rc = true;
                break;
        }

        if (!rc)
            rc = super.onOptionsItemSelected(item);

        return rc;
    }

    /**
     * Listen for player commands
     */
    @Override
    public void onClick(View view) {
        // Routes taps on the control strip by view id.
        if (view != null) {
            switch (view.getId()) {
                // Start the music service and have it start playing the current track
                case R.id.play:
                    // Play hands this activity's playlist to the service and plays its current
                    // index, or 0 without a playlist, so it takes over from any other playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Make sure the currently active track is paused
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                // Make sure the currently active track is stopped
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                // Go to the previous track
                case R.id.prev:
                    // While the service is unbound or on another playlist, only the local current
                    // index moves and the list is redrawn; nothing starts playing. Otherwise the
                    // service gets the previous action, and its broadcasts update the screen.
                    if (!isPlayingCurrentPlaylist()) {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Go to the next track
                case R.id.next:
                    // Same rule as prev: the local playlist advances as a MANUAL step unless the
                    // service holds this playlist, which then gets the next action instead.
                    if (!isPlayingCurrentPlaylist()) {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Toggle shuffle mode
                case R.id.indicator_shuffle:
                    // A two-way toggle based on the saved mode; anything other than SEQUENTIAL
                    // counts as on, and the toast states the new mode.
                    Playlist.ShuffleMode s = getShuffleMode();
                    if (s == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                // Cycle through repeat modes
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                    // toast.
                    Playlist.RepeatMode r = getRepeatMode();
                    switch (r) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The fetch is over: drops the task and the pending item, so a restart does not fetch again.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Newly fetched info opens dialog 2 at its top; onPrepareDialog fills the views.
     */
    void populateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from a fetch callback off the UI thread, so the fetch fields are cleared here
     * and the dialog work is posted to the handler. Null info, or the very instance
     * TrackInfo2.empty() returns, shows only the item title. Otherwise the song title goes under
     * the item title after a blank line.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        // The dialogs must be handled on the UI thread
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    removeDialog(PROGRESS_DIALOG);

                    // The comparison is by reference, so only the instance returned by
                    // TrackInfo2.empty() takes this branch.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String EOL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + EOL + EOL + info.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // One line each for online state, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked on every fetch, so onPrepareDialog hides
                    // those sections and only title, stream statistics and description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Runs each time showDialog is called, even for a dialog built earlier. For the info dialog it
     * fills each section from the trackInfo fields, hiding heading, rule and text of any empty
     * one. For the progress dialog it starts the fetch, so showing that dialog is what triggers
     * loading.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog d) {
        super.onPrepareDialog(dialog, d);
        if (dialog == TRACK_INFO_DIALOG) {
            // trackInfoView comes from onCreateDialog. When showingTrackInfo is false, the views
            // keep whatever they showed before.
            if (showingTrackInfo && trackInfoView != null) {
                // Update the title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }
                // Update artist information
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Update album information
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Update year information
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Update Shoutcast information
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Update description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new
                        // description text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (dialog == PROGRESS_DIALOG) {
            // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
            // case empty info is shown at once. Other items read their tags from a bundled asset
            // or from the remote uri.
            AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.streamType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio266498_TrackInfoLoadListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else {
                    gettingTrackInfo = audioItem;
                    Audio266498_TrackInfoReadyCallback listener = new Audio266498_TrackInfoReadyCallback(this, audioItem);
                    if (audioItem.isLocalAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetName = audioItem.uri;
                            String trackFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and uri "bird.mp3" open the asset
                            // "sounds/bird.mp3"; a null or empty folder leaves the uri as it is.
                            if (trackFolder != null  && !"".equals(trackFolder))
                                assetName = trackFolder + "/" + assetName;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        }
                        catch (IOException e) {
                            // A missing asset clears the fetch state. It also dismisses the
                            // progress dialog through the handler and shows the item's own info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio266498_TrackInfoFallbackTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else {
                // There's no track to get info for
                if (handler != null) {
                    // Without an item to fetch, Audio266498_TrackInfoErrorTask is posted to the
                    // handler.
                    handler.post(new Audio266498_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info view is kept
     * in trackInfoView for onPrepareDialog, and both OK and cancel clear showingTrackInfo so it is
     * not reopened after a restore.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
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
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner interrupts the running fetch and forgets the item. If no
                // task is running yet, nothing is cleared and the dialog stays as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(PROGRESS_DIALOG);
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
     * A null uri is never new. Any other uri that differs from lastBadHtml is new, and while
     * lastBadHtml is null every non-null uri is.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Does the cached file for this uri exist on disk? */
    private boolean cacheFileExists(String uri) {
        // Needs the bound cache service to map the uri to a path; it is false while unbound or for
        // an empty uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll is measured from the live view only
     * while the info dialog is showing; otherwise no scroll is saved and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save dialog status
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinning refresh
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Playlist can be expanded
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when activity starts; bind the service and register the receivers.
     */
    @Override
    protected void onStart() {
        // Binds the audio service unless a bind is pending or done, and registers the three
        // receivers, each only while its field is null, so a repeated onStart without onStop does
        // not register twice. The seek bar update at the end disables the bar until
        // onServiceConnected refreshes it again.
        super.onStart();
        // The default play mode is read again on each start, so a preference changed elsewhere
        // takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            // If we are now binding to the service, we're obviously not bound to it yet...
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed; the START action and player-type
            // extra travel in the bind intent.
            Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Set up receivers
        if (audioReceiver == null) {
            // The service broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
            filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED");
            filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED");
            filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        // The outcome broadcasts of SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // The five results that Audio266498_PlaylistManager reports, dispatched by action in
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // Update the playback position seek bar
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * After returning from the background, an expandable playlist is refreshed from the status the
     * manager last recorded: it is expanded again after an expansion, or reloaded with a one-day
     * maximum age when the status is SAVED. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio266498_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager to write the current playlist to Audio266498_playlist.json; the
     * PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.action.SAVE", null,
                this, Audio266498_PlaylistManager.class);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266498_playlist.json");

        // The playlist is handed over through static storage in the playlist manager
        Audio266498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache status task, unbinds, unregisters every receiver and drops the cached views. While
     * stopped the activity gets no service broadcasts, which is why onStart refreshes the seek
     * bar.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Stop tasks and such
        if (playlistIsExpandable && !Audio266498_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }

        // Unbind the audio service
        if (serviceBound) {
            // Unbinding happens only when bound. A bind still pending keeps serviceBinding set, so
            // the next onStart does not bind a second time.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Destroy receivers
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

        // Destroy UI field references
        trackTitleView = null;
        // Cleared so the lazy lookups fetch the current views after a restart.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running metadata fetch with interruption and drops the item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Shut down our task, if it's running
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Null out the reference to the audio service
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, which
     * updatePlaylistView scrolls back to, plus the playlist's playback state and current index. It
     * writes to this activity's own preferences, separate from the file that holds the modes.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null && (editor = prefs.edit()) != null) {
                editor.putInt("listIndex", firstVisible);

                // Save the playback state of the current track
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Base-class hook supplying audio_main, the layout whose views onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Playlist receiver, used to pick up playlists loaded or expanded by the playlist manager */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * An inner class, so it can reach the activity's fields; onStart creates and registers it.
         */
        public PlaylistManagerReceiver() {
        }

        /**
         * LOADED and EXPANDED both take the playlist from the manager's static slot, give it the
         * saved modes, merge in the service's position and show it. LOADED also writes it back to
         * the file and restarts the blink for a paused service; EXPANDED stops the spinner even
         * when no playlist came back.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if we need to apply the newly loaded playlist
                boolean applyPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The flag is decided before the local playlist is replaced: the service takes the
                // new playlist when it holds none or holds the old local one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local variable shadows the field, so the field is reached through
                // Audio266498.this.
                Playlist playlist = Audio266498_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio266498.this.playlist = playlist;
                    Audio266498.this.playlist.repeatMode = repeatMode;
                    Audio266498.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio266498.this.playlist);

                    updatePlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylistFile();

                    if (applyPlaylist) {
                        audioService.setPlaylist(Audio266498.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused, the time should blink just like it does in the paused state
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load the file, the playlist is expanded instead.
                expandPlaylist();
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if we need to apply the newly expanded playlist
                boolean applyPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio266498_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio266498.this.playlist = playlist;
                    Audio266498.this.playlist.repeatMode = repeatMode;
                    Audio266498.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio266498.this.playlist);

                    updatePlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (applyPlaylist) {
                        audioService.setPlaylist(Audio266498.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266498.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra leaves the refresh state unchanged.
                String statusText = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // A status extra that is no PlaylistStatus constant name is ignored. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusText);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /* Service receiver, used to follow the state of the audio service */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service is unbound or holds another playlist, so
         * the controls only reflect this playlist's playback.
         */
        public AudioServiceReceiver() {
        }

        /**
         * STATE_CHANGED drives the buttons, the blink and the seek bar; POSITION_CHANGED moves the
         * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts its message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String value;
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(action)) {
                value = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE");
                intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While the next track prepares, the title refreshes, pause shows and the time
                    // resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Pausing starts the blink and leaves the position where it is.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    // The seek bar may not have been looked up since onStop cleared it, so it is
                    // fetched here before being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Every row is redrawn so the list reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updateSeekBar has looked up the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                value = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the service is stopped and the
                // title shows anything other than that placeholder, the text is replaced with an
                // empty string, so a stopped player shows no track name.
                if (value == null || value.length() == 0)
                    value = getString(R.string.no_track);
                else
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                setTrackTitle(value);
            }
            else if (!"com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED causes no update; only ERROR sets the title, and only when a
                // message is present.
                value = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE");
                if (value != null)
                    setTrackTitle(value);
            }
        }
    }

    /** Connection to the audio service */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service, refreshes the seek bar and the blink, then reconciles playlists. A
        // non-empty service playlist that is the same playlist replaces the local one, so both
        // share its position; a different non-empty one is left alone; an empty or missing one
        // receives the local playlist.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Gets the service through the binder's serviceReference, which requires the binder to
            // be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // Set the playlist on the service or take over the one it is already playing
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A deferred autoplay now has both the playlist and the service, so track 0 plays
                // and the flag clears.
                if (startPlaylistWhenReady) {
                    playTrackAt(0);
                    startPlaylistWhenReady = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Clears serviceBound so the next playTrackAt binds again; audioService keeps its
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Connection to the cache service */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect the cache service is asked to load Audio266498_cache.dat.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            // Make sure we have the cache data loaded
            cacheService.requestCacheFile("Audio266498_cache.dat");
        }

        // Drops cacheLoader together with the bound flag.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /** Brings the cache state of the playlist items in line with the files and the playback state */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Walks every playlist item in the background and stops early once cancelled. Complete
         * entries are marked not cached when caching is off or their file is gone; queued entries
         * download when auto-download is on. The current track's state becomes PLAYING, STREAMING
         * or PAUSED, and other rows still marked PLAYING or STREAMING become STOPPED.
         */
        Audio266498 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = CachePrefs.isCacheEnabled();
                boolean canDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), and the samePlaylist checks below keep any row from being
                    // treated as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrackAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: a complete entry whose file was deleted, or any
                                // complete entry while caching is disabled, is flipped to not
                                // cached.
                                if (cacheItem.complete && !(cacheAvailable && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only for cacheable, non-live
                                // items, with autoplay off.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamType.isLiveStream())
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // Reached for a row marked PLAYING or STREAMING that is not
                                    // the current track of this playlist.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track, STREAMING or PLAYING follows whether the
                            // service streams, and a paused service gives PAUSED; a stopped
                            // service leaves the state unchanged.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the cached flags are checked, and playback
                    // states stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete
                                    && !(cacheAvailable && activity.cacheFileExists(uri))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // Boxed to fit the raw AsyncTask's Object result type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Skips the redraw after cancellation or when nothing changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
