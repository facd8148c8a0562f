/*
 * Closes dialog 3 on the player activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio266499 activity;
    
	TrackInfoErrorTask(Audio266499 player) {
        activity = player;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast
                .makeText(activity,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }

}
