/*
 * Failure path beside Audio266491_TrackInfoReadyCallback: it closes GETTING_TRACK_INFO_DIALOG_ID,
 * the dialog that callback also closes, and opens no track info dialog.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

final class Audio266491_TrackInfoErrorTask implements Runnable {

	/**
	 * The activity whose dialog is removed; it is also the toast's context.
	 */
	final Audio266491 activity;
    
    Audio266491_TrackInfoErrorTask(Audio266491 audio266491)
    {
        activity = audio266491;
    }
    
    /**
     * Dismisses dialog 3 and reports the failure in a long toast.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(Audio266491.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
