/*
 * A Runnable for Audio266493 that drops dialog 3 and shows unable_to_get_track_info as a long
 * toast; no track-info dialog follows.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

final class Audio266493_TrackInfoErrorTask implements Runnable {
    final Audio266493 activity;

    Audio266493_TrackInfoErrorTask(final Audio266493 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
