package com.google.android.a;

/** Stand-in for the old ExoPlayer 1.x playback exception (shortened name): wraps a load error. */
public class h_2 extends Exception {

    public h_2(Throwable cause) {
        super(cause);
    }
}
