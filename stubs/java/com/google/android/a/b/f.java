package com.google.android.a.b;

/** Stand-in for the old ExoPlayer 1.x chunk format (shortened name); type only. */
public class f {
}
