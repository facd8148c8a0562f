/*
 * Preference screen from R.xml.podcast_preferences that keeps list preference summaries showing
 * the chosen entry. onResume sets the play-mode summary and registers for changes, and onPause
 * unregisters, so summaries update only while the screen is visible.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    // Inflates the preference screen, installs it on the manager and binds the preferences
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast requires the DEFAULT_PLAY_MODE key to be a ListPreference in the XML. If the
        // key is absent, the field stays null and onResume throws.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs the stored value to match one of the entries, since getEntry returns null
        // otherwise.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Called for any changed key. Keys not on this screen give null and fail the instanceof
        // check, and other preference types keep their summaries.
        final Preference preference = this.findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
