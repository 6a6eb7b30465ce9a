package com.pritarex.hawksounds;

final class AutoDownloadSettings {
    private AutoDownloadSettings() {
    }

    /**
     * True when tracks are to be downloaded to the cache rather than streamed.
     */
    static boolean isEnabled() {
        return PodcastPreferences.getPlayMode(AndromoApplication.getAppContext()) == PlayMode.DOWNLOAD;
    }
}
