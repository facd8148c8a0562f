/*
 * Runs AssetTrackInfoTask under Robolectric on an empty temporary file, with
 * ShadowMediaMetadataRetriever preloaded with either tags or an exception for that file's data
 * source. read executes the task, waits for its background result, then idles the main looper so
 * the callback posted there runs before the assertions. The tests cover tags passed through as
 * reported, and a failed read that still calls the callback but with null.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetTrackInfoTaskTest {

    /**
     * A fresh folder is made for each test and deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test, so these start false and null in each test.
     */
    private boolean called;
    private TrackInfo result;

    /** An asset descriptor as AssetManager.openFd gives it: a file, its start offset and length. */
    private AssetFileDescriptor openFd() throws Exception {
        // The 0 offset and 10 length must match the DataSource the tests register, because the
        // shadow looks up metadata and exceptions by that source.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(folder.newFile("a.mp3"),
                ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
    }

    private void read(AssetFileDescriptor afd) throws Exception {
        new AssetTrackInfoTask(info -> {
            called = true;
            result = info;
        }).execute(afd).get(10, TimeUnit.SECONDS);
        // get only waits for doInBackground; onPostExecute is posted to the main looper and runs
        // here, when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void returnsTheTagsTheRetrieverReports() throws Exception {
        AssetFileDescriptor afd = openFd();
        // Built from the same descriptor, offset and length as openFd, so the task's setDataSource
        // hits these entries.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Bird");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Forest");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");

        read(afd);

        assertEquals("Song", result.title);
        assertEquals("Bird", result.artist);
        assertEquals("Forest", result.album);
        assertEquals("2001", result.year);
    }

    @Test
    public void readFailureGivesNullInfo() throws Exception {
        AssetFileDescriptor afd = openFd();
        // The shadow throws this exception when the task sets this data source.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(afd.getFileDescriptor(), 0, 10), new IllegalArgumentException());

        read(afd);

        // called separates a callback that ran with null from one that never ran, since result is
        // null in both cases.
        assertTrue(called);
        assertNull(result);
    }
}
