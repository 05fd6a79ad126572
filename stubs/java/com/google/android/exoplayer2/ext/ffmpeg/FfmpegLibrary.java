package com.google.android.exoplayer2.ext.ffmpeg;

/** Stand-in for the ExoPlayer 2 FFmpeg extension's library check: no native FFmpeg on these machines. */
public final class FfmpegLibrary {

    public static boolean isAvailable() {
        return false;
    }
}
