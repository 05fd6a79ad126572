/*
 * Checks how Settings turns a live lag or an archive start into a playback position in epoch
 * seconds, and how clampTimeshift bounds a seek offset. setUp pins Robolectric's wall clock at NOW
 * before the settings are built, so every expected value can be written relative to NOW. The first
 * test then advances the shadow clock so that uptime moves and the archive position moves with it.
 */
package tv.iptv.config;

import static org.junit.Assert.*;

import android.os.SystemClock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import tv.iptv.proxy.DeviceUtils;

// Instrumenting tv.iptv.proxy puts the server time of DeviceUtils on Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tv.iptv.proxy")
public class SettingsTimeshiftTest {

    /**
     * Epoch seconds; setUp multiplies by 1000 because the clock is set in milliseconds.
     */
    private static final long NOW = 1750000000L;
    private ApplicationConfiguration.Settings s;

    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(NOW * 1000);
        s = new ApplicationConfiguration().getSettings();
    }

    @Test
    public void positionFollowsLiveLagAndArchivePlay() {
        // Live, 90 s behind.
        s.startTime = 90000;
        // startTime is in milliseconds, so 90000 moves the position 90 s back from NOW.
        assertEquals(NOW - 90, s.getTimeshiftPosition());
        // Archive from two hours ago, playing since now: it runs with the clock.
        s.timeshiftStart = NOW - 7200;
        assertEquals(NOW - 7200, s.getTimeshiftPosition());
        s.pauseStart = DeviceUtils.getUptimeSeconds();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        // pauseStart was taken from uptime seconds, and 40 s of uptime later the position has run
        // on by the same 40 s.
        assertEquals(NOW - 7200 + 40, s.getTimeshiftPosition());
    }

    @Test
    public void archiveSeekIsClampedBetweenArchiveStartAndNow() {
        s.timeshiftStart = NOW - 7200;
        s.timeshiftOffset = 9000;
        s.clampTimeshift(24, 0);
        // With the archive starting at NOW - 7200, an offset of 9000 would pass NOW, so it is cut
        // back to 7200.
        assertEquals(7200, s.timeshiftOffset);
        s.timeshiftOffset = 9000;
        s.clampTimeshift(24, -60);
        // A second argument of -60 lowers that upper bound by 60 s, from 7200 to 7140.
        assertEquals(7140, s.timeshiftOffset);
        s.timeshiftOffset = -30 * 3600;
        s.clampTimeshift(24, -60);
        // The lower bound is 24 hours back, measured from the archive start and moved by the same
        // -60: -86400 + 7200 - 60 = -79260.
        assertEquals(-24 * 3600 + 7200 - 60, s.timeshiftOffset);
        s.timeshiftOffset = -3600;
        s.clampTimeshift(24, 0);
        assertEquals(-3600, s.timeshiftOffset);
    }

    @Test
    public void liveSeekCannotPassTheLiveEdge() {
        s.startTime = 600000;
        s.timeshiftOffset = 900;
        s.clampTimeshift(24, 0);
        // With a 600 s lag (600000 ms), an offset of 900 is cut to 600, which is exactly the live
        // edge.
        assertEquals(600, s.timeshiftOffset);
        s.timeshiftOffset = 300;
        s.clampTimeshift(24, 0);
        assertEquals(300, s.timeshiftOffset);
    }
}
