/*
 * The intent carries an AudioItem, an optional asset folder and a RingtoneManager type.
 * onHandleIntent calls store, which opens the source through open, writes its bytes to shared
 * storage and registers a MediaStore row, and then makes the returned uri the default sound for
 * that type. From Android Q the row is inserted first with a relative path and the bytes are
 * written through the resolver. Before Q the file is written straight into the public directory
 * and then registered by its absolute path. Any IOException or RuntimeException becomes the error
 * reply, and both replies carry the type.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies the track of the started intent to the shared ringtones, notifications or alarms
 * folder and makes it the default sound of that type. The outcome goes back to the app as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extras and for the two reply actions. The error-message key does not use it,
     * so receivers must read that extra by its full name.
     */
    private static final String GROUP = "com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = GROUP + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = GROUP + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = GROUP + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.brabenex.suaraburungtakur.suaraburung.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted, and with no
        // extras there is nothing to store or report.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone, and the same value is echoed in the
        // reply.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            Uri uri = store(item, folder, type);
            // Reached only when store returned without throwing.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(GROUP + "RINGTONE_SET");
        }
        catch (IOException | RuntimeException e) {
            reply = new Intent(GROUP + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present as a string.
            reply.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        reply.putExtra(EXTRA_RINGTONE_TYPE, type);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's own package.
        reply.setPackage(getPackageName());
        sendBroadcast(reply);
    }

    /**
     * Writes the track's bytes under the folder of its sound type and returns its MediaStore uri.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION maps to notifications and TYPE_ALARM to alarms. Any other value,
        // TYPE_RINGTONE included, maps to ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The stored name is the uri's last segment, e.g. "birds/a.mp3" gives "a.mp3".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The source is opened before either branch, so a missing track fails before anything is
        // inserted or written.
        InputStream in = open(item, folder);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the row cannot be created, and throwing turns that into
                // the error reply.
                if (uri == null)
                    throw new IOException(fileName);
                copy(in, resolver.openOutputStream(uri));
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is not checked; if the directory is missing, the FileOutputStream
                // below throws instead.
                dir.mkdirs();
                File file = new File(dir, fileName);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null)
                    throw new IOException(file.getAbsolutePath());
            }
            return uri;
        }
        finally {
            // Runs even when copying or inserting throws, so the source stream is always released.
            in.close();
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, and closes out but leaves in to the
     * caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        finally {
            out.close();
        }
    }

    /**
     * An asset lies at folder/uri, or at uri when there is no folder; any other track is read
     * from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset())
            return getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
        // A non-asset uri must parse as a java.net.URL; otherwise MalformedURLException, an
        // IOException, produces the error reply.
        return new URL(item.uri).openStream();
    }
}
