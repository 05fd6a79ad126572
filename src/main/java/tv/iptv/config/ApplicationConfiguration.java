/*
 * Keeps the app's configuration in one lazily created object: the playback, timeshift and display
 * settings in the inner Settings, and a map of channel rule groups built from the rcOptions bit
 * mask. Call init once with the Application before anything else. It loads an optional properties
 * file into the system properties, sets up the image loader, stores the context, reads the
 * settings from the "IPTV" shared preferences, rebuilds the channel groups and applies the locale.
 * saveToPrefs writes the settings and favorites back to the same preferences. The context,
 * parental code, image display options and loading listener are static, so every caller shares
 * them.
 */
package tv.iptv.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import ott.iptv_ca2.stb.R;
import tv.iptv.proxy.DeviceUtils;
import tv.iptv.proxy.Logger;

public class ApplicationConfiguration {
    private static Context appContext;
    private static com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener;
    private static ApplicationConfiguration instance;
    /**
     * Starts empty and is only read or replaced through setParentalCode and getParentalCode.
     */
    private static String parentalCode;
    public final int defaultGroupId;
    /**
     * Keys compare by identity because ChannelGroup does not override equals or hashCode.
     */
    public Map<ChannelGroup, ArrayList<ChannelRule>> channelGroups;
    private Settings settings;
    public static final String versionUrl = ServerConfig.versionUrl;
    public static final String apkUrl = ServerConfig.apkUrl;

    /**
     * An inner class, so its methods can reach the outer settings field; the outer constructor
     * makes the only instance.
     */
    public class Settings {
        public boolean autoUpdate;
        public int bufferingMs;
        public long lastEpgUpdate;
        public long lastHeartbeat;
        public long loginTime;
        public int maxBufferMs;
        public int minBufferMs;
        public boolean useProxy;
        public boolean audioAgc = false;
        public boolean paused = false;
        /**
         * Held in milliseconds, since both position methods divide it by 1000 before mixing it
         * with second-based clocks.
         */
        public long startTime = 0;
        public boolean debugEnabled = false;
        public int readTimeout = 150;
        public int writeTimeout = 300;
        public int pendingChannel = 0;
        public int retryCount = 0;
        public long pauseStart = 0;
        public long timeshiftOffset = 0;
        public int savedChannel = 0;
        public long savedPlayingGMT = 0;
        public boolean audioAgcEnabled = true;
        public boolean audioAc3Enabled = true;
        public int weatherUnits = 0;
        public String weatherLocation = "";
        public String weatherIcon = "";
        public String weatherTemp = "";
        public int sleepTimeout = 7200;
        public int epgRefreshSeconds = 300;
        public int heartbeatSeconds = 120;
        public int urlType = 0;
        public int playerType = 0;
        public int videoSurfaceType = 1;
        public int zoom = Defaults.defaultZoom;
        public int playingChannel = 0;
        public long timeshiftStart = 0;
        public long timeshiftNow = 0;
        public int audioMode = 1;
        public int rcType = Defaults.defaultRcType;
        public int rcOptions = Defaults.defaultRcOptions;
        public int defaultTextTrack = -1;
        public int audioTrack = 0;
        public float density = 1.0f;
        public int connectTimeout = 1000;
        public List<Integer> favorites = new ArrayList();
        public int language = 0;

        /**
         * These buffer defaults hold until setBufferingMs is called, which derives minBufferMs and
         * maxBufferMs by different rules.
         */
        public Settings() {
            this.useProxy = true;
            this.autoUpdate = true;
            this.lastEpgUpdate = 0L;
            this.lastHeartbeat = 0L;
            this.minBufferMs = 3000;
            this.maxBufferMs = 15000;
            this.bufferingMs = 3000;
        }

        /**
         * In timeshift mode the result is the start plus the offset, and while paused the time
         * since pauseStart is added too, using timeshiftNow when it is set. Live, it is server
         * time plus offset minus the start in seconds, less 12: offset 0, server time 1000 and
         * startTime 400000 ms give 1000 + 0 - 400 - 12 = 588.
         */
        public long getCurrentPosition() {
            long nowSeconds;
            if (this.timeshiftStart > 0) {
                if (this.timeshiftNow > 0) {
                    nowSeconds = this.timeshiftNow;
                } else {
                    nowSeconds = DeviceUtils.getUptimeSeconds();
                }
                if (this.pauseStart > 0) {
                    return ((this.timeshiftStart + nowSeconds) - this.pauseStart) + this.timeshiftOffset;
                }
                return this.timeshiftStart + this.timeshiftOffset;
            }
            return ((this.timeshiftOffset + DeviceUtils.getServerTimeSeconds()) - (this.startTime / 1000)) - 12;
        }

