package com.brabenex.suaraburungtakur.suaraburung;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Fetches a live stream's server status page (SHOUTcast v1 "7.html" on the stream's host and port)
 * and parses it into a TrackInfo2. On failure the listener gets onError(uri, code) with the
 * requested URI, then TrackInfo2.empty().
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {

    /** A reply arrived but is not a status page body. */
    static final int ERROR_BAD_HTML = -1;
    /** Timeout or other I/O failure; transient. */
    static final int ERROR_IO = -2;
    /** No status page: a reply other than 200, a malformed URI or a scheme other than http(s). */
    static final int ERROR_NO_STATUS_PAGE = -3;

    interface Listener {

        void onMetadataFetched(TrackInfo2 info);

        void onError(String uri, int code);
    }

    private static final int TIMEOUT_MS = 10000;

    private final Listener listener;
    private String uri;
    private int error;

    MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        uri = uris[0];
        try {
            URI streamUri = new URI(uri);
            String scheme = streamUri.getScheme();
            if (streamUri.getHost() == null
                    || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            URL statusUrl = new URL(scheme, streamUri.getHost(), streamUri.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Servers send the stream itself rather than the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                TrackInfo2 info = parse(read(connection.getInputStream()));
                if (info == null) {
                    error = ERROR_BAD_HTML;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (URISyntaxException | MalformedURLException e) {
            error = ERROR_NO_STATUS_PAGE;
        } catch (IOException e) {
            error = ERROR_IO;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            listener.onError(uri, error);
            info = TrackInfo2.empty();
        }
        listener.onMetadataFetched(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle" inside the page's tags; the song title may hold commas. Null when the body does
     * not have that form.
     */
    private static TrackInfo2 parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }
}
