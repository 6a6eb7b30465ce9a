package com.pritarex.hawksounds;

/**
 * The status of a live stream's server and the title of the song it plays. Local tracks only
 * fill the song title.
 */
final class TrackInfoResult {
    private static final TrackInfoResult EMPTY = new TrackInfoResult(0, 0, 0, 0, 0, 0, "");

    final int serverStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    TrackInfoResult(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * One shared instance, so callers can tell "no info" apart by identity.
     */
    static TrackInfoResult empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when there is no title.
     */
    String getSongTitle() {
        return songTitle;
    }
}
