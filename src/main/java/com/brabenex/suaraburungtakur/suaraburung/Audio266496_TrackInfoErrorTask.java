package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

final class Audio266496_TrackInfoErrorTask implements Runnable {

	final Audio266496 this$0;

	Audio266496_TrackInfoErrorTask(final Audio266496 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Removes dialog 3, then shows a long toast saying track info could not be fetched.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
