package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track-info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio266494 owner;
	TrackInfoErrorRunnable(Audio266494 audio266494) { owner = audio266494; }
}
