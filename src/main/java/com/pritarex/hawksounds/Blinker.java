package com.pritarex.hawksounds;

import android.os.Handler;

/**
 * Runs a tick every intervalMillis while running; the owner starts it by posting runnable and
 * stops it by removing the callbacks and clearing running.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    final Runnable runnable;
    boolean running;

    Blinker(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
