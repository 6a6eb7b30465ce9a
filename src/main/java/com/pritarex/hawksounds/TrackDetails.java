/*
 * Holds a track's artist, album and year as plain strings.
 */
package com.pritarex.hawksounds;

final class TrackDetails {
    String artist;
    String album;
    String year;
}
