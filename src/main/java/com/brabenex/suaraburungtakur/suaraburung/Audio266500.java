/*
 * Shows one audio playlist in a RecyclerView with play, pause, stop, previous, next, seek, shuffle
 * and repeat controls, and drives a bound AudioService by sending it start-service intents. The
 * playlist is either built at once from array resources or loaded and expanded by
 * Audio266500_PlaylistManager, which answers through broadcasts that replace the playlist field
 * and hand it to the service. onStart binds the service and registers three receivers, and onStop
 * unbinds and unregisters them. Between those calls the playlist field, the audioService reference
 * and the cached views are shared by the receivers, the click handlers and the progress runnable.
 * A track's context menu can set it as a ringtone, notification or alarm sound once permissions
 * are granted, share it, or fetch its details into a dialog through background tasks.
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
 * Implements three listener interfaces so that button clicks, row taps and row context menus all
 * come back here. refreshList passes this activity to the PlaylistAdapter for each of those roles.
 */
public class Audio266500 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {


    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Label resource id used in share text when no track text is available. onCreate fills it from
     * AppLabels only while it is still -1, so a value set earlier is kept.
     */
    int fallbackId = -1;
    private static boolean isFirstLoad = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance = false;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it.
     * onCreate resets it to false before any loading starts.
     */
    private boolean refreshPending = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string before the title is blanked.
     */
    private String statusText = null;
    /**
     * Whether the track resources need the playlist manager. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable = false;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressPending = false;
    /**
     * Decides whether the refresh action stays in the options menu; it is set for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction = false;

    private MenuItem refreshMenuItem = null;
    private Playlist playlist = null;
    private CacheMap cacheLoader = null;
    private CacheUpdateTask cacheTask = null;
    /**
     * pendingType and pendingTrackIndex carry a set-as-sound request across permission dialogs and
     * the system settings screen, where -1 means no request. Every exit path, whether granted,
     * denied or cancelled, resets both to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView titleView = null;
    private Toast toast = null;
    /**
     * An ARGB int, white at partial alpha, kept until applyThemeColors replaces it with colors
     * derived from the toolbar theme. themeColor tints active controls and inactiveColor tints
     * shuffle and repeat when they are off.
     */
    private int themeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect. serviceStarting
     * marks a bind in flight, so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on each blinker run; it holds the visibility that the next run will apply.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound = false;


    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * showTrackInfo relies on it to do its dialog and field work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;


