/*
 * Tests ProgramCache against StubServer, using a real session and a Host activity that only
 * records each onEpgReady call. setUp logs in through ApiRequests, gives the host a single channel
 * 2 with a one-hour timeshift, and derives the day start and noon from DeviceUtils. The tests call
 * loadPrograms, getPrograms and evictStale, and age cached days by moving Robolectric's clock with
 * ShadowSystemClock. tearDown resets the shared settings fields and the session, since later tests
 * would see them.
 */
package tv.iptv.stb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.stream.JsonReader;

import ott.iptv_ca2.stb.R;
import stubserver.StubServer;
import tv.iptv.api.ApiRequests;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.model.Channel;
import tv.iptv.model.ChannelGroup;
import tv.iptv.model.Program;
import tv.iptv.model.UserSession;
import tv.iptv.parser.StreamInfoParser;
import tv.iptv.proxy.DeviceUtils;

// Instrumenting tv.iptv.proxy puts the server time of DeviceUtils on Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tv.iptv.proxy")
public class ProgramCacheTest {

    // The activity, recording what the cache hands it.
    public static class Host extends iptvTVSTB {
        /**
         * Each entry holds the four callback arguments in order: channel id, programme list and
         * the two start values.
         */
        final List<Object[]> ready = new ArrayList<Object[]>();

        @Override
        public void onEpgReady(int channelId, ArrayList<Program> programs, long start, long start2) {
            ready.add(new Object[] {channelId, programs, start, start2});
        }
    }

    private StubServer server;
    private Host host;
    private ProgramCache cache;
    private ApplicationConfiguration.Settings settings = ApplicationConfiguration.getInstance().getSettings();
    private long day, noon;

    @Before
    public void setUp() throws Exception {
        // Sets Robolectric's clock to real wall time; day and noon below are derived from that
        // clock through DeviceUtils.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = StubServer.start(0);
        server.setAppProperties();
        Map<String, String> auth = new HashMap<String, String>();
        auth.put("login", "demo");
        auth.put("pass", "demo123");
        // Logs in through the API directly and installs the parsed answer as the current session,
        // so the cache's EPG requests carry it without using the login screen.
        UserSession.setCurrent(StreamInfoParser.parse(new JsonReader(new InputStreamReader(
                ApiRequests.login(auth).getEntity().getContent(), "UTF-8"))));
        host = Robolectric.buildActivity(Host.class).setup().get();
        // Channel 2 runs one hour behind (timeshift 1).
        Channel channel = new Channel();
        channel.setId(2);
        channel.setTimeshift(1);
        ChannelGroup group = new ChannelGroup();
        group.setChannels(new ArrayList<Channel>(Arrays.asList(channel)));
        // Channel 2 is the only channel in the host's list; channel 3 is queried later to show
        // that an unknown id gives null.
        host.getChannelListAdapter().setGroups(Arrays.asList(group));
        cache = new ProgramCache(host);
        day = DeviceUtils.getTodayStartSeconds();
        noon = day + 12 * 3600;
    }

    @After
    public void tearDown() {
        settings.playingChannel = 0;
        settings.timeshiftStart = 0;
        UserSession.setCurrent(null);
        server.stop();
    }

    /**
     * Unlike JobTest.await, idle() only runs main-thread tasks that are already due and never
     * moves the looper clock, so expiry happens only through the explicit advanceBy calls; the
     * limit is 400 × 25 ms = 10 s.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aDayIsFetchedOnceServedFromCacheAndRefetchedWhenOld() throws Exception {
        // Two loads of the same day before any answer arrives: only one EPG request goes out, with
        // cid 2, and only one callback arrives.
        cache.loadPrograms(0x05000002, noon);
        cache.loadPrograms(2, noon + 60);
        await(() -> host.ready.size() == 1);
        List<Map<String, String>> sent = server.requests("epg");
        assertEquals(1, sent.size());
        assertEquals("2", sent.get(0).get("cid"));
        // Worked example: noon lies in the day starting at day, and channel 2's one-hour timeshift
        // moves the requested day start back 3600 s, so dtime is day - 3600.
        assertEquals(Long.toString(day - 3600), sent.get(0).get("dtime"));
        Object[] ready = host.ready.get(0);
        ArrayList<?> programs = (ArrayList<?>) ready[1];
        assertFalse(programs.isEmpty());
        // Both start values report the unshifted day start.
        assertArrayEquals(new Object[] {2, programs, day, day}, ready);
        // Any time within the cached day returns the very same list; a time two days on, or
        // another channel, finds nothing.
        assertSame(programs, cache.getPrograms(2, day + 20 * 3600));
        assertNull(cache.getPrograms(2, day + 2 * 86400));
        assertNull(cache.getPrograms(3, noon));

        // Loaded: handed over at once, no request.
        cache.loadPrograms(2, day);
        // No await here: a day already cached is handed to onEpgReady synchronously.
        assertEquals(2, host.ready.size());
        // Asked for again after 1900 s: its data is old, so it is fetched again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1900));
        // After 1900 s, this load and the eviction together bring two more callbacks and exactly
        // one new request.
        cache.loadPrograms(2, noon);
        cache.evictStale();
        await(() -> host.ready.size() == 4);
        assertEquals(2, server.requests("epg").size());
        // Not asked for during an hour: dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3600));
        // Another 3600 s pass with no load of that day, and evictStale removes it.
        cache.evictStale();
        assertNull(cache.getPrograms(2, noon));
    }

    @Test
    public void thePlayedDayIsKeptAndAFailedLoadIsAskedAgain() throws Exception {
        // The played position lies hours into the cached day.
        settings.playingChannel = 2;
        settings.timeshiftStart = noon;
        cache.loadPrograms(2, noon);
        await(() -> host.ready.size() == 1);
        // Two hours on, the day would count as old, but evictStale keeps it while playingChannel
        // and timeshiftStart point into it; once playingChannel is cleared, the next eviction
        // drops it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7200));
        cache.evictStale();
        assertNotNull(cache.getPrograms(2, noon));
        settings.playingChannel = 0;
        cache.evictStale();
        assertNull(cache.getPrograms(2, noon));

        // Without a session the server answers with an error: nothing is cached, and the day is
        // requested again next time.
        UserSession.setCurrent(null);
        // With no current session and an empty saved one, the server refuses with UNKNOWN_SESSION,
        // which appears as that entry of the errors array.
        UserSession.saveSession("", "");
        String refused = host.getResources().getStringArray(R.array.errors)[StubServer.UNKNOWN_SESSION];
        cache.loadPrograms(2, noon);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The refused load produces no callback.
        assertEquals(1, host.ready.size());
        cache.loadPrograms(2, noon);
        // Three requests: the first load, the refused one and this retry. A failure is not cached,
        // so the day is fetched again.
        await(() -> server.requests("epg").size() == 3);
    }
}
