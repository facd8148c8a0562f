/*
 * Runs every AudioScreenJobs test on Audio266495, opened from the launcher item "Suara Takur 6",
 * and reads the playlist its manager holds through getPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266495 (see AudioScreenJobs). */
public class Audio266495Test extends AudioScreenJobs<Audio266495> {
    public Audio266495Test() {
        super(Audio266495.class, "Suara Takur 6", "A short call: a 500 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266495_PlaylistManager.getPlaylist();
    }
}
