/*
 * Calls SetRingtoneService's onHandleIntent directly with an asset AudioItem and a ringtone type,
 * then checks the broadcast it answers with, the default sound uri RingtoneManager reports and the
 * bytes written. handle builds the intent, creates the service, runs it on the test thread and
 * returns the action of the last broadcast. Each loop pass in the first test registers a capture
 * stream for the row the media store is expected to create.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the extra keys and by the answer actions "RINGTONE_SET" and "ERROR".
     */
    private static final String R = "com.brabenex.suaraburungtakur.suaraburung.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the service the intent a screen sends and returns the action of its answer. */
    private String handle(String asset, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(R + "AUDIO_ITEM", new AudioItem(asset, "Takur", null, AudioItem.StreamType.ASSET, null, null, null))
                .putExtra(R + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work at once on this thread, with no worker
        // thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts accumulate across calls in a test, so only the last one is the answer to this
        // call.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsTheTrackAsEachDefaultSound() throws Exception {
        // available() on the asset stream serves as its full length.
        int size = app.getAssets().open("audio266490_1.ogg").available();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The uri the media store gives the i-th new row.
            Uri row = Uri.parse("content://media/external/audio/media/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Every write the service makes to that row ends up in copy.
            shadowOf(app.getContentResolver()).registerOutputStream(row, copy);
            assertEquals(R + "RINGTONE_SET", handle("audio266490_1.ogg", types[i]));
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // A matching size shows the whole asset was copied into the new row.
            assertEquals(size, copy.size());
        }
    }

    @Test
    public void aMissingAssetIsAnError() {
        assertEquals(R + "ERROR", handle("missing.ogg", RingtoneManager.TYPE_ALARM));
        // On failure the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
