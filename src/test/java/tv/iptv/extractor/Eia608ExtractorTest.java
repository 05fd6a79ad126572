/*
 * Builds an SEI NAL unit by hand, collects it in NalUnitTargetBuffer and passes the finished unit
 * to Eia608Extractor. It checks that only the caption payload, out of the unit's two payloads, is
 * written to the track, as a single sample at the given time. The unit reaches the buffer after a
 * unit of another type, and its bytes arrive in two appendData calls, so the buffer has to ignore
 * the first unit and join the pieces of the second.
 */
package tv.iptv.extractor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.google.android.a.d.m;
import com.google.android.a.i.l;
import com.google.android.a.s;

public class Eia608ExtractorTest {

    // A track output as the player host gives it: it keeps the format, the bytes and the samples.
    static class Track implements m {
        /**
         * Set by the extractor's constructor, as checked right after it is built.
         */
        s format;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        /**
         * Each entry holds time, flags, size and offset; the key argument is dropped.
         */
        List<long[]> samples = new ArrayList<long[]>();

        public void a(s format) {
            this.format = format;
        }

        public void a(l source, int length) {
            for (int i = 0; i < length; i++) data.write(source.f());
        }

        public void a(long timeUs, int flags, int size, int offset, byte[] key) {
            samples.add(new long[] {timeUs, flags, size, offset});
        }
    }

    /**
     * Truncates each int to a byte, so values such as 0xB5 need no casts at the call site.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void captionPayloadsOfAnSeiUnitReachTheTrack() {
        byte[] caption = bytes(0xB5, 0x00, 0x31, 'G', 'A', '9', '4', 0x03, 0xC1, 0xFF, 0xFC, 0x94, 0x20, 0xFF);
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        // SEI header, then an unregistered user data payload (type 5), then the caption payload
        // (type 4), the stop bit and the next unit's start code.
        nal.write(0x06);
        // Each SEI payload is a type byte, a size byte and that many bytes; a size of 3 covers the
        // bytes 7, 8 and 9 below.
        nal.write(5);
        nal.write(3);
        nal.write(7);
        nal.write(8);
        nal.write(9);
        nal.write(4);
        // The size byte is the caption's own length, 14, so the caption bytes end right before the
        // stop bit.
        nal.write(caption.length);
        nal.write(caption, 0, caption.length);
        nal.write(0x80);
        nal.write(0);
        nal.write(0);
        nal.write(1);
        byte[] in = nal.toByteArray();

        NalUnitTargetBuffer sei = new NalUnitTargetBuffer(6, 8);
        // A type 1 unit is not the type 6 target, so endFill returns false for it.
        sei.startFill(1);
        sei.appendData(bytes(0x65, 1, 2, 3), 0, 4);
        assertFalse(sei.endFill(0));
        sei.startFill(6);
        // The split at byte 5 makes the buffer join data that arrives in pieces.
        sei.appendData(in, 0, 5);
        sei.appendData(in, 5, in.length);
        // endFill(3) leaves out the last three bytes, the next unit's start code, which is why the
        // unit's last byte checked below is the 0x80 stop bit.
        assertTrue(sei.endFill(3));
        assertTrue(sei.isCompleted());
        byte[] unit = Arrays.copyOf(sei.dataBuffer, sei.position);
        // The kept unit begins with the 00 00 01 start code followed by the type byte 06.
        assertArrayEquals(bytes(0, 0, 1, 6), Arrays.copyOf(unit, 4));
        assertEquals(0x80, unit[unit.length - 1] & 0xFF);

        Track track = new Track();
        Eia608Extractor extractor = new Eia608Extractor(track);
        assertNotNull(track.format);
        l payloads = new l(unit, unit.length);
        payloads.c(4);
        extractor.consume(payloads, 120000L, true);

        assertArrayEquals(caption, track.data.toByteArray());
        assertEquals(1, track.samples.size());
        // The one sample is stamped 120000 with flags 1, and its size and offset cover exactly the
        // caption bytes written.
        assertArrayEquals(new long[] {120000L, 1, caption.length, 0}, track.samples.get(0));
        assertEquals(1, payloads.b());
    }
}
