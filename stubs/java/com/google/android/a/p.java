package com.google.android.a;

/** Stand-in for the old ExoPlayer 1.x codec renderer base (shortened name) of r and n; not a decoder. */
public abstract class p extends z {

    /** Decoder start-up failure (type only: nothing decodes here). */
    public static class a_2 extends Exception {
    }

    /** The renderer's codec counters. */
    public final c_2 a = new c_2();

    protected p(SampleSource source) {
        super(source);
    }
}
