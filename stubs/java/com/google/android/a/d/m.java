package com.google.android.a.d;

import com.google.android.a.i.l;
import com.google.android.a.s;

/** Stand-in for the old ExoPlayer 1.x track output (shortened name): where an extractor puts a track. */
public interface m {
    /** The track's format. */
    void a(s format);
    /** Sample data: takes length bytes from data, advancing its position past them. */
    void a(l data, int length);
    /** Ends a sample of size bytes (ending offset bytes before the data last given) at timeUs. */
    void a(long timeUs, int flags, int size, int offset, byte[] encryptionKey);
}
