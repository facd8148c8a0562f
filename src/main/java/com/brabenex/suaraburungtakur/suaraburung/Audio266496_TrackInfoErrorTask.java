/*
 * A Runnable for Audio266496 that removes dialog 3 and reports unable_to_get_track_info in a long
 * toast.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

final class Audio266496_TrackInfoErrorTask implements Runnable {

	final Audio266496 activity;

	Audio266496_TrackInfoErrorTask(final Audio266496 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
