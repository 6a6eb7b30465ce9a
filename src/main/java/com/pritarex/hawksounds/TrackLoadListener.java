/*
 * Listener that hands each track info result, with its stored AudioItem, to the Audio164790's
 * showTrackInfo.
 */
package com.pritarex.hawksounds;

final class TrackLoadListener implements TrackInfoLookup.TrackListener {
    final Audio164790 audio;
    final AudioItem item;

    TrackLoadListener(Audio164790 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoResult(TrackInfoResult trackInfoResult) {
        audio.showTrackInfo(item, trackInfoResult);
    }

    @Override
    public final void onStatus(String message, int result) {
        // Only statuses -3 and -1 keep the message as lastBadHtml; every other status is ignored.
        switch (result) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
                break;

            default:
                break;
        }
    }
}
