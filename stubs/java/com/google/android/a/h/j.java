package com.google.android.a.h;

import android.os.Handler;

/**
 * Stand-in for the old ExoPlayer 1.x bandwidth meter (shortened name): the data sources tell it
 * each ended transfer, and it passes the sample on to its listener, if it has one.
 */
public class j implements d_2 {

    private final Handler handler;
    private final d_2.a_2 listener;

    public j() {
        this(null, null);
    }

    public j(Handler handler, d_2.a_2 listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void transferEnded(final int elapsedMs, final long bytes) {
        if (handler != null && listener != null && elapsedMs > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.a(elapsedMs, bytes, bytes * 8000 / elapsedMs);
                }
            });
        }
    }
}
