/*
 * Static defaults that depend on the API level: before Lollipop, rcOptions defaults to 1 and zoom
 * to 3; from Lollipop on, 0 and 7.
 */
package tv.iptv.config;

import android.os.Build;

public class Defaults {
    public static int defaultRcOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 0 : 1;
    public static int defaultRcType = 0;
    public static int defaultStartupMode = 0;
    public static int defaultZoom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 7 : 3;
    public static String logoExtension = ".1.png";
    public static String logoPathPrefix = "/img/logo/1/group_";
}
