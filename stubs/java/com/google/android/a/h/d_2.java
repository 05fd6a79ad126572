package com.google.android.a.h;

/** Stand-in for the old ExoPlayer 1.x bandwidth meter interface (shortened name). */
public interface d_2 {

    interface a_2 {
        /** A transfer of bytes took elapsedMs, giving bitrate bits per second. */
        void a(int elapsedMs, long bytes, long bitrate);
    }
}
