/*
 * Runs one playlist screen: it builds the playlist from resource arrays or gets it from a playlist
 * manager service, shows it in a RecyclerView, and controls playback by sending action intents to
 * a bound AudioService. Playback news comes back as broadcasts that AudioServiceReceiver turns
 * into seek bar, time, title and play/pause updates. Loaded or expanded playlists come back
 * through PlaylistManagerReceiver, which swaps in the new Playlist and syncs it with the service.
 * Binding and receiver registration happen in onStart and are undone in onStop, while shuffle and
 * repeat modes are kept in shared preferences and copied onto both the screen's and the service's
 * playlist. Long-pressing a row offers ringtone setting behind a write-settings then storage
 * permission chain, sharing, track info dialogs, and cache downloads.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons and its own row listener for
 * the playlist adapter. A tap on a row reaches onTrackSelected and a long press reaches
 * onCreateTrackContextMenu, in both cases with the row's adapter position, which the rest of the
 * class uses directly as a playlist index.
 */
public class Audio266492 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackSelectedListener,
               PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * These ids go through the framework's managed dialog calls: showDialog builds the dialog once
     * in onCreateDialog, and onPrepareDialog runs every time it is shown. For the progress dialog,
     * that is where the info fetch actually starts.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The static checker is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * -1 means the label resource has not been looked up yet. onCreate resolves it once, and the
     * share actions use it to build a fallback "listening to" text when no track text is
     * available.
     */
    int appLabelId = -1;


    // Track item view layout
    private static final int TRACK_ITEM_VIEW = R.layout.audio_list_row_audio266492;


    // Context menu constants
    private static final int SET_RINGTONE_MENU   = 1;
    /**
     * The values in this block are used as menu group ids, not item ids. onCreateTrackContextMenu
     * passes the row position as the item id, so onContextItemSelected reads the group to choose
     * the action and the item id to find the track. Only the info, ringtone, notification, alarm
     * and share groups are added in onCreateTrackContextMenu, but onContextItemSelected also
     * handles the rest.
     */
    private static final int SET_NOTIFICATION_MENU = 2;
    private static final int SET_ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int DOWNLOAD_AUTOPLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int STREAM_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int CLEAR_CACHE_MENU = 18;
    private static final int DELETE_CACHE_MENU = 19;


    // Permissions request ID's
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * These codes are stored in pendingRequestCode and are also passed to requestPermissions. That
     * lets onRequestPermissionsResult map a result straight back to a RingtoneManager type without
     * keeping any other state.
     */
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    /**
     * A value of -1 in either field means no ringtone request is pending. The pair is set before
     * the settings screen or permission dialog opens and read when the result returns, because the
     * activity is paused in between. It is cleared on cancel, denial or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;


    // Playlist info
    private Playlist playlist;


    // Cache info
    private CacheSyncTask cacheSyncTask;


    // Colors
    private int swatchColor;
    /**
     * These starting values are replaced by applyToolbarColors, which onCreate calls. The active
     * color tints the transport buttons, title and times, while the inactive color tints shuffle
     * and repeat when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;


    // Player service
    private boolean serviceBound = false;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bind already in
     * progress so that onStart and playTrack do not issue a second bindService before the first
     * one connects. onStop clears both, but only when a connection was made.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first connection, so every use checks it first. onServiceDisconnected clears only
     * serviceBound, so a non-null value does not prove the service is still connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private CacheMap cacheLoader;
    /**
     * Created as a field, so it is tied to the thread that builds the activity. Callbacks from the
     * info tasks post through it so that dialog and field changes happen on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
     * across recreation, and the stopped-state branches compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;


    // Controls
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;


    // Context menu
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;


    // Options menu
    private boolean shareOptionEnabled = true;


    // Track info dialog
    AudioItem gettingTrackInfoItem;
    /**
     * The fetch currently running for the info dialog. It is cancelled in onDestroy and when the
     * progress dialog is cancelled, and it is cleared by showTrackInfo and resetTrackInfo once a
     * result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URL whose server info was last found unusable. isNewBadHtml compares against it so the
     * same stream is not fetched again. It is volatile so a write made on another thread becomes
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the views
     * only when this is set, and onCreate treats it as a reason to restore state instead of
     * forcing a fresh playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved scroll offset of the description area in the info dialog. onSaveInstanceState reads it
     * from the live view, and onPrepareDialog scrolls back to it once layout has run.
     */
    int trackInfoScrollY;


    // List view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    // Misc
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * show the spinner once refreshMenuItem is available. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it when the
     * playlist can be expanded, and otherwise onCreateOptionsMenu removes the item and leaves
     * refreshMenuItem null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * onCreate resets this to false. When it is true, onServiceConnected and setupRecycler start
     * track 0 of the refreshed playlist and then clear the flag, so the start happens at most
     * once.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;




    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key; the answer comes from the
        // checker, not from this activity.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio266492_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Lowercases the fixed word and appends a suffix, so the result is "audio" + "_event" =
     * "audio_event" on every call.
     */
    private static String getEventName() {
        String algorithmName = "Audio";
        return algorithmName.toLowerCase() + "_event";
    }


    /**
     * The override has an empty body and does not call super, so whatever the base class would do
     * when the user leaves through Home is skipped here.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * A swatch of -1 means no swatch color was found, so the controls keep their current
     * background. The toolbar text color is applied in both cases, and applyToolbarColors handles
     * -1 there by falling back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }


    /**
     * Starts the row at the given position. It moves the playlist cursor, hands the whole playlist
     * to the service and asks it to play that index. If the service is not bound yet, it binds so
     * that onServiceConnected can refresh the controls. Nothing happens when the adapter or the
     * row's item is missing, or when audioService is still null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter, not the playlist, so a position that the adapter
        // cannot resolve ends the call before any service work.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Clears the service's error counter and turns auto-play off before the play
                // intent goes out, so an explicit user choice starts with a clean slate.
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Nulling the cached title view makes the next updateSeekBar set the title from
                // the service's now-playing text, because updateSeekBar only writes the title when
                // titleView is null.
                titleView = null;

                // startService already delivered the play request. Binding here only gets a
                // reference for UI updates, and serviceBinding stops onStart from binding again
                // while this bind is in progress.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }


    /**
     * Receives the AudioService reference and reconciles it with this screen. If the service has
     * no playlist it adopts ours; if it holds the same tracks, we adopt its instance so its
     * shuffled order and cursor are kept. Icons are then refreshed from the stored preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference that is unwrapped with get(). The binder type and
            // field come from the service side of this app.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service starts the blinking time display straight away, matching what
            // AudioServiceReceiver does when a Paused broadcast arrives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Sync the existing playlist with the service playlist,
            // making sure to save the shuffled order if the lists
            // are the same.
            if ((playlist != null) && (audioService != null)) {
                Playlist activePlaylist = audioService.getPlaylist();
                // There is no active playlist, so set the audio service to the
                // current playlist.
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // There is an active playlist, so sync the current playlist
                // order with the active playlist if they match.
                else if (playlist.isSamePlaylist(activePlaylist)) {
                    // Point to saved playlist (the order is preserved)
                    playlist = activePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is repointed at the service's instance so the rows show the
                    // service's order and highlight the service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // If the flag to refresh the playlist is set, then
                // play the first track in the refreshed playlist.
                if (pendingPlaylistRefresh) {
                    // Play first track
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Update the shuffle icon
            updateShuffleIcon(getShuffleMode());
            // Update the repeat icon
            updateRepeatIcon(getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here. audioService keeps its old value until
            // onDestroy.
            serviceBound = false;
        }

    };


    /**
     * When the cache service connects, its reference is stored and it is asked for this screen's
     * cache file by a fixed name, so cache state stays separate from other screens.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set before the file request so the flag is already true while the
            // cache service loads the file.
            cacheBound = true;

            audioCacheService.requestCacheFile("Audio266492_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }

    };


    /**
     * The playlist travels to the manager through its static setter, not through the intent.
     * setCurrentPlaylist must therefore run before startService, or the manager would save
     * whatever playlist it held before.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.action.SAVE",
                null, this, Audio266492_PlaylistManager.class);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME",
                "Audio266492_playlist.json");
        Audio266492_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Receives playback broadcasts from AudioService and mirrors them on the controls. onStart
     * registers it and onStop unregisters it, so nothing updates while the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is playing some other playlist. This keeps
            // another screen's track from showing its state here.
            if (!isServicePlaylistActive())
                return;

            if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE");
                intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While playing, the blink is stopped and the time is made visible again,
                    // because the blink may have left it hidden.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // onStop nulls seekBar, so it is looked up again here before it is reset to
                    // zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // When stopped, the title is blanked unless it already shows the no_track
                        // text, which keeps that placeholder visible.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // While a new track prepares, the service's text is shown at once and the
                    // pause button appears before any audio starts. The position is reset so the
                    // old track's time is not left showing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Rows show per-track play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in the same units as the seek bar's maximum, which
                // updateSeekBar sets from getDuration, so it can be written to the bar without
                // conversion.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. Non-empty text is blanked when the service is
                // stopped and the title is not the placeholder, which matches the Stopped branch
                // above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title only when present; a null message
                // leaves the title as it is.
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


    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and the ERROR status for a
     * failed expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is evaluated before playlist is replaced because it compares the service's
                // playlist with the old one. True means the service holds no playlist or was
                // following this screen, so it should switch to the loaded one.
                boolean updateServicePlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences, not from the loaded file, so the user's latest
                // shuffle and repeat choice overrides whatever the saved playlist held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266492_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs before setupRecycler so that a pending refresh in
                    // setupRecycler compares against the service's updated playlist.
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    // Update shuffle icon and menu item
                    updateShuffleIcon(getShuffleMode());
                    // Update repeat icon and menu item
                    updateRepeatIcon(getRepeatMode());
                    // Save the loaded+synced playlist in local storage
                    savePlaylist();
                    // This covers the case where syncServicePlaylist returned early because the
                    // service's tracks differed, but the service was still following this screen's
                    // old playlist.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // After a reload, a paused service on this playlist restarts the blinking
                    // time, since setupRecycler and updateSeekBar do not start it.
                    if ((audioService != null) && (isServicePlaylistActive())) {
                        // Update the player UI based on the state.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from resources.
                // expandPlaylist also shows the spinner until EXPANDED or an expansion error
                // arrives.
                expandPlaylist();
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install sequence as LOADED, but without savePlaylist here, because
                // expandPlaylist asked the manager to save after expanding. The spinner is hidden
                // even when no playlist came back.
                boolean updateServicePlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio266492_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    // Update shuffle icon and menu item
                    updateShuffleIcon(getShuffleMode());
                    // Update repeat icon and menu item
                    updateRepeatIcon(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An unknown status string ends handling without any UI change, and only
                // ERROR_EXPANDING affects the screen by hiding the spinner.
                PlaylistStatus status = null;
                String statusStr = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    try {
                        status = PlaylistStatus.valueOf(statusStr);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Builds share text for an item, wrapped in the listening_to format. With title "Song", artist
     * "A", no album and year "2001" the core is "Song (A, 2001)"; if the item has a shareable URL,
     * a space and the URI follow. With no title the core is the URI, or "" when that is empty. A
     * null item gives the format applied to "".
     */
    private String buildTrackLabel(AudioItem item) {
        String name = "";

        if (item != null) {
            name = item.title;
            if ((name != null) && (name.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only when at least one detail exists, and the
                // separators depend on which details are present, so no leading or doubled comma
                // can appear.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = "";

                    details = name + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }

                    details += ")";
                    name = details;
                }

                if (item.hasShareableUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
            else {
                name = item.uri;
                if ((name == null) || (name.length() == 0)) {
                    name = "";
                }
                else {
                    name = item.uri;
                }
            }
        }

        String listeningTo = getString(R.string.listening_to, name);

        return listeningTo;
    }


    /**
     * Records the pending request, then asks the user to allow system settings writes. OK opens
     * the system write-settings page for this package with request code 50, and onActivityResult
     * resumes the chain when it returns. Negative or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Bring up permissions dialog
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.brabenex.suaraburungtakur.suaraburung"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                },
                // Add a listener to detect if the dialog is canceled by
                // the user hitting the back button.
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending permission request
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }

                });
    }


    /**
     * Below API 23 (M) there is no separate write-settings grant, so the check passes. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }


    /**
     * Second step of the ringtone chain. Without the storage permission it shows a rationale
     * dialog or asks directly, and onRequestPermissionsResult continues. With the permission
     * already granted it sets the sound at once and clears the pending request. The rationale path
     * sends pendingRequestCode, which equals type, as the request code.
     */
    private void requestStoragePermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user sees the
                // explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Bring up permissions dialog
                                        ActivityCompat.requestPermissions(Audio266492.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }

                        },
                        // Add a listener to detect if the dialog is canceled by
                        // the user hitting the back button.
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the pending permission request
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }

                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request code to a RingtoneManager type. A code outside the three constants
            // does nothing here, but the pending fields are still cleared.
            switch (type) {
                case SET_RINGTONE_REQUEST:
                    setAudioAsType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    setAudioAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    setAudioAsType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending permission request
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }


    /**
     * Reports telephony unless the phone type is PHONE_TYPE_NONE. A null TelephonyManager counts
     * as having telephony, so the ringtone option stays offered.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }


    /**
     * The pause button shows only when playing is true and the service plays this screen's
     * playlist. For example, if another screen's playlist is playing, playing=true still shows the
     * play button here. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylistIsActive = playing && isServicePlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistIsActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistIsActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing. Otherwise it asks the playlist
     * whether it matches the service's playlist.
     */
    private boolean isServicePlaylistActive() {
        boolean active = false;
        if (audioService != null) {
            if (playlist != null) {
                active = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return active;
    }


    // Checks whether the cached file for the given URI exists
    private boolean cachedFileExists(String url) {
        // The cheap checks run first, so with no cache service or an empty URL it returns false
        // without touching the file system.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }


    // Hands the loaded playlist to the service, keeping the current track
    // when the service is already playing the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes. With no active playlist the new one
        // is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.beginSync();
                // When the service still holds this screen's current instance, only the playback
                // state is copied. Otherwise the service's cursor is carried over so the new list
                // points at the track that is actually playing.
                if (!activePlaylist.isSameInstance(playlist)) {
                    // A service playing different tracks is left alone, and the early return skips
                    // setPlaylist.
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is trusted only if it points at the item the service
                    // reports as current. Otherwise the current item is searched in the new list,
                    // first as an item and then by URI; with no current item the index becomes -1.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found or is out of range leaves the new list's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }


    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int id = view.getId();

            // Play hands over the whole playlist and resumes at its current index, or at 0 when
            // there is no playlist. The service decides what to do with the index.
            if (id == R.id.play) {
                // Start playing the current playlist
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist, prev goes to the service. Otherwise only the
                // local cursor moves and the list redraws, with no playback, so the next play
                // starts from the moved position.
                if (isServicePlaylistActive()) {
                    // Play the previous track in the playlist
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServicePlaylistActive()) {
                    // Play the next track in the playlist
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, and the new mode is saved to preferences
                // inside setShuffleIconAndMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleIconAndMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleIconAndMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * The view is looked up on first use and cached, and a missing view makes the call a no-op.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }


    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }


    /**
     * Applies the mode to both the screen's playlist and the service's playlist, updates the icon,
     * saves it to preferences and shows the optional toast.
     */
    private void setShuffleIconAndMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            // Change playlist mode
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // Force a shuffle if the playlists don't match
                    boolean newShuffle = true;
                    if (playlist != null) {
                        // The service's list is reshuffled only when its order differs from ours.
                        // If both are the same object, the shuffle just done already covers it,
                        // and a second shuffle would break the match.
                        newShuffle = !p.hasSameOrder(playlist);
                    }
                    if (newShuffle) {
                        p.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save the shuffle preference
        SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) &&
                (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }


    /**
     * SHUFFLE changes only the tint and keeps whatever drawable the button has. The other cases
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Update the shuffle icon
        ImageButton button = (ImageButton) this.findViewById(
                R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * ONE_TRACK switches to the single-repeat drawable, while the other cases use the plain repeat
     * drawable with active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Update the repeat icon
        ImageView imageView = (ImageView) this.findViewById(
                R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * The service is told first so that playback follows the new mode at once, then the local
     * playlist, icon and preference follow. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the icon
        updateRepeatIcon(mode);

        // Save the repeat mode preference
        SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }


    /**
     * The same listener handles both buttons, told apart by the which argument. Back-button
     * dismissal goes to the separate cancel listener so a pending request can still be cleared.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }


    /**
     * One Toast is created and reused, so quick successive messages replace each other instead of
     * queueing up.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Sets up the controls and list, restores dialog and refresh state, then gets a playlist. If
     * the manager is idle, it either starts a load from storage or builds the playlist directly.
     * If the manager is busy, it waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio266492_activity_title);

        // The ViewStub is swapped for the controls layout. With NO_ID the inflated view keeps its
        // own layout id instead of taking the stub's.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        // The cast has no null check, so the main layout must contain this id. Fixed size lets the
        // list skip re-measuring itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelResId(this);
        }

        boolean restoreState = false;
        // restoreState becomes true when the info dialog was open or a fetch was pending. Later
        // this stops the playlist load from enforcing its usual one-day age limit.
        if (savedInstanceState != null) {
            // Restore the track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreState = showingTrackInfo;
            // These keys must match onSaveInstanceState exactly, including the digit in
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoreState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get the activity state
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // While the manager is idle, an expandable playlist is requested from storage, which
        // answers with LOADED or NOT_LOADED. A fixed one is built right away from the four
        // resource arrays.
        if (!Audio266492_PlaylistManager.isLoadingOrExpanding(this)) {
            // Get play list info
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266492_track_types,
                    R.array.Audio266492_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Request loading the playlist from local storage
                long maxAgeMillis = 0;
                // A normal start passes a one-day maximum age. A restore of the info dialog passes
                // 0 instead.
                if (!showingTrackInfo && !restoreState) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                // The fixed playlist id lets isSamePlaylist match this list with the service's
                // copy after recreation.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio266492/playlist_749046_672437_266492";
                builder = builder
                        .fromResources(this, R.array.Audio266492_track_files,
                                R.array.Audio266492_track_titles,
                                R.array.Audio266492_track_descriptions,
                                R.array.Audio266492_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                setupRecycler();
            }
        }
        else {
            // The manager is still busy, so the playlist will arrive by broadcast. On a fresh
            // start the flags are recomputed, and otherwise the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266492_track_types,
                        R.array.Audio266492_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh progress while the playlist is expanding.
            if (Audio266492_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the volume control stream type on the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 uses theme-derived colors until onToolbarSwatchReady supplies the toolbar
        // text color.
        applyToolbarColors(-1);

    }

    private int lastRotation = -1;

    /**
     * Creates the adapter the first time and repoints it on later calls, so scroll listeners and
     * the view holder cache survive playlist swaps.
     */
    private void setupRecycler() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, TRACK_ITEM_VIEW));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Adjust the list view to the saved position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int visibleOffset = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(visibleOffset);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on some
            // other playlist. This keeps a paused session on this playlist from being restarted.
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean playlistsMatch =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }

    }


    // Expand the playlist
    private void expandPlaylist() {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio266492_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio266492/playlist_749046_672437_266492";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio266492_PlaylistManager.setCurrentPlaylist(
                builder.build());
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266492_track_files);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266492_track_titles);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266492_track_descriptions);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266492_track_types);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME",
                "Audio266492_playlist.json");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner is shown now and hidden on EXPANDED, on an expansion error, or in onStop.
        showRefreshAction();
    }


    /**
     * Asks the manager to read the saved JSON file. maxAge is passed through unchanged, and the
     * reply arrives as LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.action.LOAD",
                null,
                this,
                Audio266492_PlaylistManager.class);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME",
                "Audio266492_playlist.json");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }


    @Override
    protected void onDestroy() {
        // The running info fetch is cancelled and its item dropped so that no callback tries to
        // show a dialog on a destroyed activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can expand. A spinner request made
        // before the menu existed is honoured now through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the radio button menu (for the shuffle options),
        // and check the appropriate option.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_off;
                else
                    menuItemId = R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Get the radio button menu (for the repeat options),
        // and check the appropriate option.
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Checks the radio item for the stored repeat mode. A mode outside the three cases
                // leaves "off" checked.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Preferences are the main source, with SEQUENTIAL as the default. Because valueOf never
     * returns null, the playlist and service fallback below runs only when getSharedPreferences
     * returns null. A stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Get the shuffle mode from the preferences file
        SharedPreferences prefs = getSharedPreferences(
                "com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If the shuffle mode wasn't saved in the preferences,
        // get it from the playlist or the service.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }


    /**
     * Same lookup as getShuffleMode with OFF as the default. The playlist and service fallback
     * runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Get the repeat mode from the preferences file
        SharedPreferences prefs = getSharedPreferences(
                "com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        // If the repeat mode wasn't saved in the preferences,
        // get it from the playlist or the service.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items that leave handled false are also passed to super.onOptionsItemSelected. The
        // shuffle radio items and, without a playlist, the repeat ones are passed on this way.
        boolean handled = true;
        int id = menuItem.getItemId();
        // Refresh saves the scroll position first, then rebuilds the playlist from resources
        // through the manager.
        if (id == R.id.refresh) {
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleIconAndMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleIconAndMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.share) {
            // The share text is tried in order: the service's now-playing text plus the current
            // shareable URI, then a label for the playlist's current row, then the app's own
            // label. Only the last fallback runs when the earlier steps leave the text empty.
            String text = "";

            if ((audioService != null) && (audioService.isTrackLoaded())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if ((item != null) && (item.hasShareableUrl())) {
                    if (text.length() > 0) {
                        text+= " ";
                    }
                    text += item.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = buildTrackLabel(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                String product = AppLabels.getLabel(this, appLabelId);
                text = getString(R.string.listening_to, product);

            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        }
        else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }


    /**
     * Before the menu exists the request is deferred through startProgressWhenReady. Otherwise the
     * item's action view becomes an indeterminate progress spinner.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Clearing the action view restores the normal refresh icon. The deferred flag is cleared too,
     * so a later onCreateOptionsMenu does not show a spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause stores the scroll position and player state before the activity can be
        // killed.
        savePreferences();

        retainingInstance = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Each case acts on pendingPosition saved before the dialog opened. Empty grantResults
        // means the request was cancelled, and the pending fields are cleared after every result,
        // granted or not.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case SET_NOTIFICATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case SET_ALARM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
            }

            // Clear the pending permission request
            pendingRequestCode = -1;
            pendingPosition = -1;
        }


    // Code for setting a ringtone.
    private void setAudioAsType(final int position, int ringtoneType) {
        // Check if external storage is available
        String state = Environment.getExternalStorageState();
        // Checks run in this order: external storage mounted, a valid index, not a live stream,
        // and, for ringtones only, telephony. Each failure shows a toast. The work itself goes to
        // SetRingtoneService with the item, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(
                                this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra(
                                "com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Only the three RingtoneManager types used here have labels, and any other value throws.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }


    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * an empty list, so 0 is stored instead.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
            // the grant is now present and a request is pending, the chain moves on to the storage
            // step with the saved code and position; otherwise the request is dropped.
            case 50: {
                    // If the result is returning from the permissions
                    // dialog, get the permissions for the pending
                    // ringtone request.
                    if (canWriteSettings()) {
                        if ((pendingRequestCode != -1) &&
                                (pendingPosition != -1)) {
                            requestStoragePermission(
                                    pendingRequestCode,
                                    pendingPosition);
                        }
                    }
                    else {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is re-read on every start, so a change made on another screen
        // takes effect here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Create the intent to bind the AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                    "com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                    "com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                    "com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction(
                    "com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter audioCacheServiceFilter =
                    new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioCacheServiceFilter.addAction(
                    "com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioCacheServiceFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioCacheServiceFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioCacheServiceFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266492.PlaylistManager.broadcast.ERROR");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, audioCacheServiceFilter);
            }
        }

        // Refreshes the controls in case the service was already connected before this start.
        updateSeekBar();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding, which
        // keeps two writes to the same file from overlapping.
        if (playlistExpandable) {
            // If the playlist isn't currently expanding or saving,
            // save the playlist to avoid a simultaneous
            // save request later on.
            if (!Audio266492_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only if onServiceConnected ran, and clears both flags so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next updateSeekBar or setTrackTitle looks them up
        // again, and the title is refreshed from the service after restart.
        titleView = null;
        seekBar = null;

        // Make sure the progress bar is hidden when the
        // activity stops
        hideRefreshAction();
    }


    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. Cancelling the progress dialog stops the fetch and
     * removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                });
                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills each section from the stored fields and hides the heading, divider and text of any
        // empty section. A missing title shows the track_has_no_title string instead.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View heading;
                View line;

                // Update the title
                textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Update the artist
                heading = trackInfoView.findViewById(
                        R.id.artist_heading);
                line = trackInfoView.findViewById(
                        R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update the album
                heading = trackInfoView.findViewById(
                        R.id.album_heading);
                line = trackInfoView.findViewById(
                        R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update the year
                heading = trackInfoView.findViewById(
                        R.id.year_heading);
                line = trackInfoView.findViewById(
                        R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update the Shoutcast info
                heading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                line = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update the description
                heading = trackInfoView.findViewById(
                        R.id.description_heading);
                line = trackInfoView.findViewById(
                        R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. Scrolling before the text
                        // is measured would be clamped to 0.
                        final ScrollView scroll = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // The fetch starts here because onPrepareDialog runs each time the progress dialog is
            // shown. Live streams get a metadata fetch unless their URL matches the last bad one,
            // in which case empty info is shown. Other items read tags from an asset or from the
            // remote URI.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    String url = item.uri;
                    // If the server info was bad for this URL,
                    // don't try again.
                    if (isNewBadHtml(url)) {
                        gettingTrackInfoItem = item;
                        Audio266492_TrackInfoLoadListener streamCallback = new Audio266492_TrackInfoLoadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(new String[] {url});
                    }
                    else {
                        showTrackInfo(item,
                                TrackInfo2.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    Audio266492_TrackInfoReadyCallback callback = new Audio266492_TrackInfoReadyCallback(this, item);

                    if (item.isLocalAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            // An asset path gets the playlist folder prefix when one is set. For
                            // example, folder "sounds" and uri "x.mp3" open "sounds/x.mp3", while
                            // an empty folder opens "x.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            String filename = null;
                            if ((folder == null) || ("".equals(folder))) {
                                filename = fileName;
                            } else {
                                filename = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio266492_TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no item to fetch, an error task is posted instead of leaving the progress
                // dialog open.
                if (handler != null) {
                    handler.post(new Audio266492_TrackInfoErrorTask(this));
                }
            }
        }
    }


    /**
     * Returns true only for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean newBadHtml = false;
        String badHtml = lastBadHtml;
        if (url != null) {
            if (!url.equals(badHtml)) {
                newBadHtml = true;
            }
        }

        return newBadHtml;
    }


    /**
     * The fetch is over: drops the task and the pending item, so a restart does not fetch again.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }


    /**
     * Newly fetched info opens dialog 2 at its top; onPrepareDialog fills the views.
     */
    void populateTrackInfoViews() {
        trackInfoScrollY = 0;
    }


    /**
     * The task fields are cleared at once, but the dialog swap is posted to the handler. Posting
     * keeps it on the handler's thread even when a task callback calls this from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and
                    // showingTrackInfo is set first so that onPrepareDialog fills the views.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * The TrackInfo2.empty() instance is compared by reference. Real info gives a title of the
     * item title, a blank line, then the song title, plus a server status block. Empty info keeps
     * just the item title. Artist, album and year are emptied in both cases, and the description
     * comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        if ((info != null) && (info != TrackInfo2.empty())) {
            String newLine = System.getProperty("line.separator");
            String sb;
            if (info.getSongTitle().length() > 0) {
                sb = item.title +
                        newLine +
                        newLine +
                        info.getSongTitle();
            } else {
                sb = item.title;
            }
            trackInfoTitle = sb;

            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined with the platform line separator.
            trackInfoShoutcast =
                    (info.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;

        AudioItem item = null;
        // The item id carries the row position. An id of -1 means the item was not built by
        // onCreateTrackContextMenu, so it goes to super.
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                // The ringtone chain needs write-settings first and then storage. If writing is
                // already allowed it skips straight to the storage step.
                case SET_RINGTONE_MENU:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    SET_RINGTONE_REQUEST,
                                    position);
                        } else {
                            requestWriteSettingsPermission(
                                    SET_RINGTONE_REQUEST,
                                    position);
                        }
                    }
                    break;

                case SET_NOTIFICATION_MENU:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    SET_NOTIFICATION_REQUEST,
                                    position);
                        } else {
                            requestWriteSettingsPermission(
                                    SET_NOTIFICATION_REQUEST,
                                    position);
                        }
                    }
                    break;

                case SET_ALARM_MENU:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                    SET_ALARM_REQUEST,
                                    position);
                        } else {
                            requestWriteSettingsPermission(
                                    SET_ALARM_REQUEST,
                                    position);
                        }
                    }
                    break;

                case SHARE_MENU:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        // Share the song
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildTrackLabel(item);
                                if (text.length() == 0) {
                                    String product = AppLabels.getLabel(this, appLabelId);
                                    text = getString(R.string.listening_to, product);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // actual fetch for it.
                case TRACK_INFO_MENU:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null){
                            item.streamType.isLiveStream();
                            gettingTrackInfoItem = item;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                // Only cacheable, non-live items are downloaded. A bound cache service gets a
                // direct call, and otherwise the same request goes out as a DOWNLOAD intent with
                // AUTOPLAY set.
                case DOWNLOAD_AUTOPLAY_MENU:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.streamType.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(
                                                item.uri, false, true);
                                    } else {
                                        Intent serviceIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", item.uri);
                                        serviceIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", true);
                                        startService(serviceIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case DOWNLOAD_MENU:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isCacheable()) {
                                if (!item.streamType.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(
                                                item.uri, false, false);
                                    } else {
                                        Intent serviceIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", item.uri);
                                        serviceIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the choice does nothing.
                case CANCEL_DOWNLOAD_MENU:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;

                // Play and stream both go through playTrack, and the service chooses the player
                // type.
                case PLAY_MENU:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case STREAM_MENU:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the row is the current track of the playlist the service is
                // playing, so long-pressing another row cannot pause the active track.
                case PAUSE_MENU:
                    if (audioService != null) {
                        if (isServicePlaylistActive() &&
                                playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case STOP_MENU:
                    if (audioService != null) {
                        if (isServicePlaylistActive() &&
                                playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Clearing resets the cached size to 0. For the current track the service is also
                // sought to the start first, since the cached data behind the position is gone.
                case CLEAR_CACHE_MENU: {
                    boolean refresh = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (isServicePlaylistActive() &&
                                playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(
                                        playlist.getItemUri(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setSize(
                                        playlist.getItemUri(position), 0);
                                refresh = true;
                            }
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deleting uses the bound cache service when available and otherwise sends a
                // DELETE intent, so it works in both cases.
                case DELETE_CACHE_MENU:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI",
                                        item.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions add no items. The ringtone entry appears only on devices with
        // telephony, matching the check in setAudioAsType.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(SET_NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SET_ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as the -1 an adapter reports for a row no longer in the list,
        // are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an EXPANDED status triggers a fresh expansion and a SAVED
        // status reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio266492_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }


    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // The keys written here must match the ones onCreate reads. The dialog scroll is read from
        // the live view because the field only changes when a dialog is shown.
        super.onSaveInstanceState(saveInstanceState);

        if (gettingTrackInfoItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo",
                    gettingTrackInfoItem);
        }

        saveInstanceState.putString("LastBad7Html", lastBadHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        saveInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveInstanceState.putString("StatusText", statusText);

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Walks the playlist off the UI thread and brings the cache service's per-track state in line
     * with the player and the cache preferences. The activity field must be set before execute,
     * because doInBackground dereferences it. A true result means some state changed and the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio266492 activity;

        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {
                boolean cacheAll =
                        CachePrefs.isCacheEnabled();
                boolean queueAll =
                        CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current one, so no row matches it.
                    AudioItem current = isCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on every pass, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrackAs(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Mark the item incomplete if its cached file can't be used
                                if (cacheItem.complete && !(cacheAll && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded when auto-download is on, but only
                                // if they are cacheable and not live.
                                if (queueAll && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.streamType.isLiveStream()) {
                                            activity.audioCacheService.downloadItem(item.uri, false, false);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!isCurrent) || (!isCurrentItem)) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged when stopped.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs, so playing states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).complete
                                    && !(cacheAll && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }


        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    /**
     * Each run flips the time label's visibility. visible starts false, so the first run hides the
     * label; the paused branches start the controller and the playing and stopped branches stop it
     * and show the label.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Alternate showing the time
        private boolean visible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (visible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                visible = !visible;
            }
        }
    });


    /**
     * Re-finds the seek bar on every call. It enables the bar only when the service plays this
     * playlist, sets its range from the track duration, fills the time labels and schedules
     * progressRunnable one second ahead while playing. A -1 position or duration shows "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isServicePlaylistActive())) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only when no title view is cached, which is how
                    // playTrack and onStop force a refresh.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist, but the time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Reschedules itself every 1000 ms while the service reports playing. The chain ends when
     * playback stops, or when the service or the seek bar is null, which onStop causes.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }

    };


    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }


    /**
     * Works out the active color from the given toolbar text color, or from the toolbar theme's
     * primary text color when -1 is passed. The inactive color starts equal to the active one and
     * takes the theme's secondary text color when the theme attribute resolves. Transport buttons,
     * title and times use the active color, while shuffle and repeat start with the inactive one.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        int colorId;

        // Change the active color
        if (toolbarTextColor == -1) {
            colorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, colorId));
            }
        }
        else {
            activeColor = toolbarTextColor;
        }

        // Change the inactive color
        inactiveColor = activeColor;
        colorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorId),
                    activeColor);
        }

        // Change the play button color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Change the pause button color
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Change the track title text color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Change the time text color
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Change the prev button color
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Change the next button color
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Change the shuffle button color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Change the repeat button color
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Change the total time text color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }


}
