package com.google.android.a.f;

import android.os.Looper;

import com.google.android.a.SampleSource;
import com.google.android.a.z;

/** Stand-in for the old ExoPlayer 1.x metadata renderer (shortened name); not a decoder: it holds the sample source. */
public class d_2<T> extends z {

    public interface a_2<T> {
        void a(T metadata);
    }

    public d_2(SampleSource source, b_2 parser, a_2<T> listener, Looper looper) {
        super(source);
    }
}
