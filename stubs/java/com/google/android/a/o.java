package com.google.android.a;

/** Stand-in for the old ExoPlayer 1.x codec selector (shortened name); type only, with the default a. */
public class o {

    public static final o a = new o();
}
