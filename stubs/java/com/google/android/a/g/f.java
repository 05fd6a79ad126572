package com.google.android.a.g;

import java.util.List;

/** Stand-in for the old ExoPlayer 1.x text output (shortened name). */
public interface f {
    void a(List<a_2> cues);
}
