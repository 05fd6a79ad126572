package com.google.android.a;

/** Stand-in for the old ExoPlayer 1.x media format (shortened name); a(...) makes a text format. */
public class s {

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final long durationUs;
    public final String language;

    private s(String trackId, String mimeType, int bitrate, long durationUs, String language) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.durationUs = durationUs;
        this.language = language;
    }

    public static s a(String trackId, String mimeType, int bitrate, long durationUs, String language) {
        return new s(trackId, mimeType, bitrate, durationUs, language);
    }
}
