/*
 * Failure task for Audio266495: it removes dialog 3, shows a long toast and opens no dialog 2.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

final class Audio266495_TrackInfoErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Also serves as the toast's context.
	 */
	final Audio266495 activity;

	Audio266495_TrackInfoErrorTask(Audio266495 audio266495)
	{
		activity = audio266495;
	}
}
