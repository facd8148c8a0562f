/*
 * Checks that running a TrackInfoErrorRunnable on an activity shows the toast with the
 * unable_to_get_track_info text.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoErrorRunnableTest {

    @Test
    public void failureEndsInTheToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // run is called directly on the test thread, and the toast is read back through
        // ShadowToast.
        new TrackInfoErrorRunnable(activity).run();

        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }
}
