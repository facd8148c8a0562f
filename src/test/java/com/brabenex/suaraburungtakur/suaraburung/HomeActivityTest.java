/*
 * Checks that the launcher's "Preferences" row opens PodcastPreferences, and that the play-mode
 * ListPreference shows a summary matching the stored value and refreshes it when the value
 * changes. open finds the launcher's ListView as the first child of the content view, clicks the
 * row whose item equals the title, and returns the intent that click started; with no such row it
 * throws AssertionError.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Taps the row with the given title in the launcher and returns the intent it started. */
    static Intent open(String title) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // This relies on the list being the content view's first child.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // A null view is passed, and the position doubles as the row id.
                list.performItemClick(null, i, i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void launcherOpensPreferencesWhosePlayModeSummaryFollowsTheStoredValue() {
        Intent intent = open("Preferences");
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        // setup takes the activity through create, start and resume, so the preference screen is
        // live before the values are changed.
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
        PodcastPreferences preferences = controller.get();
        assertEquals("Preferences", preferences.toolbar.getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // getDefaultPlayMode reads the same setting and gives STREAM here.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));

        // A change of the stored value while resumed refreshes the summary from the list's entry.
        playMode.setSummary("stale");
        // SharedPreferences notifies listeners only for keys whose value changed, so writing
        // "none" first makes the later "STREAM" write a change even if STREAM was already stored.
        PreferenceManager.getDefaultSharedPreferences(preferences).edit().putString("DEFAULT_PLAY_MODE", "none").commit();
        PreferenceManager.getDefaultSharedPreferences(preferences).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        // "Stream" comes from the list's entry and replaces the "stale" text.
        assertEquals("Stream", playMode.getSummary().toString());
    }
}
