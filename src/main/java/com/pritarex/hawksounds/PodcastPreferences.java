/*
 * Hosts the podcast settings screen. onCreate places a PodcastPreferencesFragment into the
 * podcast_pref_content container, then sets up the optional toolbar as an action bar whose up
 * arrow finishes the activity. The static getPlayMode reads the stored DEFAULT_PLAY_MODE value,
 * the same key the fragment's list edits, and onStop reports each stop to PlayerRegistry.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /**
     * The toolbar, if the layout has one.
     */
    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored; a stored string that matches no PlayMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode defaultMode = PlayMode.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences != null
            ? PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()))
            : defaultMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().
            beginTransaction().
            replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).
            commit();

        // The toolbar is optional; without one, whatever action bar the theme supplies is set up
        // below, and if there is none, that step is skipped.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            // The app icon is hidden and an up arrow with the preferences title is shown in its
            // place.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than navigating to a parent activity, and the call to super
        // still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // PlayerRegistry is told of every stop of this activity, including when the activity
        // finishes through the up arrow.
        PlayerRegistry.onActivityStop(this);
    }
}
