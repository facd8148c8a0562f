/*
 * Failure task for Audio266492: it removes GETTING_TRACK_INFO_DIALOG_ID and shows a long toast,
 * without opening TRACK_INFO_DIALOG_ID as the ready and fallback tasks do.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.widget.Toast;

/**
 * Runs when track info could not be fetched.
 */
final class Audio266492_TrackInfoErrorTask
    implements Runnable
{

    /**
     * Also serves as the toast's context.
     */
    final Audio266492 audio;

    Audio266492_TrackInfoErrorTask(Audio266492 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio266492.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(audio, com.brabenex.suaraburungtakur.suaraburung.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
