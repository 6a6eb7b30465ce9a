/*
 * Shows the podcast preferences from R.xml.podcast_preferences and keeps each list preference's
 * summary equal to its chosen entry. The play mode summary is set on each resume. While the
 * fragment is resumed, it listens to the default SharedPreferences, so any list whose value
 * changes gets its summary refreshed. The listener is removed in onPause, which keeps registering
 * and unregistering paired with resume and pause.
 */
package com.pritarex.hawksounds;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in onCreatePreferences; the cast assumes the DEFAULT_PLAY_MODE entry in the XML is
     * a ListPreference, and a different type would throw ClassCastException.
     */
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the screen and binds it; the play mode list is looked up on the new screen.
        addPreferencesFromResource(R.xml.podcast_preferences);
        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        playModePreference = (ListPreference) preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // playModePreference is set only in onCreatePreferences, which must have run before resume
        // or this line throws.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A changed key with no preference on this screen returns null, which fails the instanceof
        // check and is ignored; preferences that are not lists are skipped the same way.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Unlike onResume, this passes the entry straight to setSummary without calling
            // toString.
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
