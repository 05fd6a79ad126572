package com.google.android.a;

/** Stand-in for the old ExoPlayer 1.x placeholder renderer (shortened name): it has no source. */
public class g_2 extends z {

    public g_2() {
        super(null);
    }
}
