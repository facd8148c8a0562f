/*
 * Runs every AudioScreenJobs test on Audio266496, opened from the launcher item "Suara Takur 7",
 * and reads its manager's playlist through getCurrentPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266496 (see AudioScreenJobs). */
public class Audio266496Test extends AudioScreenJobs<Audio266496> {
    public Audio266496Test() {
        super(Audio266496.class, "Suara Takur 7", "A short call: a 540 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266496_PlaylistManager.getCurrentPlaylist();
    }
}
