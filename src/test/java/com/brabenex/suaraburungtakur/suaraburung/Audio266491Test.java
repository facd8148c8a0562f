/*
 * Runs every AudioScreenJobs test on Audio266491, opened from the launcher item "Suara Takur 2",
 * and reads its manager's playlist through getCurrentPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266491 (see AudioScreenJobs). */
public class Audio266491Test extends AudioScreenJobs<Audio266491> {
    public Audio266491Test() {
        super(Audio266491.class, "Suara Takur 2", "A short call: a 340 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266491_PlaylistManager.getCurrentPlaylist();
    }
}
