package com.google.android.a.e;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/** Stand-in for the old ExoPlayer 1.x DASH track selector (shortened name): a(Context) video, a() audio. */
public class b_2 {

    private final boolean audio;

    private b_2(boolean audio) {
        this.audio = audio;
    }

    public static b_2 a(Context context) {
        return new b_2(false);
    }

    public static b_2 a() {
        return new b_2(true);
    }

    List<String> select(h manifest) {
        if (!audio)
            return manifest.streams;
        return manifest instanceof e ? ((e) manifest).b : Collections.<String>emptyList();
    }
}
