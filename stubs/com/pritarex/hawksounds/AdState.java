package com.pritarex.hawksounds;

/**
 * Stand-in for the ad states an interstitial reports (ads are not rebuilt here).
 */
final class AdState {
    static final int IDLE = 0;
    static final int LOADED = 1;
    static final int SHOWING = 2;
    static final int CLOSED = 3;

    private AdState() {
    }
}
