/*
 * Runs every AudioScreenJobs test on Audio266497, opened from the launcher item "Suara Takur 8",
 * and reads its manager's playlist through getCurrentPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266497 (see AudioScreenJobs). */
public class Audio266497Test extends AudioScreenJobs<Audio266497> {
    public Audio266497Test() {
        super(Audio266497.class, "Suara Takur 8", "A short call: a 580 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266497_PlaylistManager.getCurrentPlaylist();
    }
}
