package com.pritarex.hawksounds;

/**
 * Stand-in for the ad controller (ads are not rebuilt here): initialising it sets up nothing.
 */
final class AdController {
    private AdController() {
    }

    static void init() {
    }
}
