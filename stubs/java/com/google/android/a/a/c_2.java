package com.google.android.a.a;

/** Stand-in for the old ExoPlayer 1.x audio track (shortened name): only its two error types. */
public class c_2 {

    /** Audio track start-up failure (type only). */
    public static class d_2 extends Exception {
    }

    /** Audio track write failure (type only). */
    public static class f extends Exception {
    }
}
