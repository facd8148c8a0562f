/*
 * Runs MetadataFetchTask against a local JDK HttpServer that serves a status page under "/7.html",
 * then checks either the parsed TrackInfo2 or the reported error. serve starts a server on a free
 * port and returns a stream URI whose path is "/;stream.mp3", so data reaches the task only if it
 * asks the same host and port for the status page path. fetch records both listener callbacks in
 * fields, waits up to 10 s for the task, and then runs the main looper so callbacks posted there
 * arrive. The error cases expect onError and also onMetadataFetched with TrackInfo2.empty().
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

    private HttpServer server;
    private TrackInfo2 fetched;
    private String errorUri;
    private int errorCode;

    /** Serves the status page on 127.0.0.1 and returns a stream URI on the same host and port. */
    private String serve(final int status, String page) throws Exception {
        final byte[] body = page.getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which the returned URI then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Giving the exact body length makes the server send a fixed-length reply, not a
            // chunked one.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void fetch(String uri) throws Exception {
        new MetadataFetchTask(new MetadataFetchTask.Listener() {
            @Override
            public void onMetadataFetched(TrackInfo2 info) {
                fetched = info;
            }

            @Override
            public void onError(String uri, int code) {
                errorUri = uri;
                errorCode = code;
            }
        }).execute(uri).get(10, TimeUnit.SECONDS);
        // The listener is called from the main looper, so the fields are set only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesServerStatus() throws Exception {
        // The comma-separated values map in order to currentListeners, online, peakListeners,
        // maxListeners, uniqueListeners and bitrate; the rest, its comma included, is the song
        // title.
        fetch(serve(200, "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>"));

        assertNull(errorUri);
        assertEquals(12, fetched.currentListeners);
        assertEquals(1, fetched.online);
        assertEquals(40, fetched.peakListeners);
        assertEquals(100, fetched.maxListeners);
        assertEquals(9, fetched.uniqueListeners);
        assertEquals(128, fetched.bitrate);
        assertEquals("Artist - Song, live", fetched.getSongTitle());
    }

    @Test
    public void badReplyOrMissingPageReportsUriThenEmptyInfo() throws Exception {
        String uri = serve(200, "<html><body>not a status page</body></html>");
        fetch(uri);
        assertEquals(uri, errorUri);
        // A reply that is not a status page is reported with code -1.
        assertEquals(-1, errorCode);
        assertSame(TrackInfo2.empty(), fetched);

        // The first server is stopped before serve replaces the field, so @After stops only the
        // second one.
        server.stop(0);
        uri = serve(404, "not found");
        fetch(uri);
        assertEquals(uri, errorUri);
        // A 404 reply is reported with code -3.
        assertEquals(-3, errorCode);
        assertSame(TrackInfo2.empty(), fetched);
    }

    @Test
    public void refusedConnectionReportsUri() throws Exception {
        // Binding and then closing the socket yields a port with nothing listening, so the
        // connection is refused, which is reported with code -2.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();

        fetch(uri);

        assertEquals(uri, errorUri);
        assertEquals(-2, errorCode);
        assertSame(TrackInfo2.empty(), fetched);
    }
}
