package com.google.android.a.g;

import android.os.Looper;

import com.google.android.a.SampleSource;
import com.google.android.a.x;

/** Stand-in for the old ExoPlayer 1.x text renderer (shortened name); not a decoder: it holds the sample source. */
public class g extends x {

    public g(SampleSource source, f textOutput, Looper looper) {
        super(source);
    }
}
