/*
 * Failure path next to Audio266490_TrackInfoReadyCallback: it closes the same dialog 3 but opens
 * no dialog 2.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

final class Audio266490_TrackInfoErrorTask implements Runnable {

	/**
	 * The activity whose dialog is removed; it is also the toast's context.
	 */
	final Audio266490 activity;
    
    Audio266490_TrackInfoErrorTask(Audio266490 audio266490)
    {
        activity = audio266490;
    }
    
    /**
     * Dismisses dialog 3 and reports the failure in a long toast.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
