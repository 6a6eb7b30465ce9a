/*
 * Turns a millisecond count into clock text, rounding down to whole seconds: 59999 gives "0:59"
 * and 3725000 gives "1:02:05". Locale.US keeps the digits ASCII.
 */
package com.pritarex.hawksounds;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * m:ss, or h:mm:ss from an hour on; negative times show as 0:00.
     */
    static String formatMillis(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
