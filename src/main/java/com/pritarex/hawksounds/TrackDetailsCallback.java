/*
 * Callback that sets the Audio164790's track info title and description from the AudioItem, copies
 * artist, album and year from the received details, refreshes the views, hides the progress
 * indicator, removes dialog 3 and shows dialog 2.
 */
package com.pritarex.hawksounds;

final class TrackDetailsCallback implements TrackInfoCallback {
    final Audio164790 audio;
    final AudioItem item;

    TrackDetailsCallback(Audio164790 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // and only title and description filled.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.hideProgressIndicator();
        audio.showDialog(2);
    }
}
