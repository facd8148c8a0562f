/*
 * Drives AudioService through action intents under Robolectric and checks the state broadcasts it
 * sends, its position, its repeat handling, its use of a cached copy and its error reporting.
 * setUp gives every data source a 1000 ms duration, starts AudioCacheService and registers its
 * binder for bindService, then starts AudioService and runs the main looper so the bind completes.
 * give builds a playlist whose tracks all share one type and hands it to the service, so it must
 * come before send. send delivers an action with a track index and runs the looper. sent reads
 * back every broadcast recorded so far.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes joined to suffixes such as "STATE_CHANGED" or "ERROR" to form broadcast actions,
     * and to "TRACK_INDEX" or "STATE" to form extra keys.
     */
    private static final String B = "com.brabenex.suaraburungtakur.suaraburung.broadcast.";
    private static final String E = "com.brabenex.suaraburungtakur.suaraburung.extra.";
    private AudioCacheService cache;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: the media framework knows every data source as a 1 s track, and
        // binding the cache service connects to its binder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(null));
        service = Robolectric.setupService(AudioService.class);
        // Running the looper here lets the queued bind connection reach the service before any
        // test sends an action.
        shadowOf(getMainLooper()).idle();
    }

    private Playlist give(String type, String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, type);
        // The uris are also passed as the second array, the third array holds only nulls, and
        // every entry of the type array is the given type.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "title")
                .addTracks(uris, uris, new String[uris.length], types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int trackIndex) {
        // Actions that pick no track pass -1 as the index; flags 0 and start id 1 stand in for a
        // normal start.
        service.onStartCommand(new Intent(action).putExtra(E + "TRACK_INDEX", trackIndex), 0, 1);
        // Prepare and completion callbacks are posted to the main looper, so they run here, before
        // the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** The STATE of each STATE_CHANGED sent, and "ERROR" for each ERROR, in order. */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        // The list holds every broadcast since the test began, so the result accumulates over all
        // sends in one test; other actions are skipped.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((B + "STATE_CHANGED").equals(intent.getAction()))
                sent.add(intent.getStringExtra(E + "STATE"));
            else if ((B + "ERROR").equals(intent.getAction()))
                sent.add("ERROR");
        }
        return sent;
    }

    @Test
    public void playPauseResumeStopBroadcastTheStatesInOrder() {
        give("asset", "audio266490_1.ogg");
        send(service.getPlayAction(), 0);
        assertEquals(1000, service.getDuration());
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        // Resuming from Paused goes straight to Playing, so "Preparing" appears only once.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), sent());
        // After a stop the service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAtTheLastTrackWrapsWithRepeatAllAndStopsWithRepeatOff() {
        Playlist playlist = give("remote", "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Next at index 1 of 2 under ALL_TRACKS wraps to index 0 and keeps playing.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        // Under OFF the same step has nowhere to go: the index stays 1 and the service stops.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void trackEndWithRepeatOneReplaysTheTrack() {
        Playlist playlist = give("remote", "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // 1500 ms passes the 1000 ms track end; ONE_TRACK prepares index 0 again, which adds the
        // second Preparing and Playing pair.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), sent());
    }

    @Test
    public void aRemoteTrackWithACompleteCachedCopyPlaysThatFile() throws Exception {
        String uri = "http://127.0.0.1/a.mp3";
        // An empty temp file registered as a complete cached copy of the uri is enough for the
        // service to play it instead of streaming.
        cache.setPath(uri, File.createTempFile("cached", ".mp3").getPath());
        cache.setCached(uri, true);
        give("remote", uri);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void anUnreadableItemEndsInStoppedThenError() {
        give("asset", "missing.mp3");
        send(service.getPlayAction(), 0);
        // For an unreadable item the Stopped broadcast comes before the ERROR broadcast.
        assertEquals(Arrays.asList("Preparing", "Stopped", "ERROR"), sent());
        assertTrue(service.isStopped());
    }
}
