package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

final class Audio266495_TrackInfoErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		Audio266495.removeDialog(3);
		// Dialog 3 is removed before the toast; 1 is Toast.LENGTH_LONG.
		Toast.makeText(Audio266495, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio266495 Audio266495;

	Audio266495_TrackInfoErrorTask(Audio266495 audio266495)
	{
		Audio266495 = audio266495;
	}
}
