/*
 * Runnable that fills an Audio164790's track info from an AudioItem's title and description alone,
 * blanks the artist, album, year and shoutcast fields, refreshes the views, removes dialog 3 and
 * shows dialog 2.
 */
package com.pritarex.hawksounds;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio164790 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio164790 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.hideProgressIndicator();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
