/*
 * Each helper passes its tag and message to the matching android.util.Log level. String.valueOf
 * turns a null message into the text "null", so a null message is still logged.
 */
package tv.iptv.proxy;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log, one per level. log writes at verbose level.
 */
public class Logger {
    public static void log(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
