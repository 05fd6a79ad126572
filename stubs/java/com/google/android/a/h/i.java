package com.google.android.a.h;

/** Stand-in for the old ExoPlayer 1.x allocator (shortened name): only its allocation size. */
public class i {

    public final int size;

    public i(int size) {
        this.size = size;
    }
}
