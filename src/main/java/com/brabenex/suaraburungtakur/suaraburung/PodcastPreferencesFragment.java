package com.brabenex.suaraburungtakur.suaraburung;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    // Inflates the preference screen, installs it on the manager and binds the preferences
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager manager = this.a_4;
        int changed = 0;
        // Only a different screen causes the swap and the follow-up step below.
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = 1;
        }
        if (changed != 0 && screen != null) {
            this.b = true;
            // The hasMessages check keeps at most one message 1 queued however often this runs.
            if (this.c_3 && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // Same key getDefaultPlayMode reads; onResume uses this without a null check, so the key
        // must be in the inflated screen.
        playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Paired with registration in onResume, so changes are heard only while resumed.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final Preference preference = this.a(key);
        if (preference instanceof ListPreference) {
            // Only list preferences are refreshed; other types and unknown keys are ignored.
            preference.a(((ListPreference) preference).f());
        }
    }
}
