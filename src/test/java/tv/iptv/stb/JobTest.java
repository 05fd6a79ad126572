/*
 * Base class for screen-level tests. Before each test it starts StubServer, turns off touch mode,
 * builds and resumes the iptvTVSTB activity, and lets it settle. After each test it destroys the
 * activity, clears the static session and stops the server. Subclasses drive the app with key,
 * longKey and logIn, and wait with await or settle. All of these go through step, which moves real
 * time and the main looper's clock forward together, so that background threads and delayed
 * main-thread tasks both make progress.
 */
package tv.iptv.stb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import stubserver.StubServer;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.model.UserSession;

/**
 * The app as it joins itself (iptvApplication, iptvTVSTB) on a TV screen, against the stand-in
 * server on 127.0.0.1, driven by remote keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class JobTest {
    protected StubServer server;
    protected ActivityController<iptvTVSTB> controller;
    protected iptvTVSTB activity;
    /**
     * The application-wide settings object. Subclasses read and change its fields directly.
     */
    protected ApplicationConfiguration.Settings settings;

    @Before
    public void startApp() throws Exception {
        server = StubServer.start(0);
        server.setAppProperties();
        // Out of touch mode, views take focus from keys as on a remote-controlled box; in touch
        // mode, requestFocus and DPAD navigation would behave differently.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        settings = ApplicationConfiguration.getInstance().getSettings();
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(iptvTVSTB.class).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
        // The session is static, so without this a login would carry over into the next test.
        UserSession.setCurrent(null);
        server.stop();
    }

    /** Lets background work and the main looper run until done holds (at most 10 s). */
    protected void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 steps of 20 ms, about 10 s of real and looper time; the final assert fails
        // the test if done never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            step(20);
        assertTrue(done.getAsBoolean());
    }

    /** Lets 300 ms of real and looper time pass. */
    protected void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++)
            step(20);
    }

    protected void step(long ms) throws InterruptedException {
        // Sleeping for real lets server and worker threads progress. idleFor then moves the looper
        // clock by the same amount and runs every main-thread task that is due, delayed ones
        // included.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A press of a remote key. */
    protected void key(int code) throws InterruptedException {
        // Down and up share one timestamp, so the activity sees a short press; settle then gives
        // it 300 ms to react.
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /** A key held long. */
    protected void longKey(int code) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        // A repeated down event with repeat count 1 and FLAG_LONG_PRESS, timed 600 ms after the
        // first, marks the press as long before the up arrives.
        activity.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /** Logs in from the login screen and waits for the main menu. */
    protected void logIn(String login, String pass) throws InterruptedException {
        ((EditText) activity.findViewById(ott.iptv_ca2.stb.R.id.loginEdit)).setText(login);
        ((EditText) activity.findViewById(ott.iptv_ca2.stb.R.id.passwordEdit)).setText(pass);
        // ENTER submits the form; await then allows up to 10 s for the server login and the screen
        // switch.
        key(KeyEvent.KEYCODE_ENTER);
        await(() -> activity.screen == ScreenType.SP_MAIN);
    }
}
