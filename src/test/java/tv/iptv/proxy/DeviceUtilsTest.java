/*
 * Checks DeviceUtils in three areas: day arithmetic in the default time zone, a server clock that
 * runs on from the last sync while the device clock is still unset, and the lookup of error texts
 * by code. Tests change the JVM default zone and Robolectric's clock, so restoreZone puts the zone
 * back after each test.
 */
package tv.iptv.proxy;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import ott.iptv_ca2.stb.R;
import tv.iptv.model.ApiError;

// Instrumenting tv.iptv.proxy puts DeviceUtils' System.currentTimeMillis on Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tv.iptv.proxy")
public class DeviceUtilsTest {

    /**
     * Captured when the test instance is built, before any test sets a zone.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void daysStartAtLocalMidnight() {
        ZoneId zone = ZoneId.of("America/New_York");
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        // 10 March 2024, a Sunday there, has 23 hours: clocks go forward at 2:00.
        long midnight = ZonedDateTime.of(2024, 3, 10, 0, 0, 0, 0, zone).toEpochSecond();
        long afternoon = ZonedDateTime.of(2024, 3, 10, 14, 30, 15, 0, zone).toEpochSecond();
        assertEquals(midnight, DeviceUtils.getDayStartSeconds(afternoon));
        // The day is 23 hours long, so one second before midnight + 23 h still belongs to it; a
        // fixed 24-hour day would get this boundary wrong.
        assertEquals(midnight, DeviceUtils.getDayStartSeconds(midnight + 23 * 3600 - 1));
        assertEquals(midnight + 23 * 3600, DeviceUtils.getDayStartSeconds(midnight + 23 * 3600));

        SystemClock.setCurrentTimeMillis(afternoon * 1000);
        assertEquals(midnight, DeviceUtils.getTodayStartSeconds());

        Context context = RuntimeEnvironment.getApplication();
        String[] days = context.getResources().getStringArray(R.array.dayOfWeeks);
        // Index 0 of dayOfWeeks names Sunday, and one second before Sunday's midnight falls on
        // Saturday, index 6.
        assertEquals(days[0], DeviceUtils.getDayOfWeekName(context, afternoon));
        assertEquals(days[6], DeviceUtils.getDayOfWeekName(context, midnight - 1));
    }

    @Test
    public void serverTimeRunsOnFromTheLastSyncUntilTheClockIsSet() {
        // A box without a clock (1970): the server's time plus the time elapsed since the sync.
        SystemClock.setCurrentTimeMillis(1000000000L);
        DeviceUtils.syncServerTime(1700000000L);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // 1700000000 s from the sync plus 30 s elapsed gives 1700000030000 ms; the seconds value
        // is the same time divided by 1000.
        assertEquals(1700000030000L, DeviceUtils.getServerTimeMillis());
        assertEquals(1700000030L, DeviceUtils.getServerTimeSeconds());
        // A set clock wins over the sync.
        SystemClock.setCurrentTimeMillis(1750000000000L);
        assertEquals(1750000000000L, DeviceUtils.getServerTimeMillis());
    }

    @Test
    public void errorTextsAreTakenByCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String[] texts = activity.getResources().getStringArray(R.array.errors);
        ApiError error = new ApiError();
        error.setCode(19);
        // The code is used directly as an index into the errors array.
        assertEquals(texts[19], DeviceUtils.getErrorMessage(error, activity));
        assertTrue(texts[19], texts[19].toLowerCase().contains("password"));
        error.setCode(0);
        assertEquals(texts[0], DeviceUtils.getErrorMessage(error, activity));
        // A null error or a null context gives an empty string rather than an exception.
        assertEquals("", DeviceUtils.getErrorMessage(null, activity));
        assertEquals("", DeviceUtils.getErrorMessage(error, null));
    }
}
