package com.google.android.a.e;

import java.util.List;

/**
 * Stand-in for the old ExoPlayer 1.x DASH manifest (shortened name), reduced to what the player
 * needs: the stream URLs of the video (or muxed) representations and the duration.
 */
public class h {

    /** Stream URLs, relative ones to be resolved against the manifest URL. */
    public final List<String> streams;
    /** mediaPresentationDuration in ms, -1 when the manifest has none (live). */
    public final long durationMs;

    public h(List<String> streams, long durationMs) {
        this.streams = streams;
        this.durationMs = durationMs;
    }
}
