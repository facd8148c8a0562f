/*
 * Runs every AudioScreenJobs test on Audio266498, opened from the launcher item "Suara Takur 9",
 * and reads its manager's playlist through getCurrentPlaylist.
 */
package com.brabenex.suaraburungtakur.suaraburung;

/** The jobs of Audio266498 (see AudioScreenJobs). */
public class Audio266498Test extends AudioScreenJobs<Audio266498> {
    public Audio266498Test() {
        super(Audio266498.class, "Suara Takur 9", "A short call: a 620 Hz tone, one and a half seconds.");
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266498_PlaylistManager.getCurrentPlaylist();
    }
}
