/*
 * Checks the play-order moves of Playlist at both ends under each repeat mode, with and without
 * shuffle, and the duration text from TimeFormat.formatMillis. A walk helper resets the index and
 * encodes a fixed run of moves as one string, so a single comparison covers each mode.
 */
package com.pritarex.hawksounds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the player and the screen rest on: play order at the ends, and the time text. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("key", "Three");
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, null, null, null);
        Playlist playlist = builder.build();
        // Repeat off: past the end returns false and stays on 2, previous from 0 returns false and
        // stays on 0. Both repeat modes wrap manual moves each way.
        assertEquals("0 2 f 2 f 0", walk(playlist, Playlist.RepeatMode.OFF));
        assertEquals("0 2 t 0 t 2", walk(playlist, Playlist.RepeatMode.ALL_TRACKS));
        assertEquals("0 2 t 0 t 2", walk(playlist, Playlist.RepeatMode.ONE_TRACK));
        // Repeat is still ONE_TRACK from the last walk, so a track ending keeps index 1.
        playlist.setCurrentIndex(1);
        playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Play order 2, 0, 1: the first track is 2 and the last is 1; repeat all wraps next to 2
        // and previous to 1.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals("2 1 f 1 f 2", walk(playlist, Playlist.RepeatMode.OFF));
        assertEquals("2 1 t 2 t 1", walk(playlist, Playlist.RepeatMode.ALL_TRACKS));
    }

    /**
     * From no track: next (the first in play order), next twice (the last), next past the end,
     * then previous from the first; each end move with what it returned.
     */
    private static String walk(Playlist playlist, Playlist.RepeatMode mode) {
        // Index -1 means no current track, so the first next lands on the first in play order.
        playlist.repeatMode = mode;
        playlist.setCurrentIndex(-1);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        int first = playlist.getCurrentIndex();
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        String walked = first + " " + playlist.getCurrentIndex();
        walked += playlist.moveToNext(Playlist.AdvanceReason.MANUAL) ? " t " : " f ";
        walked += playlist.getCurrentIndex();
        playlist.setCurrentIndex(first);
        walked += playlist.moveToPrevious() ? " t " : " f ";
        return walked + playlist.getCurrentIndex();
    }

    @Test
    public void formatMillisAcrossTheHour() {
        // Seconds are truncated, so 59999 gives "0:59"; an hour field appears from 3600000;
        // 36065000 is 10 h 1 min 5 s, "10:01:05".
        assertEquals("0:00", TimeFormat.formatMillis(0));
        assertEquals("0:59", TimeFormat.formatMillis(59999));
        assertEquals("59:59", TimeFormat.formatMillis(3599999));
        assertEquals("1:00:00", TimeFormat.formatMillis(3600000));
        assertEquals("10:01:05", TimeFormat.formatMillis(36065000));
    }
}
