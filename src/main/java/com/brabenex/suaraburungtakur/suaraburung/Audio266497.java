/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService.
 * The screen has a control bar with play, pause, previous, next, shuffle and repeat, a seek bar,
 * and a context menu for each row. The playlist is built directly from four parallel resource
 * arrays, unless Playlist.isExpandable says it must come from Audio266497_PlaylistManager. In that
 * case the manager loads, expands or saves it, reports back through broadcasts handled by
 * PlaylistManagerReceiver, and passes the list through its static current-playlist slot. onStart
 * binds the service and registers three receivers, and onStop undoes each of these, so the bound
 * flags and receiver fields are paired across the two callbacks. Track info uses managed dialogs:
 * dialog 3 starts a background fetch, and its result fills the fields that dialog 2 displays.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for every control-bar button and as both PlaylistAdapter callbacks,
 * so row taps arrive in onTrackSelected and long presses in onCreateTrackContextMenu.
 */
public class Audio266497 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * The track-info text fields below are filled by showTrackInfo and displayed by dialog 2. They
     * are saved and restored with the instance state so an open dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it from the live
     * view, and onPrepareDialog reapplies it. Newly shown info resets it to 0 so the dialog opens
     * at the top.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read by onPrepareDialog
     * to choose the fetch, and it is cleared when the fetch ends or is cancelled. It is saved as a
     * parcelable under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it
     * through this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream uri compared by isNewHtml: a stream whose uri equals this value skips the
     * metadata fetch and shows empty info. It is volatile, so a value written on any thread is
     * visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open. Its OK and cancel listeners clear it, and onPrepareDialog fills
     * the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by this screen. It is null until it is built in onCreate or delivered by the
     * manager, and it can be swapped for the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    private CacheMap cacheInfo;
    /**
     * Cancelled and cleared in onStop so no reconciliation pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view inflated for dialog 2. It is kept so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Unbinding in onStop
     * leaves it set, so the null checks throughout only guard the time before the first
     * connection.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Cache actions fall back to starting AudioCacheService with an
     * intent while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * Looked up afresh by updateSeekBar and nulled in onStop. The seekUpdater chain stops on its
     * next tick once this is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Exactly one of the play and pause buttons is visible at a time, as chosen by
     * updatePlayPauseButtons. Both are found lazily and reused.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so the title line survives
     * recreation.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers the receivers, and onStop unregisters them and nulls the fields, so the null
     * checks prevent double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist is obtained through Audio266497_PlaylistManager rather than built
     * inline. It decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupAdapter or service connection starts track 0. onCreate resets it to
     * false.
     */
    private boolean pendingPlaylistLoad;

    /**
     * Set while the framework collects non-configuration state and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceStarting marks a bind that has been requested, so onStart does not issue a second
     * bindService before the connection arrives. onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean cacheBound;
    /**
     * Switches that decide which context-menu entries are added and whether the chosen action
     * runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareMenuShown = true;
    /**
     * Keeps the refresh action in the menu. It is set for expandable playlists and restored from
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner made before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * The refresh item whose action view showRefreshMenu swaps for a progress layout. It is null
     * whenever the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Resource id of the label used in share text when no track text is available. It is -1 until
     * onCreate fills it.
     */
    int stationId = -1;
    /**
     * These two fields remember which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * row a set-as-sound request targets while a permission screen or dialog is open. -1 in either
     * field means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so successive shuffle and repeat messages update the
     * same toast.
     */
    private Toast toast = null;
    /**
     * Tint colours for the control icons. applyToolbarColors overwrites these initial values from
     * the toolbar theme or the swatch text colour.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * Current phase of the blinker: the next tick shows the time view when true and hides it when
     * false.
     */
    private boolean blinkOn = false;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    protected LinearLayoutManager layoutManager; // Needed to save & restore list position
    protected RecyclerView recyclerView;

    /**
     * Created while the activity is constructed, so it is bound to the main looper. Runnables
     * posted here update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            // Each tick toggles the current-time label between visible and invisible. The blinker
            // starts when playback is paused and stops on Stopped, Preparing and Playing, and
            // those stop paths set the view back to VISIBLE so it cannot stay hidden mid-blink.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /*
     * Activity overrides
     */

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parent checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266497_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up the controls, the list and the playlist. It restores the track-info and menu state
     * from the bundle, then either builds the playlist at once or hands the work to the manager
     * service, whose broadcast later completes the setup through setupAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio266497_activity_title);

        // The control bar lives in a ViewStub that is filled with the music_controls layout on
        // first creation.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own
            // layout instead of overwriting it, which the findViewById(R.id.music_controls) in
            // onToolbarSwatchReady relies on.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The field checks let buttons found earlier be reused. Each button found gets this
        // activity as its click listener, and onClick dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
        // lets it skip relayout of the parent.
        recyclerView.setHasFixedSize(true);
        // layoutManager is kept as a field so savePosition and setupAdapter can read and restore
        // the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppLabels.getLabelResId(this);
        }

        // Becomes true when the restored state shows an info fetch in flight or the info dialog
        // open. It then selects a max age of 0 for the playlist load below.
        boolean gettingArtistInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys read here must match the ones written in onSaveInstanceState,
            // including "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingArtistInfo = pendingTrackItem != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed to the view at once so the control bar shows it before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistLoad = false;

        // If no manager load is running, this instance decides how to obtain the playlist.
        // Otherwise a load started earlier is still running and will deliver its result through
        // PlaylistManagerReceiver.
        if (!Audio266497_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266497_track_types, R.array.Audio266497_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 is passed instead
                // when the track-info dialog is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingArtistInfo ? 86400000L : 0L); // Expire after 1 day
            } else {
                // For a non-expandable list, the playlist is built synchronously from four
                // parallel arrays of files, titles, descriptions and types. Saved shuffle and
                // repeat modes are applied, and the class name is stored so the playlist records
                // which activity owns it.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.playlistId = "Audio266497/playlist_749046_672437_266497";
                pb = pb.fromResources(this, R.array.Audio266497_track_files, R.array.Audio266497_track_titles, R.array.Audio266497_track_descriptions, R.array.Audio266497_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.activityClassName = getClass().getName();
                playlist = pb.build();
                setupAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability here. After recreation, the flags
            // restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266497_track_types, R.array.Audio266497_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio266497_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null this early, so this only sets refreshSpinning.
                // onCreateOptionsMenu then shows the spinner once the item exists.
                showRefreshMenu();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme attribute.
        applyToolbarColors(-1);
    }

    /**
     * Receives the toolbar's background and text colours. A background of -1 leaves the control
     * bar as it is; otherwise the bar is painted to match. The text colour then retints the icons,
     * and -1 again means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(text);
    }

    /**
     * Binds the audio service once, registers the three receivers, and refreshes the seek bar.
     * Before the connection arrives, audioService is null on a first start, so updateSeekBar just
     * disables the bar and onServiceConnected repeats the refresh.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarting stays true until onStop, so repeated onStart calls do not stack binds.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent svc = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. A bound-only service lives while
            // bound, and startService calls elsewhere keep it running after unbind.
            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from the service: state changes, now-playing text, seek
            // position, track changes and errors. The filter adds CATEGORY_DEFAULT alongside the
            // actions.
            IntentFilter f = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
            f.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED");
            f.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED");
            f.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, f);
            }
        }

        if (ringtoneReceiver == null) {
            // Outcome broadcasts from SetRingtoneService.
            IntentFilter f = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter f = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, f);
            }
        }

        updateSeekBar();
    }

    /**
     * Only for expandable playlists, asks the manager how the list was left. EXPANDED repeats the
     * expansion, and SAVED reloads the saved file with the one-day limit. Any other status does
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio266497_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Expire after 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the progress dialog shown while
     * info is fetched. Each is created once per id and reused until removeDialog discards it.
     * onPrepareDialog runs before every showing and does the filling and fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closing the dialog either way clears the flag, so a later save does not
                        // record it as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3: // Getting track info
                ProgressDialog busyDialog = new ProgressDialog(this);
                busyDialog.setMessage(getString(R.string.getting_track_info));
                busyDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item. It also
                // removes dialog 3 so the framework does not keep or restore it.
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = busyDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, copies the stored track fields into the inflated views. For dialog 3, starts
     * the background fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Artist, album, year, shoutcast and description follow one pattern. When the value is
            // non-empty, its heading, divider line and text view are shown with the value; when it
            // is null or empty, all three are set to GONE. The title alone falls back to a
            // placeholder string instead of hiding.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description branch restores the scroll offset. It is posted so
                        // it runs after the dialog lays out its content, because scrolling before
                        // layout has no content height to move through.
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
        } else if (id == 3) {
            // A live stream gets a metadata fetch unless its uri matches lastBadHtml, in which
            // case empty info is shown at once. A local asset is opened from the APK and read by
            // AssetTrackInfoTask. Any other item is fetched remotely by uri. Results come back
            // through listener objects built with this activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.Listener metadataListener = new Audio266497_TrackInfoLoadListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    InfoCallback listener = new Audio266497_TrackInfoReadyCallback(this, item);
                    if (item.isLocalAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uriString = item.uri;
                            // Assets sit under the playlist's folder. For example, folder "sounds"
                            // and uri "a.mp3" open "sounds/a.mp3", while a null or empty folder
                            // leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uriString = folder + "/" + uriString;
                            }
                            // AssetManager.openFd throws for assets stored compressed in the APK.
                            // That case ends in the catch block below and shows the item's own
                            // title and description.
                            AssetFileDescriptor afd = getAssets().openFd(uriString);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // On failure, the pending fetch is cleared before the fallback task is
                            // posted, so onSaveInstanceState no longer records an info fetch in
                            // flight.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio266497_TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a cancel, an error task is posted
                // instead of a fetch.
                if (handler != null) {
                    handler.post(new Audio266497_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh actions according to
     * their flags. The refresh item is stored so showRefreshMenu can later put a spinner on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // When kept, share is pinned to the action bar and given its icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // A spinner requested before the menu existed is applied now that the item can be
            // found.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dispatches toolbar and overflow actions. Unhandled ids, and the shuffle entries which leave
     * handled false, also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat entries change the mode only when a playlist exists, and pass no message,
            // so no toast is shown.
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

            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent as a startService intent carrying the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position first, so setupAdapter can scroll back after
                // the expanded list arrives, and then re-runs the expansion, which shows the
                // spinner.
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Share text is built from one of two sources. With a track loaded in the service,
                // it is the listening_to format filled with the now-playing text (skipped if that
                // is the no-track placeholder), followed by a space and the item's uri when
                // shareable. Otherwise it is the local playlist's current item formatted by
                // buildTrackLabel.
                String track = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0) {
                        if (!status.equals(getString(R.string.no_track))) {
                            track = getString(R.string.listening_to, status);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    track = buildTrackLabel(audioItem);
                }
                String msg = track;
                // If both sources produced nothing, the station label is shared instead.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppLabels.getLabel(this, stationId));
                }
                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(msgIntent);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes, so each time the
     * menu opens it reflects the preferences rather than a stale check. An unknown repeat mode
     * ticks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem modeItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = sub.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a row's context menu. The group id encodes the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 info) and the item id carries the row position, so onContextItemSelected
     * recovers both without extra state. An invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.NONE + 6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only when hasCellularPhone reports a phone radio.
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(Menu.NONE + 1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(Menu.NONE + 2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(Menu.NONE + 3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(Menu.NONE + 4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id. An item id of -1
     * is not from a row menu and goes straight to super. Each group case marks the item handled
     * even when its enabling flag or a null check means nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // The three sound cases share one pattern. When the app may write system settings, it
            // proceeds to setAsSound. Otherwise it asks the user to grant that right first,
            // remembering the type and row.
            case Menu.NONE + 1: // Ringtone
                handled = true;
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case Menu.NONE + 2: // Notification
                handled = true;
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case Menu.NONE + 3: // Alarm
                handled = true;
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case Menu.NONE + 4: // Share
                handled = true;
                if (shareEnabled) {
                    Intent msgIntent = null;

                    // Sharing a row uses the same buildTrackLabel text and station fallback as the
                    // toolbar share, and toasts when there is no playlist or no item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = buildTrackLabel(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppLabels.getLabel(this, stationId));
                            }
                            msgIntent = new Intent(Intent.ACTION_SEND);
                            msgIntent.setType("text/plain");
                            msgIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (msgIntent != null) {
                        startActivity(msgIntent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog, whose onPrepareDialog starts the
            // fetch.
            case Menu.NONE + 6: // Track info
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.streamType.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads apply only to cacheable, non-live items. A bound cache service is called
            // directly; otherwise AudioCacheService is started with a DOWNLOAD intent carrying the
            // uri and the autoplay flag.
            case Menu.NONE + 11: // Download & play
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case Menu.NONE + 12: // Download
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it, this entry does nothing.
            case Menu.NONE + 13: // Cancel download
                handled = true;
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case Menu.NONE + 14: // Play
                handled = true;
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case Menu.NONE + 15: // Play from device
                handled = true;
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and Stop act only when this row is the current track of the playlist the
            // service is playing, so they cannot affect another screen's playback.
            case Menu.NONE + 16: // Pause
                handled = true;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPendingPause(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case Menu.NONE + 17: // Stop
                handled = true;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPendingPause(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // If the row is the service's current track, playback is rewound to 0 and the cached
            // size is zeroed. For any other row, only the cached size is zeroed, and only if the
            // cache is bound. The adapter refreshes when either change happens.
            case Menu.NONE + 18: // Clear cached bytes & status
                handled = true;
                if (audioService != null && playlist != null) {
                    boolean itemChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPendingPause(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getItemUri(position), 0);
                        }
                        itemChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getItemUri(position), 0);
                        itemChanged = true;
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes through the bound cache service, or through a DELETE intent when it is
            // not bound.
            case Menu.NONE + 19: // Delete
                handled = true;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback cursor whenever the screen loses focus.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the track-info and menu state under the keys that onCreate reads back. The scroll
     * offset is taken from the live view only while dialog 2 is open; otherwise the previous
     * offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state. onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds and unregisters. It also clears cached view references so the next
     * start looks them up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio266497_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing serviceStarting lets the next onStart bind again. audioService itself stays
            // set until onDestroy.
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null title view makes the next updateSeekBar reload the now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Drops any spinner and the pending spin request, since the manager's broadcast can no
        // longer reach this instance to stop it.
        hideRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) lets the running fetch be interrupted. The pending item is cleared so
        // nothing resumes it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen. The grant is re-checked with
        // canWriteSettings instead of reading resultCode. If granted, the remembered request is
        // replayed; otherwise it is forgotten.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    setAsSound(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound type codes that setAsSound passes to requestPermissions,
     * so the code alone tells which sound to set once storage access is granted. The pending
     * request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout resource.
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches control-bar taps by view id. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {

            case R.id.play:
                // Play hands the local playlist to the service and starts at its current index, or
                // at 0 with no playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio266497.this, audioService.getClass());
                    playIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio266497.this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio266497.this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service is playing this list, previous and next are forwarded to it.
                // Otherwise only the local cursor moves, and the rows redraw to show the new
                // current item.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio266497.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio266497.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle button toggles between the two modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // toasting each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

            default:
                break;
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /*
     * Private methods
     */

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Formats an item for sharing as its title, then the present parts among artist, album and
     * year in parentheses, then the uri when shareable, all wrapped in the listening_to string.
     * For example, title "Dawn" with artist "A", no album and year "Y" gives "Dawn (A, Y)". An
     * item with no title uses just its uri, and a null item passes an empty name to the format.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String name = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                name = title;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = audioItem.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = audioItem.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String year = audioItem.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Tints the control bar. textColor -1 means read the primary text colour of the toolbar theme;
     * if that theme attribute is missing, normalColor keeps its previous value. activeColor is the
     * theme's secondary colour derived from normalColor, or equals normalColor when the theme is
     * missing. Playback icons and labels get normalColor, and the shuffle and repeat indicators
     * get activeColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int textTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, textTheme));
            }
        } else {
            normalColor = textColor;
        }
        activeColor = normalColor;

        int textTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textTheme), normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label and throws for any other value. Callers
     * pass only the three constants handled here.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Reads the saved repeat mode, with OFF as the default. Enum.valueOf either returns a constant
     * or throws, so the fallbacks below run only when no preferences object was obtained. A stored
     * name that no longer matches a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode under "PLAYLIST_MODE", with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE. The service's list is reshuffled only if it is a different object,
     * so one shared instance is not shuffled twice. The mode is then stored with a synchronous
     * commit so the next getShuffleMode sees it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            boolean sharedPlaylist = playlist != null && audioPlaylist.isSameInstance(playlist);
            if (mode == Playlist.ShuffleMode.SHUFFLE && !sharedPlaylist) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * persists the mode. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Moves the local cursor, then starts the service on that row. Nothing plays unless the
     * adapter returns an item there and the service is bound. startService keeps the service
     * running after unbind. If no bind is active, the same intent is used to bind; otherwise the
     * seek bar refreshes at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPendingPause(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null; // To force one-time update
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use, passing this activity for both listener roles, or points
     * an existing adapter at the current playlist. It then scrolls to the row saved by
     * savePosition. If a pending load should auto-play, track 0 starts when the service is
     * stopped, or paused with a playlist that isSamePlaylist does not match.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266497));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                // Check if same list is already in audio service
                Playlist serviceList = audioService.getPlaylist();
                boolean playlistChanged = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Refreshes the seek bar and time labels from the service. The bar is enabled only while the
     * service is playing this playlist. With a track loaded, the maximum is the duration and the
     * progress is the current position, and a value of -1 shows "0:00". While playing, it starts
     * the one-second seekUpdater loop. It ends by syncing the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null only before the first title set in this instance or
                    // after onStop, so the now-playing text is fetched once rather than on every
                    // refresh.
                    if (trackTitleView == null) { // Not yet set in this instance
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeCurrent(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTimeTotal(TimeFormatter.format(time));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek. Progress set by code arrives with fromUser false and is
                // ignored. The time label follows the drag even when this list is not the one
                // playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing, updating the bar and label
     * each time. The loop ends when playback stops or seekBar is nulled, and updateSeekBar starts
     * it again.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeCurrent(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a local playlist exists, and the service holds the
        // same playlist. Most controls use this to choose between driving the service and only
        // moving the local cursor.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The fetch is over: drops the task and the pending item, so a restart does not fetch again.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Newly fetched info opens dialog 2 at its top; onPrepareDialog fills the views.
     */
    void populateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to the main-looper handler.
     * With real info, the title gains the stream's song title after two line breaks, and the
     * shoutcast block lists status, listeners, peak, maximum and bitrate on separate lines. Null
     * info, or the shared TrackInfo2.empty() instance, leaves just the item's title. Artist, album
     * and year are blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String br = System.getProperty("line.separator");
                    // The comparison with TrackInfo2.empty() is by reference, so it matches only
                    // the shared empty instance.
                    if (info != null && info != TrackInfo2.empty()) {
                        String songTitle = info.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackShoutcast = status
                                + br + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + br + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + br + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + br + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A lit shuffle icon means shuffle is on: SHUFFLE gets normalColor, and SEQUENTIAL or any
     * other mode gets activeColor with the plain icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain icon in activeColor. ALL_TRACKS shows the plain icon, and ONE_TRACK the
     * repeat-one icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so onSaveInstanceState still
     * saves it. The view is found once and then reused.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The current-time view is cached in a field because the blinker toggles the same instance.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String uriString) {
        if (uriString != null && (!uriString.equals(lastBadHtml))) {
            return true;
        }
        return false;
    }

    /**
     * Needs a bound cache service and a non-empty uri. It checks whether a file exists at the
     * cache path for that uri.
     */
    private boolean cachedFileExists(String uriString) {
        return cacheService != null && uriString != null && uriString.length() > 0
                && new File(cacheService.getPath(uriString)).exists();
    }

    /**
     * Returns true when no TelephonyManager is available, so the ringtone option stays offered.
     * Only a reported PHONE_TYPE_NONE counts as having no phone radio.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sounds needs the special write-settings grant, which
        // Settings.System.canWrite reports. Earlier versions need no grant.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings page
     * for this package with request code 50, so onActivityResult can replay the request. Cancel,
     * back and any other button forget it.
     */
    private void requestWriteSettingsPermission(int typeCode, int position) {
        pendingRingtoneType = typeCode;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brabenex.suaraburungtakur.suaraburung"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * Setting a sound needs storage access first. Without it, either a rationale dialog leads to
     * the request or the request is made directly. The request code is the type code (1 to 3) so
     * onRequestPermissionsResult knows which sound to set. With access already granted, the type
     * code maps to its RingtoneManager type at once and the pending request is cleared.
     */
    private void setAsSound(int typeCode, int trackPosition) {
        pendingRingtoneType = typeCode;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266497.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
            }
        } else {
            switch (typeCode) {
                case 1:
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio266497.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button replaces play only when the service is playing and holds this playlist. A
     * true argument alone is not enough.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean togglePauseButton = isPlaying && isPlayingThisPlaylist() ? true : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the first fully visible row, which is -1 when none is fully visible and is then stored
     * as 0. When a playlist exists, it also saves its playback state name and current index. A
     * synchronous commit means the values are on disk before the activity can be killed.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks run in order: external storage must be mounted, the row must hold an item, live
     * streams are refused, and a ringtone is refused on a device without a phone radio. Only then
     * is SetRingtoneService started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) { // No cell so must be a Wi-Fi only tablet
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent msgIntent = new Intent(this, SetRingtoneService.class);
                    msgIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_ITEM", item);
                    msgIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    msgIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(msgIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager takes the list from its static slot, so the slot is filled before the SAVE
     * intent starts it. The file name must match the one used by load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.action.SAVE", null, this, Audio266497_PlaylistManager.class);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266497_playlist.json");
        Audio266497_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.action.LOAD", null, this, Audio266497_PlaylistManager.class);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266497_playlist.json");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Parks an empty playlist with this screen's id and saved modes in the manager's static slot.
     * The manager fills it from the four resource arrays and saves it once done. The spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266497_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.playlistId = "Audio266497/playlist_749046_672437_266497";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.activityClassName = getClass().getName();
        Audio266497_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266497_track_files);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266497_track_titles);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266497_track_descriptions);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266497_track_types);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266497_playlist.json");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers assign the loaded list to playlist before calling, so the instance test asks
        // whether the service already holds that object. If the service holds a different list
        // with another identity, this returns early and leaves the service untouched. For the same
        // playlist, the service's current track is located in the new list, first by the service's
        // index if that still names the service's item, then by item, then by uri.
        if (audioService != null && loadedPlaylist != null) {
            Playlist svc = audioService.getPlaylist();
            if (svc != null) {
                Playlist.beginSync();
                if (!svc.isSameInstance(playlist)) {
                    if (!svc.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int origIndex = svc.getCurrentIndex();
                    if (origIndex == -1 || !AudioItem.areSameTrack(svc.getItem(origIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            origIndex = loadedPlaylist.indexOfItem(item);
                            if (origIndex == -1) {
                                origIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            origIndex = -1;
                        }
                    }
                    // If none of the lookups finds the track, the loaded list keeps its own
                    // cursor.
                    if (loadedPlaylist.isValidIndex(origIndex)) { // Item may not be present because it was removed or URL changed
                        loadedPlaylist.setCurrentIndex(origIndex);
                    }
                }
                // Apply state from service to loaded playlist
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then adopts the loaded list, with its copied playback state and a start
            // position of 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * With the menu item available, it shows an indeterminate progress view in place of the
     * refresh icon. Otherwise it only records the request for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any recorded spin request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Empty or null messages are skipped. The single toast is created lazily and its text replaced
     * for each message.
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

    /*
     * Private classes
     */

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Marks the service bound, refreshes the seek bar and starts blinking if playback is
        // paused. If the service has no playlist, or an empty one, it receives this screen's list.
        // If it already holds the same playlist, the activity adopts the service's instance so
        // both share one cursor and playback state, and the adapter is pointed at it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPendingPause(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setPendingPause(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A pending auto-play waits for this connection because playTrack needs the
                // service.
                if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes here. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is asked for this screen's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio266497_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheInfo here means cached status is read again after a reconnect.
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Reconciles the cache service's records with the playlist on a background thread. Complete
     * entries whose file is gone, or all complete entries when caching is disabled, are marked
     * uncached. Queued entries are downloaded when auto-download is on. A PLAYING or STREAMING
     * mark moves to STOPPED unless it belongs to the service's current item in this list, and that
     * item gets STREAMING, PLAYING or PAUSED from the service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * doInBackground dereferences this without a check, so it must be set before execute.
         */
        Audio266497 activity;

        @Override
        protected Boolean doInBackground(Void... ignored) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not the service's, AudioItem.empty() is compared instead
                    // of the service's item.
                    AudioItem serviceItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Both loops check isCancelled on each pass, so cancel(true) from onStop stops
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean sameItem = item.isSameTrackAs(serviceItem);
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                boolean isComplete = cacheItem.complete;
                                if (isComplete) {
                                    if (!keepCached || !activity.cachedFileExists(uriString)) {
                                        activity.cacheService.setCached(uriString, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Download queued items when auto-download is enabled
                                    if (item.isCacheable() && !item.streamType.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !sameItem) {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (playlistPlaying && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the missing-file check runs and playback
                    // marks stay as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                boolean isComplete = cacheItem.complete;
                                if (isComplete) {
                                    if (!keepCached || !activity.cachedFileExists(uriString)) {
                                        activity.cacheService.setCached(uriString, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread, so redrawing the rows is done here rather
            // than in the loop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns service broadcasts into control-bar updates. Every broadcast is ignored while the
     * service is not playing this playlist, so another screen's playback does not move this seek
     * bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE");
                intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                // An unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped resets the bar and time, shows play and stops any blinking. It
                        // blanks the title unless the title is already the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button before audio starts and resets the time,
                    // taking the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Playing goes through updateSeekBar, which sets the bar's maximum and
                    // restarts the one-second update loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // After each state change the rows redraw with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions are applied only while the seek bar is held, which is from
                // updateSeekBar until onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no-track placeholder. Non-empty text arriving
                // while stopped blanks the title, unless the title is the placeholder.
                if (status == null || status.length() == 0) {
                    status = Audio266497.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title line.
                String message = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded lists are taken from the manager's static
     * slot, given the saved modes, synced into the service, and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the same list is already in audio service
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Audio266497_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After loading, the list is saved back through the manager.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The load path also refreshes the seek bar and resumes blinking for a paused
                    // service, since the list object may have changed under it.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the same list is already in audio service
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Audio266497_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The expand path ends by hiding the spinner, whether or not the slot held a list.
                hideRefreshMenu();
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266497.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing or unrecognised status is ignored. Only ERROR_EXPANDING hides the
                // spinner.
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
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
