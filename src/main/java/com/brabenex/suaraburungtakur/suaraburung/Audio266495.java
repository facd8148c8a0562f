/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * intents. A control bar with play, pause, previous, next, a seek bar and shuffle and repeat
 * indicators mirrors the service's playback state. The playlist is either built directly from
 * resource arrays or, when those arrays make it expandable, loaded or expanded by
 * Audio266495_PlaylistManager, whose results arrive as broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player service and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so service broadcasts reach this screen only between
 * the two. Shuffle and repeat modes live in shared preferences and are copied onto both the local
 * playlist and the service's copy. A row's context menu can set a track as ringtone, notification
 * or alarm sound after a permission flow, share it, or fetch its info through progress dialog 3
 * before showing dialog 2.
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
 * onCreate registers this activity as the click listener for the control bar's play, pause,
 * previous, next, shuffle and repeat buttons, and it is handed to the PlaylistAdapter created in
 * refreshListAdapter.
 */
public class Audio266495 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
	// Model
	private AudioService audioService;
	
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
	 * checks it to decide between binding the service and just refreshing the seek bar.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is requested, so a second onStart while the connection is still
	 * pending does not bind again; onStop clears it only when the binding had completed.
	 */
	private boolean serviceBindingStarted = false;
	
	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
	 * it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheMap cacheLoader;
	
	/**
	 * Set by cacheConnection when the cache service connects; each use checks it for null, and the
	 * download and delete actions fall back to sending intents to AudioCacheService when it is
	 * missing.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheServiceBound;
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Reassigned in onStart from the default play mode stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Local playlist shown in the list; after onServiceConnected it can be the very instance the
	 * service plays, so a change to one then shows in both.
	 */
	private Playlist playlist;
	
	/**
	 * -1 means not resolved yet; onCreate fills it from AppLabels, and the share actions use it
	 * for the fallback text that names the app.
	 */
	int appId = -1;

	/**
	 * Running track info fetch, kept so that cancelling dialog 3 and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The trackInfo strings hold the text dialog 2 displays; showTrackInfo fills them,
	 * onPrepareDialog reads them, and they are saved and restored across recreation so the
	 * dialog's content survives a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3; a non-null value restored in onCreate counts
	 * as track info in progress, which makes onCreate pass a maximum age of 0 to loadPlaylist.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * isNewErrorHtml treats a uri equal to this value as already seen, so dialog 3 skips the
	 * metadata fetch for that live stream and shows empty info instead.
	 */
	volatile String lastErrorHtml;
	/**
	 * True while dialog 2 is meant to be on screen; both its OK button and its cancel listener
	 * clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of dialog 2's scroll view, captured in onSaveInstanceState and reapplied
	 * when the description section is shown.
	 */
	int trackInfoScrollY;
	
	/**
	 * When true, playback of track 0 starts once the service binds or once the adapter is
	 * refreshed with an idle player; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Last text passed to setTrackTitle, recorded even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string when deciding whether to blank the
	 * title.
	 */
	private String statusText;
	
	/**
	 * Flipped on every blink tick by the blink runnable.
	 */
	private boolean blinkVisible = false;

	// Menus and toolbar
	private MenuItem refreshMenuItem;
	/**
	 * Set by showRefreshAction when the refresh menu item does not exist yet, so
	 * onCreateOptionsMenu can show the spinner once the menu is built; saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists and restored
	 * from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track arrays describe a playlist the manager service must expand; it decides
	 * between loadPlaylist and building the playlist in place, and whether onStop and onRestart
	 * talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * The ringtone, notification, alarm and share flags gate both adding each context menu item
	 * and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether the share item is pinned to the action bar or removed from the options menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Request code of the sound action awaiting a permission: 1 ringtone, 2 notification, 3 alarm,
	 * -1 none; it survives the trip to the write settings screen and the permission dialog and is
	 * reset to -1 when the flow ends or is cancelled.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist row index of the pending sound action, taken from itemIndex; -1 means
	 * none pending.
	 */
	private int pendingRingtoneType = -1;

	// Audio info bar UI
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tint for active controls; applyToolbarTheme replaces both tints from the toolbar theme or
	 * the swatch color.
	 */
	private int activeTint = 0xdfffffff;
	/**
	 * Tint the shuffle and repeat indicators get while their mode is off.
	 */
	private int inactiveTint = 0xdfffffff;

	/**
	 * One Toast object reused by showToast, so each new message replaces the text of the same
	 * Toast.
	 */
	private Toast toast = null;
	
	/**
	 * Background of the control bar, taken from the toolbar swatch.
	 */
	private int toolbarColor;

	// Activity-specific view interaction
	protected RecyclerView recyclerView;
	/**
	 * Also read by saveListState and refreshListAdapter to store and restore the first visible
	 * row.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Misc
	private static boolean isEnabled = true;
	
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Created during field initialization on the main thread, so runnables posted through it run
	 * on the UI thread; showTrackInfo posts through it so its view work lands there whichever
	 * thread calls it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	// Internal broadcast receiver class
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		/**
		 * Ignores every broadcast unless the service holds this activity's playlist, so events
		 * from another playlist's playback leave this screen unchanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED".equals(action))
				{
					// The STATE extra must name a PlaybackState constant; valueOf throws for a
					// missing or unknown name.
					String stateString = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.STATE");
					intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
					
					// Update track information
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{
						// A new track is starting, so the title is read from the service and the
						// position is reset to zero.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							// We assume the user initiated the playback, so we show the pause button
							updatePlayPauseButtons(true);

							// Stop text blinking
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (null != seekBar)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// onStop nulls seekBar, so the bar is looked up again before being reset.
						case Stopped:
							if (null == seekBar)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (null != seekBar)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							
							updatePlayPauseButtons(false);
							
							// Stop text blinking
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							// The title is blanked only when it is not the no_track message, so
							// that message stays visible after a stop.
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							// updateSeekBar sets the bar's max and position from the service and
							// starts the once-a-second progress updates.
							updateSeekBar();
							
							updatePlayPauseButtons(true);
							
							// Stop text blinking
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							// Show the play button and hide the pause button
							updatePlayPauseButtons(false);

							// Start text blinking
							if (blinkTimer != null)
							{
								// Each blink tick then toggles the current time label until
								// another state stops the timer and makes the label visible again.
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					
					// Refresh any visible list items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED".equals(action))
				{
					if (null != seekBar)
					{
						// The bar's max comes from getDuration in updateSeekBar, so the broadcast
						// position must use the same unit; the label is formatted from the same
						// number.
						int progress = intent.getIntExtra("com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				else if ("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT");
					// A null or empty text shows the no_track message instead.
					if (null == text || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else
					{
						// While stopped, a real title is blanked unless the current title is the
						// no_track message; for example a stopped player titled "Song A" receiving
						// "Song B" shows an empty title, while one showing no_track shows "Song
						// B".
						if (null != audioService && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (null != statusText && statusText.equals(getString(R.string.no_track)) == false)
							{
								text = "";
							}
						}
					}
					
					setTrackTitle(text);
				}
				else if (!"com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED".equals(action)
						&& "com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR".equals(action))
				{
					// TRACK_CHANGED is registered in onStart but no branch acts on it; only ERROR
					// reaches here, and a non-null message replaces the title.
					String errorMessage = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
	 * missing saved copy starts an expansion, and an expansion error stops the refresh spinner;
	 * PLAYLIST_SAVED gets no handling.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Save current settings
				boolean isPlaying = false;
				if (audioService != null)
				{
					isPlaying = (audioService.getPlaylist() != null
							? audioService.getPlaylist().isSamePlaylist(playlist)
							: true);
				}
				// Modes are read from preferences, so the user's choice overrides whatever modes
				// the new playlist was built with.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Get the new playlist
				Playlist newPlaylist = Audio266495_PlaylistManager.getPlaylist();
				// A null result leaves the current playlist and the UI untouched.
				if (null != newPlaylist)
				{
					// Update the UI
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					
					// Update the service
					updateServicePlaylist(playlist);

					// Display the playlist
					refreshListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save playlist
					savePlaylist();
					
					// Set the current playlist in the service
					if (isPlaying)
					{
						// isPlaying can only be true when audioService was non-null above, so this
						// dereference is covered; the new list is set again with the start
						// position reset to 0.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// Connect the seek UI to the player controlling the new playlist
					updateSeekBar();
					// Resumes the blinking time label when the service is paused on the new list.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist has not been saved yet, expand it
				expandPlaylist();
			}
			else if ("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Save current settings
				boolean isPlaying = false;
				// Same capture as the load branch; unlike it, this branch does not call
				// savePlaylist, because expandPlaylist's request already asks the manager to save
				// after expanding.
				if (audioService != null)
				{
					isPlaying = (audioService.getPlaylist() != null
						? audioService.getPlaylist().isSamePlaylist(playlist)
						: true);
				}
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Get the new playlist
				Playlist newPlaylist = Audio266495_PlaylistManager.getPlaylist();
				if (null != newPlaylist)
				{
					// Update the UI
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					// Update the service
					updateServicePlaylist(playlist);
					
					// Display the playlist
					refreshListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Set the current playlist in the service
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs whether or not a playlist came back, so the spinner stops once an expansion
				// reports in.
				hideRefreshAction();
			}
			else if (!"com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra uses the shared PlaylistManager extra prefix rather than the
				// activity-specific broadcast prefix.
				String stateString = intent.getStringExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.STATUS");
				if (null != stateString)
				{
					// A STATUS that names no PlaylistStatus constant is ignored. Only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(stateString);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status)
					{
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
	
	// Client-Service connection class
	   private ServiceConnection playerConnection = new ServiceConnection()
	   {
	      // Runs on the main thread once bindService connects. It adopts the service's playlist
	      // when the service holds the same list, hands over the local playlist with autoplay off
	      // when the service has none, and leaves both alone when the service plays a different
	      // list; it then plays track 0 if a refresh was waiting.
	      @Override
	      public final void onServiceConnected(ComponentName className, IBinder binder)
	      {
	    	 // The binder must be a ServiceBinder, or the cast throws; the service reference is
	    	 // read once and cached in audioService.
	    	 audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
	         serviceBound = true;
	         
	         // Connect the seek UI to the player
		     updateSeekBar();
	         
		     // Restore blink state if needed
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			
			// Check if the service already has a playlist
			if (playlist != null && audioService != null)
			{
			    Playlist audioServicePlaylist = audioService.getPlaylist();
			    // A null or empty service playlist counts as none; a different non-empty one is
			    // left playing, and the local playlist stays as it is.
			    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
			    {
			    	// Check if the service's playlist is the same as the loaded one
			    	if (playlist.isSamePlaylist(audioServicePlaylist))
			    	{
			    		// Use the service's playlist
			    		playlist = audioServicePlaylist;

			    		// Set the service's seek position back to the beginning
			    		audioService.startPosition = 0;
						// Autoplay is turned off because adopting the list is not a request to
						// play.
						audioService.setAutoPlay(false);
						
						// Update the UI
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
			    	}
			    }
			    else
			    {
			    	// Give the service our new playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
			    }
			    
			    // Track changed while we waited for bind
			    if (pendingRefresh)
			    {
			        // Start new track
					playTrack(0);
					// Cleared after the play request so a later bind does not restart track 0.
					pendingRefresh = false;
			    }
			}
			
			// Update shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
	      }

	      @Override
	      public final void onServiceDisconnected(ComponentName className)
	      {
	    	 // Only the flag is cleared; audioService keeps its reference until onDestroy.
	    	 serviceBound = false;
	      }
	   };
	   
	   private ServiceConnection cacheConnection = new ServiceConnection()
	   {
			// Stores the connected cache service and asks it for this activity's cache file by
			// name.
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
		    {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		        audioCacheServiceBound = true;
		        audioCacheService.requestCacheFile("Audio266495_cache.dat");
		   	}
		
			@Override
		   	public final void onServiceDisconnected(ComponentName className)
		    {
		      audioCacheServiceBound = false;
		      // cacheLoader is dropped along with the connection.
		      cacheLoader = null;
		    }
	   };
	   
	   // Toggles the current time text on each tick while paused
	   private BlinkController blinkTimer = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					// The flag flips after each tick, so starting from false the label goes
					// invisible, then visible, alternating on every tick.
					if (blinkVisible == true)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					
					blinkVisible = !blinkVisible;
				}
			}
		});
	   
	   // Updates the seek bar position once a second while playing
	   private Runnable progressUpdater = new Runnable()
	   {
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					// The updater stops itself when seekBar is null, which onStop causes.
					if (seekBar != null)
					{
						int position = audioService.getCurrentPosition();
						// -1 means the service has no position; the bar then receives -1, which a
						// SeekBar clamps into its range, and the label reads 0:00.
						if (position != -1)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						
						// Reposts itself every 1000 ms only while the service reports playing, so
						// pausing or stopping ends the chain until updateSeekBar starts it again.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(Audio266495.this.progressUpdater, 1000L);
						}
					}
				}
			}
	   };

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update shuffle menu item according to current state
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// SEQUENTIAL maps to the off entry; any other shuffle mode maps to the on entry.
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Update repeat menu item according to current state
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					// A mode with no entry of its own falls back to checking repeat off.
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				
				item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio266495_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int type)
	{
		String name = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	/**
	 * Starts the flow for devices where writing system settings needs a grant: the pending action
	 * is stored, a confirm dialog explains why, and OK opens the system screen with request code
	 * 50, which onActivityResult handles.
	 */
	private void requestSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel, or any other button value, drops the pending action.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri points the settings screen at this app's own
								// entry.
								intent.setData(Uri.parse("package:com.brabenex.suaraburungtakur.suaraburung")); 
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a dialog
	 * cancelled without a button press reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Makes sure external storage may be written before setting a sound. Without the permission it
	 * shows a rationale or asks directly, and the answer lands in onRequestPermissionsResult; with
	 * it, the sound is set at once. requestCode 1, 2 and 3 stand for ringtone, notification and
	 * alarm.
	 */
	private void requestSaveWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Show rationale for permission, if necessary
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds the requestCode stored above, so
								// the answer arrives under the same code.
								ActivityCompat.requestPermissions(Audio266495.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener,
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission already held: the sound is set now and the pending state cleared, since
			// no callback will follow.
			switch (requestCode)
			{
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Checks storage, playlist, item, live stream and, for ringtones, telephony, showing a toast
	 * for the first check that fails; only when all pass does it start SetRingtoneService with the
	 * item, the playlist folder and the sound type.
	 */
	private void setAsSound(int itemIndex, int type)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so storage that is absent or
		// mounted read-only stops here.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				// An out-of-range index leaves item null and shows the could-not-get-item toast
				// rather than throwing.
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				else
				{
					item = null;
				}
				
				if (item != null)
				{
					// Live streams are refused with a toast naming the sound type.
					if (item.streamType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Let the background service set the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the share text as "Title (Album, Artist, Year)", leaving out empty parts and dropping
	 * the brackets when all three are empty, then appends the uri if it is shareable and wraps the
	 * result in the listening_to string. Example: title "T", album "", artist "A", year "1999"
	 * gives "T (A, 1999)".
	 */
	private String describeItem(AudioItem item)
	{
		String desc = "";
		
		String itemTitle = null;
		String itemAlbum = null;
		String itemArtist = null;
		String itemYear = null;
		boolean showAlbum = false;
		boolean showArtist = false;
		boolean showYear = false;

		if (item != null && item.title != null && item.title.length() > 0)
		{
			itemTitle = item.title;
			itemAlbum = item.album;
			itemArtist = item.artist;
			itemYear = item.year;
			
			showAlbum = itemAlbum != null && itemAlbum.length() > 0;
			showArtist = itemArtist != null && itemArtist.length() > 0;
			showYear = itemYear != null && itemYear.length() > 0;
			
			// Title (Album, Artist, Year)
			desc = itemTitle;
			if (showAlbum || showArtist || showYear)
			{
				desc += " (";
				if (showAlbum)
				{
					desc += itemAlbum;
					if (showArtist)
					{
						desc += ", " + itemArtist;
					}
					if (showYear)
					{
						desc += ", " + itemYear;
					}
				}
				else if (showArtist)
				{
					desc += itemArtist;
					if (showYear)
					{
						desc += ", " + itemYear;
					}
				}
				else if (showYear)
				{
					desc += itemYear;
				}
				
				desc += ")";
			}
			
			// Only titled items get the uri appended here; a titleless item with a uri uses the
			// uri alone, and a null item or one with neither leaves the description empty, still
			// wrapped in listening_to.
			if (item.hasShareableUrl())
			{
				if (desc.length() > 0)
				{
					desc += " ";
				}
				desc += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			// Just the URI
			desc = item.uri;
		}

		// You're listening to...
		return getString(R.string.listening_to, desc);
	}
	
	/**
	 * True only for a non-null value that differs from lastErrorHtml; it reads the field but does
	 * not update it.
	 */
	private boolean isNewErrorHtml(String html)
	{
		boolean newErrorHtml = false;
		if (html != null)
		{
			if (html.equals(lastErrorHtml) == false)
			{
				newErrorHtml = true;
			}
		}
		return newErrorHtml;
	}
	
	/**
	 * True when the cache service is connected and a file exists at the path it computes for the
	 * uri; a null or empty uri gives false without asking the service.
	 */
	private boolean isCachedFileOnDisk(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Null or empty messages are ignored; the Toast is created on first use with empty text and
	 * then reused.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Shows pause and hides play only when checkTrack is true and the service holds this playlist;
	 * every other case shows play. The buttons are looked up on demand while their fields are
	 * still null.
	 */
	private void updatePlayPauseButtons(boolean checkTrack)
	{
		boolean isPlaying = (checkTrack && isPlayingCurrentPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
 				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True whenever the service holds this same playlist, playing or not; a null service or
	 * playlist gives false.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings()
	{
		// API 23 and later need the user's write settings grant; older versions always allow it.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Swaps the refresh item's icon for the indeterminate progress layout; before the menu exists
	 * the request is remembered in startProgressPending.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		}
		else
		{
			// Show it once the menu has been created
			startProgressPending = true;
		}
	}
	
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Clearing the pending flag here also stops a spinner that was queued before the menu
		// existed.
		startProgressPending = false;
	}
	
	/**
	 * A missing indicator view is skipped; SHUFFLE keeps whatever drawable the button has and only
	 * switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon while OFF and ALL_TRACKS use the plain repeat icon;
	 * ONE_TRACK and ALL_TRACKS take the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, shuffling each
	 * at most once, then updates the indicator, stores the mode name under PLAYLIST_MODE and shows
	 * message when it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// Don't shuffle the same playlist twice
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences preferences = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the local playlist, updates the indicator, stores
	 * the name under REPEAT_MODE and shows message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences preferences = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Stored preferences win: the stored name, or OFF when nothing is stored, decides, and the
	 * playlist and service fallbacks run only if getSharedPreferences returns null. A stored name
	 * that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.brabenex.suaraburungtakur.suaraburung.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * color -1 means no swatch text color, so the active tint comes from the toolbar theme's
	 * primary text color, or keeps its current value when no theme is set; the inactive tint is
	 * the theme's secondary color derived from it, or equal to it without a theme.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			activeTint = color;
		}
		
		inactiveTint = activeTint;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeTint);
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(activeTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
			// updateRepeatIndicator switch them to active when their mode is on.
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(activeTint);
		}
	}
	
	// Called when the activity is first created
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio266495_activity_title);
		
		// Inflate the info bar
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated bar keeps its own id. onToolbarSwatchReady looks
			// the bar up as a LinearLayout under R.id.music_controls.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Set up play
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		// Set up pause
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		// Set up previous
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		// Set up next
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		// Set up shuffle
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		
		// Set up repeat
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		// LayoutManager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter changes do not change the RecyclerView's own size, which lets it skip a full
		// relayout on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get app ID
		if (appId == -1)
		{
			// The label resource id feeds the share fallback text.
			appId = AppLabels.getLabelResId(this);
		}

		// Restore state
		boolean trackInfoExists = false;
		if (null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Key name matches the one written in onSaveInstanceState.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as present when a fetch was pending or dialog 2 was showing; this
			// later forces a maximum age of 0 for the playlist load.
			trackInfoExists = gettingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Reapplies the saved title to the freshly created view.
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoExists = false;
		}
		
		pendingRefresh = false;
		
		// When the manager is idle, the playlist is decided now; when it is still loading or
		// expanding, its broadcast will deliver the playlist instead.
		if (Audio266495_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Expandability is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio266495_track_types,
				R.array.Audio266495_track_files);
	
			if (playlistExpandable)
			{
				// Expandable lists get the refresh menu item.
				needRefreshAction = true;
				// Reuse a saved playlist for up to a day unless track info is being restored
				final long maxAge = (showingTrackInfo == false && trackInfoExists == false
						? 86400000L
						: 0L);
				loadPlaylist(maxAge);
			}
			else
			{
				// Create playlist manually
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id string that expandPlaylist gives its builder.
				builder.playlistId = "Audio266495/playlist_749046_672437_266495";
				builder = builder.fromResources(this,
					R.array.Audio266495_track_files,
					R.array.Audio266495_track_titles,
					R.array.Audio266495_track_descriptions,
					R.array.Audio266495_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
	
				// The service receives this playlist later, in onServiceConnected or when playback
				// is requested.
				playlist = builder.build();
				refreshListAdapter();
			}
		}
		else
		{
			// A restored instance already carries these flags, so they are computed only on a
			// fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio266495_track_types,
						R.array.Audio266495_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio266495_PlaylistManager.isExpanding(this))
			{
				// The spinner is shown while the manager is expanding.
				showRefreshAction();
			}
		}

		// Set the volume control stream type to STREAM_MUSIC.
		// Keep in mind that this call will not set the volume for your app; rather, it's an instruction to the system 
		// to use the Music stream type for volume controls in the current activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the top banner to the main screen
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
				
		// Get the device's current rotation relative to its "native" orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
		{
			displayRotation = display.getRotation();
		}
		
		// Sets tints from the theme now; onToolbarSwatchReady applies swatch colors when they
		// arrive.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected void setContentView()
	{
		// The layout must contain the recycler, the music_controls stub and the content ad layout
		// that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
	
	// Called when the activity will start interacting with the user.
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	// Called when the activity loses focus.
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stores the first visible row and the playlist state while the views still exist.
		saveListState();
		
		retainedInstance = false;
	}

	// Called when you are no longer visible to the user
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the playlist
		if (playlistExpandable && Audio266495_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}
				
		if (cacheSyncTask != null)
		{
			// The sync task is cancelled so it stops touching this activity once it is hidden.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from the service
		if (serviceBound)
		{
			// Unbinding here means the next onStart binds again and onServiceConnected re-syncs
			// the UI.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindingStarted = false;
		}
		
		// Unregister receivers
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again after a restart; updateSeekBar
		// re-finds the seek bar in onStart.
		trackTitleView = null;
		seekBar = null;
		
		// Hides the spinner; onRestart or a later broadcast can show it again.
		hideRefreshAction();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keys written here are read back in onCreate; TrackInfoScrollY is written only while
		// dialog 2 is showing, so onCreate falls back to 0 otherwise.
		super.onSaveInstanceState(savedInstanceState);
		
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null)
				{
					// The scroll is taken from the live dialog view so a rotation restores the
					// reader's place.
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is reset in onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			// A running fetch is cancelled so its result does not arrive for a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		
		audioService = null;
	}
	
	@Override
	protected void onRestart()
	{
		// Only expandable playlists are revisited: an EXPANDED status re-runs the expansion and
		// SAVED reloads with a maximum age of 86400000 ms, one day; other statuses change nothing.
		super.onRestart();
		
		if (playlistExpandable)
		{
    		// Refresh ad
    		AdManager.resumeAds();
       
			// Check if we need to load/expand the playlist
			PlaylistStatus status = Audio266495_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Player type comes from the stored preference on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the service
		if (serviceBound == false && serviceBindingStarted == false)
		{
			serviceBindingStarted = true;
			
			// The START action and a player type of 0 go to AudioService with BIND_AUTO_CREATE,
			// which creates the service if needed; onServiceConnected follows asynchronously.
			Intent intent = new Intent("com.brabenex.suaraburungtakur.suaraburung.audio.action.START", null, this, AudioService.class);
			
			// Set player type
			intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
			
			// Bind to the audio service
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register receivers
		if (null == audioServiceReceiver)
		{
		   // Actions the service broadcasts; AudioServiceReceiver acts on all of them except
		   // TRACK_CHANGED.
		   IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.broadcast.STATE_CHANGED");
		   filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.NOW_PLAYING_TEXT_CHANGED");
		   filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.POSITION_CHANGED");
		   filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.TRACK_CHANGED");
		   filter.addAction("com.brabenex.suaraburungtakur.suaraburung.broadcast.ERROR");
		   filter.addCategory(Intent.CATEGORY_DEFAULT);
		   
		   audioServiceReceiver = new AudioServiceReceiver();
		   if (audioServiceReceiver != null)
		   {
			   registerReceiver(audioServiceReceiver, filter);
		   }
		}
		
		if (null == setRingtoneReceiver)
		{
		   // Results from SetRingtoneService.
		   IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.RINGTONE_SET");
		   filter.addAction("com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.ERROR");
		   filter.addCategory(Intent.CATEGORY_DEFAULT);
		   setRingtoneReceiver = new SetRingtoneReceiver();
		   if (setRingtoneReceiver != null)
		   {
			   registerReceiver(setRingtoneReceiver, filter);
		   }
		}
		
		if (null == playlistManagerReceiver)
		{
		   // Every manager outcome is listened for, including PLAYLIST_SAVED, which the receiver
		   // does not act on.
		   IntentFilter filter = new IntentFilter("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_LOADED");
		   filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		   filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_SAVED");
		   filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		   filter.addAction("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.broadcast.ERROR");
		   filter.addCategory(Intent.CATEGORY_DEFAULT);
		   playlistManagerReceiver = new PlaylistManagerReceiver();
		   if (playlistManagerReceiver != null)
		   {
			   registerReceiver(playlistManagerReceiver, filter);
		   }
		}
		
		// Connect the seek UI to the player
		updateSeekBar();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means the swatch has no background color, so the bar keeps its current one; the text
		// color is applied either way.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			// The grant is checked again because the user may return without granting it.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					// The flow resumes with the storage permission step, keeping the stored code
					// and row index.
					requestSaveWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 map to ringtone, notification and alarm, with the row index taken from
		// pendingRingtoneType; a denial does nothing here.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared whatever the code, so any permission answer ends the sound
		// flow.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	// Create the initial options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the options menu and prunes it: share is pinned or removed, and refresh is kept
		// only for expandable playlists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Add share action to action bar
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove share action from action bar
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now.
			if (startProgressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Handle menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled here go to the base class; the shuffle entries keep handled false, so
		// the base class also sees them.
		boolean handled = false;
		
		int id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
				// This entry only shows the no current track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// The scroll position is saved first so refreshListAdapter restores it when the
				// expanded playlist arrives.
				saveListState();
				expandPlaylist();
				
				// Log that the button was clicked.
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
			}
				break;
			case R.id.repeat_mode_all:
				// Repeat entries are handled only when a playlist exists; otherwise they fall
				// through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				// Share text prefers the service's now-playing text and track uri, falls back to
				// the local current item, and finally to the app label.
				String desc = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					// Track title
					String itemTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (itemTitle != null && itemTitle.length() > 0 && itemTitle.equals(getString(R.string.no_track)) == false)
					{
						desc = getString(R.string.listening_to, itemTitle);
					}
					
					// Track URI
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (desc.length() > 0)
						{
							desc += " ";
						}
						desc += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					desc = describeItem(playlist.getCurrentItem());
				}
				
				// Example: with no service and a playlist whose current index is -1, desc stays
				// empty and the text names the app instead.
				if (desc.length() == 0)
				{
					// You're listening to...
					desc = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(sendIntent);
				
				handled = true;
			}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
			        // Stop is sent as a start-service intent carrying the service's own stop
			        // action.
			        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	// On Click handler
	@Override
	public void onClick(View v)
	{
		// A null view is ignored, as are ids with no case below.
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		switch (id)
		{
			case R.id.play:
				// Play hands the service this playlist and asks it to play the playlist's current
				// index, or 0 without a playlist; nothing happens before the service is known.
				if (audioService != null)
				{
					// Set the audio service's playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					// Log that the button was clicked.
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
			        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
			    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service holds this playlist the step goes to the service; otherwise
				// only the local index moves and the rows redraw, without starting playback.
				if (isPlayingCurrentPlaylist())
				{
		    		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					// Refresh any visible list items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist())
				{
		    		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					// Refresh any visible list items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// Display toast message
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Display toast message
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
			{
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, and ALL_TRACKS back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						// Display toast message
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Display toast message
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Display toast message
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
				break;
			default:
				break;
		}
	}
	
	// An item was selected
	@Override
	public final void onTrackSelected(int position)
	{
		// Basic sanity check
		if (position >= 0)
		{
			// Play track
			playTrack(position);
			
			// Log that the button was clicked.
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	// A context menu item should be created
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Basic sanity checks
		if (null != playlist && playlist.isValidIndex(index))
		{
			// Get the item
			AudioItem item = playlist.getItem(index);
			// Each item's id is the row index and its group id names the action: 6 info, 1
			// ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected tells them apart
			// by these.
			if (item != null)
			{
				// Add track info item
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add ringtone item, if the device has telephony
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			// Add notification sound item, if any
			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			// Add alarm sound item, if any
			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			// Add share item, if any
			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	// A context menu item was selected
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row index and the group id picks the action.
		boolean handled = false;
		
		// Get the index of the selected item
		int itemIndex = item.getItemId();
		
		// -1 marks an item that is not a row action, which the base class handles.
		if (itemIndex == -1)
		{
			// An ActionBar action
			handled = super.onContextItemSelected(item);
		}
		else
		{
			// Handle the item
			switch (item.getGroupId())
			{
				// Write access to settings is checked first; only once it is held does the storage
				// permission step run.
				case 1:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestSaveWithPermission(1, itemIndex);
						}
						else
						{
							requestSettingsPermission(1, itemIndex);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestSaveWithPermission(2, itemIndex);
						}
						else
						{
							requestSettingsPermission(2, itemIndex);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestSaveWithPermission(3, itemIndex);
						}
						else
						{
							requestSettingsPermission(3, itemIndex);
						}
					}
					break;
				case 4:
					// Share text for the chosen row comes from describeItem.
					if (shareMenuEnabled)
				    {
						Intent intent;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);

							if (audioItem != null)
							{
								String desc = describeItem(audioItem);

								if (desc.length() == 0)
								{
									// You're listening to...
									desc = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
								}

								intent = new Intent(Intent.ACTION_SEND);
							    intent.setType("text/plain");
							    intent.putExtra(Intent.EXTRA_TEXT, desc);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

				        if (intent != null)
						{
					        startActivity(intent);
				        }
				    }
					break;
				// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
				// gettingTrackInfoItem.
				case 6:
					// Show the track info dialog
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioItem.streamType.isLiveStream();
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Download and play: called directly when the cache service is connected,
				// otherwise a DOWNLOAD intent starts AudioCacheService.
				case 11:
					// Download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						// Only cacheable items that are not live streams are downloaded.
						if (audioItem != null
								&& audioItem.isCacheable() == true
								&& audioItem.streamType.isLiveStream() == false)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, true);
							}
							else
							{
								// Send download intent to the background service
								Intent downloadIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							
							// Log that the menu item was selected.
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Same as download and play, but the intent branch sends AUTOPLAY false.
				case 12:
					// Download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null
								&& audioItem.isCacheable() == true
								&& audioItem.streamType.isLiveStream() == false)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, false);
							}
							else
							{
								// Send download intent to the background service
								Intent downloadIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs a connected cache service; there is no intent fallback.
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the row through playTrack.
				case 14:
					// Start streaming item
					playTrack(itemIndex);
					
					// Log that the menu item was selected.
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					// Stream item
					playTrack(itemIndex);
					
					// Log that the menu item was selected.
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only when the row is the service's current track in this
				// playlist.
				case 16:
					// Pause item
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop item
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Rewind seeks the player to 0 when the row is playing here and resets the cached
				// size to 0 when the cache service is connected; the rows redraw only if one of
				// these happened.
				case 18:
					// Rewind item
					if (audioService != null && playlist != null)
					{
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							
							audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
								audioCacheService.setSize(playlist.getItemUri(itemIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getItemUri(itemIndex), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if (changed)
						{
							// Update the UI
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete goes straight to the cache service when connected, otherwise through a
				// DELETE intent.
				case 19:
					// Delete item from cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								// Send delete intent to the background service
								Intent deleteIntent = new Intent("com.brabenex.suaraburungtakur.suaraburung.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Unknown groups return the base class result directly, without setting handled.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Moves the playlist's current index first, so the row is marked even when nothing plays;
	 * playback starts only when the adapter has an item at index and the service is known.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
		{
			// Set the audio service's playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the cached title view makes updateSeekBar read the now-playing text again.
			trackTitleView = null;
			// If the service is known but not bound, the play intent also binds it and
			// onServiceConnected refreshes the UI.
			if (!serviceBound)
			{
				serviceBindingStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	// Hands the reloaded playlist to the service, keeping the current track if it is still there
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// A null service or null new playlist does nothing.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.beginSync();
				// Callers assign the new list to playlist first, so this checks whether the
				// service already holds the new instance; if it does, only the playback state is
				// copied.
				if (!current.isSameInstance(playlist))
				{
					// A service playing a different list keeps it, and nothing changes.
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// Look for matching items between new and old playlists
					int index = current.getCurrentIndex();
					// The old index is kept when the old list's item there is still the service's
					// current item; otherwise the current item is searched in the new list by
					// item, then by uri. Example: old index -1 and a current item with uri "b" in
					// a new list [a, b] gives index 1.
					if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// No match leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Set player state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// Set playlist immediately so that we don't miss broadcast
			// notifications
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Sends the manager an EXPAND request for a fresh playlist shell with the same id and modes,
	 * pointing at the four track resource arrays and asking it to save the result; the answer
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent expand = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266495_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio266495/playlist_749046_672437_266495";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        
        // Give the manager the playlist to expand
        Audio266495_PlaylistManager.setPlaylist(builder.build());

        expand.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266495_track_files);
		expand.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266495_track_titles);
		expand.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266495_track_descriptions);
		expand.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266495_track_types);
        expand.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266495_playlist.json");
        expand.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // The spinner stays until hideRefreshAction runs on an expansion result or in onStop.
        showRefreshAction();
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering an
	 * expansion; maxAge is sent as the MAX_AGE_MILLISECS extra.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Send playlist load intent to the background service
        Intent request = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.action.LOAD", null, this, Audio266495_PlaylistManager.class);
        request.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266495_playlist.json");
        request.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(request);
	}
	
	/**
	 * The playlist travels through the manager's static field, set before startService because the
	 * intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent request = new Intent("com.brabenex.suaraburungtakur.suaraburung.Audio266495.PlaylistManager.action.SAVE", null, this, Audio266495_PlaylistManager.class);
		request.putExtra("com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.FILENAME", "Audio266495_playlist.json");
        Audio266495_PlaylistManager.setPlaylist(playlist);
        startService(request);
	}
	
	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, scrolls back to the
	 * saved first visible row, and starts track 0 if a refresh is pending and the player is idle.
	 */
	private void refreshListAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266495));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(this.playlist);
				}
			}
			
			// listIndex is written by saveListState.
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null)
			{
				int listIndex = state.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
	
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused on another playlist.
				// Example: paused on this playlist gives false, and playback is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && isPlaying == false)
				{
					// Start new track
					playTrack(0);
				}
				// The flag is cleared even when no track was started.
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * Called from onPause and before a refresh.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// Remember the first visible item
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, -1, occurs when no row is fully visible, as in an empty list, and is
			// stored as 0.
			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}

			// Remember the first player state
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null)
			{
				SharedPreferences.Editor editor = state.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						// currentTrack can be -1 when no track is current.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The fetch is over: drops the task and the pending item, so a restart does not fetch again.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}
	
	/**
	 * Newly fetched info opens dialog 2 at its top; onPrepareDialog fills the views.
	 */
	void populateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * Clears the fetch state and posts the rest to the handler, so the dialog work runs on the UI
	 * thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Closes the progress dialog and discards it so dialog 3 is rebuilt next time.
					removeDialog(3);
				    String newline = System.getProperty("line.separator");
					
					// Null info, or the object TrackInfo2.empty() returns compared by reference,
					// shows just the item's title and no Shoutcast section.
					if (info == null || info == TrackInfo2.empty())
					{
						// Show the basics of the track in the dialog
						trackInfoTitle = item.title;
						
						trackInfoShoutcast = "";
					}
					else
					{
						// Check if we have a song title from Shoutcast
						if (info.getSongTitle().length() > 0)
						{
							// Example: title "Radio X" with song "Song" becomes "Radio X", a blank
							// line, then "Song".
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						// Show shoutcast data
						StringBuilder desc = new StringBuilder();
						// Any non-zero online value shows the online status.
						int status = info.online; 
						desc.append((status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)))
							.append(newline)
							.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
							.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
							.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
							.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
						trackInfoShoutcast = desc.toString();
					}
					
					// Artist, album and year are cleared in this path, so dialog 2 hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					// Fresh info opens at the top.
					trackInfoScrollY = 0;
					
					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(2);
					
					isNewErrorHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * For dialog 2 it copies the trackInfo fields into the views; for dialog 3 it starts the fetch
	 * that later opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			// trackInfoView comes from onCreateDialog(2).
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set the title
				TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (v != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						v.setText(trackInfoTitle);
					}
					else
					{
						v.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// If there is no artist, hide the heading, line and text views
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				// Each section's heading, line and text views are shown or hidden together
				// depending on whether its text is empty.
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				
				// If there is no album, hide the heading, line and text views
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				
				// If there is no year, hide the heading, line and text views
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				
				// If there is no Shoutcast, hide the heading, line and text views
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				
				// If there is no description, hide the heading, line and text views
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						// Restore the scroll position
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							// The scroll is posted so it runs after the text is laid out, and it
							// is restored only when a description is present.
							scrollview.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				if (item.streamType.isLiveStream())
				{
					// A live stream uri equal to lastErrorHtml skips the fetch and shows empty
					// info at once.
					if (isNewErrorHtml(item.uri))
					{
						gettingTrackInfoItem = item;
						
						// Fetch the stream's metadata; the listener shows the dialog
						MetadataFetchTask task = new MetadataFetchTask(new Audio266495_TrackInfoLoadListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					// Non-live items are read locally when they are bundled assets and through
					// RemoteInfoTask otherwise.
					gettingTrackInfoItem = item;
					InfoCallback listener = new Audio266495_TrackInfoReadyCallback(this, item);
					
					// Check the type
					if (item.isLocalAsset())
					{
						// Embedded asset
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try
						{
							// Get the path of the asset
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset path: folder "audio" and uri
							// "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the uri as
							// is.
							String uriWithinAssets = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							
							// Open an AssetFileDescriptor and pass it to the task
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(uriWithinAssets)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							// State is reset before posting the fallback so a cancel of dialog 3
							// finds no task.
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio266495_TrackInfoFallbackTask(this, item));
							}
						}
					}
					else
					{
						// Remote URI
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// Without an item there is nothing to fetch, so the error task is posted.
				handler.post(new Audio266495_TrackInfoErrorTask(this));
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Ids other than 2 and 3 defer to the base class.
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	
			    // Create a new dialog view and return it
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog,
								int which)
						{
							// OK and cancel both clear the flag, so a later recreation does not
							// treat the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
				break;
			case 3:
			{
				// Indeterminate progress shown while track info loads.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
				    	// Cancelling acts only while a task runs; removeDialog discards the dialog
				    	// so the next showDialog(3) builds a new one.
				    	if (trackInfoTask != null)
				    	{
				    		trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
				    		removeDialog(3);
				    	}
					}
				});
			}
				break;
			default:
			{
				dialog = super.onCreateDialog(id);
			}
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Looks the bar up on every call, then enables it only when the service holds this playlist;
	 * with a loaded track it syncs max, position, total time and title and starts the progress
	 * updater.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.isTrackLoaded())
				{
					// Set the max of the seek bar
					seekBar.setMax(audioService.getDuration());
					
					// The title is read from the service only when the view is not cached, which
					// playTrack forces by clearing it.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// -1 means unknown duration and shows 0:00.
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
		
					// Keep the position updated while playing
					if (audioService.isPlaying())
					{
						// Each call made while playing posts another updater run.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
		
				// The listener is replaced on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								
								if (! fromUser) {
									// We're not interested in programmatically generated changes to
									// the progress bar's position.
									return;
								}
								
								if (audioService != null) {
									// A user drag seeks only when the service holds this playlist;
									// the label follows the drag regardless.
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
		
							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
								// Nothing to do.
							}
		
							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
								// Nothing to do.
							}
						});

				// isPlaying is passed as checkTrack, so the buttons show pause only when the
				// service is playing and holds this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// No service or another playlist disables the bar.
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view is missing, so onSaveInstanceState still keeps
		// the title.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	// Syncs the cache states of the playlist's items with the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground dereferences it without a check.
		 */
		Audio266495 activity;

		/**
		 * Runs on a background thread and reads the activity's fields directly.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			// Without a playlist or a connected cache service nothing is synced and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cachingEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside the current playlist the empty item is used, so no track counts as
					// current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameTrackAs(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A complete entry whose file is missing, or any complete entry
								// while caching is disabled, is marked not cached.
								if (cacheItem.complete && !(cachingEnabled && activity.isCachedFileOnDisk(uri)))
								{
									activity.audioCacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto download is on,
								// provided they are cacheable and not live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isCacheable() && !track.streamType.isLiveStream())
									{
										activity.audioCacheService.downloadItem(track.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's marker follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service only stale cached flags are cleared.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).complete
									&& !(cachingEnabled && activity.isCachedFileOnDisk(uri)))
							{
								activity.audioCacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			// The result reports whether any cache entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Runs on the UI thread; the list redraws only when the task was not cancelled and
			// changed something.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
