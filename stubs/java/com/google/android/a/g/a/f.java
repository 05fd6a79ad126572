package com.google.android.a.g.a;

import android.os.Looper;

import com.google.android.a.SampleSource;
import com.google.android.a.x;

/** Stand-in for the old ExoPlayer 1.x EIA-608 caption renderer (shortened name); not a decoder: it holds the sample source. */
public class f extends x {

    public f(SampleSource source, com.google.android.a.g.f textOutput, Looper looper) {
        super(source);
    }
}
