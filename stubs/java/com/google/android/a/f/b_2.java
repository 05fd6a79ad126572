package com.google.android.a.f;

/** Stand-in for the old ExoPlayer 1.x ID3 metadata parser (shortened name); type only. */
public class b_2 {
}
