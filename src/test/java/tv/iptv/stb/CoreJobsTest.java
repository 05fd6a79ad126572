/*
 * Drives the launcher activity end to end with key presses against a test server. Each job is
 * checked by the requests the server records and by the screen, views and player the activity ends
 * on. A restart is played out as pausing, stopping and destroying the activity, running the
 * application's onCreate again and building a new activity. Tests change the default zone, the
 * login.region property and settings.rcOptions, so resetConfiguration restores these after each
 * test and then calls rebuildChannelGroups.
 */
package tv.iptv.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import ott.iptv_ca2.stb.R;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.config.Defaults;

/** The core jobs of the launcher activity: start-up, log in, menu, channel list, watching, messages, sleep. */
public class CoreJobsTest extends JobTest {

    /**
     * Captured when the test instance is built, before any test changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void resetConfiguration() {
        TimeZone.setDefault(zone);
        // Removed so the region read from the properties file is not sent in the logins of later
        // tests.
        System.getProperties().remove("login.region");
        // Put back because startUpReadsPropertiesPreferencesAndRcRules sets rcOptions to 1 through
        // the preferences.
        settings.rcOptions = Defaults.defaultRcOptions;
        ApplicationConfiguration.getInstance().rebuildChannelGroups();
    }

    @Test
    public void startUpReadsPropertiesPreferencesAndRcRules() throws Exception {
        File dir = new File(ApplicationConfiguration.getInstance().getStorageDir());
        dir.mkdirs();
        // The properties file in the storage directory ends up both as a system property and as
        // the region parameter of the login request.
        try (FileWriter out = new FileWriter(new File(dir, "ottstbtvca2.properties"))) {
            out.write("login.region=north\n");
        }
        // The box stops (saving its settings), then starts again: the application's start-up, then the activity.
        controller.pause().stop().destroy();
        // Written after destroy, so the next start-up reads these values rather than the ones the
        // stopping box saved.
        activity.getSharedPreferences("IPTV", 0).edit().putInt("rcOptions", 1).putInt("sleep_timeout", 3600)
                .putBoolean("use_proxy", false).commit();
        RuntimeEnvironment.getApplication().onCreate();
        controller = Robolectric.buildActivity(iptvTVSTB.class).setup();
        activity = controller.get();
        settle();

        assertEquals("north", System.getProperty("login.region"));
        logIn("demo", "demo123");
        assertEquals("north", server.requests("login").get(0).get("region"));
        // The sleep_timeout preference reaches the settings in seconds.
        assertEquals(3600, settings.sleepTimeout);
        key(KeyEvent.KEYCODE_ENTER);
        // Channel 2 plays; with rcOptions bit 1 the digit 2 acts as CHANNEL_UP (a digit would pick number 2).
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_ENTER);
        await(() -> activity.player != null);
        assertEquals(server.url() + "/stream/2", activity.playingUrl);
        key(KeyEvent.KEYCODE_2);
        await(() -> (server.url() + "/stream/3").equals(activity.playingUrl));
        // Exactly two get_url requests: one for channel 2 and one for channel 3 after the digit.
        assertEquals(2, server.requests("get_url").size());
    }

    @Test
    public void lastChannelPlaysAgainAfterRestart() throws Exception {
        logIn("demo", "demo123");
        key(KeyEvent.KEYCODE_ENTER);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_ENTER);
        await(() -> activity.player != null);
        // A minute back: the archive plays from there.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_ENTER);
        // timeshiftStart turns positive once archive playback has begun.
        await(() -> settings.timeshiftStart > 0);
        // The second get_url request is the archive one, and its gmt is the point being played.
        long gmt = Long.parseLong(server.requests("get_url").get(1).get("gmt"));
        // The box stops and starts again.
        controller.pause().stop().destroy();
        RuntimeEnvironment.getApplication().onCreate();
        controller = Robolectric.buildActivity(iptvTVSTB.class).setup();
        activity = controller.get();
        settle();
        logIn("demo", "demo123");
        await(() -> server.requests("get_url").size() == 3);
        assertEquals("2", server.requests("get_url").get(2).get("cid"));
        // With no key pressed after logging in, the third request resumes channel 2 at that saved
        // gmt plus 2.
        assertEquals(String.valueOf(gmt + 2), server.requests("get_url").get(2).get("gmt"));
        // The TV screen opens on the resumed channel.
        key(KeyEvent.KEYCODE_ENTER);
        ListView channels = (ListView) activity.findViewById(R.id.tvChannelsListView);
        // The list's selection is placed on the resumed channel's row.
        assertEquals(activity.getChannelListAdapter().positionOfChannel(2), channels.getSelectedItemPosition());
    }

    @Test
    public void logInChecksCredentials() throws Exception {
        EditText login = (EditText) activity.findViewById(R.id.loginEdit);
        EditText password = (EditText) activity.findViewById(R.id.passwordEdit);
        // An empty field takes the focus and nothing is sent.
        password.setText("x");
        password.requestFocus();
        // ENTER with an empty login moves the focus to the login field; below, an empty password
        // moves it to the password field.
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(login.isFocused());
        login.setText("demo");
        password.setText("");
        login.requestFocus();
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(password.isFocused());
        assertTrue(server.requests("login").isEmpty());

        password.setText("wrong");
        key(KeyEvent.KEYCODE_ENTER);
        // Index 1 of the error texts is the toast expected for a wrong password, and the activity
        // stays on the login screen.
        String error = activity.getResources().getStringArray(R.array.errors)[1];
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wrong", server.requests("login").get(0).get("pass"));
        assertEquals(ScreenType.SP_LOGIN, activity.screen);

        logIn("demo", "demo123");
        assertTrue(activity.findViewById(R.id.mainButtonsCarousel).isShown());
    }

    @Test
    public void mainMenuOpensEachScreenAndBack() throws Exception {
        logIn("demo", "demo123");
        TextView title = (TextView) activity.findViewById(R.id.mainButtonText);
        assertEquals(activity.getString(R.string.strTVButton), title.getText().toString());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(activity.getString(R.string.strVODButton), title.getText().toString());
        openAndLeave(ScreenType.SP_VOD, 1);
        // Starting from VOD, two steps right pass TV and reach Settings, so the carousel runs VOD,
        // TV, Settings.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(activity.getString(R.string.strSettingsButton), title.getText().toString());
        openAndLeave(ScreenType.SP_SETTINGS, 1);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(activity.getString(R.string.strTVButton), title.getText().toString());
        // On TV the first BACK hides the lists, the second leaves.
        openAndLeave(ScreenType.SP_TV, 2);
    }

    /**
     * Opens the highlighted screen with ENTER, then checks that the only visible child of the
     * fragment container is the one whose index equals the screen type's ordinal, so the
     * container's children must be in ScreenType order. It then presses BACK the given number of
     * times and expects the main menu again.
     */
    private void openAndLeave(ScreenType type, int backs) throws Exception {
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(type, activity.screen);
        for (int i = 0; i < ScreenType.values().length; i++)
            assertEquals(i == type.ordinal(), ((ViewGroup) activity.findViewById(R.id.fragmentContainer)).getChildAt(i).isShown());
        for (int i = 0; i < backs; i++)
            key(KeyEvent.KEYCODE_BACK);
        assertEquals(ScreenType.SP_MAIN, activity.screen);
        assertTrue(activity.findViewById(R.id.mainButtonsCarousel).isShown());
    }

