package com.google.android.a;

import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for the old ExoPlayer 1.x sample source type that d.h and e.j share (the project's code
 * never names it, so the name is free). Not an extractor: it reads its stream through its data
 * source on a background thread and tells the player when the stream opened (3), when the first
 * bytes arrived (4), when it ended (5) or failed (1).
 */
public abstract class SampleSource {

    interface Listener {
        /** Called on the loading thread. */
        void sourceState(SampleSource source, int state, IOException error);
    }

    private volatile Thread loading;

    /** The data source the stream is read through (it remembers the URI and the byte count). */
    public abstract com.google.android.a.h.l dataSource();

    protected abstract Uri streamUri() throws IOException;

    protected abstract int bufferSize();

    /** Duration in ms, -1 when not known. */
    public long durationMs() {
        return -1;
    }

    protected void loadFailed(IOException e) {
    }

    protected void loadEnded(long bytesLoaded) {
    }

    void start(final Listener listener) {
        Thread thread = new Thread("SampleSource") {
            @Override
            public void run() {
                load(this, listener);
            }
        };
        thread.setDaemon(true);
        loading = thread;
        thread.start();
    }

    void stop() {
        loading = null;
        dataSource().close();
    }

    private void load(Thread self, Listener listener) {
        com.google.android.a.h.l source = dataSource();
        try {
            source.open(streamUri());
            if (loading == self)
                listener.sourceState(this, 3, null);
            byte[] buffer = new byte[bufferSize()];
            boolean first = true;
            while (loading == self && source.read(buffer, 0, buffer.length) != -1) {
                if (first) {
                    first = false;
                    listener.sourceState(this, 4, null);
                }
            }
            if (loading == self) {
                loadEnded(source.bytesRead());
                listener.sourceState(this, 5, null);
            }
        } catch (IOException e) {
            if (loading == self) {
                loadFailed(e);
                listener.sourceState(this, 1, e);
            }
        } finally {
            if (loading == self || loading == null)
                source.close();
        }
    }
}
