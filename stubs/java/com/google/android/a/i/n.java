package com.google.android.a.i;

import com.google.android.a.i_2;

/** Stand-in for the old ExoPlayer 1.x player control (shortened name): holds the player. */
public class n {

    public final i_2 player;

    public n(i_2 player) {
        this.player = player;
    }
}
