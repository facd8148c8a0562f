package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

class Audio266498_TrackInfoErrorTask implements java.lang.Runnable {
    
    final Audio266498 this$0;
    
    Audio266498_TrackInfoErrorTask(Audio266498 audio) {
        super();
        this.this$0 = audio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
