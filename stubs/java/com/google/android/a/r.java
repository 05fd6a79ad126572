package com.google.android.a;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

/**
 * Stand-in for the old ExoPlayer 1.x video renderer (shortened name); not a decoder: it holds the
 * sample source and keeps the surface the player hands it.
 */
public class r extends p {

    public interface a_2 {
        void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void a(int count, long elapsedMs);
        void a(Surface surface);
        void a(p.a_2 e);
        void a(MediaCodec.CryptoException e);
        void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);
    }

    /** The surface given last with message 1 (null once cleared). */
    public Surface surface;

    public r(Context context, SampleSource source, o codecSelector, int scalingMode,
            long allowedJoiningTimeMs, Handler handler, a_2 listener, int maxDroppedFrames) {
        super(source);
    }

    @Override
    protected void handleMessage(int what, Object message) {
        if (what == 1)
            surface = (Surface) message;
    }
}
