/*
 * Serves download requests one at a time on the IntentService worker. Each request names a source
 * uri and a target path; the body is streamed into a ".part" sibling file, which is renamed to the
 * target once the copy finishes. Cancel intents are handled in onStartCommand on the main thread,
 * which sets a volatile flag that the copy loop checks. currentUri makes sure that flag applies
 * only to the running download. Every outcome is sent as an in-package broadcast carrying the uri
 * and the path.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one uri at a time to the path it is given and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR by broadcast. A CANCEL for the uri in progress stops it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.brabenex.suaraburungtakur.suaraburung.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.brabenex.suaraburungtakur.suaraburung.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.brabenex.suaraburungtakur.suaraburung.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.brabenex.suaraburungtakur.suaraburung.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.brabenex.suaraburungtakur.suaraburung.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brabenex.suaraburungtakur.suaraburung.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = "com.brabenex.suaraburungtakur.suaraburung.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE";

    /**
     * The uri being downloaded, or null between downloads. It is written by the worker and read on
     * the main thread, hence volatile.
     */
    private volatile String currentUri;
    /**
     * Checked by the copy loop before each read. It is reset at the start of every download, so a
     * flag left set by an earlier download does not carry over.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is set here, on the main thread, because the worker is busy with the download
        // it stops; the intent still goes on to the queue so stopSelf keeps counting.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a uri that is queued but not yet running changes nothing here, so that
            // download still runs when its turn comes.
            if ((fromUri != null) && fromUri.equals(currentUri))
                cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Without the overwrite extra, an existing target counts as already downloaded and no
        // connection is opened. DOWNLOADED is then sent with no DOWNLOADING before it.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && new File(toPath).exists()) {
            broadcast(ACTION_DOWNLOADED, fromUri, toPath, intent, null);
            return;
        }
        cancelled = false;
        currentUri = fromUri;
        // Bytes go to a sibling file so the target path only appears once the copy is complete;
        // for example, /x/a.mp3 is written as /x/a.mp3.part.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if ((accept != null) && (accept.length() > 0))
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx replies are saved; a 404, for example, is broadcast as ERROR with the
            // message "HTTP 404".
            if ((code < 200) || (code > 299)) {
                broadcast(ACTION_ERROR, fromUri, toPath, intent, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (refused != null)) {
                // Parameters are dropped before matching, so "text/html; charset=UTF-8" is
                // compared as "text/html", with case ignored.
                type = type.split(";")[0].trim();
                for (String mime : refused) {
                    if (type.equalsIgnoreCase(mime)) {
                        broadcast(ACTION_ERROR, fromUri, toPath, intent, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // DOWNLOADING is sent only after the status and type checks pass, so a rejected reply
            // goes straight to ERROR.
            broadcast(ACTION_DOWNLOADING, fromUri, toPath, intent, null);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Because the flag is checked before each read, a cancel takes effect after at
                // most one more 8192-byte buffer, or once a blocked read returns or hits the
                // 30-second read timeout.
                while (!cancelled && ((n = in.read(buffer)) != -1))
                    out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download deletes its partial file and never creates the target.
            if (cancelled) {
                part.delete();
                broadcast(ACTION_CANCELLED, fromUri, toPath, intent, null);
            } else if (part.renameTo(new File(toPath))) {
                broadcast(ACTION_DOWNLOADED, fromUri, toPath, intent, null);
            } else {
                // If the rename fails, the part file is removed and the error message names the
                // target path.
                part.delete();
                broadcast(ACTION_ERROR, fromUri, toPath, intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            part.delete();
            broadcast(ACTION_ERROR, fromUri, toPath, intent, e.getMessage());
        } finally {
            // Cleared on every exit, so later cancel intents for this uri do nothing.
            currentUri = null;
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(String action, String fromUri, String toPath, Intent request, String error) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        // Only DOWNLOADED carries the autoplay flag, copied from the request and false when the
        // request had none.
        if (ACTION_DOWNLOADED.equals(action))
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (error != null)
            intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        // Limiting the broadcast to this package means only this app's receivers get it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
