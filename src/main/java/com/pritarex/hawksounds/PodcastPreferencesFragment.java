package com.pritarex.hawksounds;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only while resumed: it registers in onResume and unregisters in
 * onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (a_4 == null) {
            // This throws if a_4 is still null, and the message requires super.onCreate to have
            // run first.
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.b);
        // Swap in the inflated screen and schedule binding if it changed
        boolean screenChanged;
        if (preferenceScreen != a_4.b) {
            if (a_4.b != null) {
                a_4.b.l();
            }
            a_4.b = preferenceScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }

        if (screenChanged && preferenceScreen != null) {
            this.b = true;
            if (this.c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // a_4.b is read after the swap. If it ends up null, this lookup throws.
        playModePreference = (ListPreference) a_4.b.findPreference("DEFAULT_PLAY_MODE");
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

        // playModePreference is set only in a(), so a() must have run before resume or this line
        // throws.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        // Only ListPreference entries are updated. Other types, and keys not found on this screen,
        // are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f());
        }
    }
}
