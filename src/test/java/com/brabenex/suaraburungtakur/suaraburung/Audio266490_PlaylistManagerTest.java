/*
 * Drives the playlist manager service directly by calling onHandleIntent with intents built from
 * the ACTION and EXTRA prefixes. Each test then checks the manager's static playlist, the status
 * getStatus reports, and the last broadcast the app sent. The tests cover four cases: expanding
 * from resource arrays and saving, then loading that file back; missing, stale, age-unchecked and
 * unparsable files; saving with no playlist; and a cancel that arrives before a load. The playlist
 * is static, so a test clears or seeds it before any job whose result it reads.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio266490_PlaylistManagerTest {
    /**
     * Job names are appended to this prefix: LOAD, EXPAND, SAVE and CANCEL; result broadcasts end
     * in PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private static final String ACTION = "com.brabenex.suaraburungtakur.suaraburung.Audio266490.PlaylistManager.action.";
    private static final String EXTRA = "com.brabenex.suaraburungtakur.suaraburung.PlaylistManager.extra.";
    /**
     * One file name in the app's private files serves both the save and the load, so an
     * expand-then-load round trip reads back what was written.
     */
    private static final String FILE = "Audio266490_playlist.json";

    private Application app;
    private Audio266490_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // onHandleIntent is called on the test thread, so each job has finished and broadcast
        // before the next assertion runs.
        manager = Robolectric.setupService(Audio266490_PlaylistManager.class);
    }

    /**
     * maxAge is in milliseconds; 86400000 is 24 hours.
     */
    private Intent load(long maxAge) {
        return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // Seeds the static playlist that EXPAND fills from the four resource arrays;
        // SAVE_AFTER_EXPANDING makes the same job also write FILE.
        Audio266490_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder("Audio266490/playlist_749046_672437_266490", "T").build());
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio266490_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio266490_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio266490_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio266490_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Takes the newest broadcast; with none sent, get(-1) throws, so callers rely on the job
     * having broadcast something.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void expandSaveAndLoadGiveTheSameTracks() {
        manager.onHandleIntent(expand());
        Playlist expanded = Audio266490_PlaylistManager.getPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio266490_PlaylistManager.getStatus(app));
        assertEquals(app.getResources().getStringArray(R.array.Audio266490_track_files).length, expanded.size());

        // Clearing the static playlist means that whatever getPlaylist returns after the load can
        // only have come from the file.
        Audio266490_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(load(86400000L));
        Playlist loaded = Audio266490_PlaylistManager.getPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio266490_PlaylistManager.getStatus(app));
        assertTrue(lastBroadcast().getAction().endsWith("PLAYLIST_LOADED"));
        // Checks the same tracks in the same order, then the first item's title and stream type
        // joined into one string so both are compared in a single assertion.
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(expanded.getItem(0).title + expanded.getItem(0).streamType,
                loaded.getItem(0).title + loaded.getItem(0).streamType);
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        // The file does not exist yet, because Robolectric gives each test an empty file area and
        // nothing earlier in this test has saved.
        manager.onHandleIntent(load(86400000L));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        OutputStream out = app.openFileOutput(FILE, 0);
        // The timestamp is 90,000,000 ms (25 hours) old, which is past the 86,400,000 ms limit, so
        // the load reports STALE; the same file loaded with a max age of 0 comes back FRESH, so 0
        // applies no age check.
        out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + "}").getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(load(86400000L));
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        manager.onHandleIntent(load(0));
        assertEquals(PlaylistStatus.FRESH, Audio266490_PlaylistManager.getStatus(app));

        out = app.openFileOutput(FILE, 0);
        // A lone "{" is not valid JSON, so the load fails with PLAYLIST_NOT_LOADED and status
        // ERROR_LOADING rather than STALE or NOT_FOUND.
        out.write("{".getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(load(0));
        assertTrue(lastBroadcast().getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() {
        Audio266490_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // The failure broadcast still names the file that was asked for.
        assertEquals(FILE, lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void cancelEndsALoadAsCancelled() {
        // CANCEL is handed to onStartCommand rather than onHandleIntent, so it takes effect before
        // queued work runs; the load that follows then ends CANCELLED_LOADING with an ERROR
        // broadcast.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(load(0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio266490_PlaylistManager.getStatus(app));
        assertTrue(lastBroadcast().getAction().endsWith("ERROR"));
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }
}
