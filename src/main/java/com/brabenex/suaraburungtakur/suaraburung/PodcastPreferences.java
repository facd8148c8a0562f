/*
 * Activity that hosts PodcastPreferencesFragment below a toolbar with an up button, and reports
 * its stop to AdManager. Its static helper reads the default play mode from the default shared
 * preferences, under the same key the fragment's list preference edits.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when the key is absent. A stored string that names no PlayerType constant
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType streaming = PlayerType.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            streaming = PlayerType.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return streaming;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.podcast_preferences_layout);
        // Runs even when bundle is non-null, so a fragment restored by the system is replaced with
        // a new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, any action bar from the theme is used, and the null
        // check below covers having none.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setDisplayShowCustomEnabled(false);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Up closes this screen instead of navigating to a parent activity; the item still goes on
        // to super.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Called after super.onStop, on every stop, including when the screen is only hidden.
        AdManager.onActivityStop(this);
    }
}
