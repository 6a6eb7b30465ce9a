/*
 * Preference fragment whose final onCreatePreferences adds nothing, so subclasses cannot populate
 * it and the screen stays empty.
 */
package com.pritarex.hawksounds;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
