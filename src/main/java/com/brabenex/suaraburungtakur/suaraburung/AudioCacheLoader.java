/*
 * IntentService that reads a cache file in the format AudioCacheMap.writeTo produces and sends the
 * resulting map back by broadcast. Requests are handled one at a time on the service's worker
 * thread. Every reply carries the requested file name, so a receiver can tell which file it
 * answers.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's files dir and answers each request with one broadcast:
 * LOADED with the map (a missing file gives an empty map) or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String ACTION_LOADED = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_ERROR = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.brabenex.suaraburungtakur.suaraburung.extra.AUDIO_CACHE";
    private static final String EXTRA_ERROR_MESSAGE = "com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The file name is echoed whether the load succeeds or fails.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        try {
            AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
            AudioCacheMap map = new AudioCacheMap();
            if (file.getBaseFile().exists()) {
                DataInputStream in = new DataInputStream(file.openRead());
                try {
                    // readFrom throws IOException on a wrong header, and EOFException, also an
                    // IOException, on a file that ends early; either becomes an ERROR broadcast.
                    map = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            }
            result.setAction(ACTION_LOADED);
            result.putExtra(EXTRA_AUDIO_CACHE, map);
        } catch (IOException | IllegalArgumentException e) {
            result.setAction(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Setting the package limits delivery to receivers in this app.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }
}
