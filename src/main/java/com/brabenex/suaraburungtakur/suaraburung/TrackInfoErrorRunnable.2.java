package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

/**
 * Creates a Toast, which needs a thread with a Looper, so it must run on the UI thread.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio266500 activity;

    TrackInfoErrorRunnable(final Audio266500 activity) {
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
