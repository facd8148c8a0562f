/*
 * Shows one fixed playlist of audio tracks with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives a bound AudioService that does the actual playback. The playlist is
 * built straight from resource arrays, or, when Playlist.isExpandable says so, is loaded or
 * expanded by Audio266494_PlaylistManager, which is handed data through a static current-playlist
 * slot and answers with broadcasts. The service is driven by start intents carrying action strings
 * and reports back through broadcasts that AudioServiceReceiver turns into seek bar, button and
 * title updates. Shuffle and repeat modes persist in shared preferences, and both the service and
 * the local playlist are kept in step with them. Long-pressing a track offers ringtone,
 * notification and alarm sounds after a chain of permission checks, plus sharing and a track info
 * dialog filled by background tasks.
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
 * The activity listens to clicks on its own control buttons, and PlaylistAdapter calls back into
 * it for row taps and for building each row's context menu.
 */
public class Audio266494 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * The playlist file name sent to the playlist manager with every load, save and expand
	 * request.
	 */
	private static final String FILENAME_PLAYLIST = "Audio266494_playlist.json";
	/**
	 * The cache file name the cache service is asked for once it is connected.
	 */
	private static final String FILENAME_CACHE = "Audio266494_cache.dat";
	/**
	 * The playlist id given to every playlist this activity builds; isSamePlaylist checks against
	 * the service's playlist depend on it staying stable.
	 */
	private static final String PLAYLIST_KEY = "Audio266494/playlist_749046_672437_266494";
	private static final boolean IS_DETAIL_ACTIVITY = false;
	private static final String CLASS_NAME = "com.brabenex.suaraburungtakur.suaraburung.Audio266494";
	private static final String PREFERENCES_NAME = "com.brabenex.suaraburungtakur.suaraburung.AudioActivity";
	private static final String ANALYTICS_ACTIVITY = "Audio";
	private static final String ANALYTICS_EVENT = ANALYTICS_ACTIVITY.toLowerCase() + "_event";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long; it is
	 * sent as the max-age extra when a saved playlist is loaded.
	 */
	private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * -1 means not yet set; onCreate fills it from AppLabels.getLabelResId, and the share actions
	 * later pass it to AppLabels.getLabel for fallback text.
	 */
	int accentColor = -1;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	/**
	 * Flipped by the blink runnable on each tick, so the current time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread, so runnables posted from fetch callbacks run where dialogs and
	 * views may be touched.
	 */
	private final Handler handler = new Handler();

	private static final String PLAYLIST_MANAGER_TAG = "PlaylistManager";
	/**
	 * Actions are prefixed with this class's full name, for example
	 * "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.action.EXPAND".
	 */
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = CLASS_NAME + "." + PLAYLIST_MANAGER_TAG + ".action.EXPAND";
	/**
	 * Asks the manager to read the saved playlist file, subject to the max-age extra.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = CLASS_NAME + "." + PLAYLIST_MANAGER_TAG + ".action.LOAD";
	/**
	 * Asks the manager to write the playlist currently placed in its static slot to the playlist
	 * file.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = CLASS_NAME + "." + PLAYLIST_MANAGER_TAG + ".action.SAVE";
	/**
	 * Extras read by the playlist manager; each RES_ID extra carries an array resource id, not the
	 * data itself.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When true, the manager saves the playlist once expansion ends; expandPlaylist always sets
	 * it.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name on error broadcasts; PlaylistManagerReceiver parses it with
	 * valueOf.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS";
	/**
	 * The five manager results that PlaylistManagerReceiver handles; onStart registers for all of
	 * them.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.brabenex.suaraburungtakur.suaraburung.Audio266494.PlaylistManager.broadcast.ERROR";

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; almost every method
	 * checks it for null, since the activity can run before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection; cache menu actions fall back to start intents while it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Saved scroll offset of the track info dialog, so its text reopens at the same place after
	 * rotation.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched for dialog 3; kept in saved state so a recreated
	 * activity can fetch it again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * hasNewHtml treats a uri equal to this value as already known, which makes a live stream skip
	 * the metadata fetch.
	 */
	volatile String lastBadHtml;
	private static boolean firstLaunch = true;
	/**
	 * Together with serviceBound, stops onStart from binding a second time while a bind is in
	 * flight; onStop resets both after unbinding.
	 */
	private boolean serviceStarted = false;
	private boolean serviceBound = false;
	/**
	 * Feature switches read when building the track context menu and when handling its items; the
	 * share action flag decides whether the toolbar share item stays.
	 */
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Whether the playlist comes from the manager rather than straight from resources; restored
	 * from saved state and used by onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updateRecyclerView or service connection starts track 0 and clears the
	 * flag.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Records a spinner request made before the options menu exists; onCreateOptionsMenu honours
	 * it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Mirror of the last title text shown; compared to the no_track string to decide whether the
	 * title may be cleared.
	 */
	private String statusText;
	/**
	 * Permission flow state: the code (1 ringtone, 2 notification, 3 alarm) and the track index
	 * waiting on a permission answer; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private Playlist playlist;
	private CacheMap cacheLoader;
	private boolean cacheServiceBound;
	/**
	 * The refresh menu item whose action view becomes an indeterminate progress spinner while the
	 * playlist is expanding.
	 */
	private MenuItem refreshMenuItem;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Root view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Text for each section of the track info dialog; a null or empty value hides that section,
	 * and all of them survive recreation through saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is up; it changes the max age used for the first load and whether a
	 * scroll offset is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch, kept so dialog 3's cancel listener and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Cancelled and dropped in onStop so a late result cannot touch the list after the activity
	 * stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Tint colours for controls and indicators; applyThemeColors replaces both from the theme or
	 * the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int defaultIconColor = -536870913;
	/**
	 * App bar colour from the last swatch callback, used as the music controls background.
	 */
	private int toolbarSwatch;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * View references looked up lazily; onStop and playTrack null some of them so the next lookup
	 * sees the current layout.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reconciles the cache service's record of each playlist track with the files on disk and with
	 * the service's playback state, off the main thread, and reports whether anything changed so
	 * the list can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio266494 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without both a playlist and a cache service there is nothing to reconcile, and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CachePrefs.isCacheEnabled();
				boolean startDownloads = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Current-track state is only applied when the service plays this same
					// playlist; otherwise an empty item stands in and the later checks also
					// require matchesCurrentPlaylist.
					boolean matchesCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					changed = false;
					// Checking isCancelled on every pass lets the cancel(true) in onStop cut the
					// loop short between tracks.
					for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean currentItemObj = item.isSameTrackAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem itemFile = activity.cacheService.getItem(uri);
								// A complete entry is marked uncached when caching is off, the uri
								// is null or empty, or no file exists at the cache path; for
								// example, with caching on and the file deleted, the entry is
								// cleared.
								if (itemFile.complete && (!autoDelete || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getPath(uri)).exists())) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = itemFile.state;
								// Queued entries start downloading only when auto download is on
								// and the track is cacheable and not a live stream; the flags
								// match the "cache without playing" menu action.
								if (startDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.streamType.isLiveStream()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesCurrentPlaylist || !currentItemObj)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track takes its state from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused; a stopped service
							// leaves the entry as it was.
							if (matchesCurrentPlaylist && currentItemObj) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the stale-cache check runs; no row can be
					// current.
					int playlistSize = activity.playlist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete && (!autoDelete || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getPath(uri)).exists())) {
								activity.cacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it
			// back.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the adapter is redrawn only when the task was not cancelled
			// and some entry changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds share text for one track: title, then artist, album and year in parentheses, then the
	 * uri if it is shareable, all wrapped in the listening_to string. Example: title "Song",
	 * artist "A", year "2000", no album gives "Song (A, 2000)". With no title, the bare uri (or
	 * nothing) is wrapped instead.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText;
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Parts join with ", " in the fixed order artist, album, year, and any missing
					// part is simply left out.
					String details = nowPlayingText + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					nowPlayingText = details + ")";
				}
				// A space separates the uri from the title text, which is non-empty on this
				// branch.
				if (item.hasShareableUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				} else {
					nowPlayingText = "";
				}
			}
		} else {
			nowPlayingText = "";
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Mirrors the service's broadcasts into this screen's controls; every broadcast is ignored
	 * unless the service is playing this activity's playlist, so another playlist's playback
	 * leaves this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			AudioService.PlaybackState newPlaybackState;
			RecyclerView.Adapter adapter;
			String nowPlayingText;
			if (isPlaylistPlaying()) {

				if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(action)) {
					// The state arrives as an enum name; valueOf throws if the extra is missing or
					// not a PlaybackState name.
					newPlaybackState = AudioService.PlaybackState.valueOf(broadcastIntent.getStringExtra(
							"com.brabenex.suaraburungtakur.suaraburung.extra.STATE"));
					broadcastIntent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
					switch (newPlaybackState) {
						// Stopped: seek bar and time go to zero, the play button returns, blinking
						// stops with the time left visible, and the title is cleared unless it
						// reads no_track.
						case Stopped: {

							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						// Playing: updateSeekBar reloads duration and position and restarts the
						// one-second progress updater.
						case Playing: {

							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						// Paused: the current time starts blinking until a later state stops it.
						case Paused: {

							updatePlayPauseButtons(false);
							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;
						}
						// Preparing: the title comes from the service, the pause button shows, and
						// progress is reset to 0:00 ahead of the new track.
						case Preparing: {

							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						default: {
							break;
						}
					}

					// Rows are redrawn after every state change so the adapter can show the new
					// state.
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text shows no_track; a non-empty text is blanked while
					// the service is stopped unless the title already reads no_track, so stale
					// titles do not linger after a stop.
					nowPlayingText = broadcastIntent.getStringExtra(
							"com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped while the seek bar reference is null, such as
					// after onStop.
					if (seekBar != null) {
						int i = broadcastIntent.getIntExtra(
								"com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormatter.format(i));
					}
				} else if (!"com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED".equals(action)
						&& "com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR".equals(action)) {
					// The error message replaces the track title; a missing message leaves the
					// title as it was.
					String errorMessage = broadcastIntent.getStringExtra(
							"com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Looks the view up only once it is needed, and quietly does nothing when the layout has no
	 * such view.
	 */
	private void setCurrentTimeText(String format) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(format);
		}
	}

	private void setTotalTimeText(String format) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(format);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved title survives into the
	 * next onCreate.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is swapped and shown
	 * again.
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
	 * Applies the repeat mode to the service and the local playlist, updates the indicator and
	 * persists the mode name under REPEAT_MODE with a synchronous commit, so getRepeatMode reads
	 * it back at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the shuffle mode on both playlists and persists it under PLAYLIST_MODE; turning shuffle
	 * on reshuffles the local playlist at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;

		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is reshuffled only when there is no local playlist or
				// hasSameTracks says it differs from the one shuffled just above.
				boolean shuffle = playlist == null;

				if (playlist != null) {
					shuffle = !svcPlaylist.hasSameTracks(playlist);
				}
				if (shuffle) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when the caller says playing and
	 * the service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Adopts the service's playlist state into the given playlist and hands it to the service
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and a new playlist exist.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.beginSync();
				// When the service already holds this activity's playlist object, index recovery
				// is skipped; a different playlist under another id makes the method return,
				// leaving the service's playlist in place.
				if (!svcPlaylist.isSameInstance(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index when it still points at the service's current
					// item; otherwise finds that item in the new playlist by item, then by uri.
					// Example: service index 3 no longer matches, indexOfItem finds it at 5, so
					// the new playlist's current index becomes 5.
					int trackIndex = svcPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSameTrack(svcPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null) {
							trackIndex = newPlaylist.indexOfItem(svcItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(svcItem.uri);
						} else {
							trackIndex = -1;
						}
					}
					// An unknown track (-1) fails isValidIndex, so the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Carries the service's playback state into the new playlist before handing it
				// over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service now plays from the new playlist object; startPosition 0 means no resume
			// offset.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the field and is
	 * merged into the service, a failed load falls back to expansion, and errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			Playlist.RepeatMode repeatMode = null;
			Playlist.ShuffleMode shuffleMode = null;
			if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// playlist with the old one; true also when the service has none.
				boolean playlistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager hands its result through a static slot; null means nothing usable
				// arrived and the screen is left as is.
				Playlist temp = Audio266494_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					// The persisted modes override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					updateRecyclerView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist back through the manager with the modes just
					// applied.
					savePlaylist();
					// Hands the new playlist to the service even when mergeServicePlaylist
					// returned early, as long as the service was idle or on the old playlist.
					if (playlistSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused track resumes its blinking time display after the reload.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same steps as a load, minus the save, since expansion was asked to save on its
				// own; the spinner is hidden either way.
				boolean playlistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist temp = Audio266494_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					updateRecyclerView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshButton();
			} else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
				// Only ERROR_EXPANDING has handling: it hides the spinner; any status name that
				// fails to parse ends the handler.
				String statusObj = broadcastIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
				if (statusObj != null) {
					// A status name that PlaylistStatus does not have is ignored.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusObj);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshButton();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
		}
	}

	private static String getEventName() {
		return ANALYTICS_EVENT;
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * and setRingtone passes only the three handled types.
	 */
	private String getTypeLabel(int type) {
		String typeLabel = null;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeLabel = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeLabel = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				typeLabel = getString(R.string.ringtone);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeLabel;
	}

	/**
	 * Puts a progress spinner on the refresh item; if the menu does not exist yet, the request is
	 * kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and any pending request, so a menu built later starts without one.
	 */
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the seek bar from the service: enabled only while this playlist is in the service,
	 * max set to the duration, position and times shown, with a position or duration of -1 shown
	 * as 0:00. It reinstalls the drag listener on every call.
	 */
	private void updateSeekBar() {
		// Looked up on every call, since onStop drops the reference and the layout may have
		// changed.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {

				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// playTrack and onStop null the title view, so the first update afterwards
					// also refreshes the title from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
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
					// Starts the one-second updater only while playing; it stops itself once
					// playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// otherwise just the time text follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Refreshes position and time once a second and reposts itself while the service keeps
	 * playing; -1 from the service shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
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
	 * True when the service's playlist matches this activity's by isSamePlaylist, whether or not
	 * anything is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		boolean playlistPlaying = false;

		if (audioService != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (playlist != null && playlist.isSamePlaylist(svcPlaylist)) {
				playlistPlaying = true;
			}
		}
		return playlistPlaying;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266494_activity_title);
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service and starts its play action with
	 * the index. If the service is not bound yet it binds, and onServiceConnected updates the seek
	 * bar; otherwise the seek bar updates at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The row comes from the adapter; with no adapter or no item at that index nothing is
		// started.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces updateSeekBar to reload the title for the newly chosen track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}

		}
	}

	/**
	 * The save intent carries only the file name, so the playlist must be placed in the manager's
	 * static slot before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Audio266494_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, FILENAME_PLAYLIST);

		Audio266494_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF; valueOf throws if the stored string is not
	 * a RepeatMode name. The playlist, then the service, then OFF serve only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			String repeatModeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			String shuffleModeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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
	 * Saves the first fully visible row (0 when none) and the playlist's state and current index
	 * to the activity's own preferences; updateRecyclerView scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	/**
	 * Seeds the manager's slot with an empty playlist that carries id, modes and class name, then
	 * sends the four resource array ids and asks for a save afterwards. The spinner shows until an
	 * EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(),
				Audio266494_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio266494_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,
				R.array.Audio266494_track_files);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
				R.array.Audio266494_track_titles);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio266494_track_descriptions);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
				R.array.Audio266494_track_types);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, FILENAME_PLAYLIST);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		showRefreshButton();
	}

	/**
	 * OFF and unknown modes use the plain repeat icon in the default tint; ONE_TRACK switches to
	 * the repeat-one icon, and ALL_TRACKS keeps the plain icon, both in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

					break;
				}
				default: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * SEQUENTIAL uses the default tint; SHUFFLE only recolours the icon already set to the primary
	 * tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

					break;
				}
				default: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Runs the ringtone, notification or alarm action for the track index in itemType once storage
	 * write permission is held. Otherwise it shows the rationale dialog or asks straight away, and
	 * onRequestPermissionsResult finishes the work with the saved pending values.
	 */
	private void checkStoragePermission(final int requestCode, final int itemType) {
		pendingRequestCode = requestCode;
		pendingRequestType = itemType;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									// Uses the pending field, which still holds requestCode unless
									// another request replaced it meanwhile.
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio266494.this, new String[]{
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									// A refusal, or any other button, drops the pending request so
									// a later result finds nothing to run.
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already held: request codes 1, 2 and 3 map to ringtone, notification and
			// alarm sounds, and the pending state is cleared.
			switch (requestCode) {
				case 1: {
					setRingtone(itemType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(itemType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(itemType, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Below API 23 there is no runtime settings permission, so writing is assumed allowed; from
	 * API 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Explains the need for settings access; OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult resumes the chain.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemType) {
		pendingRequestCode = requestCode;
		pendingRequestType = itemType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brabenex.suaraburungtakur.suaraburung"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}

					}

				},

				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by button id; backing out goes to
	 * the cancel listener.
	 */
	private void showPermissionDialog(String reason, DialogInterface.OnClickListener doneListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(reason)
				.setPositiveButton(android.R.string.ok, doneListener)
				.setNegativeButton(android.R.string.cancel, doneListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live stream
	 * and, for ringtones, phone support, then passes the item, folder and type to
	 * SetRingtoneService. Example: a device without telephony asking for a ringtone gets the wifi
	 * toast.
	 */
	private void setRingtone(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.streamType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onTrackSelected(int trackIndex) {
		// Negative indices from the adapter are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the track index as its item id and the action as its group id, which
	 * onContextItemSelected decodes. Only the info entry needs a non-null item; the others depend
	 * only on the feature flags and, for ringtones, phone support.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// group 6: track info
				menu.add(6, itemIndex,
						0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, itemIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2,
						itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
				menu.add(4, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int appBarColor, int swatchColor) {
		// -1 means no app bar colour, and the controls keep their background.
		if (appBarColor != -1) {
			toolbarSwatch = appBarColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(swatchColor);
	}

	/**
	 * A swatch of -1 takes the primary colour from the toolbar theme's primary text colour;
	 * otherwise the swatch is used. Icon tint is that theme's secondary text colour, given primary
	 * as a fallback. Buttons, texts and both indicators are then tinted.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			primaryColor = swatchColor;
		}
		defaultIconColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			defaultIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView rewindButton = (ImageView) findViewById(R.id.prev);
		if (rewindButton != null) {
			rewindButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView fastForwardButton = (ImageView) findViewById(R.id.next);
		if (fastForwardButton != null) {
			fastForwardButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * With no TelephonyManager, phone support is assumed; otherwise it needs a phone type other
	 * than NONE.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhoneService;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. A pending auto-play starts track 0 when the service is stopped, or paused on another
	 * playlist, and is cleared either way.
	 */
	private void updateRecyclerView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {

				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio266494));
			} else {

				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null) {

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)
						) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Starts an asynchronous load; the result comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long ageInMillis) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Audio266494_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, FILENAME_PLAYLIST);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, ageInMillis);
		startService(intent);
	}

	/**
	 * Handles the control buttons. Play hands over the playlist and plays its current index (0
	 * with no playlist). Previous and next go through the service only when it plays this
	 * playlist; otherwise they move the local index and redraw rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {

				// Toggles between the two shuffle modes with a toast naming the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any info fetch so its callback cannot post dialogs for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved state, then picks a playlist
	 * source. A busy manager is left to finish; an expandable playlist is loaded; otherwise the
	 * playlist is built from resource arrays right away. Theme colours are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio266494_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root has.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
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
		ImageButton rewindButton = (ImageButton) findViewById(R.id.prev);
		if (rewindButton != null) {
			rewindButton.setOnClickListener(this);
		}
		ImageButton fastForwardButton = (ImageButton) findViewById(R.id.next);
		if (fastForwardButton != null) {
			fastForwardButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain the recycler; there is no null check before setHasFixedSize.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppLabels.getLabelResId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match onSaveInstanceState exactly, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog both count as restoring track info.
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		autoPlayPending = false;
		// A load or expansion already in flight will broadcast its result, so no second request is
		// made.
		if (!Audio266494_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio266494_track_types,
					R.array.Audio266494_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved playlist up to one day old is accepted; while track info is
				// shown or restored the max age is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DAY_MILLISECS : 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = PLAYLIST_KEY;
				builder = builder.fromResources(this, R.array.Audio266494_track_files,
						R.array.Audio266494_track_titles,
						R.array.Audio266494_track_descriptions,
						R.array.Audio266494_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();

				updateRecyclerView();
			}
		} else {
			// On a fresh start with the manager busy, expandability is still worked out so the
			// refresh action appears.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio266494_track_types,
								R.array.Audio266494_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Re-shows the spinner for an expansion that began before this instance existed.
			if (Audio266494_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		// Makes the volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: once allowed, the storage check runs for the
		// pending request; if still refused, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					checkStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 run the matching action for the track held in pendingRequestType if the
	 * first result is granted; other codes go to the superclass. Pending state is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the toolbar with its icon when enabled, and removed otherwise.
		if (shareActionEnabled) {
			MenuItem shareActionMenuItem = menu.findItem(R.id.share);
			if (shareActionMenuItem != null) {
				shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionMenuItem != null) {
					shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh is kept only for expandable playlists; its reference lets showRefreshButton
		// attach the spinner, and a request made earlier is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the shuffle and repeat sub-menu items that match the stored modes each time the
		// menu opens.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem item = shuffleModeSubMenu.findItem(isSequential ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						menuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						menuItemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem item = repeatModeSubMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items leave consumed false, so the superclass also sees them; repeat items count as
	 * consumed only when a playlist exists. Share builds its text from the service's loaded track,
	 * or else the playlist's current item, or else the app label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			default: {

				break;
			}
			case R.id.stop: {
				consumed = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.share: {
				consumed = true;
				String message = "";
				// A loaded track gives its now-playing text, unless that is no_track, plus the uri
				// when shareable.
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildNowPlayingText(currentItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				break;
			}
			// The scroll position is saved before expansion so the rebuilt list returns to the
			// same row.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				consumed = true;
				break;
			}
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the restart as a configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the foreground, an expanded playlist is expanded again and a saved one
		// reloaded with a one-day max age; other statuses are left alone.
		if (playlistExpandable) {
			AdManager.resumeAds();
			PlaylistStatus status = Audio266494_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DAY_MILLISECS);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the default play mode, binds the audio service with its START action unless a bind is
	 * done or under way, registers each receiver once (onStop unregisters and nulls them), and
	 * refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cache task, unbinds, unregisters the receivers, drops view references and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Audio266494_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// Item id is the track index and group id the action; -1 means the item did not come from
		// the track menu.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: {
					// set as ringtone
					if (ringtoneEnabled) {
						// Setting a system sound first needs settings write access, then storage
						// permission; the same two-step chain serves groups 1 to 3.
						if (canWriteSettings()) {
							checkStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					// set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					// set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				// Shares the chosen track's text; a missing playlist or item shows an error toast
				// and nothing is sent.
				case 4: {
					// share
					if (contextShareEnabled) {
						String textToShare = "";
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								textToShare = buildNowPlayingText(audioItem);
								if (textToShare.length() == 0) {
									textToShare = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Stores the track and opens the progress dialog; onPrepareDialog for dialog 3
				// starts the actual fetch.
				case 6: {
					// track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.streamType.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// Downloads and then plays a cacheable, non-live track, through the bound cache
				// service or, without one, a DOWNLOAD start intent with AUTOPLAY set.
				case 11: {
					// cache and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					// cache without playing
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without one the action does nothing.
				case 13: {
					// cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					// play track
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the track is the current one of the playlist the
				// service holds.
				case 16: {
					// pause track
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					// stop track
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// For the current track the service seeks to 0; the cached size is reset whenever
				// the cache service is bound, and rows are redrawn after any change.
				case 18: {
					// restart track
					if (audioService != null && playlist != null) {
						boolean cacheChanged;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getItemUri(index), 0);
							}
							cacheChanged = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getItemUri(index), 0);
							cacheChanged = true;
						} else {
							cacheChanged = false;
						}
						if (cacheChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Unknown groups return the superclass answer directly rather than true.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Dialog 2 holds the track info layout and clears showingTrackInfo when closed; dialog 3 is
	 * the fetch progress. Cancelling dialog 3 cancels the task and removes the dialog so the next
	 * showDialog(3) builds and prepares it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case 2: {
				// shows the track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				// progress while the track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2: {
				// Each section's heading, line and text show only when its value is non-empty; the
				// title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (scTextView != null) {
							scTextView.setText(trackInfoShoutcast);
							scTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (scTextView != null) {
							scTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Scrolling is posted because the new text has not been laid out yet,
							// so the saved offset could not be reached right away.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// Dialog 3 starts the fetch for the pending track: live streams use
				// MetadataFetchTask unless the uri matches lastBadHtml, local assets read from an
				// asset descriptor, and anything else uses RemoteInfoTask.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.streamType.isLiveStream()) {
						if (hasNewHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
							MetadataFetchTask.Listener fetcher = new TrackInfoCallback(this, audioItem);
							MetadataFetchTask task = new MetadataFetchTask(fetcher);
							trackInfoTask = task;
							task.execute(new String[]{
									audioItem.uri
							});
						} else {
							// A known uri skips fetching and shows the dialog with empty stream
							// info.
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;
						InfoCallback listener = new TrackInfoLoadedCallback(this, audioItem);
						if (audioItem.isLocalAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							try {
								String assetName = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder joined to the asset name;
								// for example folder "sounds" and asset "a.mp3" give
								// "sounds/a.mp3", and an empty or null folder uses the name alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
								// openFd throws for assets stored compressed. That lands in the
								// catch, which shows dialog 2 with the item's own title and description.
								task.execute(new AssetFileDescriptor[]{
										getAssets().openFd(path)
								});
							} catch (IOException e) {
								e.printStackTrace();
								// On failure the fetch state is cleared and a runnable posted
								// through the handler shows the item's own details instead.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new TrackInfoRunnable(this, audioItem));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{
									audioItem.uri
							});
						}
					}
				} else if (handler != null) {
					// No pending track, for example after a cancelled fetch, posts the error
					// runnable instead.
					handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
			}
			default: {
				break;
			}

		}
	}

	/**
	 * Called when a fetch finishes; the UI work is posted to the handler. It removes the progress
	 * dialog, builds the title and stream status text, clears artist, album and year, takes the
	 * description from the item and opens dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Identity comparison: only the exact object TrackInfo2.empty() returns counts
					// as no info.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String property = System.getProperty("line.separator");
						String summary = trackInfo.getSongTitle();
						// A song title is appended after a blank line; for example "Radio" and "X"
						// become "Radio", two line separators, then "X".
						if (summary.length() > 0) {
							trackInfoTitle = audioItem.title + property + property +
									summary;
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Online state, then current and unique listeners, peak, maximum and
						// bitrate, one per line.
						trackInfoShoutcast = (trackInfo.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								property +
								getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners) +
								property +
								getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners) +
								property +
								getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners) +
								property +
								getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);

				}
			});
		}
	}

	/**
	 * A null uri is never new; otherwise any uri other than lastBadHtml is, including every uri
	 * while lastBadHtml is null.
	 */
	private boolean hasNewHtml(String uri) {
		boolean hasNewHtml = false;
		if (uri != null) {
			hasNewHtml = !uri.equals(lastBadHtml);
		}
		return hasNewHtml;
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
	void populateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return IS_DETAIL_ACTIVITY;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY;
	}

	/**
	 * On connection, takes the service from the binder, refreshes controls and resumes blinking if
	 * paused. A service with no or an empty playlist receives this one; one already on the same
	 * playlist lends its object to the activity and adapter, so both share one index and state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			if (playlist != null && audioService != null) {

				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {

					playlist = svcPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Takes the cache service from the binder and asks it for this activity's cache file; on
	 * disconnect the loader reference is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestCacheFile(FILENAME_CACHE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	// Toggles the current time text to make it blink while paused
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each run flips visibility from the current flag; the BlinkController decides how
				// often it runs.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

}
