package com.google.android.exoplayer2.b;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Stand-in for the ExoPlayer 2 audio processor interface (shortened name) that DownmixAudioProcessor implements. */
public interface g {

    /** The empty buffer. */
    ByteBuffer a = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    /** The processor cannot handle the input format. */
    class a_2 extends Exception {
        public a_2(int sampleRateHz, int channelCount, int encoding) {
            super("Unhandled format: " + sampleRateHz + " Hz, " + channelCount + " channels in encoding " + encoding);
        }
    }

    /** Whether it is active. */
    boolean a();
    /** Configures for an input format; whether it must be flushed. */
    boolean a(int sampleRateHz, int channelCount, int encoding) throws a_2;
    /** Output channel count. */
    int b();
    /** Output encoding. */
    int c();
    /** Output sample rate. */
    int d();
    /** Queues input. */
    void a(ByteBuffer buffer);
    /** Queues the end of the input. */
    void e();
    /** Takes the output ready so far. */
    ByteBuffer f();
    /** Whether all output has been taken after the end of the input. */
    boolean g();
    /** Flushes. */
    void h();
    /** Resets to its unconfigured state. */
    void i();
}
