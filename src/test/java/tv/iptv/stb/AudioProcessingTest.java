package tv.iptv.stb;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class AudioProcessingTest {

    private static byte[] pcm(short... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    private static short[] samples(ByteBuffer b) {
        b = b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        short[] s = new short[b.remaining() / 2];
        for (int i = 0; i < s.length; i++) s[i] = b.getShort();
        return s;
    }

    // The host's calls in order: configure, queue input, output, end of stream, ended.
    @Test
    public void downmixesSixChannelPcmWithGainControl() throws Exception {
        DownmixAudioProcessor p = new DownmixAudioProcessor();
        p.setDownmixEnabled(true);
        p.setNeedsMix(true);
        assertTrue(p.a(48000, 6, 2));
        assertTrue(p.a());
        assertEquals(2, p.b());
        assertEquals(48000, p.d());

        // Two frames of L, R, C, LFE, BL, BR behind 5 bytes of other data, in a buffer with array
        // offset 3 and position 2: every byte of a sample must be read past both.
        byte[] frames = pcm((short) 1000, (short) -1000, (short) 1000, (short) 0, (short) 0, (short) 0,
                (short) 300, (short) 400, (short) 0, (short) 200, (short) -100, (short) 500);
        byte[] backing = new byte[5 + frames.length];
        Arrays.fill(backing, (byte) 0x55);
        System.arraycopy(frames, 0, backing, 5, frames.length);
        ByteBuffer in = ByteBuffer.wrap(backing, 3, 2 + frames.length).slice();
        in.position(2);
        p.a(in);
        assertFalse(in.hasRemaining());
        assertFalse(p.g());
        p.e();
        assertFalse(p.g());

        // Stereo = side + back + 0.707 (C + LFE): (1707, -293) and (341, 1041). On this first,
        // quiet block the gain ramps from 1.0 to at most one step more (3277 / 65536) at the
        // last frame.
        assertArrayEquals(new short[] {1707, -293, (short) (341 * 68813 >> 16), (short) (1041 * 68813 >> 16)},
                samples(p.f()));
        assertTrue(p.g());
        assertEquals(0, p.f().remaining());

        // Only 16-bit PCM is handled; without downmix and gain the processor stays out of the way.
        try {
            p.a(48000, 6, 4);
            fail();
        } catch (com.google.android.exoplayer2.b.g.a_2 expected) {
        }
        p.i();
        p.setNeedsMix(false);
        assertFalse(p.a(48000, 2, 2));
        assertFalse(p.a());
    }

    @Test
    public void downmixSaturatesInsteadOfWrapping() throws Exception {
        DownmixAudioProcessor p = new DownmixAudioProcessor();
        p.setDownmixEnabled(true);
        p.a(44100, 6, 2);
        p.a(ByteBuffer.wrap(pcm((short) 30000, (short) -30000, (short) 30000, (short) 0, (short) 30000, (short) -30000)));
        assertArrayEquals(new short[] {32767, -32768}, samples(p.f()));
    }

    // The processor's own settings: at most 10x, peaks held under the ceiling of 32000.
    private static AutoGainController agc() {
        return new AutoGainController(10, 1, (short) 32000, (short) 28000, (short) 28000, (short) 500);
    }

    private static short[] block(short value, int count) {
        short[] s = new short[count];
        Arrays.fill(s, value);
        return s;
    }

    @Test
    public void gainKeepsPeaksUnderTheCeiling() {
        byte[] data = pcm(block((short) 32767, 8));
        agc().process(2, data, 0, data.length);
        // The gain that puts a 32767 peak at the ceiling is 32000 / 32767 (64000 in 16.16).
        assertArrayEquals(block((short) 31999, 8), samples(ByteBuffer.wrap(data)));
    }

    @Test
    public void gainRisesByStepsAndStopsAtItsMaximum() {
        AutoGainController g = agc();
        byte[] data = null;
        short[] last = null;
        for (int n = 1; n <= 200; n++) {
            data = pcm(block((short) 1000, 8));
            g.process(2, data, 0, data.length);
            short[] s = samples(ByteBuffer.wrap(data));
            // The gain moves at most 0.05 per block: 50 on a level of 1000, give or take rounding.
            int rise = s[7] - (last == null ? 1000 : last[7]);
            assertTrue("block " + n + " rose " + rise, rise >= 0 && rise <= 51);
            last = s;
        }
        // A quiet signal wants 28x, but the gain stops at 10x.
        assertArrayEquals(block((short) 10000, 8), last);
        // Silence has no peak to aim at and passes through unchanged.
        data = pcm(block((short) 0, 8));
        agc().process(2, data, 0, data.length);
        assertArrayEquals(block((short) 0, 8), samples(ByteBuffer.wrap(data)));
    }
}
