/*
 * Runs every AudioScreenJobs test on Audio266499, opened from the launcher item "Suara Takur 10",
 * and reads its manager's playlist through getCurrentPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266499 (see AudioScreenJobs). */
public class Audio266499Test extends AudioScreenJobs<Audio266499> {
    public Audio266499Test() {
        super(Audio266499.class, "Suara Takur 10", "A short call: a 660 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266499_PlaylistManager.getCurrentPlaylist();
    }
}
