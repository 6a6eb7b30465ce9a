package com.pritarex.hawksounds;

/**
 * How tracks are played: streamed from their source, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
