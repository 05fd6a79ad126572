/*
 * Static helpers for device time, calendar days, progress dialogs, device identifiers, error
 * messages and string re-encoding. syncServerTime stores a server time together with a
 * boot-relative clock reading under one lock. getServerTimeMillis reads that pair whenever the
 * device clock looks unset. getServerDate and getTodayStartSeconds build on that clock, while the
 * other day and date helpers take epoch seconds passed in and use the device's default time zone.
 * The progress helpers share one fragment tag and swallow every failure.
 */
package tv.iptv.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ott.iptv_ca2.stb.R;

import tv.iptv.callback.ResultCallback;
import tv.iptv.model.ApiError;
import tv.iptv.model.UserSession;
import tv.iptv.ui.ProgressDialogFragment;

public class DeviceUtils {
    public static boolean enabled = true;
    public static boolean debug = false;


    /**
     * Only a non-null session with no error becomes the current, active session; the error
     * argument is ignored.
     */
    public static ResultCallback callback = new ResultCallback() {
        @Override
        public void onResult(Object result, String error) {
            // A result that is not a UserSession makes this cast throw ClassCastException; a null
            // result gets through the cast and is then ignored.
            UserSession session = (UserSession) result;
            if (session != null && session.getError() == null) {
                UserSession.setCurrent(session);
                UserSession.setActive(true);
            }
        }
    };

    /**
     * Removes the fragment tagged "progress_dialog" if present; any exception, including an
     * activity that is not a FragmentActivity, is swallowed.
     */
    public static void dismissProgress(Activity activity) {
        try {
            FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            Fragment prev = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (prev != null) {
                ft.remove(prev);
                // The transaction is committed only when a tagged fragment was found; otherwise it
                // is dropped unused.
                ft.commit();
            }
        } catch (Exception e) {
        }
    }

    public static Date getServerDate() {
        // Uses the same clock as getServerTimeMillis, so with an unset device clock and no sync
        // this is the raw device time.
        return new Date(getServerTimeMillis());
    }

    /**
     * Gives midnight, in the device's default time zone, of the day containing timeSec, as epoch
     * seconds.
     */
    public static long getDayStartSeconds(long timeSec) {
        Calendar cal = toCalendar(timeSec);
        return toDayStartSeconds(cal);
    }

    /**
     * Mutates the given Calendar in place to midnight of its own day in its own time zone. For
     * example, a calendar at 14:30:15.500 ends at 00:00:00.000 the same day. Clearing the
     * millisecond field makes the division by 1000 exact.
     */
    public static long toDayStartSeconds(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000;
    }

    public static String formatDate(long timeSec) {
        // timeSec is epoch seconds. The output is a two-digit day and month and a four-digit year,
        // slash-separated, in the default time zone.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(timeSec * 1000));
    }

    public static long getTodayStartSeconds() {
        // Reads the server-synced clock rather than the raw device clock, so today follows the
        // last sync when the device clock is unset.
        Calendar cal = toCalendar(getServerTimeSeconds());
        return toDayStartSeconds(cal);
    }

    public static String getDayOfWeekName(Context context, long timeSec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeSec * 1000);
        String[] dayOfWeeks = context.getResources().getStringArray(R.array.dayOfWeeks);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the index is 0 to 6. The resource
        // array must therefore hold seven names, starting with Sunday.
        return dayOfWeeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static Calendar toCalendar(long timeSec) {
        // Uses the device's default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeSec * 1000);
        return calendar;
    }

    public static String normalizeDashes(String input) {
        // Replaces every char code 0x97 with 0x2D and leaves all other characters unchanged; a
        // null input throws NullPointerException.
        return input.replace((char) 0x97, (char) 0x2D);
    }

    public static String getSerialNumber() {
        String serialnumber = "";
        try {
            // SystemProperties is not public SDK API, so its static get(String) is reached by
            // reflection; for a static method, invoke ignores its receiver argument.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);

            // Keys are tried in this order and the first non-empty value wins; Build.SERIAL is the
            // last fallback.
            serialnumber = (String) get.invoke(c, "gsm.sn1");
            if (serialnumber.equals(""))
                serialnumber = (String) get.invoke(c, "ril.serialnumber");
            if (serialnumber.equals(""))
                serialnumber = (String) get.invoke(c, "ro.serialno");
            if (serialnumber.equals(""))
                serialnumber = (String) get.invoke(c, "sys.serialnumber");
            if (serialnumber.equals("")) serialnumber = Build.SERIAL;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any reflection failure discards a partly found value and yields an empty string.
            serialnumber = "";
        }
        return serialnumber;
    }