    @Test
    public void channelListShowsCurrentProgrammesAndLogos() throws Exception {
        // Local time 10:00, so channel 3 (two hours behind, at 8:00) is in its programme's last hour and
        // channel_list's programme of it ends before the list is shown: epg_current asks for it alone.
        long now = System.currentTimeMillis() / 1000;
        // Picks the UTC offset that makes local time 10:00, rounded down to whole minutes and kept
        // within plus or minus 12 hours. Example: at 50000 s into the UTC day, 36000 - 50000 +
        // 43200 = 29200, which rounds to 29160, and 29160 - 43200 = -14040 (-3:54), so local time
        // is 9:59:20.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) Math.floorMod(36000 - now % 86400 + 43200, 86400) / 60 * 60 - 43200)));
        // Logos cached by an earlier test are fetched again.
        ImageLoader.getInstance().clearMemoryCache();
        // Both caches are cleared so that the logo requests below reach the server.
        ImageLoader.getInstance().clearDiskCache();
        logIn("demo", "demo123");
        key(KeyEvent.KEYCODE_ENTER);
        await(() -> !server.requests("epg_current").isEmpty() && !server.requests("/img/ico/3.png").isEmpty());
        // Only channel 3 is asked for again.
        assertEquals("3", server.requests("epg_current").get(0).get("cids"));
        assertFalse(server.requests("/img/ico/1.png").isEmpty());
        ListView channels = (ListView) activity.findViewById(R.id.tvChannelsListView);
        assertEquals("1 First Channel Daily Series", rowText(channels.getChildAt(1)));
        assertEquals("3 Sport Live Fitness", rowText(channels.getChildAt(3)));
    }

