package com.google.android.a.i;

/** Stand-in for the old ExoPlayer 1.x assertions (shortened name). */
public final class b_2 {

    /** Throws IllegalStateException when the expression is false. */
    public static void b(boolean expression) {
        if (!expression)
            throw new IllegalStateException();
    }
}
