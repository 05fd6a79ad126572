package com.google.android.a;

import android.media.MediaCodec;
import android.os.Handler;

import java.util.Map;

/**
 * Stand-in for the old ExoPlayer 1.x audio renderer (shortened name); not a decoder: it holds the
 * sample source, and the headers it is given go with that source's stream request.
 */
public class n extends p {

    public interface a_2 {
        void a(com.google.android.a.a.c_2.d_2 e);
        void a(com.google.android.a.a.c_2.f e);
        void a(p.a_2 e);
        void a(MediaCodec.CryptoException e);
        void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);
    }

    public n(SampleSource source, o codecSelector, Object drmSessionManager, boolean playClearSamplesWithoutKeys,
            Handler handler, a_2 listener, com.google.android.a.a.a_2 audioCapabilities, int streamType,
            Map<String, String> headers) {
        super(source);
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                source.dataSource().setRequestProperty(header.getKey(), header.getValue());
    }
}
