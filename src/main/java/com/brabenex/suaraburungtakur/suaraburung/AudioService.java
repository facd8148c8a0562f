/*
 * Bound service that plays items of a Playlist object shared with the screens and tells the
 * screens of every change by broadcasts limited to this app. Commands come as started intents or
 * as direct calls through the binder. load resets the player and sets its source from an asset, a
 * complete cached copy or the network, then prepares asynchronously, and PlayerListener then
 * starts or pauses. Failures go to fail, which moves on to following tracks until the failures in
 * a row reach the list's size. AudioCacheService is bound at creation to learn which remote tracks
 * have a cached copy.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of the playlist the screens hand over, with one MediaPlayer. Commands
 * arrive as started intents, and every change is told to the screens by broadcast after the
 * state the screens read back through the getters has been updated.
 */
public class AudioService extends Service {
    private static final String ACTION_PLAY = "com.brabenex.suaraburungtakur.suaraburung.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.brabenex.suaraburungtakur.suaraburung.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.brabenex.suaraburungtakur.suaraburung.audio.action.STOP";
    private static final String ACTION_NEXT = "com.brabenex.suaraburungtakur.suaraburung.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.brabenex.suaraburungtakur.suaraburung.audio.action.PREVIOUS";
    /**
     * Every broadcast action is this prefix plus a suffix: STATE_CHANGED, TRACK_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, ERROR or POSITION_CHANGED.
     */
    private static final String BROADCAST_GROUP = "com.brabenex.suaraburungtakur.suaraburung.broadcast.";
    private static final String EXTRA_TRACK_INDEX = "com.brabenex.suaraburungtakur.suaraburung.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.brabenex.suaraburungtakur.suaraburung.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.brabenex.suaraburungtakur.suaraburung.extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = "com.brabenex.suaraburungtakur.suaraburung.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.brabenex.suaraburungtakur.suaraburung.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.brabenex.suaraburungtakur.suaraburung.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE";

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Milliseconds the next prepared track starts at; consumed (set back to 0) by that prepare.
     */
    public int startPosition;
    /**
     * Failures in a row; reset by a successful prepare and by a different playlist.
     */
    public int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read only while no playlist is set; with a playlist, the playlist's own repeatMode is read
     * and written.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next reset; getDuration, getCurrentPosition and seekTo
     * check it before touching the player.
     */
    private boolean trackLoaded;
    /**
     * True when the current item plays straight from its uri rather than from an asset or a cached
     * file.
     */
    private boolean streaming;
    /**
     * A pause asked for while preparing; onPrepared then ends in Paused instead of starting
     * playback.
     */
    private boolean pendingPause;
    /**
     * When set, handing over a playlist starts playback unless something is already playing.
     */
    private boolean autoPlay;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cacheService is null and load streams every remote track from its
            // uri.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final PlayerListener playerListener = new PlayerListener();

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Keeps the screen's own object, so index and modes are shared. The track playing goes on.
     */
    public void setPlaylist(Playlist p) {
        // Example: handing over a list that isSamePlaylist matches keeps errorCount, while a
        // different list or null sets it to 0.
        if (p == null || !p.isSamePlaylist(playlist))
            errorCount = 0;
        playlist = p;
        // play(-1) resumes a paused item or loads the list's current item, and returns at once
        // when the playlist is null.
        if (autoPlay && !isPlaying())
            play(-1);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isLoading() {
        return state == PlaybackState.Preparing;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // -1 means no length is known: nothing is prepared, or the item is a live stream.
        if (!trackLoaded || currentItem.streamType.isLiveStream())
            return -1;
        return player.getDuration();
    }

    public int getCurrentPosition() {
        if (!trackLoaded)
            return -1;
        return player.getCurrentPosition();
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // A non-empty title wins; a null or empty title falls back to the uri, and a null uri
        // gives an empty string.
        if (currentItem.title != null && currentItem.title.length() != 0)
            return currentItem.title;
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored here as well, so getRepeatMode has a value to return while no playlist is set.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * With nothing prepared the position is kept for the next prepare. Live streams do not seek.
     */
    public void seekTo(int ms) {
        if (!trackLoaded)
            startPosition = ms;
        else if (!currentItem.streamType.isLiveStream())
            player.seekTo(ms);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setPendingPause(boolean pendingPause) {
        this.pendingPause = pendingPause;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache tells which remote tracks have a complete local copy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The action of the binding intent (START or PLAY) is not a command.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START_NOT_STICKY tells the system not
        // to recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            moveTo(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL));
        else if (ACTION_PREVIOUS.equals(action))
            moveTo(playlist != null && playlist.previous());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released to free its native resources, and null marks that none exists.
        unbindService(cacheConnection);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * A negative index means the list's current index, or 0. The paused item resumes; the item
     * already playing or preparing goes on.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: with current index -1 play(-1) plays item 0, and with current index 4 it plays
        // item 4.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // For the same track in any state but Stopped, a pending pause is cancelled, so pressing
        // play while preparing still lets onPrepared start playback.
        if (state != PlaybackState.Stopped && AudioItem.areSameTrack(item, currentItem)) {
            pendingPause = false;
            if (state == PlaybackState.Paused) {
                // player is non-null here, because every state other than Stopped is reached only
                // after load has created it.
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        load(index);
    }

    private void pause() {
        // MediaPlayer cannot pause before it is prepared, so the flag defers the pause to
        // onPrepared; in Stopped or Paused this does nothing.
        if (state == PlaybackState.Preparing) {
            pendingPause = true;
        }
        else if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // player stays null until the first load; reset returns it to the idle state so it can
        // take a new source.
        if (player != null)
            player.reset();
        trackLoaded = false;
        pendingPause = false;
        setState(PlaybackState.Stopped);
    }

    /**
     * After next or previous: plays the playlist's new current item, or stops when the list did
     * not move.
     */
    private void moveTo(boolean moved) {
        if (moved)
            load(playlist.getCurrentIndex());
        else
            stop();
    }

    private void load(int index) {
        // The index and currentItem are set before any broadcast, so receivers that read them back
        // see the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(playerListener);
            player.setOnCompletionListener(playerListener);
            player.setOnErrorListener(playerListener);
            player.setOnSeekCompleteListener(playerListener);
        }
        // reset is needed before a player that already had a source takes a new one, and clearing
        // the flags keeps an earlier pause request or streaming mark off the new track.
        player.reset();
        trackLoaded = false;
        pendingPause = false;
        streaming = false;
        // TRACK_CHANGED and the new title go out before STATE_CHANGED with Preparing.
        sendAppBroadcast(new Intent(BROADCAST_GROUP + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_GROUP + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendAppBroadcast(textIntent);
        setState(PlaybackState.Preparing);
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (currentItem.isLocalAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder birds and uri a.ogg
                // open birds/a.ogg, while a null or empty folder opens a.ogg at the asset root.
                String path = (folder == null || folder.length() == 0) ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // The offset and length are needed because the descriptor covers the whole
                    // package file, with the asset as one slice of it.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally {
                    // The player no longer needs this descriptor once setDataSource has returned.
                    descriptor.close();
                }
            }
            else {
                String cachedPath = null;
                // A cached copy is used only for a non-live item the cache marks complete and
                // whose file still exists; anything else streams from its uri.
                if (cacheService != null && !currentItem.streamType.isLiveStream() && cacheService.isCached(currentItem.uri))
                    cachedPath = cacheService.getPath(currentItem.uri);
                if (cachedPath != null && new File(cachedPath).exists()) {
                    player.setDataSource(cachedPath);
                }
                else {
                    streaming = true;
                    player.setDataSource(currentItem.uri);
                }
            }
            // Preparation ends later in onPrepared or onError on the listener; this call does not
            // block.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Stopped goes out before ERROR, because the screens blank the title on Stopped. Then the
     * next track is tried until every item of the list has failed in a row.
     */
    private void fail() {
        player.reset();
        trackLoaded = false;
        pendingPause = false;
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_GROUP + "ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.could_not_read_file, getNowPlayingText()));
        sendAppBroadcast(intent);
        // Example with a four-item list: after the fourth failure in a row errorCount is 4, no
        // longer below the size, so no further track is tried; advance returning false also ends
        // the attempts.
        errorCount++;
        if (playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.AUTOMATIC))
            load(playlist.getCurrentIndex());
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_GROUP + "STATE_CHANGED");
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        // The current item goes with every state so a receiver can tell which track the state
        // belongs to; it is null before the first load.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendAppBroadcast(intent);
    }

    private void sendAppBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            trackLoaded = true;
            errorCount = 0;
            // A stored start position is applied before playback starts; live streams skip it, and
            // it is cleared either way so the next track starts at 0.
            if (startPosition > 0 && !currentItem.streamType.isLiveStream())
                mp.seekTo(startPosition);
            startPosition = 0;
            // A pause requested while preparing wins: the player stays prepared but is not
            // started.
            if (pendingPause) {
                pendingPause = false;
                setState(PlaybackState.Paused);
            }
            else {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }

        /**
         * The playlist applies the repeat and shuffle modes; at the end of the list it stays put
         * and playback stops.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            moveTo(playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Intent intent = new Intent(BROADCAST_GROUP + "POSITION_CHANGED");
            // Sent after every finished seek, including the one onPrepared starts for a saved
            // position.
            intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
            sendAppBroadcast(intent);
        }
    }
}
