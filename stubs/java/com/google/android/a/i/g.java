package com.google.android.a.i;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the old ExoPlayer 1.x manifest fetcher (shortened name): a(looper, callback) fetches
 * the manifest URL through the data source on a background thread, parses it and calls back
 * a(manifest) or a(IOException) on the looper given.
 */
public class g<T> {

    public interface b_2<T> {
        void a(T manifest);
        void a(IOException e);
    }

    /** Turns the fetched bytes into a manifest (the project's code never names this type). */
    public interface Parser<T> {
        T parse(InputStream in) throws IOException;
    }

    private final String url;
    private final com.google.android.a.h.l dataSource;
    private final Parser<T> parser;

    public g(String url, com.google.android.a.h.l dataSource, Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void a(Looper looper, final b_2<T> callback) {
        final Handler handler = new Handler(looper);
        Thread thread = new Thread("ManifestFetcher") {
            @Override
            public void run() {
                T manifest = null;
                IOException error = null;
                try {
                    dataSource.open(Uri.parse(url));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = dataSource.read(buffer, 0, buffer.length)) != -1)
                        bytes.write(buffer, 0, read);
                    manifest = parser.parse(new ByteArrayInputStream(bytes.toByteArray()));
                } catch (IOException | RuntimeException e) {
                    error = e instanceof IOException ? (IOException) e : new IOException(e);
                } finally {
                    dataSource.close();
                }
                final T result = manifest;
                final IOException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null)
                            callback.a(failure);
                        else
                            callback.a(result);
                    }
                });
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