        /**
         * Same cases as getCurrentPosition but without the offset or the 12-second subtraction,
         * and the paused case always reads uptime rather than timeshiftNow.
         */
        public long getTimeshiftPosition() {
            if (this.timeshiftStart > 0) {
                if (this.pauseStart > 0) {
                    return (this.timeshiftStart + DeviceUtils.getUptimeSeconds()) - this.pauseStart;
                }
                return this.timeshiftStart;
            }
            return DeviceUtils.getServerTimeSeconds() - (this.startTime / 1000);
        }

        /**
         * Leaves startTime, timeshiftNow and the saved channel fields alone.
         */
        public void resetTimeshift() {
            this.retryCount = 0;
            this.playingChannel = 0;
            this.pauseStart = 0L;
            this.timeshiftStart = 0L;
            this.timeshiftOffset = 0L;
        }

        /**
         * Clamps the input to 500..30000, then sets the minimum to at least 8000 and the maximum
         * to at least 12000. An input of 3000 gives min 8000 and max 12000; 30000 gives min 15000
         * and max 120000.
         */
        public void setBufferingMs(int bufferingMs) {
            if (bufferingMs < 500) {
                bufferingMs = 500;
            } else if (bufferingMs > 30000) {
                bufferingMs = 30000;
            }
            ApplicationConfiguration.this.settings.bufferingMs = bufferingMs;
            ApplicationConfiguration.this.settings.minBufferMs = Math.max(bufferingMs / 2, 8000);
            ApplicationConfiguration.this.settings.maxBufferMs = Math.max(bufferingMs * 4, 12000);
            Logger.debug("onLogin", "Set buffering " + Integer.toString(bufferingMs));
        }

        /**
         * In timeshift mode, clamps timeshiftOffset so that offset plus position stays between
         * server time minus allLimit hours and server time, both shifted by delta. With allLimit
         * 24, delta 0, server time 100000 and position 10000, the offset ends up within
         * 3600..90000. Live, it only caps the offset at startTime in seconds plus delta.
         */
        public void clampTimeshift(int allLimit, long delta) {
            if (this.timeshiftStart > 0) {
                long nowSeconds = this.timeshiftNow;
                if (nowSeconds <= 0) {
                    nowSeconds = DeviceUtils.getUptimeSeconds();
                }
                long now = this.timeshiftStart;
                if (this.pauseStart > 0) {
                    nowSeconds = (now + nowSeconds) - this.pauseStart;
                } else {
                    nowSeconds = now;
                }
                // The upper bound is applied first, so if the two bounds cross, the lower one
                // wins.
                if (this.timeshiftOffset + nowSeconds > DeviceUtils.getServerTimeSeconds() + delta) {
                    this.timeshiftOffset = (DeviceUtils.getServerTimeSeconds() + delta) - nowSeconds;
                }
                if (this.timeshiftOffset + nowSeconds < (DeviceUtils.getServerTimeSeconds() - (allLimit * 3600)) + delta) {
                    this.timeshiftOffset = ((DeviceUtils.getServerTimeSeconds() - (allLimit * 3600)) + delta) - nowSeconds;
                    return;
                }
                return;
            }
            if (this.timeshiftOffset > (this.startTime / 1000) + delta) {
                this.timeshiftOffset = (this.startTime / 1000) + delta;
            }
        }

