/*
 * Runs every AudioScreenJobs test on Audio266490, opened from the launcher item "Suara Takur 1",
 * and reads the playlist its manager holds through getPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266490 (see AudioScreenJobs). */
public class Audio266490Test extends AudioScreenJobs<Audio266490> {
    public Audio266490Test() {
        super(Audio266490.class, "Suara Takur 1", "A short call: a 300 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266490_PlaylistManager.getPlaylist();
    }
}
