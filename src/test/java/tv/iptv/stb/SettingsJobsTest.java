/*
 * Tests the settings screen end to end; every test reaches the SettingsFragment's private views by
 * reflection after opening Settings from the main menu. The tests check several behaviours.
 * Spinner and button actions send settings_set requests whose values the server account keeps and
 * returns at the next login. A parental code change reports either success or the server's
 * refusal. Local choices survive a simulated restart of the application. The speed test shows a
 * rate consistent with its download time. Updates are downloaded and handed to the package
 * installer either when the version file names a newer version or when the update button is
 * pressed.
 */
package tv.iptv.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ott.iptv_ca2.stb.R;

/** The settings screen: stream settings on the server, parental code, saved choices, speed test, update. */
public class SettingsJobsTest extends JobTest {

    /** Logs in as demo and opens Settings from the main menu (carousel page 2). */
    private SettingsFragment openSettings() throws Exception {
        logIn("demo", "demo123");
        // Settings sits one DPAD_RIGHT along the carousel from the item that has focus after
        // login.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(ScreenType.SP_SETTINGS, activity.screen);
        // The field is looked up on iptvTVSTB.class, so it is found whatever the runtime class is.
        Field f = iptvTVSTB.class.getDeclaredField("settingsFragment");
        f.setAccessible(true);
        return (SettingsFragment) f.get(activity);
    }

    private void page(SettingsFragment s, int page) throws InterruptedException {
        // settle lets the page change take effect before the test touches that page's spinners.
        s.settingsPager.setCurrentItem(page);
        settle();
    }

    private Intent awaitInstaller(Application app) throws InterruptedException {
        // peek leaves the intent in place while waiting; get then consumes it, so the next call
        // waits for a new one.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void streamSettingIsSentAndReturnedAtNextLogin() throws Exception {
        SettingsFragment s = openSettings();
        assertEquals("0", s.timeshiftSpinner.getSelectedItem());
        server.clearRequests();
        // One selection change leads to five settings_set requests, one of them timeshift=2.
        // Afterwards the account also holds the caching and stream-server values.
        s.timeshiftSpinner.setSelection(2);
        await(() -> server.requests("settings_set").size() == 5);
        assertTrue(server.requests("settings_set").stream()
                .anyMatch(p -> "timeshift".equals(p.get("var")) && "2".equals(p.get("val"))));
        assertEquals("2", server.account("demo").setting("timeshift"));
        assertEquals("3000", server.account("demo").setting("http_caching"));
        assertEquals("10.0.0.1", server.account("demo").setting("stream_server"));

        // Changing account returns to the login screen; after logging in again, the spinner shows
        // 2, taken from the account.
        s.accountChangeButton.performClick();
        settle();
        assertEquals(ScreenType.SP_LOGIN, activity.screen);
        s = openSettings();
        assertEquals("2", s.timeshiftSpinner.getSelectedItem());
    }

