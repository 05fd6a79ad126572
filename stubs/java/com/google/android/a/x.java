package com.google.android.a;

/** Stand-in for the old ExoPlayer 1.x sample-source renderer base (shortened name); not a decoder. */
public abstract class x extends z {

    protected x(SampleSource source) {
        super(source);
    }
}
