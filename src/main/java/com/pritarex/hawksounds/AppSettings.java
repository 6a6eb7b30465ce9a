package com.pritarex.hawksounds;

/**
 * The app-wide settings object, created once at startup.
 */
final class AppSettings {
    static final class Holder {
        static final AppSettings INSTANCE = new AppSettings();
    }

    private AppSettings() {
    }
}
