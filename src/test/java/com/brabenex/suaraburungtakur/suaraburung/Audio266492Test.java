/*
 * Runs every AudioScreenJobs test on Audio266492, opened from the launcher item "Suara Takur 3",
 * and reads its manager's playlist through getCurrentPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266492 (see AudioScreenJobs). */
public class Audio266492Test extends AudioScreenJobs<Audio266492> {
    public Audio266492Test() {
        super(Audio266492.class, "Suara Takur 3", "A short call: a 380 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266492_PlaylistManager.getCurrentPlaylist();
    }
}
