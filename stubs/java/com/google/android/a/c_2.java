package com.google.android.a;

/** Stand-in for the old ExoPlayer 1.x codec counters (shortened name); type only. */
public class c_2 {
}
