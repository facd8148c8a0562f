/*
 * Runs every AudioScreenJobs test on Audio266494, opened from the launcher item "Suara Takur 5",
 * and reads its manager's playlist through getCurrentPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266494 (see AudioScreenJobs). */
public class Audio266494Test extends AudioScreenJobs<Audio266494> {
    public Audio266494Test() {
        super(Audio266494.class, "Suara Takur 5", "A short call: a 460 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266494_PlaylistManager.getCurrentPlaylist();
    }
}
