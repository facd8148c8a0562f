/*
 * IntentService that writes the AudioCacheMap passed in an intent to the named file in the app's
 * files dir, in the format readFrom accepts. Requests run one at a time on the service's worker
 * thread. The write goes through AtomicFile, so the file is replaced only once the whole map has
 * been written, and the reply carries the file name either way.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map it is handed to a cache file in the app's files dir and answers each request
 * with one broadcast, SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String ACTION_SAVED = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_ERROR = "com.brabenex.suaraburungtakur.suaraburung.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.brabenex.suaraburungtakur.suaraburung.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.brabenex.suaraburungtakur.suaraburung.extra.AUDIO_CACHE";
    private static final String EXTRA_ERROR_MESSAGE = "com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map is rebuilt from the intent by AudioCacheMap.CREATOR, so it holds the entries as
        // they stood when the intent was built.
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        AtomicFile file = null;
        FileOutputStream out = null;
        try {
            // A crash mid-write leaves the previous file in place.
            file = new AtomicFile(getFileStreamPath(fileName));
            out = file.startWrite();
            DataOutputStream data = new DataOutputStream(out);
            map.writeTo(data);
            // flush pushes anything still held by the DataOutputStream into the file stream before
            // finishWrite syncs and closes it.
            data.flush();
            file.finishWrite(out);
            result.setAction(ACTION_SAVED);
        } catch (IOException | IllegalArgumentException e) {
            // failWrite removes the partial new file, and it is only called once startWrite has
            // returned a stream.
            if (out != null)
                file.failWrite(out);
            result.setAction(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Setting the package limits delivery to receivers in this app.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }
}
