/*
 * Runs every AudioScreenJobs test on Audio266500, opened from the launcher item "Suara Takur 11",
 * and reads its manager's playlist through getCurrentPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266500 (see AudioScreenJobs). */
public class Audio266500Test extends AudioScreenJobs<Audio266500> {
    public Audio266500Test() {
        super(Audio266500.class, "Suara Takur 11", "A short call: a 700 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266500_PlaylistManager.getCurrentPlaylist();
    }
}
