/*
 * Runs every AudioScreenJobs test on Audio266493, opened from the launcher item "Suara Takur 4",
 * and reads its manager's playlist through getCurrentPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266493 (see AudioScreenJobs). */
public class Audio266493Test extends AudioScreenJobs<Audio266493> {
    public Audio266493Test() {
        super(Audio266493.class, "Suara Takur 4", "A short call: a 420 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266493_PlaylistManager.getCurrentPlaylist();
    }
}
