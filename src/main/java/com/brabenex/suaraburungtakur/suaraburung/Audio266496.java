/*
 * Shows a list of audio tracks with a player panel. Playback runs through a bound AudioService,
 * and cached files are tracked through AudioCacheService. The playlist is either built directly
 * from resource arrays or obtained from Audio266496_PlaylistManager, a service that loads, expands
 * and saves it and answers through broadcasts that PlaylistManagerReceiver handles. onStart binds
 * the player and registers the receivers and onStop undoes both, while AudioServiceReceiver and
 * updateSeekBar keep the title, seek bar and buttons in step with the service. Ringtone,
 * notification and alarm actions pass through a permission flow that carries the pending request
 * in pendingType and pendingIndex across dialogs and activity results; track info is fetched
 * behind progress dialog 3 and shown in dialog 2, and shuffle and repeat modes persist in shared
 * preferences.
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
 * refreshList passes this activity to each PlaylistAdapter it creates, and onCreate registers it
 * as click listener on each panel button it finds, so row taps, row context menus and panel clicks
 * all arrive in onTrackSelected, onCreateTrackContextMenu and onClick here.
 */
public class Audio266496 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Parent activity checker for this activity
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The list of tracks for this activity
	 */
	protected RecyclerView recyclerView;

	/**
	 * Audio service that is playing the track
	 */
	private AudioService audioService;

	/**
	 * Audio cache service
	 */
	private AudioCacheService cacheService;

	/**
	 * Is the cache service bound?
	 */
	private boolean cacheBound;

	/**
	 * Was the audio service bound?
	 */
	private boolean serviceBound;

	/**
	 * Is binding to the audio service in progress?
	 */
	private boolean serviceStarting;

	/**
	 * Value passed to AppLabels to get the app name for share texts
	 */
	int fallbackThemeColor = -1;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_SHARE = 4;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_CACHE_PLAY = 11;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_CACHE_CANCEL = 13;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_CACHE_PLAY_AND_DOWNLOAD = 14;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_CACHE_PLAY_AND_DOWNLOAD_FULL_TRACK = 15;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_PAUSE = 16;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_STOP = 17;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_RESTART = 18;

	/**
	 * Context menu group ID and IDs
	 */
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Activity state: we're waiting for a write permission request to be answered
	 */
	private int pendingType = -1;

	/**
	 * Activity state: we're waiting for a write permission request to be answered
	 */
	private int pendingIndex = -1;

	/**
	 * Layout manager of the track list
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Data of the audio list for this activity
	 */
	private Playlist playlist;

	private CacheMap cacheHandle;

	/**
	 * Refresh menu item
	 */
	private MenuItem refreshItem;

	/**
	 * Should the refresh animation start once the menu item exists?
	 */
	private boolean progressPending;

	/**
	 * Background task that synchronizes UI with the cache
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Is the refresh button available?
	 */
	private boolean refreshNeeded;

	/**
	 * Track title text view
	 */
	private TextView titleView;

	/**
	 * Current time text view
	 */
	private TextView currentTimeView;

	/**
	 * Total time text view
	 */
	private TextView totalTimeView;

	/**
	 * Seek bar
	 */
	private SeekBar seekBar;

	/**
	 * Current status text
	 */
	private String statusText;

	/**
	 * Play button
	 */
	private ImageButton playButton;

	/**
	 * Pause button
	 */
	private ImageButton pauseButton;

	/**
	 * Data of the track whose track info is being requested right now, or null
	 */
	AudioItem pendingItem;

	/**
	 * The track info task, if one is running
	 */
	TrackInfoTask infoTask;

	/**
	 * Last track info station's URL
	 */
	volatile String lastHtml;

	/**
	 * Handler for posting track info results to the UI thread
	 */
	private final Handler handler = new Handler();

	/**
	 * Are we showing the track info popup dialog?
	 */
	boolean showingTrackInfo;

	/**
	 * Dialog view for track info
	 */
	private View infoView;

	/**
	 * Updated data for showing in the dialog box
	 */
	int infoScrollY;

	//Updated data for showing in the dialog box
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;

	/**
	 * The current icon color for this activity
	 */
	private int iconColor = ~0x1fffffff;

	/**
	 * The color for shuffle and repeat mode buttons when turned off
	 */
	private int activeColor = ~0x1fffffff;

	/**
	 * Current toolbar color
	 */
	private int toolbarColor;

	/**
	 * Display rotation when the activity was created
	 */
	private int lastRotation = -1;

	/**
	 * Is a non-configuration instance being retained?
	 */
	private boolean retainInstance;

	/**
	 * Does this activity provide an expandable view
	 */
	private boolean playlistExpandable;

	/**
	 * Should the first track be started once the service and the list are ready?
	 */
	private boolean startPending;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast, so a fast series of shuffle or repeat changes replaces the text of one
	 * toast instead of queuing a new toast for each tap.
	 */
	private Toast toast = null;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu instead of
	 * pinning it to the toolbar.
	 */
	private boolean shareActionOn = true;

	/**
	 * Each flag gates one context menu entry twice: onCreateTrackContextMenu adds the entry only
	 * when it is set, and onContextItemSelected ignores the entry's group when it is cleared.
	 */
	private boolean ringtoneMenuOn = true;
	private boolean notificationMenuOn = true;
	private boolean alarmMenuOn = true;
	private boolean shareMenuOn = true;

	/**
	 * Each receiver is non-null only between onStart and onStop; the null checks in onStart stop a
	 * second registration, and onStop nulls them after unregistering so the next onStart registers
	 * fresh instances.
	 */
	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Toggled on every tick of the blinker runnable; true means the next tick shows the current
	 * time, false means it hides it.
	 */
	private boolean blinkOn = false;

	/**
	 * Bind to an audio service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called for each successful bind from onStart or playTrackAt: adopts the service,
		// refreshes the panel, reconciles the service's playlist with this list and then performs
		// a deferred start if one is waiting.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder, otherwise the cast throws; the service object is
			// read through its serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// updateSeekBar reads audioService, so it has to run after the assignment above or the
			// panel would stay disabled.
			updateSeekBar();

			// Start blinking the time if the service is paused
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// An empty or missing service playlist receives this list without autoplay; a service
			// already holding the same playlist becomes the single shared instance, so the adapter
			// shows the service's current index and state. A service playing some other playlist
			// is left untouched.
			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// Swapping in the service's object rather than keeping our own copy means
					// later index and state changes made by the service appear directly in this
					// activity's list.
					if (playlist.isSamePlaylist(playerPlaylist)) {
						playlist = playerPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				}
				// startPending lets a start request wait until both the list and the service
				// exist; it is consumed here or in refreshList, whichever sees both first, and
				// cleared so playback starts only once.
				if (startPending) {
					playTrackAt(0);
					startPending = false;
				}
			}

			// Icons are drawn from the persisted modes rather than the service's, so the panel
			// matches what onPrepareOptionsMenu will check.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes here; audioService keeps its reference until onDestroy, so
			// code that tests audioService alone can still reach the old object.
			serviceBound = false;
		}
	};

	/**
	 * Bind to a cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Adopts the cache service and asks it for this activity's cache data file; CacheSyncTask
		// and the cache context menu actions call the service directly only while this reference
		// is set.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.requestCacheFile("Audio266496_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropping cacheHandle along with the flag keeps no cache state tied to a service that
			// is no longer connected.
			cacheHandle = null;
		}
	};

	/**
	 * Blinks the current time while playback is paused
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run alternates the time label: with blinkOn true it becomes visible, with false
			// invisible, then the flag flips, so successive runs give visible, invisible, visible
			// and so on.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and current time every second while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs once per second while the service reports playing and stops rescheduling itself
			// as soon as it does not, so pausing ends the loop and updateSeekBar starts it again.
			// A position of -1 still goes to the seek bar but the label reads 0:00.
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
						seekBar.postDelayed(Audio266496.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the panel and list, restores the dialog, title and refresh state from
	 * savedInstanceState, then decides how the playlist is obtained; for expandable lists the
	 * playlist arrives later through PlaylistManagerReceiver rather than during this call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio266496_activity_title);

		// Inflate the audio panel layout
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		// Setting the inflated id to View.NO_ID keeps whatever id the music_controls layout gives
		// its root, so onToolbarSwatchReady can still find the panel by R.id.music_controls after
		// the stub is replaced.
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
	
			View cv = controls.inflate();
			if (cv == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Every panel button routes to onClick, which dispatches on the view id; a button missing
		// from the layout is simply left without a listener.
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

		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}

		ImageButton b2 = (ImageButton) findViewById(R.id.next);
		if (b2 != null) {
			b2.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// The layout must contain the recycler, since it is dereferenced at once and later methods
		// such as playTrackAt also assume it is set.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Content list layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the label id as unresolved; it is looked up once here and later handed to
		// AppLabels.getLabel by the share fallbacks.
		if (fallbackThemeColor == -1) {
			fallbackThemeColor = AppLabels.getLabelResId(this);
		}

		// A restored pendingItem means a track info fetch was in progress when the activity was
		// torn down; startedLoading records that so the playlist load below does not reuse a
		// day-old saved copy.
		boolean startedLoading = false;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
				startedLoading = true;
			}
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every creation, so a start request never survives recreation; only the
		// service connection and refreshList consume it.
		startPending = false;

		// Load the playlist unless the manager is already loading or expanding it
		if (!Audio266496_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable lists are resolved by the manager service; non-expandable ones are built
			// synchronously from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266496_track_types, R.array.Audio266496_track_files);

			if (playlistExpandable) {
				// This list is expandable
				refreshNeeded = true;

				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS; while
				// a track info dialog is showing or a fetch is pending, 0 is sent instead.
				loadPlaylist(showingTrackInfo || startedLoading ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// This list is not expandable. Create a generic playlist and populate
				// the list using an adapter.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio266496/playlist_749046_672437_266496";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio266496_track_files,
						R.array.Audio266496_track_titles,
						R.array.Audio266496_track_descriptions,
						R.array.Audio266496_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from shared preferences, so a freshly built list starts with the
				// shuffle and repeat settings the user last chose.
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			// With saved state, playlistExpandable and refreshNeeded were already restored above,
			// so they are recomputed only on a fresh start while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio266496_track_types, R.array.Audio266496_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the manager is expanding, the result will arrive as PLAYLIST_EXPANDED; the
			// spinner is shown now, or deferred through progressPending until the menu exists.
			if (Audio266496_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this activity is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keep track of the rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display can be absent, in which case lastRotation stays -1.
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}

		// -1 means no swatch yet, so theme colours are applied until onToolbarSwatchReady supplies
		// one.
		applyToolbarColors(-1);
	}

	/**
	 * Pins share to the toolbar or removes it, and keeps the refresh item only for expandable
	 * lists; the item reference is stored so the refresh spinner can be attached to it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionOn) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed was recorded in progressPending; it is
			// attached now that the refresh item can be found.
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A flag starts true and is cleared for items this method does not consume; the shuffle cases
	 * also clear it after acting, so the superclass sees those items too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		boolean b = true;

		switch (itemId) {
			// Share text is chosen in order: the service's loaded track, as listening_to with its
			// now-playing title plus a shareable URL; else this list's current item through
			// describeItem; else listening_to with the app label. A now-playing title equal to
			// no_track is ignored.
			case R.id.share:
				String description = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUrl()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += item2.uri;
					}
				} else

				if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackThemeColor));
				}

	            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
	            startActivity(intent);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			b = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			b = false;
				break;

			// The repeat cases act only when a playlist exists; otherwise the item is passed on to
			// the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					b = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					b = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					b = false;
				}
	            break;

			case R.id.refresh:
				// The scroll position is saved before asking the manager to rebuild the list, so
				// refreshList can restore it when PLAYLIST_EXPANDED arrives.
				savePosition();
				requestPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null) {
	            	// The stop command is sent as a start intent to the service's class rather
	            	// than as a call on the bound object, so the service handles it like any other
	            	// command intent.
	            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:
				b = false;
		}

		return (b || super.onOptionsItemSelected(item));
	}

	/**
	 * Marks the submenu entries that match the persisted modes; any shuffle mode other than
	 * SEQUENTIAL checks the on entry, and repeat starts from off before the switch picks the
	 * matching entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode2 = loadShuffleMode();
				int itemId = (shuffleMode2 == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode2 = loadRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode2) {
					case OFF: itemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266496_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" argument; the result decides
	 * whether a parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Receives messages from an audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the state, position, now-playing, track and error broadcasts
		 * and unregistered in onStop; every event is dropped unless the service is playing this
		 * activity's own playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If this activity doesn't own the service, it shouldn't act upon the service's
			// events; it will be updated when the user returns.
			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE");
				intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; valueOf throws for
				// a missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

				switch (state) {
					// Stopped resets the seek bar and time, shows play, ends blinking and blanks
					// the title unless it currently reads no_track, so a "no track" message stays
					// visible.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
						}

						break;

					// Preparing already shows the pause button and the now-playing text, so the
					// user sees the pending track before audio starts.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
	
						stopBlinking();
	
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);
	
						stopBlinking();

						break;
	
					// Paused shows play and starts the blinking time; Playing, above, stops it and
					// restarts the progress loop through updateSeekBar.
					case Paused:
						updatePlayPauseButtons(false);
	
						startBlinking();

						break;
				}

				// Rows redraw after each state change so they can reflect which track is playing
				// or paused.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else

			if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED".equals(action)) {
				// Seeks reported by the service move the bar and label directly, so they update
				// even while the once-per-second loop is not running.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else

			if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. A non-empty text while the service is stopped is
				// blanked unless the title already shows no_track; for example, a stopped service
				// sending a track name over a blank title leaves the title blank.
				String text = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTitleText(text);
			} else

			if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else

			if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title with the message; a missing message
				// leaves the title as it was.
				String message = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE");

				if (message != null) {
	          		setTitleText(message);
				}
			}
		}
	}

	/**
	 * Receives intents from the cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
	 * playback of that row.
	 */
	@Override
	public void onTrackSelected(int position) {
		// If selecting a row in the list, start playing on the appropriate track.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id of each entry names the action and the item id carries the row position;
	 * onContextItemSelected reads both back, and the three sound-setting group ids also serve as
	 * permission request codes. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The context menu is invoked as the user selects a track

        if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
            	// Track info is offered only when the row's item can be read; the rest of the
            	// entries are still added, with a generic header.
            	menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set ringtone on non-Wifi-only devices
			if (ringtoneMenuOn && isPhoneCapable()) {
				// The ringtone entry is hidden on devices without telephony, because
				// startSetRingtone refuses ringtones there.
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuOn) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuOn) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuOn) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set by onCreateTrackContextMenu with the item id as row position;
	 * an item id of -1 or an unknown group is passed on to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean b = true;

		if (itemId != -1) {
			switch (item.getGroupId()) {
				// The three sound-setting entries share one flow: with system settings writable,
				// the storage permission is requested next; otherwise the settings screen is
				// requested first and onActivityResult resumes with requestWriteAccess.
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneMenuOn) {
						if (canWriteSettings()) {
                    		requestWriteAccess(CONTEXT_MENU_RINGTONE, itemId);
						} else {
							requestSettingsAccess(CONTEXT_MENU_RINGTONE, itemId);
						}
					}
					break;
	
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationMenuOn) {
						if (canWriteSettings()) {
	                    	requestWriteAccess(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
						} else {
							requestSettingsAccess(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
						}
					}
					break;
	
				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmMenuOn) {
						if (canWriteSettings()) {
							requestWriteAccess(CONTEXT_MENU_ALARM_SOUND, itemId);
						} else {
							requestSettingsAccess(CONTEXT_MENU_ALARM_SOUND, itemId);
						}
					}
					break;
	
				case CONTEXT_MENU_SHARE:
					if (shareMenuOn) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(itemId);
							if (item2 != null) {
								// The share text uses describeItem for the chosen row; no intent
								// is started when the playlist or the item is missing, only a
								// toast is shown.
								String description = describeItem(item2);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackThemeColor));
								}
					
					            intent = new Intent(android.content.Intent.ACTION_SEND);
					            intent.setType("text/plain");
					            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					
						if (intent != null) {
				            startActivity(intent);
						}
					}
					break;
	
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							boolean isStream = item2.streamType.isLiveStream();
							// The item is stored before showDialog(3) because onPrepareDialog for
							// that dialog reads pendingItem to start the matching fetch.
							pendingItem = item2;
							showDialog(3);
						}
					}
					break;
	
				// Live streams and uncacheable items are skipped; with the cache service bound the
				// download is requested directly, otherwise a DOWNLOAD intent carrying AUTOPLAY
				// true starts the service to do it.
				case CONTEXT_MENU_CACHE_PLAY:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null && item2.isCacheable() && !item2.streamType.isLiveStream()) {
							// Service is running, start playing the given index
							if (cacheService != null) {
								cacheService.downloadItem(item2.uri, false, true);
							} else {
					            Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", item2.uri);
					            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", true);
					            startService(intent);
							}
			
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
	
				// The same as the play case but with AUTOPLAY false, so the file is only cached.
				case CONTEXT_MENU_CACHE_DOWNLOAD:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null && item2.isCacheable() && !item2.streamType.isLiveStream()) {
							if (cacheService != null) {
				                cacheService.downloadItem(item2.uri, false, false);
							} else {
					            Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", item2.uri);
					            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", false);
					            startService(intent);
							}
						}
					}
					break;
	
				// Both play-and-download entries currently just start playback of the row through
				// playTrackAt, the same path as tapping the row.
				case CONTEXT_MENU_CACHE_PLAY_AND_DOWNLOAD:
					playTrackAt(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					break;
	
				case CONTEXT_MENU_CACHE_PLAY_AND_DOWNLOAD_FULL_TRACK:
					playTrackAt(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					break;
	
				case CONTEXT_MENU_CACHE_CANCEL:
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;

				case CONTEXT_MENU_PAUSE:
					// Pause and stop act only on the row that is the service's current track in
					// this same playlist; autoplay is switched off first so the command does not
					// immediately start another track.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

	                	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
	
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

	                	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
	
				case CONTEXT_MENU_RESTART:
					if (audioService != null && playlist != null) {
						// A row that is the current service track is rewound to 0; with the cache
						// service bound the row's stored size is also reset to 0, and the list
						// redraws if either happened.
						boolean ok = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
						if (ok) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
						}
						if (ok || cacheService != null) {
							if (cacheService != null) {
								cacheService.setSize(playlist.getItemUri(itemId), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							// Deletion goes to the bound cache service when available, otherwise a
							// DELETE intent starts the service with the row's URI.
							if (cacheService != null) {
								cacheService.deleteItem(item2.uri);
							} else {
					            Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					            intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", item2.uri);
					            startService(intent);
							}
						}
					}
					break;

				default: b = false;
			}
		} else {
			b = false;
		}

		return (b || super.onContextItemSelected(item));
	}

	/**
	 * The request code is the pendingType value given to requestPermissions, so it maps straight
	 * back to a ringtone type; a granted result starts setting the sound for pendingIndex, and a
	 * denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions,
			int[] grantResult) {

		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResult);
		}

		// Both pending values are cleared on every result, including codes passed to the
		// superclass, so no stale request lingers.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * 50 is the request code that requestSettingsAccess uses for the system write-settings screen;
	 * on return, write access is re-checked and, if granted, the remembered request continues to
	 * the storage permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestWriteAccess(pendingType, pendingIndex);
				}
			} else {
            	pendingType = -1;
            	pendingIndex = -1;
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, refresh and title state that onCreate reads back under the same keys; the
	 * scroll offset is read from the dialog only while track info is showing, so otherwise it
	 * restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
    }

	/**
	 * Binds the player and registers the three receivers; serviceStarting stops a second bind
	 * while one connection is still pending, and BIND_AUTO_CREATE creates the service if it is not
	 * running.
	 */
	@Override
	protected void onStart() {
        super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
			filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED");
			filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED");
			filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) {
				registerReceiver(stateReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService may still hold the reference from an earlier bind, since only onDestroy
		// clears it, so the panel can refresh here before the new connection arrives.
		updateSeekBar();
	}

	/**
	 * For expandable lists, the manager's last status decides what happens on return: an expanded
	 * list is expanded again, a saved list is reloaded with a one-day age limit, and any other
	 * status triggers nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Re-expand or reload an expandable playlist depending on the manager's last status
		if (playlistExpandable) {
			AdManager.resumeAds();

			PlaylistStatus status = Audio266496_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
        // The scroll position and playback index are written on every pause, so refreshList can
        // restore the scroll even if the process is later killed.
        super.onPause();
		savePosition();

		retainInstance = false;
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache sync task, unbinds the player and unregisters all receivers; cached view references
	 * are dropped so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio266496_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel sync-to-UI task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the audio player
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister audio service receiver
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}

		// Unregister set ringtone receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With titleView null, the next updateSeekBar rewrites the title from the service's
		// now-playing text.
		titleView = null;
		seekBar = null;

		// Also clears progressPending, so a spinner is not reattached from a stale request after
		// the activity returns.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();

		// Cancelling the running info task and dropping pendingItem keeps a late result from
		// showing a dialog on a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

        audioService = null;
	}

	/**
	 * Dialog 2 shows the track info and clears showingTrackInfo when dismissed with OK or
	 * cancelled; dialog 3 is the progress shown during a fetch, and cancelling it stops the task
	 * and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
			case 2:// Track info
				LayoutInflater factory = LayoutInflater.from(this);
				infoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(infoView)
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

			case 3:// Getting track info
                ProgressDialog buildDialog = new ProgressDialog(this);
                dialog = buildDialog;
                buildDialog.setMessage(getString(R.string.getting_track_info));
                buildDialog.setIndeterminate(true);
                buildDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

        					// removeDialog discards the cached instance, so the next showDialog(3)
        					// builds a fresh dialog and onPrepareDialog starts a new fetch.
        					Audio266496.this.removeDialog(3);
                        }
                    }
                });
                break;

            default: dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of artist, album, year, stream info and description shows its heading, divider line
        // and text only when its string is non-empty, and hides all three otherwise; the title
        // falls back to track_has_no_title.
        if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleLabelView;

				titleLabelView = (TextView) infoView.findViewById(R.id.title_text);
				if (titleLabelView != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						titleLabelView.setText(infoTitle);
					} else {
						titleLabelView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = infoView.findViewById(R.id.artist_heading);
				View artistLineView = infoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = infoView.findViewById(R.id.album_heading);
				View albumLineView = infoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = infoView.findViewById(R.id.year_heading);
				View yearLineView = infoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
				View descriptionLineView = infoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(infoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out the new
						// text; an earlier scrollTo could be limited by a child that is not yet
						// measured.
						final ScrollView sv = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else
		if (id == 3) {
			// Chooses the fetch by item type: live streams read stream metadata, local assets are
			// read from the APK's assets, and other items are fetched by URI; each task reports
			// back to a listener that holds this activity and the item.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.streamType.isLiveStream()) {
					// A live stream whose URI equals lastHtml skips the network and shows the
					// dialog with an empty result.
					boolean changed = isNewHtml(item.uri);
					if (changed) {
						pendingItem = item;
						MetadataFetchTask.Listener receiver = new Audio266496_TrackInfoLoadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(receiver);
						infoTask = task;
						task.execute(new String[] { item.uri });// Start downloading page
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					InfoCallback receiver = new Audio266496_TrackInfoReadyCallback(this, item);

					if (item.isLocalAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
						infoTask = task;
						try {
							String url = item.uri;
							// A non-empty playlist folder is prefixed to the asset path; for
							// example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								url = playlist.folder + "/" + url;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });// Start loading file
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								// This is posted rather than run inline, so removeDialog(3) inside
								// Audio266496_TrackInfoFallbackTask runs after this onPrepareDialog call returns.
								handler.post(new Audio266496_TrackInfoFallbackTask(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(receiver);
						infoTask = task;
						task.execute(new String[] { item.uri });// Start downloading file
					}
				}
			} else {
				// Dialog 3 was shown without a pending item, for instance after the fetch was
				// already reset, so an error task is posted instead.
				if (handler != null) {
					handler.post(new Audio266496_TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * True for any non-null text that differs from lastHtml, so with lastHtml still null every
	 * non-null URI counts as new; a null text is never new.
	 */
	private boolean isNewHtml(String text) {
		return (text != null && !text.equals(lastHtml));
	}

	/**
	 * The fetch is over: drops the task and the pending item, so a restart does not fetch again.
	 */
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Newly fetched info opens dialog 2 at its top; onPrepareDialog fills the views.
	 */
	void populateTrackInfoViews() {
		infoScrollY = 0;
	}

	/**
	 * Fills the track info fields from the result and shows the track info dialog
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		// Clears the task state at once, then posts the UI work to the handler so it runs on the
		// handler's thread even when called from a task callback, and finally swaps progress
		// dialog 3 for info dialog 2.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio266496.this.removeDialog(3);

					// The comparison is by identity with TrackInfo2.empty(), so only that exact
					// object, or null, produces the bare title without stream details.
					if (result != null && result != TrackInfo2.empty()) {
						String lineSep = System.getProperty("line.separator");

						// A non-empty song title is appended after a blank line; track "T" with
						// song "S" gives the title T, a blank line, then S, using the platform
						// line separator.
						if (result.getSongTitle().length() > 0) {
							infoTitle = item.title + lineSep + lineSep + result.getSongTitle();
						} else {
							infoTitle = item.title;
						}

						// Stream details become five lines: online or offline depending on whether
						// online is non-zero, current and unique listeners, peak listeners, the
						// listener maximum and the bitrate.
						String requestedText = (result.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
							+ lineSep
							+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners)
							+ lineSep
							+ getString(R.string.metadata_peak_listeners,
								result.peakListeners)
							+ lineSep
							+ getString(R.string.metadata_max_listeners,
								result.maxListeners)
							+ lineSep
							+ getString(R.string.metadata_bitrate,
								result.bitrate);
						infoShoutcast = requestedText;
					} else {
						infoTitle = item.title;
						infoShoutcast = "";
					}

					// Artist, album and year are emptied so onPrepareDialog hides those sections,
					// and the description comes from the playlist item rather than the fetched
					// result.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A background of -1 means no swatch colour, so only the foreground path runs; otherwise the
	 * panel takes the toolbar colour before the icons are tinted.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchBackground, int swatchForeground) {
		if (swatchBackground != -1) {
			toolbarColor = swatchBackground;
	
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(swatchForeground);
	}

	/**
	 * iconColor comes from the swatch, or from the toolbar theme's primary text colour when given
	 * -1, and keeps its previous value if the theme attribute is missing. activeColor, the dimmer
	 * tint for shuffle and repeat when off, comes from the theme's secondary text colour with
	 * iconColor also passed in.
	 */
	private void applyToolbarColors(int swatchForeground) {
		if (swatchForeground == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			iconColor = swatchForeground;
		}

		activeColor = iconColor;

		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
			if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results: a loaded or expanded playlist replaces this list and is
	 * handed to the service, a list that could not be loaded triggers an expansion, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service with the old
				// list; a service with no playlist counts as playing this one.
				boolean isPlayingCurrent = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist managerPlaylist = Audio266496_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					// The saved file may hold other modes, so the persisted preferences override
					// them before the list reaches the service and the adapter.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// The loaded list is written back through the manager right away, after its
					// modes were replaced from preferences.
					savePlaylist();

		        	if (isPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// Here the method isPlayingCurrent() is called, not the local flag, so it
					// checks the service against the newly loaded list.
					if (audioService != null && isPlayingCurrent()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else

			if ("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the list from the resource files
				requestPlaylistExpand();
			} else
			if ("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except nothing is saved here, since the expand request
				// already asked the manager to save afterwards, and the refresh spinner is
				// stopped.
				boolean isPlayingCurrent = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist managerPlaylist = Audio266496_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
		        	if (isPlayingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else
			if ("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update
			} else
			if ("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// A status extra that is no PlaylistStatus constant name is ignored. Only
					// ERROR_EXPANDING needs UI work, since it ends a running refresh.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Does nothing while the service is unbound or the new list is null. If the service holds
		// a different instance than this activity's list, it must still be the same playlist or
		// the service is left alone; its current track is then located in the new list before the
		// handover.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.beginSync();
				if (!oldPlaylist.isSameInstance(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Index needs updating
					int oldIndex = oldPlaylist.getCurrentIndex();
					// The old index is kept when the service's current item still sits there;
					// otherwise the new list is searched by item and then by URI. For example, a
					// current track at old index 3 that moved to 5 gives index 5.
					if (oldIndex == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							oldIndex = newPlaylist.indexOfItem(current);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							oldIndex = -1;
						}
					}

					// An index the new list cannot accept, such as -1, leaves its own current
					// index unchanged.
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The new list inherits the service's playback state so rows draw the right play
				// or pause status straight after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The background task for synchronizing cache file with UI
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * The task reads the playlist and both services through this field, so it has to be
		 * assigned before execute; no work is done unless a playlist and the cache service are
		 * present.
		 */
		Audio266496 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean anyChange = false;

			// For each row, a complete cache entry whose file is missing, or any complete entry
			// while caching is disabled, is marked uncached. With the player bound, queued entries
			// also start downloading when auto-download is on, and PLAYING or STREAMING marks move
			// to the track the service is actually playing.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePrefs.isCacheEnabled();
				boolean prefetchEnabled = CachePrefs.isAutoDownloadEnabled();
				AudioItem currentItem = null;
				boolean isPlayingCurrent = false;

				if (activity.audioService != null) {
					isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// If the service is playing another playlist, the current item is
					// AudioItem.empty(), so isSameTrackAs compares each row against an empty item.
					if (isPlayingCurrent) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int size = activity.playlist.size();
					// Each loop also checks isCancelled, so cancel(true) from onStop ends the scan
					// between rows.
					for (int t = 0; t < size && !isCancelled(); t++) {
						AudioItem item = activity.playlist.getItem(t);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameTrackAs(currentItem);
			
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
			
								if (cacheItem.complete) {
									boolean fileExists = (cachingEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists());
			
									if (!fileExists) {
										activity.cacheService.setCached(url, false);
										anyChange = true;
									}
								}
			
								CacheItem.CacheState itemState = cacheItem.state;

								if (prefetchEnabled && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.streamType.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								} else

								if (itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING) {
									// A row marked playing or streaming that is not the service's
									// current track of this playlist is reset to STOPPED, which
									// clears marks left from an earlier track.
									if (!isPlayingCurrent || !isCurrentItem) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										anyChange = true;
									}
								}
							}
			
							// If this item is playing, update cache data
							if (isPlayingCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
										anyChange = true;
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
										anyChange = true;
									}
								} else
								if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									anyChange = true;
								}
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int t = 0; t < size && !isCancelled(); t++) {
						AudioItem item = activity.playlist.getItem(t);
						if (item != null) {
							String url = item.uri;
		
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
		
								if (cacheItem.complete) {
									boolean fileExists = (cachingEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists());
		
									if (!fileExists) {
										activity.cacheService.setCached(url, false);
										anyChange = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(anyChange);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Rows redraw only when the scan changed something and the task was not cancelled, so a
		 * cancelled scan never touches the list.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			// Update button UI based on current cache status
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for one item, wrapped in listening_to. Title "T" with album "A" and
	 * artist "B" gives "T (A, B)"; a shareable URL is appended after a space. Without a title the
	 * URI alone is used, and a null item gives listening_to with an empty string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
							title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
				description = title;
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
						description += " ";
					}
                    description += item.uri;
                }
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
                }
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Records the request, then checks the storage permission: if missing, either a rationale
	 * dialog or a direct request follows, with the type itself as request code for
	 * onRequestPermissionsResult; if already granted, the sound is set at once and the pending
	 * request cleared.
	 */
	private void requestWriteAccess(final int type, int index) {
		pendingType = type;
		pendingIndex = index;

        // Check if write access is permitted to add a ringtone
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed and request it from the dialog
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE: {
									// Request the permission
									ActivityCompat.requestPermissions(Audio266496.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
								default: {
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
             	      		pendingIndex = -1;
						}
					}
				);
			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// The permission was previously granted
			switch (type) {
				case CONTEXT_MENU_RINGTONE:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
	        pendingIndex = -1;
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when the service is bound and holds the same playlist as this activity; receivers,
	 * seeking and prev/next use it so this screen never drives playback of another list.
	 */
	private boolean isPlayingCurrent() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Exactly one of play and pause is visible when both exist: pause shows only if playing was
	 * reported and the service is on this list, so another list's playback shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlaying2 = (isPlaying && isPlayingCurrent());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying2) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying2) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist; it then scrolls to
	 * the row savePosition stored under "listIndex", which defaults to 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio266496);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (startPending && playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				boolean isPlayingCurrent = playlist.isSamePlaylist(playerPlaylist);
				// A pending start plays the first track only when the service is stopped, or
				// paused on some other list, so an ongoing session of this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
					playTrackAt(0);
				}

				startPending = false;
			}
		}
	}

	/**
	 * Display an alert dialog box with the specified message and buttons.
	 *
	 * @param message The message to be shown in the alert dialog box
	 * @param onClickListener An onClickListener to attach to the buttons in the alert dialog box
	 * @param onCancelListener Called when the dialog box is cancelled
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons and tells them apart by the button argument;
		// cancelling with back goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Start setting the selected track as ringtone, notification or alarm sound
	 *
	 * @param index The index of the track in the playlist
	 * @param ringtoneType The type of ringtone, i.e. {@link RingtoneManager#TYPE_RINGTONE} to
	 * represent the ringtone sound, {@link RingtoneManager#TYPE_NOTIFICATION} to represent the
	 * notification sound, and {@link RingtoneManager#TYPE_ALARM} to represent the alarm sound
	 */
	private void startSetRingtone(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for ringtones; the first failing check shows a toast, otherwise
        // SetRingtoneService gets the item, the playlist folder and the ringtone type.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Media has external storage
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.streamType.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Media doesn't have external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
						getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getTypeLabel(int ringtoneType) {
		String label;

		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	/**
	 * Ask the user to allow modifying system settings
	 */
	private void requestSettingsAccess(final int type, int position) {
		// Records the request and asks the user to open the system screen for modifying settings
		// for this package; the screen is started with request code 50 so onActivityResult can
		// resume the request, while Cancel or back clears it.
		pendingType = type;
		pendingIndex = position;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brabenex.suaraburungtakur.suaraburung"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
						default: {
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}
			}
		);
	}

	/**
	 * Before Android M there is no separate write-settings permission, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A device without a TelephonyManager is treated as phone capable; otherwise a phone type of
	 * PHONE_TYPE_NONE, as on Wi-Fi-only devices, makes it incapable.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			phoneCapable = true;
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			phoneCapable = true;
		}

		return phoneCapable;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * name and current index; commit writes synchronously, so the values are on disk before the
	 * activity goes further into the background.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstShown = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstShown == RecyclerView.NO_POSITION) {
				firstShown = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstShown);

					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * Play hands this list to the service and starts its current index, or index 0 without a
	 * playlist. Prev and next send service commands when the service is on this list, and
	 * otherwise only move this list's own position and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

	               	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else

			if (id == R.id.pause) {
				if (audioService != null) {
	               	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else

			if (id == R.id.stop) {
				if (audioService != null) {
	               	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else

			if (id == R.id.prev) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else

			if (id == R.id.next) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else

			if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to
				// ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast naming the new mode.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else

			if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
				}
			}
		}
	}

	/**
	 * View lookups are cached in fields; onStop clears titleView and seekBar but not this field.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The text is kept in statusText even when the view cannot be found, so it is still saved and
	 * restored on recreation.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Starts blinking the current time
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops blinking and shows the current time
	 */
	private void stopBlinking() {
		// The blinker is stopped only once the time view has been looked up; the label is then
		// left visible whatever phase the blink was in.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the refresh item's view with an indeterminate progress layout; if the menu does not
	 * exist yet, progressPending records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	private void requestPlaylistExpand() {
		// Publishes a freshly built playlist carrying only the id, source, modes and activity name
		// to the manager, then sends EXPAND with the four resource array ids and the file name,
		// asking the manager to save after expanding; the result arrives as PLAYLIST_EXPANDED or
		// ERROR.
		Intent mi = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266496_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio266496/playlist_749046_672437_266496";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio266496_PlaylistManager.setCurrentPlaylist(builder.build());
		mi.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266496_track_files);
		mi.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266496_track_titles);
		mi.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266496_track_descriptions);
		mi.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266496_track_types);
		mi.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266496_playlist.json");
		mi.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mi);

		startRefreshAnimation();
	}

	/**
	 * Null or empty messages are ignored; otherwise the one cached toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * The stored name defaults to SEQUENTIAL, and valueOf throws if the stored value is not a
	 * constant name. The fallback chain of playlist, service, then SEQUENTIAL runs only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same scheme as the shuffle mode, using the "REPEAT_MODE" key and defaulting to OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
	 * Updates this list and the service's list, reshuffling each when SHUFFLE is chosen; the
	 * service's list is not shuffled again when hasSameTracks reports it matches this one. The
	 * icon updates and the mode is committed to preferences before the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		} else {
			svcPlaylist = null;
		}

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !svcPlaylist.hasSameTracks(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service applies the mode through its setter while this list's field is set directly; the
	 * mode is then committed under "REPEAT_MODE" so later loads and menus agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only re-tints the current drawable with the full icon colour; SEQUENTIAL and any
	 * other mode restore the shuffle drawable with the dimmer activeColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					b.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the repeat drawable, and the
	 * later SRC_IN filter with iconColor is the one left in effect; OFF uses the dimmer colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (repeatMode) {
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The manager reads the list from its static current playlist, so it is published before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.action.SAVE", null, this, Audio266496_PlaylistManager.class);
		intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266496_playlist.json");
		Audio266496_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Ask the playlist manager to load the saved playlist
	 */
	private void loadPlaylist(long maxAge) {
		// maxAge is sent as MAX_AGE_MILLISECS; the answer arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, the latter leading to an expansion.
		Intent mi = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266496.PlaylistManager.action.LOAD", null, this, Audio266496_PlaylistManager.class);
		mi.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266496_playlist.json");
		mi.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(mi);
	}

	/**
	 * Update the seek bar, times and buttons from the audio service
	 */
	private void updateSeekBar() {
		// The seek bar is looked up again on each call, so it works after onStop cleared it; it is
		// enabled only while the service plays this list, with the maximum set to the track
		// duration.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when titleView was cleared, as after onStop or
					// playTrackAt, so a status message shown meanwhile is not overwritten on every
					// call.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
	
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-per-second progress loop only while playing; progressUpdater
					// stops it when playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
						// Only user drags seek, and only on this list's playback; the time label
						// still follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
								// If the service is showing another track, it shouldn't be moved from this context
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Starts playing on the given index
	 *
	 * @param position The track index to start playing on
	 */
	private void playTrackAt(int position) {
		// Sets the current index, then reads the row's item from the adapter; with an item and a
		// service, this list is handed over and played from that index. If the service is not
		// bound, the same intent is used to bind it, otherwise the panel refreshes at once.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			AudioItem item = (AudioItem) adapter.getItem(position);
			selectedItem = item;
		}

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar write the new track's now-playing
			// text into the title.
			titleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
}
