package com.google.android.a.g;

/** Stand-in for the old ExoPlayer 1.x text cue (shortened name); type only. */
public class a_2 {
}