    @Test
    public void parentalCodeChange() throws Exception {
        SettingsFragment s = openSettings();
        // Two tries in order: the first changes 1234 to 5678, the second gives a wrong old code.
        String[][] tries = {{"1234", "5678", "5678"}, {"1111", "2222", "2222"}};
        for (String[] codes : tries) {
            // Resetting makes await wait for this try's toast rather than the previous one.
            ShadowToast.reset();
            s.parentalCodeButton.performClick();
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edOldCode)).setText(codes[0]);
            ((EditText) dialog.findViewById(R.id.edNewCode)).setText(codes[1]);
            ((EditText) dialog.findViewById(R.id.edCNewCode)).setText(codes[2]);
            dialog.findViewById(R.id.btnOKButton).performClick();
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            // The last settings_set is this dialog's pcode request, carrying all three fields.
            Map<String, String> sent = server.requests("settings_set").get(server.requests("settings_set").size() - 1);
            assertEquals("pcode", sent.get("var"));
            assertEquals(codes[0], sent.get("old_code"));
            assertEquals(codes[1], sent.get("new_code"));
            assertEquals(codes[2], sent.get("confirm_code"));
            // The code is 5678 after both tries, because the refused second change leaves it as
            // the first one set it.
            assertEquals("5678", server.account("demo").pcode);
            // codes == tries[0] compares references, which picks out the first iteration.
            assertEquals(codes == tries[0] ? activity.getString(R.string.strParentalCodeChanged) : "Wrong parental code",
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void choicesAreKeptAcrossRestart() throws Exception {
        SettingsFragment s = openSettings();
        s.urlSpinner.setSelection(1);
        // The player choice sits on page 1; density, sleep timeout and language on page 2; the
        // remote-key toggle on page 3.
        page(s, 1);
        s.playerSpinner.setSelection(1);
        page(s, 2);
        s.densitySpinner.setSelection(5);
        s.sleepTimeoutSpinner.setSelection(1);
        s.langSpinner.setSelection(1);
        page(s, 3);
        boolean rcNum = s.rcNumToggle.isChecked();
        s.rcNumToggle.performClick();
        settle();
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(ScreenType.SP_MAIN, activity.screen);

        // A new process: the in-memory choices are gone, the application starts again.
        controller.pause().stop().destroy();
        // Overwriting the shared settings simulates a new process. XOR 1 flips bit 0 of rcOptions
        // back, undoing the toggle in memory, so the values checked below can only come from what
        // was saved.
        settings.urlType = settings.playerType = settings.language = 0;
        settings.density = 1f;
        settings.sleepTimeout = 7200;
        settings.rcOptions ^= 1;
        // Running the application's onCreate again reloads the saved choices before a fresh
        // activity is built.
        activity.getApplication().onCreate();
        controller = Robolectric.buildActivity(iptvTVSTB.class).setup();
        activity = controller.get();
        settle();

        assertEquals(1, settings.urlType);
        assertEquals(1, settings.playerType);
        // Worked pairs from the spinners: density position 5 gives 1.2, and sleep-timeout position
        // 1 gives 3600 s.
        assertEquals(1.2f, settings.density, 0.001f);
        assertEquals(3600, settings.sleepTimeout);
        assertEquals(1, settings.language);
        assertEquals(!rcNum, (settings.rcOptions & 1) != 0);
        s = openSettings();
        assertEquals(1, s.urlSpinner.getSelectedItemPosition());
        assertEquals(1, s.playerSpinner.getSelectedItemPosition());
        assertEquals(5, s.densitySpinner.getSelectedItemPosition());
        assertEquals(1, s.sleepTimeoutSpinner.getSelectedItemPosition());
        assertEquals(1, s.langSpinner.getSelectedItemPosition());
        assertEquals(!rcNum, s.rcNumToggle.isChecked());
    }

    @Test
    public void accountChangeOpensLogin() throws Exception {
        SettingsFragment s = openSettings();
        // requestFocus succeeds because JobTest turned touch mode off, so ENTER acts on this
        // button.
        assertTrue(s.accountChangeButton.requestFocus());
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(ScreenType.SP_LOGIN, activity.screen);
    }

    @Test
    public void speedTestShowsRateFromBytes() throws Exception {
        SettingsFragment s = openSettings();
        page(s, 4);
        // Wall time from the click until the button is enabled again bounds the download time.
        long start = System.nanoTime();
        s.speedTestButton.performClick();
        await(() -> s.speedTestButton.isEnabled());
        double seconds = (System.nanoTime() - start) / 1e9;
        assertEquals(1, server.requests("/speedtest/100MB.bin").size());
        // The rate has two decimals and either decimal separator, as the locale formats it.
        Matcher m = Pattern.compile("([0-9]+[.,][0-9]{2}) (Mbps|Kbps)").matcher(s.speedTestButton.getText());
        assertTrue(s.speedTestButton.getText().toString(), m.matches());
        // Kbps values are divided by 1024 to compare in Mbps. Worked example: if 0.5 s passed, the
        // rate shown must be at least 16 Mbps.
        double mbits = Double.parseDouble(m.group(1).replace(',', '.')) / (m.group(2).equals("Kbps") ? 1024 : 1);
        // 1 MiB downloaded within the measured time: the rate is at least 8 Mbit over that time.
        assertTrue(mbits >= 8 / seconds);
    }

    @Test
    public void updateIsDownloadedWhenNewer() throws Exception {
        Application app = activity.getApplication();
        // At start (autoUpdate on) the version file names a newer version: the apk is fetched and installed.
        Intent installer = awaitInstaller(app);
        assertEquals(1, server.requests("/gen_stb.version").size());
        assertEquals(1, server.requests("/gen_stb.apk").size());
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The intent's data path is the downloaded file; opening it as a zip checks that it is a
        // readable archive holding assets/update.bin.
        assertNotNull(new ZipFile(installer.getData().getPath()).getEntry("assets/update.bin"));

        // A version file that is not newer: nothing is downloaded.
        server.setUpdateVersion("1");
        // With version 1 named, a fresh activity checks the version again but downloads nothing
        // and starts no installer.
        controller.pause().stop().destroy();
        server.clearRequests();
        controller = Robolectric.buildActivity(iptvTVSTB.class).setup();
        activity = controller.get();
        // Waits for the version fetch, then settles so that any download would already have begun.
        await(() -> server.requests("/gen_stb.version").size() == 1);
        settle();
        assertTrue(server.requests("/gen_stb.apk").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The update button downloads all the same.
        SettingsFragment s = openSettings();
        s.updateButton.performClick();
        // The button is disabled at once and enabled again once the download ends; this file is
        // saved as gen_update.apk.
        assertFalse(s.updateButton.isEnabled());
        installer = awaitInstaller(app);
        assertEquals(1, server.requests("/gen_stb.apk").size());
        assertTrue(installer.getData().getPath().endsWith("/gen_update.apk"));
        await(() -> s.updateButton.isEnabled());
    }
}
