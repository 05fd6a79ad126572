package com.google.android.a.a;

import android.content.Context;

/** Stand-in for the old ExoPlayer 1.x audio capabilities (shortened name); type only. */
public class a_2 {

    public static a_2 a(Context context) {
        return new a_2();
    }
}
