/*
 * Unlike Audio266497_TrackInfoFallbackTask, it opens no dialog 2, so the user sees only the toast.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast.
 */
final class Audio266497_TrackInfoErrorTask implements Runnable {
	/**
	 * The activity whose dialog is removed; it is also the toast's context.
	 */
	final Audio266497 activity;

	Audio266497_TrackInfoErrorTask(Audio266497 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
