package com.google.android.a.i;

/** Stand-in for the old ExoPlayer 1.x parsable byte array (shortened name): a reader over data[position..limit). */
public class l {

    public final byte[] data;
    public int position;
    public final int limit;

    public l(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /** Bytes left. */
    public int b() {
        return limit - position;
    }

    /** Reads one unsigned byte. */
    public int f() {
        return data[position++] & 0xFF;
    }

    /** Skips length bytes. */
    public void c(int length) {
        position += length;
    }

    /** Reads length bytes into target. */
    public void read(byte[] target, int offset, int length) {
        System.arraycopy(data, position, target, offset, length);
        position += length;
    }
}
