package com.google.android.a.g.a;

import com.google.android.a.i.l;

/** Stand-in for the old ExoPlayer 1.x EIA-608 parser (shortened name): only its SEI test. */
public final class e {

    /**
     * Whether an SEI payload carries EIA-608 captions by the ATSC A/53 rule: payload type 4, ITU-T
     * T.35 country code 0xB5, provider code 0x0031, user identifier "GA94", user data type code 3.
     * Looks at the bytes at the reader's position without consuming them.
     */
    public static boolean a(int payloadType, int payloadSize, l source) {
        if (payloadType != 4 || payloadSize < 8 || source.b() < 8)
            return false;
        byte[] d = source.data;
        int p = source.position;
        return (d[p] & 0xFF) == 0xB5
                && ((d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF)) == 0x0031
                && d[p + 3] == 'G' && d[p + 4] == 'A' && d[p + 5] == '9' && d[p + 6] == '4'
                && (d[p + 7] & 0xFF) == 3;
    }
}
