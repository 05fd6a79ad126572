/*
 * Update version and APK URLs, plus the path and extension used to build group image URLs.
 */
package tv.iptv.config;

public class ServerConfig
        extends Defaults {
    public static final String apkUrl = "http://stream-host.example:80/gen_stb.apk";
    public static String imageBasePath = "/img/groups/";
    public static String imageExtension = ".png";
    public static final String versionUrl = "http://stream-host.example:80/gen_stb.version";
}
