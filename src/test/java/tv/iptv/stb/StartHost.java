/*
 * Runs the app as a remote-driven console session. main starts a StubServer and sets its app
 * properties, then runs the nested Robolectric class Screen through JUnitCore, and stops the
 * server in a finally block. Screen builds the launcher activity on a 1280x720 landscape mdpi
 * screen and reads one command per line from standard input. It sends keys to the topmost window,
 * moves the main looper's clock in 20 ms steps alongside real time, and after each command prints
 * the visible text of every shown window, the focused view, any new toast and the player state.
 * The fields controller, activity and lastToast carry state between commands, and RESTART replaces
 * the first two.
 */
package tv.iptv.stb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

import stubserver.StubServer;

/**
 * Runs the app like the box: the stand-in server on 127.0.0.1, the launcher activity on a 1280x720
 * TV screen, one remote command a line from standard input (a KeyEvent name without KEYCODE_,
 * LONG key, TEXT text, WAIT seconds, SHOT file.png, RESTART
 * switches the box off and on; QUIT or the end of input ends), and after each
 * what the screen shows.
 */
public class StartHost {
    public static void main(String[] args) throws Exception {
        // The URL printed next shows where the server actually listens.
        StubServer server = StubServer.start(0);
        server.setAppProperties();
        System.out.println("stand-in server: " + server.url());
        Result result;
        try {
            // Runs while the server is up; the finally block stops the server even if runClasses
            // throws.
            result = JUnitCore.runClasses(Screen.class);
        } finally {
            server.stop();
        }
        // Traces are printed after the server has stopped; the exit code is 0 only when every test
        // passed.
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode lets draw() and shot() render real pixels, and at mdpi one dp is one
     * pixel, so the screen is 1280x720 pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public static class Screen {
        /**
         * Replaced on RESTART together with activity, so both must be reassigned as a pair.
         */
        private ActivityController<iptvTVSTB> controller;
        private Activity activity;
        /**
         * The toast already reported by print, so the same toast is not printed again after later
         * commands.
         */
        private Toast lastToast;

        @Test
        public void run() throws Exception {
            // A box has a remote, no touch screen.
            ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
            // setup() takes the activity through create, start, resume and visible before any key
            // is sent.
            controller = Robolectric.buildActivity(iptvTVSTB.class).setup();
            activity = controller.get();
            settle(500);
            print("start");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // The loop ends only at end of input. A blank line or a line starting with # is
            // skipped without a screen dump.
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                // The first token is upper-cased and rest is what follows it, so "wait 1.5" gives
                // word "WAIT" and rest "1.5".
                String word = line.split("\\s+", 2)[0].toUpperCase(), rest = line.substring(word.length()).trim();
                try {
                    if (word.equals("WAIT")) {
                        // Seconds become milliseconds, for example 1.5 becomes 1500 ms, which
                        // advance runs as 75 steps of 20 ms.
                        advance((long) (Double.parseDouble(rest) * 1000));
                    } else if (word.equals("RESTART")) {
                        // Tears the activity fully down and runs Application.onCreate again before
                        // building a fresh activity, as a power cycle would.
                        controller.pause().stop().destroy();
                        RuntimeEnvironment.getApplication().onCreate();
                        controller = Robolectric.buildActivity(iptvTVSTB.class).setup();
                        activity = controller.get();
                        settle(500);
                    } else if (word.equals("SHOT")) {
                        shot(rest);
                    } else if (word.equals("TEXT")) {
                        View focus = focused();
                        if (!(focus instanceof EditText))
                            throw new IllegalStateException("no text field has the focus");
                        EditText edit = (EditText) focus;
                        // A selection index can be -1 when the field has none, so it is clamped to
                        // 0. The selected range is replaced by the text and the cursor goes after
                        // it: with "abc" and the cursor at 3, TEXT de gives "abcde" with the
                        // cursor at 5.
                        int start = Math.max(edit.getSelectionStart(), 0), end = Math.max(edit.getSelectionEnd(), 0);
                        edit.getText().replace(Math.min(start, end), Math.max(start, end), rest);
                        edit.setSelection(Math.min(start, end) + rest.length());
                    } else if (word.equals("LONG")) {
                        longPress(keyCode(rest));
                    } else {
                        // A bare key name is the whole line, so "dpad_down" resolves to
                        // KEYCODE_DPAD_DOWN. Down and up are sent with the same timestamp.
                        int code = keyCode(line);
                        long t = SystemClock.uptimeMillis();
                        dispatch(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
                        dispatch(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
                    }
                } catch (Exception e) {
                    // A failed command is reported with a "!!" prefix and the loop goes on, so the
                    // screen is still printed after it.
                    System.out.println("!! " + line + ": " + e);
                }
                settle(200);
                print(line);
            }
        }

        /**
         * Looks up the KEYCODE_ constant by reflection. An unknown name throws
         * NoSuchFieldException, which the command loop reports.
         */
        private static int keyCode(String name) throws Exception {
            return KeyEvent.class.getField("KEYCODE_" + name.trim().toUpperCase()).getInt(null);
        }

        /**
         * Holds the key down for the long-press timeout on the looper clock. It then sends a
         * repeat with repeatCount 1 and FLAG_LONG_PRESS, sharing the original down time t, and
         * finally the up event.
         */
        private void longPress(int code) {
            long t = SystemClock.uptimeMillis();
            dispatch(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
            long now = SystemClock.uptimeMillis();
            dispatch(new KeyEvent(t, now, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
            dispatch(new KeyEvent(t, now, KeyEvent.ACTION_UP, code, 0));
        }

        /**
         * The key enters the topmost window (a dialog when one is shown) as input does on the box:
         * the window's callback (activity.dispatchKeyEvent, or the dialog's) first, then focus moves.
         */
        private void dispatch(KeyEvent event) {
            List<View> roots = roots();
            // The last root in the list is treated as the topmost window; roots() never returns an
            // empty list.
            View top = roots.get(roots.size() - 1);
            if (top.getViewRootImpl() != null) {
                // The topmost window has the input focus (a window without it drops keys).
                if (!top.hasWindowFocus()) {
                    ((ShadowViewRootImpl) Shadow.extract(top.getViewRootImpl())).callWindowFocusChanged(true);
                    // Idles once so focus-change handlers run before the key arrives.
                    shadowOf(Looper.getMainLooper()).idle();
                }
                top.getViewRootImpl().dispatchInputEvent(event);
            } else
                activity.dispatchKeyEvent(event);
            // Runs the work the key posted to the main looper before the next command.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * Keeps only visible, attached window roots in WindowManagerGlobal's order. It falls back
         * to the activity's decor view so callers can always take the last element.
         */
        private List<View> roots() {
            List<View> roots = new ArrayList<>();
            for (View v : WindowManagerGlobal.getInstance().getWindowViews())
                if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow())
                    roots.add(v);
            if (roots.isEmpty())
                roots.add(activity.getWindow().getDecorView());
            return roots;
        }

        /**
         * Searches from the topmost window down; the first root holding focus wins, and null means
         * no view has focus.
         */
        private View focused() {
            List<View> roots = roots();
            for (int i = roots.size() - 1; i >= 0; i--)
                if (roots.get(i).findFocus() != null)
                    return roots.get(i).findFocus();
            return null;
        }

        /**
         * Busy means a running or queued AsyncTask. An executor that is not a ThreadPoolExecutor
         * always reads as idle.
         */
        private static boolean backgroundBusy() {
            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            }
            return false;
        }

        /** Lets at least minMs pass (real time and the main looper's clock), then until background work ends (at most 8 s). */
        private void settle(long minMs) throws InterruptedException {
            // Time is measured in wall-clock milliseconds. Each step advances both real time and
            // the looper by 20 ms, so settle(200) runs at least ten steps.
            long start = System.currentTimeMillis();
            while (true) {
                step();
                long elapsed = System.currentTimeMillis() - start;
                // It stops once minMs has passed and either the 8 s cap is exceeded or the
                // AsyncTask pool and the main looper are both idle.
                if (elapsed >= minMs && (elapsed > 8000 || (!backgroundBusy() && shadowOf(Looper.getMainLooper()).isIdle())))
                    break;
            }
        }

        private void advance(long ms) throws InterruptedException {
            // Rounds up to whole 20 ms steps, so 30 ms runs two steps (40 ms).
            for (long done = 0; done < ms; done += 20)
                step();
        }

        private void step() throws InterruptedException {
            // The real sleep lets server and background threads progress; the looper then runs the
            // tasks due in the next 20 ms of its clock.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        private void shot(String file) throws Exception {
            View root = activity.getWindow().getDecorView();
            // The image is sized to the activity's decor view. Each root is drawn at its screen
            // offset so a dialog overlays the activity.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (View v : roots()) {
                int[] at = new int[2];
                v.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                v.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }

        /**
         * Returns the id's resource entry name, or the class's simple name when the view has no id
         * or its id has no resource name.
         */
        private String name(View v) {
            try {
                if (v.getId() != View.NO_ID)
                    return v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                // an id without a resource name
            }
            return v.getClass().getSimpleName();
        }

        /** Draws each shown window once, as the box's display does every frame: a ViewPager moves its pages while drawn. */
        private void draw() {
            // Zero-sized windows are skipped because Bitmap.createBitmap rejects a zero width or
            // height. The bitmap is thrown away; only the drawing matters.
            for (View v : roots())
                if (v.getWidth() > 0 && v.getHeight() > 0)
                    v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idle();
        }

        private void print(String command) {
            // Draws first so any layout changes made while drawing show in the dump.
            draw();
            StringBuilder out = new StringBuilder("== ").append(command).append('\n');
            for (View root : roots())
                dump(root, out, "  ");
            View focus = focused();
            out.append("focus: ").append(focus == null ? "none" : name(focus)).append('\n');
            Toast toast = ShadowToast.getLatestToast();
            // Compares by identity, so a new toast with the same text is still reported.
            if (toast != null && toast != lastToast)
                out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            lastToast = toast;
            String player = player();
            if (!player.isEmpty())
                out.append("player:").append(player).append('\n');
            System.out.print(out);
            System.out.flush();
        }

        /**
         * True only if the view is VISIBLE and some part of it lies on screen;
         * getGlobalVisibleRect is false when it is clipped out entirely.
         */
        private static boolean shown(View v) {
            return v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
        }

        /**
         * Collects texts depth-first and skips hidden subtrees. An empty EditText shows its hint
         * in parentheses, a Button is bracketed and newlines become spaces.
         */
        private void texts(View v, List<String> texts) {
            if (!shown(v))
                return;
            if (v instanceof EditText) {
                EditText edit = (EditText) v;
                texts.add("[" + name(v) + ": " + (edit.length() > 0 ? edit.getText() : "(" + edit.getHint() + ")") + "]");
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                String text = ((TextView) v).getText().toString().replace('\n', ' ');
                texts.add(v instanceof Button ? "[" + text + "]" : text);
            }
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    texts(((ViewGroup) v).getChildAt(i), texts);
        }

        /**
         * AdapterView is checked before ViewGroup, so a list prints as one header with its adapter
         * count, and only its laid-out child rows follow. The selected row is marked " > ".
         */
        private void dump(View v, StringBuilder out, String indent) {
            if (!shown(v))
                return;
            if (v instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v;
                out.append(indent).append("list ").append(name(v)).append(" (").append(list.getCount()).append(" rows):\n");
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    List<String> texts = new ArrayList<>();
                    texts(row, texts);
                    if (!texts.isEmpty())
                        out.append(indent).append(row == list.getSelectedView() ? " > " : "   ").append(String.join(" | ", texts)).append('\n');
                }
                return;
            }
            // A plain group adds no line of its own; its children are dumped at the same indent.
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    dump(((ViewGroup) v).getChildAt(i), out, indent);
                return;
            }
            List<String> texts = new ArrayList<>();
            texts(v, texts);
            for (String text : texts)
                out.append(indent).append(text).append('\n');
        }

        /** The player's state (1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended), position and URL, while one exists. */
        private String player() {
            // An empty result makes print omit the player line.
            iptvTVSTB tv = (iptvTVSTB) activity;
            if (tv.player == null)
                return "";
            return " state " + tv.player.getPlaybackState() + ", position " + tv.player.getCurrentPosition()
                    + " ms of " + tv.player.getDuration() + ", url " + tv.playingUrl;
        }
    }
}
