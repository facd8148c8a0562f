package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast.
 */
final class Audio266497_TrackInfoErrorTask implements Runnable {
	final Audio266497 this$0;

	Audio266497_TrackInfoErrorTask(Audio266497 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
