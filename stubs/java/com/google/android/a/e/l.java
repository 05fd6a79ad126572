package com.google.android.a.e;

/** Stand-in for the old ExoPlayer 1.x chunk parser given to the DASH chunk source (shortened name); type only. */
public class l {
}