    private static String rowText(View row) {
        // Joins the row's number, name and programme texts with single spaces.
        return ((TextView) row.findViewById(R.id.tvChannelNumber)).getText() + " " + ((TextView) row.findViewById(R.id.tvChannelName)).getText()
                + " " + ((TextView) row.findViewById(R.id.tvChannelProgramm)).getText();
    }

    @Test
    public void watchChannelThroughProxyOrDirect() throws Exception {
        logIn("demo", "demo123");
        key(KeyEvent.KEYCODE_ENTER);
        key(KeyEvent.KEYCODE_ENTER);
        await(() -> activity.player != null && !server.requests("/stream/1").isEmpty());
        assertEquals("1", server.requests("get_url").get(0).get("cid"));
        // The proxied URL has the proxy on loopback followed by /http/<server host:port>/stream/1;
        // the check below shows the player did not go to the server directly.
        assertTrue(activity.playingUrl.matches("http://127\\.0\\.0\\.1:\\d+/http/127\\.0\\.0\\.1:" + server.port() + "/stream/1"));
        assertFalse(activity.playingUrl.startsWith(server.url()));
        View lists = activity.findViewById(R.id.tvListsFrame);
        key(KeyEvent.KEYCODE_BACK);
        // BACK hides the lists but stays on the TV screen, and ENTER shows them again.
        assertFalse(lists.isShown());
        assertEquals(ScreenType.SP_TV, activity.screen);
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(lists.isShown());
        // The change takes effect on the next channel switch, which then plays the server's own
        // URL.
        settings.useProxy = false;
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        await(() -> (server.url() + "/stream/2").equals(activity.playingUrl) && !server.requests("/stream/2").isEmpty());
        assertEquals("2", server.requests("get_url").get(1).get("cid"));
    }

    @Test
    public void serverMessagesShownAndConfirmed() throws Exception {
        logIn("demo", "demo123");
        List<AlertDialog> dialogs = new ArrayList<>();
        await(() -> {
            // The list is rebuilt on each poll, and only dialogs of exactly the AlertDialog class
            // are counted.
            dialogs.clear();
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.getClass() == AlertDialog.class)
                    dialogs.add((AlertDialog) dialog);
            return dialogs.size() == 2;
        });
        Set<String> titles = new HashSet<>();
        for (AlertDialog dialog : dialogs) {
            ShadowAlertDialog shown = shadowOf(dialog);
            titles.add(shown.getTitle() + ": " + shown.getMessage());
            long t = SystemClock.uptimeMillis();
            // A down and up of ENTER confirms each dialog, and settle runs before the next one is
            // pressed.
            dialog.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
            dialog.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
            settle();
        }
        assertTrue(titles.contains("Welcome: Welcome to the service. New channels were added to the Music group."));
        assertTrue(titles.contains("Maintenance: Short maintenance on Sunday night; archive playback may pause."));
        // The server's account records both messages as read, after one confirm_message request
        // for each.
        await(() -> server.account("demo").readMessages.size() == 2);
        assertEquals(2, server.requests("confirm_message").size());
    }

    @Test
    public void sleepTimeoutStopsPlayback() throws Exception {
        // Seconds, as the 3590 s check below shows.
        settings.sleepTimeout = 3600;
        logIn("demo", "demo123");
        key(KeyEvent.KEYCODE_ENTER);
        key(KeyEvent.KEYCODE_ENTER);
        await(() -> activity.player != null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3590));
        settle();
        assertEquals(ScreenType.SP_TV, activity.screen);
        // 3590 s into a 3600 s timeout the channel still plays.
        assertTrue(activity.player != null);
        // Seconds without a key, counted on the uptime clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        settle();
        assertNull(activity.player);
        // At 3605 s the player is gone and the main menu is back.
        assertEquals(ScreenType.SP_MAIN, activity.screen);
    }
}
