package com.brabenex.suaraburungtakur.suaraburung;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track-info dialog.
 * Creates a Toast, which needs a thread with a Looper, so it must run on the UI thread.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Activity activity;

    TrackInfoErrorRunnable(final Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

}
