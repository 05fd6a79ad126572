package com.google.android.a.e;

import android.net.Uri;
import android.os.Handler;

import com.google.android.a.SampleSource;
import com.google.android.a.f_2;

import java.io.IOException;

/**
 * Stand-in for the old ExoPlayer 1.x chunk sample source (shortened name); not a demuxer: it reads
 * its chunk source's stream and tells its listener, on its handler, of a load error or of the
 * bytes loaded at the end.
 */
public class j extends SampleSource {

    public interface a_2 extends com.google.android.a.b.d_2 {
    }

    private final c_2 chunkSource;
    private final int bufferSize;
    private final Handler handler;
    private final a_2 listener;
    private final int sourceId;

    public j(c_2 chunkSource, f_2 loadControl, int bufferSizeContribution, Handler handler, a_2 listener, int sourceId) {
        this.chunkSource = chunkSource;
        this.bufferSize = loadControl.allocator.size;
        this.handler = handler;
        this.listener = listener;
        this.sourceId = sourceId;
    }

    @Override
    public com.google.android.a.h.l dataSource() {
        return chunkSource.dataSource;
    }

    @Override
    protected Uri streamUri() throws IOException {
        return chunkSource.streamUri();
    }

    @Override
    protected int bufferSize() {
        return bufferSize;
    }

    @Override
    public long durationMs() {
        return chunkSource.manifest.durationMs;
    }

    @Override
    protected void loadFailed(final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(sourceId, e);
            }
        });
    }

    @Override
    protected void loadEnded(final long bytesLoaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.b(sourceId, bytesLoaded, durationMs());
            }
        });
    }
}