    public static String getErrorMessage(ApiError error, Activity currentActivity) {
        if (error == null) return "";
        if (currentActivity == null) return "";
        String[] errorMessages = currentActivity.getResources().getStringArray(R.array.errors);
        // The error code is used directly as an index into the errors array; a code outside its
        // bounds throws ArrayIndexOutOfBoundsException.
        return errorMessages[error.getCode()];
    }

    public static byte[] toUtf8Bytes(String text) {
        byte[] result = null;
        try {
            // Null text, or any other failure, leaves the result null.
            result = text.getBytes("UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

    public static String toLatin1String(String text) {
        String result = null;
        byte[] utf8Bytes = toUtf8Bytes(text);
        if (utf8Bytes != null) {
            try {
                // Each UTF-8 byte becomes one char, so non-ASCII text grows. For example, "é"
                // encodes as bytes C3 A9 and comes back as the two chars U+00C3 U+00A9. ASCII text
                // passes through unchanged, and null text yields null.
                result = new String(utf8Bytes, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return result;

    }


    /**
     * Guards syncTimeMillis and syncElapsedMillis together, so a sync and a read never interleave.
     */
    private static Object lock = new Object();

    public static long getServerTimeSeconds() {
        return getServerTimeMillis() / 1000;
    }

    public static long getServerTimeMillis() {
        synchronized (lock) {
            long millis = System.currentTimeMillis();

            // A clock earlier than this is treated as unset; use the last synced server time instead
            if (millis < 1481900000 * 1000l) {
                long elapsedRealTime = elapsedRealtime();
                // Synced time is extrapolated only if a sync has happened and the boot clock has
                // not gone below its reading at sync; that clock restarts at boot. For example,
                // with server time S seconds synced at elapsed 50,000 ms and elapsed now 80,000
                // ms, the result is S*1000 + 30,000.
                if (syncTimeMillis != 0 && syncElapsedMillis <= elapsedRealTime) {
                    long timeLastSync = elapsedRealTime - syncElapsedMillis;
                    return syncTimeMillis + timeLastSync;
                }
            } else {
                return millis;
            }

            // No usable sync, so the device clock is returned even though it looks unset.
            return millis;
        }
    }


    /**
     * Server time in milliseconds at the last sync; 0 means no sync has happened yet.
     */
    private static long syncTimeMillis = 0;
    /**
     * Boot-relative clock reading taken at that same sync.
     */
    private static long syncElapsedMillis = 0;

    public static void syncServerTime(long serverTimeSeconds) {
        synchronized (lock) {
            // Both values are written under the lock, so a reader never pairs a new server time
            // with an old elapsed reading.
            syncTimeMillis = serverTimeSeconds * 1000;
            syncElapsedMillis = elapsedRealtime();
        }
    }

    public static long elapsedRealtime() {
        // Milliseconds since boot, counting deep sleep; changes to the wall clock do not affect
        // it.
        return SystemClock.elapsedRealtime();
    }

    public static long getUptimeSeconds() {
        // Whole seconds since boot, truncated.
        return elapsedRealtime() / 1000;
    }

    public static void showDefaultProgress(Activity activity) {
        try {
            FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();


            Fragment prev = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // The old dialog is removed in the same transaction that shows the new one, so only
            // one new dialog is added under the tag; any failure is swallowed.
            ProgressDialogFragment.newInstance().show(ft, "progress_dialog");
        } catch (Exception e) {
        }
    }

    public static void showProgress(FragmentActivity activity, String message) {

        try {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Works like showDefaultProgress but with a message, and takes a FragmentActivity
            // directly, so no cast is involved.
            ProgressDialogFragment.newInstanceWithMessage(message).show(ft, "progress_dialog");
        } catch (Exception e) {
        }
    }

    public static String getMacAddress(String interfaceName) {
        String macAdress = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    // A null name accepts the first interface enumerated; otherwise names are
                    // compared ignoring case.
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // The first accepted interface decides the result: if it has no hardware address,
                // "" is returned without trying the others.
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        // Reached when no interface matches or enumeration throws.
        return macAdress;
    }

    public static String getLocalIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Address text without ':' is taken as IPv4; the first non-loopback match
                        // in enumeration order is returned.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                // An IPv6 zone suffix after '%' is dropped and the hex digits
                                // uppercased, e.g. "fe80::1%wlan0" gives "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Returned when there is no suitable address or enumeration failed.
        return "";
    }
}