    private AudioService audioService;
    /**
     * Reacts to the player service binding and reconciles the activity's playlist with the one the
     * service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Unwraps the service from ServiceBinder's reference and marks the binding. When the
        // service has no playlist, this activity's list is handed to it with autoplay off. When it
        // holds a matching playlist, the service's instance is adopted, so its current index and
        // state drive the list. When it holds another playlist, that playlist is left playing.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService
                    = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused starts the current-time blinker here, because no
            // STATE_CHANGED broadcast announces a pause that happened before binding.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is treated as free to take over, so the
                // service gets this list starting at position 0 and does not play on its own.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance lets the adapter show the track and state
                    // that the service is actually playing.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the service was bound plays the first track now that
                // a service exists.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Icons are read from preferences rather than from either playlist, because
            // preferences are where setShuffleMode and setRepeatMode persist the user's choice.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so
            // callers that check it for null still see the old object.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * Binding to the cache service asks it for this activity's cache file; a disconnect drops the
     * cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService
                    = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file name is specific to this activity, so each audio screen keeps its own
            // cache index.
            cacheService.requestCacheFile("Audio266500_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each run applies blinkVisible to the current-time view and then flips it, so repeated runs
     * make the time blink. Because the flag starts false, the first run hides the view. resetBlink
     * stops the controller and forces the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so pausing or stopping ends the chain; updateSeekBar and the
     * Playing broadcast start it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Evaluates to "audio_event": the lowercased type name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps RingtoneManager type values to labels: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION and 4
     * is TYPE_ALARM. setTrackAsSound passes those constants, not the menu group numbers 1 to 3,
     * and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }


    /**
     * Builds share text from a track. A titled track gets a parenthesised list of whichever album,
     * artist and year are non-empty, and then its URI when it has a shareable URL. For example,
     * title "Song" with album "A", no artist and year "2001" gives "Song (A, 2001)". An untitled
     * track uses only its URI, and a null item yields the format applied to "".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // An empty title falls back to the raw URI with no metadata, because the parenthesised
            // metadata is only added to a real title.
            if (text == null
                    || text.length() <= 0) {
                text = item.uri;
                if (text != null
                        && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum
                        || hasArtist
                        || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is appended after a space only when the item reports a shareable URL, so
                // local or asset tracks do not expose a path.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format string, even when the text
        // is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then checks storage permission. If it is missing, the user sees a
     * rationale dialog or the system prompt, with the type used as the request code so
     * onRequestPermissionsResult knows which sound was asked for. If it is granted, type 1, 2 or 3
     * becomes the RingtoneManager ringtone, notification or alarm type right away.
     */
    private void requestSetAsSound(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingType (1, 2 or 3) doubles as the permission
                                        // request code; onRequestPermissionsResult switches on
                                        // those same three values.
                                        ActivityCompat.requestPermissions(
                                                Audio266500.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Negative or any other button drops the pending request,
                                        // so a later result cannot act on a stale index.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgInt) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale to show, the system permission prompt is requested directly
                // with the type as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            // Menu group numbers become RingtoneManager types here. Type 3 maps to TYPE_ALARM,
            // whose constant value is 4, and unknown types do nothing.
            switch (type) {
                case 1: {
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // The request has been handled synchronously, so the pending markers are cleared at
            // once.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks storage, playlist and item, then delegates the copy and registration to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
     * failing check shows a long toast instead.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so the work starts only when
        // external storage is mounted read-write.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no fixed file to copy, so they are refused with a message
                    // naming the sound type through getSoundTypeName.
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service runs independently of this activity; its result comes back
                        // as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in the
     * extra named for milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and PlaylistManagerReceiver expands from resources in the second case.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.action.LOAD",
                null,
                this,
                Audio266500_PlaylistManager.class);
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME",
                "Audio266500_playlist.json");
        intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }


    /**
     * These texts back the track info dialog (id 2). They survive recreation through
     * onSaveInstanceState and onCreate, so a rotated dialog is refilled without a new fetch.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * The dialog's content view from onCreateDialog(2), kept so onPrepareDialog and
     * onSaveInstanceState can reach its text views and scroll view.
     */
    private View trackInfoView = null;
    /**
     * Saved scroll offset of the dialog's scroll view, applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY = 0;


    /**
     * Finishes a fetch by clearing the task and pending item, then posts the dialog work to the
     * handler. That work removes the progress dialog (3), fills the fields from the item and the
     * optional info, and shows dialog 2, whose views onPrepareDialog then fills.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The info is compared by reference with TrackInfo2.empty(), so only that
                    // exact object, or null, counts as having no server metadata.
                    if (info != null
                            && info != TrackInfo2.empty()) {
                        // Despite its name, NBSP holds the system line separator, so each metadata
                        // part lands on its own line.
                        final String NBSP = System.getProperty("line.separator");
                        // A song title from the stream goes under the item title after a blank
                        // line, for example "Station", an empty line, then "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + NBSP + NBSP
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream status block: online or offline, current and unique
                        // listeners, peak, max and bitrate, each formatted by its own string
                        // resource and separated by line breaks.
                        trackInfoShoutcast = ((info.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + NBSP
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + NBSP
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + NBSP
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + NBSP
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new fetch always opens the dialog at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: drops the task and the pending item, so a restart does not fetch again.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Newly fetched info opens dialog 2 at its top; onPrepareDialog fills the views.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }


    /**
     * True while dialog 2 should show the fetched info. OK and cancel clear it, it is saved across
     * recreation, and it makes onCreate request the playlist with a zero max age.
     */
    boolean showingTrackInfo = false;
    /**
     * The running fetch task. Cancelling the progress dialog or onDestroy cancels it, and
     * showTrackInfo and resetTrackInfo clear it.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * Item whose details are being fetched. It is saved as a parcelable, so a recreated activity
     * knows a fetch was underway.
     */
    AudioItem pendingTrackInfoItem = null;
    /**
     * Compared with the item URI by isNewHtml and saved across recreation. Being volatile, a write
     * from one thread is seen by reads on another.
     */
    volatile String lastHtml = null;


    /**
     * Builds a playlist descriptor with only the id, source, current modes and activity class set,
     * and stores it as the manager's current playlist. The manager is then asked to expand it from
     * the four track array resources and save it afterwards. The spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls hideRefreshItem.
     */
    private void expandPlaylist() {
        Intent iMgr = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio266500_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio266500/playlist_749046_672437_266500";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        // The descriptor is passed through a static setter rather than the intent, so the manager
        // reads it from the same process.
        Audio266500_PlaylistManager.setCurrentPlaylist(builder.build());
        iMgr.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio266500_track_files);
        iMgr.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio266500_track_titles);
        iMgr.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio266500_track_descriptions);
        iMgr.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio266500_track_types);
        iMgr.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME",
                "Audio266500_playlist.json");
        iMgr.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(iMgr);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, keeping scroll
     * state and row views. The list then scrolls to the saved first row. A pending refresh plays
     * track 0 only when the service is stopped, or is paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        Audio266500.this,
                        this,
                        Audio266500.this,
                        playlist,
                        R.layout.audio_list_row_audio266500));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is written by saveListState and defaults to row 0 when nothing was
                // saved.
                int first = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(first);
                }
            }
            if (refreshPending
                    && playlist != null
                    && audioService != null) {
                boolean canResume = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same playlist keeps its paused track,
                // while a service paused on another list is replaced by track 0 of this one.
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !canResume)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Makes index current in the local playlist and looks the item up through the adapter. It
     * gives the service the playlist with autoplay off and start position 0, then sends the play
     * action with TRACK_INDEX. Nothing happens when the adapter has no item at that index or the
     * service is not yet connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent iPlay = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                iPlay.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", index);
                startService(iPlay);
                // Clearing the cached title view makes updateSeekBar, or the next setTrackTitle,
                // look the view up again and write the service's now-playing text.
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    // Binding with the same play intent brings the service up; onServiceConnected
                    // then reconciles playlists.
                    bindService(iPlay, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Reads the repeat mode from the shared "AudioActivity" preferences, defaulting to OFF.
     * valueOf never returns null and throws on a name the enum lacks, so the fallback chain below
     * is reached only when no preferences object was returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, the playback state name and the current index in
     * this activity's own preferences; refreshList later reads "listIndex" from there. commit
     * writes synchronously, so the values are on disk when onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so row 0 is stored instead.
            if (pos == -1) {
                pos = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True only when a connected service is playing a playlist that isSamePlaylist matches against
     * this activity's list. Controls and broadcasts act on the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it reports true; from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Assumes a phone unless the TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
     * manager still allows ringtones.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tmgr != null
                && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Swaps the refresh item for an indeterminate progress action view. Before onCreateOptionsMenu
     * has stored the item, only the flag is set, and the menu replays it once built.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }


    /**
     * Looks up the seek bar on each call, because onStop drops the cached view. The bar is enabled
     * only while the service plays this playlist; then it gets the duration as max, the position
     * and times (a -1 position or duration shows "0:00"), the title when the title view is
     * uncached, and a listener. The progress updater starts only while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags, and only while the service still plays
                // this playlist; either way the current time text follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sbar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar sbar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar sbar) { }
                });
                // The pause button shows only while the service plays this list, matching the
                // enabled state set above.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while playing and the service is on this
     * playlist, play otherwise. Button lookups are cached after the first hit.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only re-tints the existing drawable with the theme color. SEQUENTIAL and any other
     * mode reset the shuffle drawable and apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    buttonShuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    buttonShuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    buttonShuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    buttonShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    buttonShuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks drawable and tint by mode: OFF is the plain icon in the inactive color, ONE_TRACK is
     * the repeat-one icon in the theme color, and ALL_TRACKS is the plain icon in the theme color.
     * In the ALL_TRACKS branch the second setColorFilter call replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling it on SHUFFLE, and to the service's playlist.
     * The service's list is reshuffled only when hasSameTracks says it differs from this one. The
     * mode is then saved under "PLAYLIST_MODE", and a toast appears only for a non-empty msg, so
     * the options menu, which passes null, stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = (playlist != null ?
                        servicePlaylist.hasSameTracks(playlist) : false);
                if (!isSame) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null
                && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service through its setter and on this playlist directly, updates the
     * icon and saves "REPEAT_MODE". As with shuffle, a null or empty msg skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null
                && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Caches the view after the first successful lookup; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reuses a single Toast, so rapid shuffle or repeat presses replace the shown text instead of
     * queuing several toasts.
     */
    private void showToast(String text) {
        if (text != null
                && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Keeps the request pending and explains why system settings access is needed. OK opens the
     * system write-settings screen with request code 50, and onActivityResult resumes the request
     * once canWrite reports true. Cancel, or any other button, clears the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI opens the write-settings page for this app's
                                // package directly, rather than the list of all apps.
                                intent.setData(Uri.parse("package:com.brabenex.suaraburungtakur.suaraburung"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInt) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * outside-touch dismissal goes to the separate cancel listener.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Negative indexes from the adapter are ignored; any other index starts playback of that row.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action in the menu group id and the track index in the item id, which
     * onContextItemSelected decodes. Group 6 is track info and is added only when the item exists.
     * Groups 1, 2 and 3 set ringtone, notification and alarm sounds, with the ringtone entry
     * hidden on devices without phone service. Group 4 shares.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null
                && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ignores every broadcast while the service is playing another playlist. Otherwise it updates
     * the controls for state, position, now-playing text and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(action)) {
                    String statePref = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE");
                    intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0x0);
                    // valueOf throws for a null or unknown state name, so the service must send an
                    // exact PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statePref);
                    switch (state) {
                        // On stop the bar and time reset, play shows and blinking stops. The title
                        // is blanked unless it already shows the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            resetBlink();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing already shows the pause button and the new track's text,
                        // before playback has actually started.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            resetBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing re-reads duration and position through updateSeekBar, which
                            // restarts the once-a-second updater.
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            resetBlink();
                            break;
                        }
                        // A pause leaves the time frozen and blinking until a Stopped, Preparing
                        // or Playing state calls resetBlink.
                        case Paused: {
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the adapter can mark the
                    // current track's state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String formattedTime = null;
                        formattedTime = TimeFormatter.format(position);
                        setCurrentTimeText(formattedTime);
                    }
                } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track label. Text arriving while the service is
                    // stopped is blanked, unless the title already shows no_track.
                    if (nowPlaying == null
                            || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Stores the text first, so it is saved and restored even when the title view is missing, and
     * caches the view once it is found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Stops the time blinking and leaves the current time shown.
    private void resetBlink() {
        // Does nothing until the current-time view has been found; it then stops the controller
        // and forces the time visible whatever phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a bound cache service and a non-empty key, and checks that the file at the service's
     * path for that key exists on disk.
     */
    private boolean isCachedFilePresent(String key) {
        return cacheService != null
                && key != null
                && key.length() > 0
                && new File(cacheService.getPath(key)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track when both lists match.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, or the same instance, the new list is handed over directly. A
        // different instance of a different playlist returns early, so the service keeps it. A
        // matching playlist keeps the service's index when it still points at the service's
        // current item, and otherwise looks that item up by identity and then by URI. Service
        // index 3 naming another track, with the current item found at 5, sets the new list to 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.beginSync is called before the instance and playlist comparisons.
                Playlist.beginSync();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so its rows show what is
                // actually playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Non-null only while registered; onStart creates and registers it, and onStop unregisters it
     * and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver = null;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter and asks the manager to
     * save it to the JSON file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent iMgr = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.action.SAVE",
                null,
                this,
                Audio266500_PlaylistManager.class);
        iMgr.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME",
                "Audio266500_playlist.json");
        Audio266500_PlaylistManager.setCurrentPlaylist(playlist);
        startService(iMgr);
    }


    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist, restore modes
     * from preferences, sync with the service and redraw. NOT_LOADED falls back to expanding from
     * resources. An ERROR status of ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            final String action = intent.getAction();
            if ("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is decided before the playlist field changes: it holds when the service has
                // no playlist or holds one matching the old list.
                boolean sync = (audioService != null) &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio266500_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved modes in the loaded file are overridden by the preferences, so user
                    // choices made in the meantime win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Writing the loaded list straight back keeps the JSON file in step with the
                    // modes and index just applied.
                    savePlaylistFile();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service that was already paused starts the time blinker again, because
                    // loading may have redrawn the controls.
                    if (audioService != null
                            && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be read, so it is rebuilt from the array resources; the
                // result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = (audioService != null) &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio266500_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over, so it
                // cannot stay up after expansion ends.
                hideRefreshItem();
            } else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusPref = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS");
                if (statusPref != null) {
                    // A status name this enum does not define is ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusPref);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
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


    private PlaylistManagerReceiver playlistReceiver = null;


    /**
     * Matches the two SetRingtoneService broadcasts that onStart registers it for.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            final String action = intent.getAction();
            if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    private SetRingtoneReceiver ringtoneReceiver = null;


    /**
     * Dispatches the control buttons. Play gives this playlist to the service; pause and stop send
     * service actions. Previous and next go to the service only when it plays this list, and
     * otherwise just move the local index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this playlist first, so pressing play switches
                    // the service over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent iPlay = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    iPlay.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    iPlay.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
                    startService(iPlay);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent iPause = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(iPause);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent iStop = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(iStop);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent iPrev = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(iPrev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent iNext = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(iNext);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Each press moves one step through the cycle and toasts the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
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
     * Walks the playlist off the UI thread and reconciles each cache entry with disk and playback,
     * returning whether anything changed. onPostExecute redraws the rows only when something
     * changed and the task was not cancelled. The activity field must be set before execute,
     * because doInBackground dereferences it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio266500 activity = null;
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arrayOfObject) {
            boolean changed = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // When the cache preference is off, automaticDelete is false, so every complete
                // entry is marked uncached; when it is on, only entries whose file is gone are.
                final boolean automaticDelete = CachePrefs.isCacheEnabled();
                final boolean automaticDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, current is AudioItem.empty(), so no row
                    // counts as the playing track.
                    AudioItem current = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0;
                         i < count
                                 && !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemKey = item.uri;
                            final boolean sameItem = item.isSameTrackAs(current);
                            if (activity.cacheService.hasItem(itemKey)) {
                                CacheItem cItem = activity.cacheService.getItem(itemKey);
                                if (cItem.complete) {
                                    boolean exists = automaticDelete
                                            && activity.isCachedFilePresent(itemKey);
                                    if (!exists) {
                                        activity.cacheService.setCached(itemKey, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cItem.state;
                                // Queued entries are downloaded only when auto-download is enabled
                                // and the item is cacheable and not live.
                                if (automaticDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamType.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !sameItem) {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED; a stopped service leaves it
                            // unchanged.
                            if (playing && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(itemKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(itemKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-presence check runs, so no playback states
                    // are touched.
                    int count = activity.playlist.size();
                    for (int i = 0;
                         i < count
                                 && !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemKey = item.uri;
                            if (activity.cacheService.hasItem(itemKey)) {
                                CacheItem cItem = activity.cacheService.getItem(itemKey);
                                if (cItem.complete) {
                                    boolean exists = automaticDelete
                                            && activity.isCachedFilePresent(itemKey);
                                    if (!exists) {
                                        activity.cacheService.setCached(itemKey, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped after cancel, because onStop may already have released the
            // views.
            if (!isCancelled()
                    && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266500_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettings. The result code is
     * not used; canWrite is checked again, and a grant resumes the pending request while a refusal
     * clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSystemSettings()) {
                    if (pendingType != -1
                            && pendingTrackIndex != -1) {
                        requestSetAsSound(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index and the group id is the action. A -1 id, or an unknown group,
     * goes to the superclass. Groups 1 to 3 need write-settings access first and then storage
     * access. Group 4 shares text and 6 opens track info. Groups 11 to 19 download, cancel, play,
     * remove or delete cached copies.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int groupId = item.getGroupId();
        boolean handled = true;
        final int index = item.getItemId();
        if (index != -1) {
            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        // requestWriteSettings only sends the user to the settings screen; the
                        // storage permission is asked later when onActivityResult calls
                        // requestSetAsSound.
                        if (canWriteSystemSettings()) {
                            requestSetAsSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSetAsSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSetAsSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareItemEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningText = "";
                                String bodyText = null;
                                listeningText = buildListeningText(audioItem);
                                // The same fallback as the options menu share: the listening_to
                                // format applied to the app label.
                                bodyText = (listeningText.length() > 0) ? listeningText : getString(R.string.listening_to, AppLabels.getLabel(this, fallbackId));
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.streamType.isLiveStream();
                            // The item is parked in pendingTrackInfoItem and dialog 3 is shown,
                            // and onPrepareDialog(3) then starts the matching fetch task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Group 11 downloads a cacheable, non-live track with autoplay. It calls the cache
                // service directly when bound, and otherwise starts AudioCacheService with a
                // DOWNLOAD intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()
                                    && !audioItem.streamType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Same as group 11 without autoplay.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()
                                    && !audioItem.streamType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null
                            && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 remove the track only when the service plays this list; they
                // then pause (16) or stop (17) the service with autoplay off and start position 0.
                case 16: {
                    if (audioService != null
                            && playlist != null) {
                        boolean removed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            removed = playlist.removeAt(index);
                            if (removed) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent iPause = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(iPause);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null
                            && playlist != null) {
                        boolean removed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            removed = playlist.removeAt(index);
                            if (removed) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent iStop = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(iStop);
                            }
                        }
                    }
                    break;
                }
                // Group 18 resets the cached size at index to 0. When the service plays this list,
                // the track is also removed and the service is seeked to 0. Rows redraw only when
                // something was done.
                case 18: {
                    if (audioService != null
                            && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.removeAt(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the track's cached copy, through the bound service or a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static parentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the controls stub and wires the buttons and list. It restores dialog, status and
     * menu state, then starts loading the playlist. Expandable lists are loaded through the
     * manager unless it is already busy, and plain lists are built from resources and shown at
     * once. Finally it sets volume keys to the music stream, loads the content ad, records the
     * rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio266500_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }
        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean copyPlaylist = false;
        if (fallbackId == -1) {
            fallbackId = AppLabels.getLabelResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress makes the playlist load below use a zero max age
            // instead of 86400000.
            copyPlaylist = (pendingTrackInfoItem != null);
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is already loading, no second load is started; the broadcast that ends
        // the running load fills the list.
        if (!Audio266500_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266500_track_types,
                    R.array.Audio266500_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long duration = 86400000;
                if (showingTrackInfo
                        || copyPlaylist) {
                    duration = 0;
                }
                startPlaylistLoad(duration);
            } else {
                // Non-expandable lists need no service round trip; the playlist is built
                // synchronously and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio266500/playlist_749046_672437_266500";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio266500_track_files,
                        R.array.Audio266500_track_titles,
                        R.array.Audio266500_track_descriptions,
                        R.array.Audio266500_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the restored values are trusted, and expandability is recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266500_track_types,
                        R.array.Audio266500_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio266500_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // later passes a real color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from an inflated view kept in trackInfoView, and OK or cancel
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it cancels
     * the running task and removes the dialog, so the next showDialog(3) builds a fresh one and
     * onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog3) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                if (dialog instanceof ProgressDialog) {
                    ProgressDialog progressDialog = (ProgressDialog) dialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return (Dialog) dialog;
    }

    /**
     * The share item is forced into the action bar unless shareActionEnabled is false, in which
     * case it is removed. The refresh item is stored only when needRefreshAction is set, and a
     * deferred spinner request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles menu actions. Shuffle items leave handled false, so the superclass is called for
     * them too. Repeat items count as handled only with a playlist. Refresh saves list state and
     * re-expands. Share builds text from the service's now-playing track, then from the playlist's
     * current item, then from the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String listeningText = "";
                if (audioService != null
                        && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUrl()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += item2.uri;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                String bodyText = (listeningText.length() > 0) ? listeningText : getString(R.string.listening_to, AppLabels.getLabel(this, fallbackId));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent iStop = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(iStop);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * List position and playback state are saved on every pause, so refreshList can restore the
     * scroll row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each artist, album, year, stream or description section, with its heading and
     * divider, is shown only when its text is non-empty. For dialog 3 it starts the fetch: live
     * streams use MetadataFetchTask when isNewHtml is true and otherwise show empty info, assets
     * use AssetTrackInfoTask, and other tracks use RemoteInfoTask. A null pending item posts an
     * error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            // An empty title shows the track_has_no_title string instead of a
                            // blank line.
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would be clamped by a layout not yet
                                // measured.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    boolean newHtml = isNewHtml(item.uri);
                    if (newHtml) {
                        pendingTrackInfoItem = item;
                        ResultListener listener = new ResultListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    DetailsLoadedListener listener = new DetailsLoadedListener(this, item);
                    // Asset tracks are opened from the APK through an AssetFileDescriptor. The
                    // playlist folder is prefixed when non-empty: folder "sounds" with URI "a.mp3"
                    // opens "sounds/a.mp3", and a null or empty folder opens "a.mp3".
                    if (item.isLocalAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder))
                                    ? folder + "/" + url
                                    : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new DetailsLoadedRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(Audio266500.this));
                }
            }
        }
    }

    /**
     * True for any non-null value that differs from lastHtml; a null argument gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = (html != null && !html.equals(lastHtml));
        return isNew;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu always
     * reflects preferences rather than either playlist. An unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem smItem = menu.findItem(R.id.shuffle_mode);
        if (smItem != null) {
            SubMenu subMenu = smItem.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem targetItem = subMenu.findItem(id);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }
        MenuItem rmItem = menu.findItem(R.id.repeat_mode);
        if (rmItem != null) {
            SubMenu subMenu = rmItem.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem targetItem = subMenu.findItem(id);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the menu types from requestSetAsSound and map to the ringtone,
     * notification and alarm types. A denial just drops the request. The pending markers are
     * cleared afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which a cancelled prompt can deliver, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists it reads the manager's last status: EXPANDED re-expands from resources,
     * and SAVED reloads the file with max age 86400000. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio266500_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info text, dialog state, menu flags and status text. The dialog's scroll offset
     * is read from the live view only while the dialog is showing, and otherwise the key is left
     * out, so restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once, guarded by both flags, and registers the three receivers,
     * each only when its field is null, so onStop can pair each registration. updateSeekBar runs
     * before the bind completes and leaves the bar disabled until onServiceConnected calls it
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent audioIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }
        {
            if (audioServiceReceiver == null) {
                IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
                filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED");
                filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED");
                filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }
        {
            if (ringtoneReceiver == null) {
                IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    registerReceiver(ringtoneReceiver, filter);
                }
            }
        }
        {
            if (playlistReceiver == null) {
                IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266500.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    registerReceiver(playlistReceiver, filter);
                }
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * and unbinds and unregisters in step with onStart. Cached views are dropped so the next start
     * looks them up again, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio266500_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        {
            if (audioServiceReceiver != null) {
                unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }
        }
        {
            if (ringtoneReceiver != null) {
                unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }
        }
        {
            if (playlistReceiver != null) {
                unregisterReceiver(playlistReceiver);
                playlistReceiver = null;
            }
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A defaultColor of -1 means the swatch gave no color and the controls keep their background.
     * The complement color goes to applyThemeColors, where -1 again means falling back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor,
                                        int complementColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(complementColor);
    }

    /**
     * themeColor comes from the argument, or from the toolbar theme's primary text color when the
     * argument is -1. inactiveColor is the theme's secondary text color derived from it, or
     * themeColor itself when no toolbar theme is set. Play, pause, previous, next and the texts
     * get the theme color; shuffle and repeat start inactive until their update methods re-tint
     * them.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = defaultColor;
        }
        inactiveColor = themeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme),
                    themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
    }
}
