package com.pritarex.hawksounds;

/**
 * What the loaded player can do, and the calls for it.
 */
public interface PlayerFeatures {
    enum Feature { SEEK_TO, PAUSE }

    boolean supports(Feature feature);

    void seekTo(int millis);
}
