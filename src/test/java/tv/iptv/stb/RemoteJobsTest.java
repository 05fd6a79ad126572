/*
 * Drives the TV screen with remote keys after logging in as demo against StubServer, and checks
 * both what the UI shows and which get_url, epg and stream requests reach the server. Helpers read
 * private fields by reflection, look up views by id, open the TV screen (openTv), or start
 * playback of channel 1 and then clear the request log (playFirst). The tests cover EPG day paging
 * with archive playback, numeric channel entry, the parental code prompt, timeshift seeking, pause
 * and resume, and the on-screen controls and info panel.
 */
package tv.iptv.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ott.iptv_ca2.stb.R;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.config.Defaults;
import tv.iptv.proxy.DeviceUtils;

/** Remote-control jobs of the TV screen (issue 7): EPG days and archive, channel number, parental code, seek, pause, on-screen controls. */
public class RemoteJobsTest extends JobTest {

    @After
    public void forgetCode() {
        // ApplicationConfiguration is shared, so a parental code set in one test would otherwise
        // be in force in the next.
        ApplicationConfiguration.getInstance().setParentalCode(null);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so a field
     * declared higher up fails with AssertionError, as does any other reflection error.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private TvFragment tv() {
        return (TvFragment) field(activity, "tvFragment");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<Map<String, String>> getUrls() {
        return server.requests("get_url");
    }

    /** Logs in as demo and opens the TV screen with its channel list. */
    private void openTv() throws Exception {
        // Digits act as digits with the default RC options (the rules are rebuilt at each screen switch).
        settings.rcOptions = Defaults.defaultRcOptions;
        logIn("demo", "demo123");
        // ENTER on the main menu opens the TV screen. Waiting also for an epg request means the
        // programmes for the channel list have been asked for.
        key(KeyEvent.KEYCODE_ENTER);
        await(() -> activity.screen == ScreenType.SP_TV && !server.requests("epg").isEmpty());
    }

    /** Plays the selected channel (1) and waits for its stream. */
    private void playFirst() throws Exception {
        openTv();
        key(KeyEvent.KEYCODE_ENTER);
        // Waits for both the chosen URL and the stream fetch itself. Clearing the log afterwards
        // makes getUrls().get(0) in the tests the first request made after this point.
        await(() -> activity.playingUrl != null && !server.requests("/stream/1").isEmpty());
        server.clearRequests();
    }

    private void digits(int... codes) throws InterruptedException {
        for (int code : codes)
            key(code);
    }

    @Test
    public void epgDaysAndArchivePlay() throws Exception {
        openTv();
        long today = DeviceUtils.getTodayStartSeconds();
        // Two DPAD_RIGHT presses move focus from the channel list to the EPG list.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(TvFragment.ListFocus.TVL_EPG, tv().getListFocus());
        server.clearRequests();
        key(KeyEvent.KEYCODE_PAGE_DOWN);
        // Adding 26 h lands inside tomorrow whether today lasts 23, 24 or 25 hours, so
        // getDayStartSeconds returns tomorrow's start.
        long tomorrow = DeviceUtils.getDayStartSeconds(today + 26 * 3600);
        await(() -> server.requests("epg").stream().anyMatch(p -> p.get("cid").equals("1") && p.get("dtime").equals(Long.toString(tomorrow))));
        assertTrue(text(R.id.tvEPGDate).endsWith(DeviceUtils.formatDate(tomorrow)));

        // Two PAGE_UP presses step back through today to yesterday.
        key(KeyEvent.KEYCODE_PAGE_UP);
        key(KeyEvent.KEYCODE_PAGE_UP);
        // Today's start minus 22 h falls inside yesterday for any day length from 23 to 25 hours.
        long yesterday = DeviceUtils.getDayStartSeconds(today - 22 * 3600);
        await(() -> server.requests("epg").stream().anyMatch(p -> p.get("dtime").equals(Long.toString(yesterday))));
        // The selection moves into yesterday's list once that list arrives.
        await(() -> tv().getSelectedProgram() != null && tv().getSelectedProgram().getStart() >= yesterday
                && tv().getSelectedProgram().getStart() < today);
        assertEquals("Yesterday, " + DeviceUtils.getDayOfWeekName(activity, yesterday) + ", " + DeviceUtils.formatDate(yesterday), text(R.id.tvEPGDate));

        // Yesterday's last programme of channel 1 lies in its 72-hour archive.
        long start = tv().getSelectedProgram().getStart();
        server.clearRequests();
        // ENTER on a past programme plays it from the archive. get_url carries its start as gmt,
        // the stream request repeats it, and the settings record channel 1 with that start.
        key(KeyEvent.KEYCODE_ENTER);
        await(() -> activity.playingUrl != null);
        assertEquals("1", getUrls().get(0).get("cid"));
        assertEquals(Long.toString(start), getUrls().get(0).get("gmt"));
        await(() -> !server.requests("/stream/1").isEmpty());
        assertEquals(Long.toString(start), server.requests("/stream/1").get(0).get("gmt"));
        assertEquals(1, settings.playingChannel);
        assertEquals(start, settings.timeshiftStart);
        // Playback time passes during the waits, so the position may run up to 2 s past start.
        assertTrue(Math.abs(settings.getTimeshiftPosition() - start) <= 2);
    }

    @Test
    public void channelNumber() throws Exception {
        openTv();
        server.clearRequests();
        // Each digit key adds to the number shown in channelNumFrame.
        digits(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0);
        assertTrue(shown(R.id.channelNumFrame));
        assertEquals("10", text(R.id.channelNumText));
        // ENTER commits the number at once and closes the frame; number 10 is expected to resolve
        // to channel id 4.
        key(KeyEvent.KEYCODE_ENTER);
        assertFalse(shown(R.id.channelNumFrame));
        await(() -> activity.playingUrl != null);
        assertEquals("4", getUrls().get(0).get("cid"));
        assertEquals(4, settings.playingChannel);

        // No channel has 99: after two seconds a message, nothing else played.
        server.clearRequests();
        // No ENTER this time. The wait for the message keeps advancing the looper clock, so the
        // pending number commits by itself: errors entry 8 appears, no get_url is made, and
        // channel 4 stays the one playing.
        digits(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        assertEquals("99", text(R.id.channelNumText));
        String[] errors = activity.getResources().getStringArray(R.array.errors);
        await(() -> errors[8].equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(R.id.channelNumFrame));
        assertTrue(getUrls().isEmpty());
        assertEquals(4, settings.playingChannel);
    }

    @Test
    public void parentalCode() throws Exception {
        openTv();
        server.clearRequests();
        String[] errors = activity.getResources().getStringArray(R.array.errors);
        // Night Film (number 11) is protected: an empty field counts the Cancel button down each
        // second and closes at 0. OK is pressed without the helper's settle, so no tick runs before
        // the button is read; each second from then holds one tick, whatever its phase.
        digits(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        assertTrue(shown(R.id.passwordLayout));
        assertEquals("Cancel (20)", text(R.id.pwdCancelButton));
        // Exactly one second of looper time runs one tick, turning 20 into 19.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Cancel (19)", text(R.id.pwdCancelButton));
        // The frame drawn after each tick moves Robolectric's clock on by a few ms, so the 19 ticks
        // left take a little more than 19 s; the button keeps the last count shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Cancel (0)", text(R.id.pwdCancelButton));
        // When the count reaches 0 the prompt closes, the screen returns to normal, and the
        // protected channel is never requested or played.
        assertEquals(TvFragment.ScreenState.TVFS_NORMAL, tv().getScreenState());
        assertFalse(shown(R.id.passwordLayout));
        assertTrue(getUrls().isEmpty());
        assertNull(activity.playingUrl);

        digits(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER);
        assertTrue(shown(R.id.passwordLayout));
        // A wrong code still reaches the server as protect_code on get_url; its refusal shows
        // errors entry 12 and nothing plays.
        digits(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER);
        await(() -> errors[12].equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0000", getUrls().get(0).get("protect_code"));
        assertNull(activity.playingUrl);

        server.clearRequests();
        // Retried with 1234, the get_url for channel id 5 carries that code, the stream for 5 is
        // fetched and the prompt closes.
        digits(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER);
        digits(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER);
        await(() -> !server.requests("/stream/5").isEmpty());
        assertEquals("5", getUrls().get(0).get("cid"));
        assertEquals("1234", getUrls().get(0).get("protect_code"));
        assertEquals(5, settings.playingChannel);
        assertFalse(shown(R.id.passwordLayout));
    }

    @Test
    public void timeshiftSeek() throws Exception {
        playFirst();
        // BACK hides the lists for full-screen playback, where DPAD_LEFT starts a seek.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(tv().isListsVisible());
        // Each DPAD_LEFT moves the pending offset one minute back, so two give -00:02:00.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(shown(R.id.seekFrame));
        assertEquals("-00:02:00", text(R.id.seekTimeText));
        // Live time is read before ENTER so the committed gmt can be checked against live - 120,
        // within 2 s.
        long live = DeviceUtils.getServerTimeSeconds();
        key(KeyEvent.KEYCODE_ENTER);
        await(() -> settings.timeshiftStart > 0);
        assertFalse(shown(R.id.seekFrame));
        long gmt = Long.parseLong(getUrls().get(0).get("gmt"));
        assertTrue(Math.abs(live - 120 - gmt) <= 2);
        assertEquals(gmt, settings.timeshiftStart);
        // After the commit, timeshiftStart holds the new position and the offset is back to 0.
        assertEquals(0, settings.timeshiftOffset);

        // Three seconds without a key commit a step forward.
        server.clearRequests();
        // A single step forward is left unconfirmed; await keeps advancing the looper until the
        // commit after three idle seconds happens.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("+00:01:00", text(R.id.seekTimeText));
        await(() -> settings.timeshiftStart > gmt);
        long moved = Long.parseLong(getUrls().get(0).get("gmt")) - gmt;
        // Worked example: the 60 s step plus the few seconds played while waiting for the commit
        // gives 60 to 66.
        assertTrue(moved >= 60 && moved <= 66);
        assertEquals(gmt + moved, settings.timeshiftStart);

        // BACK drops a seek.
        server.clearRequests();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // BACK cancels the pending one-minute step back. step(3500) outlasts the three-second
        // commit delay, yet still no get_url is sent.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.seekFrame));
        assertEquals(0, settings.timeshiftOffset);
        step(3500);
        assertTrue(getUrls().isEmpty());
    }

    @Test
    public void pauseAndResume() throws Exception {
        playFirst();
        // The activity's proxy keeps its own paused flag, which is checked along with the settings
        // flag and the overlay.
        Object proxy = field(activity, "proxy");
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        long pausedAt = settings.getTimeshiftPosition();
        assertTrue(settings.paused);
        assertFalse(((com.google.android.a.i_2) field(activity.player, "player")).b());
        assertTrue(shown(R.id.pauseLayout));
        assertTrue((Boolean) field(proxy, "paused"));
        // 1.5 s later the reported position has not moved, so a pause freezes the timeshift
        // position.
        step(1500);
        assertEquals(pausedAt, settings.getTimeshiftPosition());

        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(settings.paused);
        assertTrue(((com.google.android.a.i_2) field(activity.player, "player")).b());
        assertFalse(shown(R.id.pauseLayout));
        assertFalse((Boolean) field(proxy, "paused"));
        // Resuming continues from where playback stopped: the position is within 1 s of pausedAt
        // and trails server time by at least a second, rather than jumping to live.
        assertTrue(Math.abs(settings.getTimeshiftPosition() - pausedAt) <= 1);
        assertTrue(DeviceUtils.getServerTimeSeconds() - settings.getTimeshiftPosition() >= 1);
    }

    @Test
    public void onscreenControlsAndInfo() throws Exception {
        playFirst();
        key(KeyEvent.KEYCODE_BACK);
        // MENU in full screen opens the on-screen controls, where DPAD_UP and DPAD_DOWN switch to
        // channel 2 and back to 1.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(TvFragment.ScreenState.TVFS_ONSCREEN_CONTROLS, tv().getScreenState());
        assertTrue(shown(R.id.onscreenControlsFrame));
        key(KeyEvent.KEYCODE_DPAD_UP);
        await(() -> settings.playingChannel == 2);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> settings.playingChannel == 1);
        // The get_url order shows channel 2 was requested before 1; playFirst had already cleared
        // the log.
        assertEquals("2", getUrls().get(0).get("cid"));
        assertEquals("1", getUrls().get(1).get("cid"));
        // ENTER in the controls pauses playback; DPAD_RIGHT shows the info panel and a second
        // press hides it.
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(settings.paused);
        assertTrue(shown(R.id.pauseLayout));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(tv().isInfoVisible());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(tv().isInfoVisible());
        // BACK closes the controls and returns the screen to its normal state.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.onscreenControlsFrame));
        assertEquals(TvFragment.ScreenState.TVFS_NORMAL, tv().getScreenState());

        // INFO in full screen shows and hides the programme info.
        key(KeyEvent.KEYCODE_INFO);
        assertTrue(tv().isInfoVisible());
        // The panel shows channel 1's name and a non-empty description of its programme.
        assertEquals("First Channel", text(R.id.tviChannelName));
        assertFalse(text(R.id.tviProgDescription).isEmpty());
        key(KeyEvent.KEYCODE_INFO);
        assertFalse(tv().isInfoVisible());
    }
}
