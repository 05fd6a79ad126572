package com.google.android.a.e;

import java.util.List;

/** Stand-in for the old ExoPlayer 1.x DASH manifest subtype (shortened name) that also has separate audio. */
public class e extends h {

    /** Stream URLs of the audio representations (empty when audio is muxed with the video). */
    public final List<String> b;

    public e(List<String> streams, List<String> audioStreams, long durationMs) {
        super(streams, durationMs);
        this.b = audioStreams;
    }
}
