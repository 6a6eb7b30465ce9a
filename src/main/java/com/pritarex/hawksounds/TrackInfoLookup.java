/*
 * Only nests a listener for a result and for status messages.
 */
package com.pritarex.hawksounds;

final class TrackInfoLookup {
    interface TrackListener {
        void onTrackInfoResult(TrackInfoResult trackInfoResult);

        void onStatus(String message, int result);
    }
}
