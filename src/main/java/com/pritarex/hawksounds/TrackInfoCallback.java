/*
 * A single callback that is handed a track's TrackDetails.
 */
package com.pritarex.hawksounds;

interface TrackInfoCallback {
    void onTrackInfo(TrackDetails details);
}
