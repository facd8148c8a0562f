package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.brabenex.suaraburungtakur.suaraburung.";
    /**
     * All zero bytes; the server sends them in two writes of 4096 and 15,904 bytes.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Keeps a /slow response waiting after its first 4096 bytes until the test, or tearDown,
     * counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Saved so tearDown can put back the JVM-wide property that other tests also see.
     */
    private String oldTmp;
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache dir, where the downloads go.
        oldTmp = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the OS pick a free port, which is read back for base; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!"audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
                exchange.sendResponseHeaders(406, -1);
                return;
            }
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 means a chunked body with no size known up front, so the client reads
            // until the stream closes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 4096);
                out.flush();
                // A /slow response waits here with 4096 bytes already flushed, so the download has
                // begun and can report DOWNLOADING while it is blocked.
                if (path.startsWith("/slow"))
                    release.await();
                out.write(AUDIO, 4096, AUDIO.length - 4096);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // create() runs onCreate, so tests can call the service's methods directly on the returned
        // instance.
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", oldTmp);
    }

    private Intent request(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    // What Android does with the intent the service started: runs it in a new IntentService.
    private Intent runStarted(Class<? extends android.app.IntentService> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        switch (type.getSimpleName()) {
            case "FileDownloader":
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
                break;
            case "AudioCacheSaver":
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
                break;
            default:
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /**
     * Scans every broadcast and keeps the last one with a matching action; returns null if none
     * matched.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ((P + "AudioCache.broadcast." + action).equals(i.getAction()))
                found = i;
        return found;
    }

    @Test
    public void downloadWritesTheFileAndEndsDownloaded() throws Exception {
        String uri = base + "bird.mp3";
        // A DOWNLOAD sent through onStartCommand makes the service start a FileDownloader, which
        // runStarted then executes.
        acs.onStartCommand(request("DOWNLOAD", "FROM_URI", uri), 0, 1);
        runStarted(FileDownloader.class);

        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getState(uri));
        assertTrue(acs.isCached(uri));
        String path = lastBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(acs.getPath(uri), path);
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The finished download leaves no .part file beside the final one.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void refusedMimeTypeEndsInError() {
        String uri = base + "page.html";
        // As a bound client does: through the binder to the service's public calls.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) acs.onBind(new Intent())).serviceReference.get();
        bound.downloadItem(uri, false, false);
        runStarted(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, acs.getState(uri));
        // The server answers 200 with text/html; the download ends in ERROR, no file is left at
        // the item's path, and the error message names the refused type.
        assertFalse(new File(acs.getPath(uri)).exists());
        assertTrue(lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, lastBroadcast("ERROR").getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = base + "bird.mp3";
        File file = new File(app.getCacheDir(), "bird.mp3");
        Files.write(file.toPath(), AUDIO);
        // Registers an existing file as a cached item without downloading it, so the delete has
        // something real to remove.
        acs.setPath(uri, file.getPath());
        acs.setCached(uri, true);

        acs.onStartCommand(request("DELETE", "FROM_URI", uri), 0, 1);
        // The delete starts no service for runStarted to run, so this polls up to 100 times 20 ms
        // (2 s), idling the main looper each time so a DELETED broadcast posted there gets sent.
        for (int i = 0; i < 100 && lastBroadcast("DELETED") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(file.exists());
        assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        // After the delete the item goes back to READY and is no longer marked cached.
        assertEquals(CacheItem.CacheState.READY, acs.getState(uri));
        assertFalse(acs.isCached(uri));
    }

    @Test
    public void saveThenLoadGivesBackTheEntries() {
        acs.setPath("a", "/x/a.mp3");
        acs.setSizeAndState("a", 7, CacheItem.CacheState.DOWNLOADED);
        acs.setCached("a", true);
        // Entry b is mid-download at the moment of saving, to show how the load treats it.
        acs.setState("b", CacheItem.CacheState.DOWNLOADING);
        acs.onStartCommand(request("SAVE_CACHE", "FILENAME", "t_cache.dat"), 0, 1);
        runStarted(AudioCacheSaver.class);
        assertTrue(lastBroadcast("SAVED") != null);

        // A second service with an empty map, so every value read below has to come from the saved
        // file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(request("LOAD_CACHE", "FILENAME", "t_cache.dat"), 0, 1);
        runStarted(AudioCacheLoader.class);

        CacheItem a = fresh.getItem("a");
        assertEquals("/x/a.mp3", a.path);
        assertEquals(7, a.size);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertTrue(a.complete);
        // No download outlives the process: it comes back queued.
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getState("b"));
        assertFalse(fresh.isCached("b"));
    }

    @Test
    public void loadingAMissingFileGivesAnEmptyMap() {
        // Entry a exists before the load; loading a file that is not there still replaces the map,
        // leaving it empty.
        acs.setState("a", CacheItem.CacheState.READY);
        acs.onStartCommand(request("LOAD_CACHE", "FILENAME", "none_cache.dat"), 0, 1);
        runStarted(AudioCacheLoader.class);

        assertEquals("none_cache.dat", lastBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(acs.hasItem("a"));
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        // The /slow path stalls mid-body until release is counted down.
        String uri = base + "slow.mp3";
        acs.downloadItem(uri, false, false);
        Intent intent = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // onHandleIntent runs on its own thread because it blocks at the server's latch, and the
        // test thread must stay free to cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Polls up to 200 times 20 ms (4 s) for the DOWNLOADING state, idling the main looper so
        // the posted state change arrives.
        for (int i = 0; i < 200 && acs.getState(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        acs.cancelDownload(uri);
        // cancelDownload starts another FileDownloader intent; passing it to onStartCommand of the
        // busy instance mirrors an IntentService receiving a new start on the main thread while
        // its worker is still running.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Opening the latch lets the server finish so the worker can see the cancel and return;
        // join waits at most 5 s.
        release.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, acs.getState(uri));
        assertFalse(new File(acs.getPath(uri)).exists());
        // A cancelled download removes both the final file and the .part file.
        assertFalse(new File(acs.getPath(uri) + ".part").exists());
    }

    @Test
    public void mapSurvivesTheParcelItTravelsIn() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("a", "/x/a.mp3");
        map.setSizeAndState("a", 3, CacheItem.CacheState.ERROR);
        map.setCached("a", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Parcel reads begin at the current position, which sits at the end after writing, so it
        // is rewound to 0 first.
        parcel.setDataPosition(0);
        CacheItem a = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("a");

        assertEquals("/x/a.mp3", a.path);
        assertEquals(3, a.size);
        assertEquals(CacheItem.CacheState.ERROR, a.state);
        // setCached(true) is what comes back as complete, and the ERROR state survives the parcel
        // as it is.
        assertTrue(a.complete);
    }
}
