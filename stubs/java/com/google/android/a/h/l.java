package com.google.android.a.h;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the old ExoPlayer 1.x URI data source (shortened name): opens the URI it is given
 * with URLConnection (HttpURLConnection for http), sending the user agent, and counts the bytes
 * read. It remembers the last URI opened.
 */
public class l {

    private final String userAgent;
    private final j bandwidthMeter;
    private final Map<String, String> requestProperties = new ConcurrentHashMap<String, String>();
    private volatile Uri uri;
    private volatile String contentType;
    private volatile long bytesRead;
    private volatile URLConnection connection;
    private volatile InputStream stream;
    private long openedAtMs;

    public l(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public l(Context context, j bandwidthMeter, String userAgent) {
        this.bandwidthMeter = bandwidthMeter;
        this.userAgent = userAgent;
    }

    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    /** Opens uri; returns the content length, -1 when not known. */
    public long open(Uri uri) throws IOException {
        this.uri = uri;
        bytesRead = 0;
        openedAtMs = SystemClock.elapsedRealtime();
        URLConnection connection = new URL(uri.toString()).openConnection();
        this.connection = connection;
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        for (Map.Entry<String, String> property : requestProperties.entrySet())
            connection.setRequestProperty(property.getKey(), property.getValue());
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " for " + uri);
        }
        stream = connection.getInputStream();
        contentType = connection.getContentType();
        return connection.getContentLengthLong();
    }

    /** Reads up to length bytes; -1 at the end of the stream. */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        InputStream in = stream;
        if (in == null)
            throw new IOException("not open");
        int read = in.read(buffer, offset, length);
        if (read > 0)
            bytesRead += read;
        return read;
    }

    public void close() {
        URLConnection connection = this.connection;
        InputStream in = stream;
        this.connection = null;
        stream = null;
        if (connection == null)
            return;
        if (bandwidthMeter != null)
            bandwidthMeter.transferEnded((int) (SystemClock.elapsedRealtime() - openedAtMs), bytesRead);
        // Disconnecting closes the socket, which also ends a read blocked on another thread.
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        } else if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The URI opened last (null before any). */
    public Uri getUri() {
        return uri;
    }

    /** Bytes read since the last open. */
    public long bytesRead() {
        return bytesRead;
    }

    /** Content type of the last opened stream. */
    public String contentType() {
        return contentType;
    }
}
