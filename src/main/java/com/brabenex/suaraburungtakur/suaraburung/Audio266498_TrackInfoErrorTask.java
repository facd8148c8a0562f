/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

class Audio266498_TrackInfoErrorTask implements java.lang.Runnable {
    
    final Audio266498 activity;
    
    Audio266498_TrackInfoErrorTask(Audio266498 audio) {
        super();
        this.activity = audio;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
