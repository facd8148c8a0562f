package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of track details.
 */
final class Audio266493_TrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio266493 this$0;

    Audio266493_TrackInfoErrorTask(final Audio266493 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
