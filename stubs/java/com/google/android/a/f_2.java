package com.google.android.a;

/** Stand-in for the old ExoPlayer 1.x load control (shortened name): holds the allocator. */
public class f_2 {

    public final com.google.android.a.h.i allocator;

    public f_2(com.google.android.a.h.i allocator) {
        this.allocator = allocator;
    }
}