        /**
         * Reads the shared preferences through the stored app context, so setAppContext must have
         * run first, as init ensures. The device checks below only choose defaults; any stored key
         * overrides them.
         */
        public void loadFromPrefs(Context applicationContext) {
            SharedPreferences preferences = ApplicationConfiguration.getInstance().getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE);
            // On APIs before KitKat, the default player and surface type both fall back to 0.
            boolean experimentalPlayers = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
            float defaultDensity = 0.8f;
            int defaultPlayer = experimentalPlayers ? 0 : 2;
            int defaultSurfaceType = experimentalPlayers ? 0 : 1;
            boolean boolDefaultProxy = true;
            if (Build.MODEL.startsWith("AFT")) {
                // ORs bits 2, 4 and 8 into rcOptions, which enables three of the rule blocks in
                // rebuildChannelGroups. It only lasts if no rcOptions value is stored, since that
                // is read right after.
                this.rcOptions |= 14;
                defaultPlayer = 2;
                defaultSurfaceType = 0;
                boolDefaultProxy = false;
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                }
                // Denser screens get a smaller default scale: 0.7 at 360 dpi or more, 0.8 at 260
                // dpi or more, otherwise 1.0.
                if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_360) {
                    defaultDensity = 0.7f;
                } else if (displayMetrics.densityDpi >= DisplayMetrics.DENSITY_260) {
                    defaultDensity = 0.8f;
                } else {
                    defaultDensity = 1.0f;
                }
            }
            this.rcType = preferences.getInt("rcType", this.rcType);
            this.rcOptions = preferences.getInt("rcOptions", this.rcOptions);
            this.playerType = preferences.getInt("playerType", defaultPlayer);
            this.urlType = preferences.getInt("urlType", 0);
            this.videoSurfaceType = preferences.getInt("videoSurfaceType", defaultSurfaceType);
            // The key saveToPrefs writes as playingChannel is read back into savedChannel, so the
            // live playingChannel starts at 0.
            this.savedChannel = preferences.getInt("playingChannel", 0);
            this.savedPlayingGMT = preferences.getLong("playingGMT", 0L);
            // A stored value of zero means there is nothing to restore; any other value is moved
            // forward by 2.
            if (this.savedPlayingGMT > 0) {
                this.savedPlayingGMT += 2;
            }
            // AC3 stays enabled only when the preference allows it and the FFmpeg extension is
            // available, whatever the default.
            this.audioAc3Enabled = preferences.getBoolean("audio_support_ac3", this.audioAc3Enabled) && FfmpegLibrary.isAvailable();
            this.audioAgcEnabled = preferences.getBoolean("audio_agc", this.audioAgcEnabled);
            this.audioMode = preferences.getInt("audio_mode", 1);
            this.zoom = preferences.getInt("zoom", Defaults.defaultZoom);
            this.useProxy = preferences.getBoolean("use_proxy", boolDefaultProxy);
            this.language = preferences.getInt("language", 0);
            this.defaultTextTrack = preferences.getInt("default_text_track", this.defaultTextTrack);
            this.weatherUnits = preferences.getInt("weather_units", 0);
            this.weatherLocation = preferences.getString("weather_location", "");
            this.weatherIcon = preferences.getString("weather_icon", "");
            this.weatherTemp = preferences.getString("weather_temp", "");
            this.sleepTimeout = preferences.getInt("sleep_timeout", 7200);
            this.autoUpdate = preferences.getBoolean("auto_update", true);
            this.density = preferences.getFloat("density", defaultDensity);
            // Replaces the favorites list with a fresh one parsed from preferences.
            ApplicationConfiguration.this.settings.favorites = ApplicationConfiguration.getInstance().loadFavorites();
        }

        /**
         * Writes all persisted settings in one synchronous commit, then saves favorites in a
         * second commit of their own.
         */
        public void saveToPrefs() {
            SharedPreferences preferences = ApplicationConfiguration.getInstance().getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("audio_agc", this.audioAgcEnabled);
            edit.putBoolean("audio_support_ac3", this.audioAc3Enabled);
            edit.putInt("audio_mode", this.audioMode);
            edit.putInt("rcType", this.rcType);
            edit.putInt("rcOptions", this.rcOptions);
            edit.putInt("urlType", this.urlType);
            edit.putInt("playerType", this.playerType);
            edit.putInt("videoSurfaceType", this.videoSurfaceType);
            // If nothing is playing but a channel was restored at load, it is copied back into the
            // live fields. The saved resume point then survives the next save instead of being
            // overwritten with 0.
            if (this.playingChannel == 0 && this.savedChannel > 0) {
                this.playingChannel = this.savedChannel;
                this.timeshiftStart = this.savedPlayingGMT;
                Logger.debug("ApplicationConfiguration", "Update playing channel to restore channel");
            }
            edit.putInt("playingChannel", this.playingChannel);
            edit.putLong("playingGMT", this.timeshiftStart);
            edit.putInt("zoom", this.zoom);
            edit.putInt("language", this.language);
            edit.putInt("default_text_track", this.defaultTextTrack);
            edit.putBoolean("use_proxy", this.useProxy);
            edit.putFloat("density", this.density);
            edit.putInt("weather_units", this.weatherUnits);
            edit.putString("weather_location", this.weatherLocation);
            edit.putString("weather_icon", this.weatherIcon);
            edit.putString("weather_temp", this.weatherTemp);
            edit.putInt("sleep_timeout", this.sleepTimeout);
            edit.putBoolean("auto_update", this.autoUpdate);
            edit.commit();
            ApplicationConfiguration.this.saveFavorites(ApplicationConfiguration.this.settings.favorites);
        }
    }

    public class ChannelRule {
        public int categoryId;
        public int channelId;
        public int protectionFlags;
        public int serviceId;

        /**
         * Rules built this way have protectionFlags 0.
         */
        public ChannelRule(int channelId, int serviceId, int categoryId) {
            this.channelId = channelId;
            this.serviceId = serviceId;
            this.categoryId = categoryId;
            this.protectionFlags = 0;
        }

        public ChannelRule(int channelId, int serviceId, int categoryId, int protectionFlags) {
            this.channelId = channelId;
            this.serviceId = serviceId;
            this.categoryId = categoryId;
            this.protectionFlags = protectionFlags;
        }
    }

    public class ChannelGroup {
        public int groupId;
        public String groupName;
        public String groupPath;
    }

    static {
        parentalCode = "";
        appContext = null;
        instance = null;
        // One listener instance is shared by every caller through getImageLoadListener.
        imageLoadListener = new ImageLoadTracker();
        // Images are cached in memory and on disk, follow EXIF orientation, show the empty
        // drawable while loading, and are drawn with corners rounded to 10 px.
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).showImageOnLoading(R.drawable.empty).displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10)).build();
    }

    /**
     * Channel groups are first built from the default rcOptions; init rebuilds them once the
     * stored preferences are loaded.
     */
    public ApplicationConfiguration() {
        this.defaultGroupId = 0;
        this.channelGroups = new HashMap();
        this.settings = new Settings();
        rebuildChannelGroups();
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static ApplicationConfiguration getInstance() {
        if (instance == null) {
            instance = new ApplicationConfiguration();
        }
        return instance;
    }

    /**
     * Reads the properties file from the storage directory. On a missing or unreadable file it
     * only logs, and the system properties are still replaced by the unchanged copy.
     */
    private void loadProperties() {
        String file = getStorageDir() + "ottstbtvca2.properties";
        // The current system properties serve as defaults, so keys from the file override them and
        // every other key stays readable.
        Properties properties = new Properties(System.getProperties());
        try {
            FileInputStream in = new FileInputStream(file);
            properties.load(in);
            in.close();
        } catch (FileNotFoundException e) {
            Logger.warn("ApplicationConfiguration", "Config file not found: " + file);
        } catch (IOException e) {
            Logger.warn("ApplicationConfiguration", "Error reading config file: " + file + " error: " + e.getLocalizedMessage());
        }
        System.setProperties(properties);
    }

    /**
     * Language 1 selects Russian; any other value selects English.
     */
    public Context applyLocale(Context ctx) {
        Locale loc = new Locale(this.settings.language == 1 ? "ru" : "en");
        Locale.setDefault(loc);
        Configuration cf = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cf.setLocale(loc);
            LocaleList localeList = new LocaleList(loc);
            LocaleList.setDefault(localeList);
            cf.setLocales(localeList);
            // On API 24 and later the passed context is not changed, so only the returned context
            // carries the new locale.
            ctx = ctx.createConfigurationContext(cf);
        } else {
            cf.locale = loc;
            // Before API 24 the passed context's resources are updated in place, and the same
            // context is returned.
            ctx.getResources().updateConfiguration(cf, ctx.getResources().getDisplayMetrics());
        }
        return ctx;
    }

    /**
     * Returns the rules of the first group with the given id. Otherwise it returns the rules of
     * the first entry the iteration met, in HashMap order, or null when there are no groups.
     */
    public ArrayList<ChannelRule> getGroupChannels(int groupId) {
        ArrayList<ChannelRule> result = null;
        for (Map.Entry<ChannelGroup, ArrayList<ChannelRule>> entry : this.channelGroups.entrySet()) {
            if (result == null) {
                result = entry.getValue();
            }
            if (entry.getKey().groupId == groupId) {
                return entry.getValue();
            }
        }
        return result;
    }

    /**
     * Clears all groups and gathers rules from each set bit of rcOptions (1, 2, 4 and 8) into one
     * list, registered as group 0. For example, rcOptions 14 adds the blocks for bits 2, 4 and 8,
     * five rules in all.
     */
    public void rebuildChannelGroups() {
        this.channelGroups.clear();
        ArrayList<ChannelRule> channelRules = new ArrayList<>();
        if ((this.settings.rcOptions & 1) != 0) {
            channelRules.add(new ChannelRule(8, 165, 14));
            channelRules.add(new ChannelRule(10, 88, 14));
            channelRules.add(new ChannelRule(11, 34, 5));
            channelRules.add(new ChannelRule(12, 85, 4));
            channelRules.add(new ChannelRule(13, 222, 4));
            channelRules.add(new ChannelRule(14, 86, 14));
            channelRules.add(new ChannelRule(16, 255, 14));
            channelRules.add(new ChannelRule(9, 166, 14));
            channelRules.add(new ChannelRule(15, 167, 14));
        }
        if ((this.settings.rcOptions & 2) != 0) {
            // Channel 23 can appear twice, here and under bit 4 with another service id; both
            // rules are kept.
            channelRules.add(new ChannelRule(23, 165, 38, 82));
            channelRules.add(new ChannelRule(4, 165, 22));
        }
        if ((this.settings.rcOptions & 4) != 0) {
            channelRules.add(new ChannelRule(23, 23, 6, 82));
            channelRules.add(new ChannelRule(66, 66, 6, 82));
        }
        if ((this.settings.rcOptions & 8) != 0) {
            channelRules.add(new ChannelRule(4, 4, 6, 67));
        }
        addChannelGroup(0, "Default", "", channelRules);
    }

    /**
     * Adding the same id twice creates a second entry rather than replacing the first, because
     * keys compare by identity.
     */
    public void addChannelGroup(int groupId, String groupName, String groupPath, ArrayList<ChannelRule> channels) {
        ChannelGroup group = new ChannelGroup();
        group.groupId = groupId;
        group.groupName = groupName;
        group.groupPath = groupPath;
        this.channelGroups.put(group, channels);
    }

    /**
     * The order matters: system properties and the context must be in place before preferences are
     * read, and groups and locale depend on the loaded rcOptions and language.
     */
    public void init(Application application) {
        Logger.info("ApplicationConfiguration", "initConfig");
        loadProperties();
        initImageLoader(application);
        setAppContext(application);
        this.settings.loadFromPrefs(application.getApplicationContext());
        rebuildChannelGroups();
        // The context returned by applyLocale is not kept here, so on newer APIs this call only
        // changes the default Locale and LocaleList.
        applyLocale(application.getBaseContext());
    }

    public void setParentalCode(String code) {
        parentalCode = code;
    }

    public String getServerHost() {
        // Can be overridden by an iptv.server_host entry in the properties file, since
        // loadProperties copies it into the system properties.
        return System.getProperty("iptv.server_host", "stream-host.example");
    }

    /**
     * Stores the ids as one comma-joined string. An empty list stores an empty string, which
     * loadFavorites reads back as no favorites.
     */
    public void saveFavorites(List<Integer> favorites) {
        String str = TextUtils.join(",", favorites);
        SharedPreferences shared = getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE);
        shared.edit().remove("fav_channels").putString("fav_channels", str).commit();
    }

    public String buildGroupImageUrl(int groupId) {
        return "http://" + getServerHost() + ServerConfig.imageBasePath + Integer.toString(groupId) + ServerConfig.imageExtension;
    }

    public void initImageLoader(Context context) {
        // Uses thread priority 3, keeps one size per image in memory, names disk files by MD5,
        // allows a 50 MiB disk cache, and loads the newest requests first (LIFO).
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context).threadPriority(3).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).diskCacheSize(52428800).tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO).build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
    }

    public Settings getSettings() {
        return this.settings;
    }

    public void setAppContext(Context ctx) {
        appContext = ctx;
    }

    /**
     * Ends with a separator, so callers append file names directly.
     */
    public String getStorageDir() {
        return Environment.getExternalStorageDirectory() + File.separator + "ottstbtvca2" + File.separator;
    }

    public com.nostra13.universalimageloader.core.listener.ImageLoadingListener getImageLoadListener() {
        return imageLoadListener;
    }

    public com.nostra13.universalimageloader.core.DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }

    public String getParentalCode() {
        return parentalCode;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Splits the stored string on commas and parses each part as an int; a part that is not a
     * number makes parseInt throw NumberFormatException.
     */
    public List<Integer> loadFavorites() {
        SharedPreferences shared = getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE);
        List<Integer> result = new ArrayList<>();
        String favChannels = shared.getString("fav_channels", "");
        Logger.info("ApplicationConfiguration", "Favorites IDs: " + favChannels);
        if (!favChannels.isEmpty()) {
            for (String channel : favChannels.split(",")) {
                result.add(Integer.valueOf(Integer.parseInt(channel)));
            }
        }
        return result;
    }
}
