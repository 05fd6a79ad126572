package com.google.android.a.d;

import android.net.Uri;

import com.google.android.a.SampleSource;

/**
 * Stand-in for the old ExoPlayer 1.x extractor sample source (shortened name); not an extractor:
 * it reads the stream at its URI through its data source, in buffers of the allocator's size.
 */
public class h extends SampleSource {

    private final Uri uri;
    private final com.google.android.a.h.l dataSource;
    private final int bufferSize;

    public h(Uri uri, com.google.android.a.h.l dataSource, com.google.android.a.h.i allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.bufferSize = allocator.size;
    }

    @Override
    public com.google.android.a.h.l dataSource() {
        return dataSource;
    }

    @Override
    protected Uri streamUri() {
        return uri;
    }

    @Override
    protected int bufferSize() {
        return bufferSize;
    }
}
