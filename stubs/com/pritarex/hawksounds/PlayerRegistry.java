package com.pritarex.hawksounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the registry of the screens' ad players (ads are not rebuilt here): it shows no
 * ads, so attaching, refreshing and updating do nothing.
 */
final class PlayerRegistry {
    private PlayerRegistry() {
    }

    static void attach(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }

    static void updateState() {
    }

    static void onActivityStop(Activity activity) {
    }
}
