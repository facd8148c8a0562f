package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure without opening a track-info dialog.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio266499 this$0;
    
	TrackInfoErrorTask(Audio266499 player) {
        this$0 = player;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Toast needs a Looper thread, so run this on the UI thread.
        Toast
                .makeText(this$0,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }

}
