package com.google.android.a;

/**
 * Stand-in for the old ExoPlayer 1.x renderer base (shortened name); not a decoder: a renderer
 * holds the sample source the player starts, and takes the player's messages.
 */
public abstract class z {

    final SampleSource source;

    protected z(SampleSource source) {
        this.source = source;
    }

    /** A message sent through the player (1 = the video surface). */
    protected void handleMessage(int what, Object message) {
    }
}
