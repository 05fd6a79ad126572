/*
 * Runs the set-top box app: onCreate builds the channel, category and program adapters, the
 * program cache and five screen fragments, shows the login screen and starts a one-second tick.
 * Login runs LoginTask; its reply syncs the server time and loads the channel groups, whose reply
 * fills the adapters and shows the main menu. Every key passes through dispatchKeyEvent, which
 * remaps it by the chosen remote's rules and hands it to onKey for the shown screen. Playing asks
 * ContentTask for a stream URL, and playCallback replaces any player with a new ExoPlayerWrapper,
 * optionally through a local ProxyServer. The settings object carries timeshift, pause and seek
 * state between these steps.
 */
package tv.iptv.stb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ott.iptv_ca2.stb.R;
import tv.iptv.callback.ResultCallback;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.model.ApiError;
import tv.iptv.model.ApiResponse;
import tv.iptv.model.Channel;
import tv.iptv.model.ChannelGroup;
import tv.iptv.model.ChannelInfo;
import tv.iptv.model.ChannelGroupList;
import tv.iptv.model.Message;
import tv.iptv.model.MessagesResponse;
import tv.iptv.model.Program;
import tv.iptv.model.UserSession;
import tv.iptv.proxy.DeviceUtils;
import tv.iptv.proxy.Logger;
import tv.iptv.proxy.ProxyServer;
import tv.iptv.task.ChannelsTask;
import tv.iptv.task.ConfirmMessageTask;
import tv.iptv.task.ContentTask;
import tv.iptv.task.LoginTask;
import tv.iptv.task.MessagesTask;

/**
 * The launcher activity: creates the adapters, the program cache and the five screens, plays
 * channels and films on its surface, and turns remote keys into the screens' own calls.
 */
public class iptvTVSTB extends FragmentActivity {

    /**
     * Bound to the main looper; tick, numberCommit, seekCommit and the version check result all
     * run through it, and onDestroy clears it.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever nothing plays: stopPlaybackState clears it and playCallback sets a new one, so
     * the methods that use it check for null first.
     */
    public ExoPlayerWrapper player;
    /**
     * The URL last handed to the player, already rewritten to the proxy when the proxy is on.
     */
    public String playingUrl;
    /**
     * The screen last passed to switchScreen; onKey picks its handling by this value.
     */
    public ScreenType screen;

    /**
     * Holds the playing channel, timeshift, pause, seek offset and refresh times that the methods
     * below read and write; onStop saves it.
     */
    private ApplicationConfiguration.Settings settings = ApplicationConfiguration.getInstance().getSettings();
    private TvChannelAdapter channelAdapter;
    private CategoryAdapter categoryAdapter;
    private EpgAdapter epgAdapter;
    private ProgramCache programCache;
    private LoginFragment loginFragment;
    private MainMenuFragment mainMenuFragment;
    private TvFragment tvFragment;
    private VodFragment vodFragment;
    private SettingsFragment settingsFragment;
    private Fragment[] fragments;
    private ProxyServer proxy;
    /**
     * Ids of messages already shown, as strings; kept for the life of the activity, so repeated
     * polls never open a second dialog for the same id.
     */
    private HashSet<String> shownMessages = new HashSet<String>();
    /**
     * Uptime in ms of the last key event of any kind; tick compares it with sleepTimeout.
     */
    private long lastKeyTime = SystemClock.uptimeMillis();
    /**
     * The mapped code whose last ACTION_DOWN onKey handled, or -1; its ACTION_UP is then consumed
     * as well, so a view never gets an up without its down.
     */
    private int handledKey = -1;
    /**
     * Physical code of a long-press key held down and not yet acted on, or -1.
     */
    private int longKey = -1;
    /**
     * The digits typed so far, as a number; numberCommit looks the channel up by it.
     */
    private int channelNumber;
    /**
     * Channel and start time waiting for the parental code; the password state plays them once the
     * code is accepted.
     */
    private int pinChannel;
    private long pinGmt;
    /**
     * Set after the first channel list, so only that list restores the saved channel.
     */
    private boolean channelsLoaded;

    /**
     * A click shows the group's channels and moves focus into the channel column; selecting a
     * group below only shows them.
     */
    public AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            tvFragment.onGroupSelected();
            tvFragment.setListFocus(TvFragment.ListFocus.TVL_CHANNELS);
        }
    };

    public AdapterView.OnItemSelectedListener categorySelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            tvFragment.onGroupSelected();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * The list item id is the channel id; a click plays it live (gmt 0) and with no code, so a
     * protected channel first asks for one.
     */
    public AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playChannel((int) id, 0, null);
        }
    };

    public AdapterView.OnItemSelectedListener channelSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The channel's info and today's programs follow the selection.
            tvFragment.saveEpgPosition();
            tvFragment.setDateToday();
            tvFragment.showChannelInfoAt((int) id);
            tvFragment.showChannelAt((int) id, 0);
            tvFragment.selectGroupForCurrentChannel();
            // Asks for the channel's programs around the server's current time in seconds.
            programCache.loadPrograms((int) id, DeviceUtils.getServerTimeSeconds());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public AdapterView.OnItemClickListener epgClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A program inside the channel's archive plays from its start.
            Program program = epgAdapter.getItem(position);
            if (epgAdapter.isRecordable(program))
                playChannel((int) tvFragment.channelsList.getSelectedItemId(), program.getStart(), null);
        }
    };

    /**
     * Moving through the guide stores the position and redraws the guide against the server's
     * current time.
     */
    public AdapterView.OnItemSelectedListener epgSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            tvFragment.saveEpgPosition();
            tvFragment.refreshEpgAtTime(DeviceUtils.getServerTimeSeconds());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Order: an error or missing reply stops here; otherwise the session goes to
     * DeviceUtils.callback, the clock is synced to the server time, and the channel groups are
     * requested.
     */
    private ResultCallback loginCallback = new ResultCallback() {
        @Override
        public void onResult(Object response, String text) {
            if (failed(response, text))
                return;
            DeviceUtils.callback.onResult(response, text);
            DeviceUtils.syncServerTime(((UserSession) response).getServerTime());
            new ChannelsTask(iptvTVSTB.this, null, channelsCallback).startTask();
        }
    };

    /**
     * The same group list feeds the channel adapter and the category adapter; the category adapter
     * is cleared first so a second list doesn't append to the first.
     */
    private ResultCallback channelsCallback = new ResultCallback() {
        @Override
        public void onResult(Object response, String text) {
            if (failed(response, text))
                return;
            ArrayList<ChannelGroup> groups = ((ChannelGroupList) response).getGroups();
            channelAdapter.setGroups(groups);
            categoryAdapter.clear();
            categoryAdapter.addAll(groups);
            switchScreen(ScreenType.SP_MAIN);
            // The first list after the start plays the channel that was playing when the box stopped.
            if (!channelsLoaded && channelAdapter.findChannel(settings.savedChannel) != null) {
                tvFragment.selectChannel(settings.savedChannel);
                playChannel(settings.savedChannel, settings.savedPlayingGMT, null);
            }
            // Set even when the saved channel isn't found, so no later list restores it.
            channelsLoaded = true;
        }
    };

    private ResultCallback messagesCallback = new ResultCallback() {
        @Override
        public void onResult(Object response, String text) {
            // A missing reply or list is ignored without a toast, unlike the replies that go
            // through failed().
            if (response == null || ((MessagesResponse) response).getMessageList() == null)
                return;
            // Each message is shown once; its OK confirms it to the server.
            for (final Message message : ((MessagesResponse) response).getMessageList())
                if (shownMessages.add(String.valueOf(message.getId())))
                    new AlertDialog.Builder(iptvTVSTB.this).setTitle(message.getTitle()).setMessage(message.getBody())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("id", String.valueOf(message.getId()));
                                    // Confirms the message by its id; the reply only goes through
                                    // handleApiError.
                                    new ConfirmMessageTask(iptvTVSTB.this, replyCallback, params).startTask();
                                }
                            }).show();
        }
    };

    private ResultCallback replyCallback = new ResultCallback() {
        @Override
        public void onResult(Object response, String text) {
            handleApiError(response);
        }
    };

    private ExoPlayerWrapper.PlayerEventListener playerListener = new ExoPlayerWrapper.PlayerEventListener() {
        @Override
        public void onStateChanged(boolean playWhenReady, int state) {
            // 4 ready, 5 ended; only a film reacts, and only on its video screen.
            if (state == 4)
                vodFragment.hideLoading();
            else if (state == 5)
                vodFragment.playNextEpisode();
        }

        @Override
        public void onPlayerException(Exception error) {
            // Player errors appear as a long toast; size changes below are ignored.
            showToast(error.toString(), true);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }
    };

    /**
     * Runs from the two-second timer or directly on OK; removing itself first keeps an
     * OK-triggered run from being followed by the timer's. Example: digits 1 then 2 make 12;
     * channelIdByNumber(12) gives that channel's id, or a negative value when no channel has
     * number 12, which shows the error toast instead.
     */
    private Runnable numberCommit = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            tvFragment.setScreenState(TvFragment.ScreenState.TVFS_NORMAL);
            int cid = channelAdapter.channelIdByNumber(channelNumber);
            if (cid < 0) {
                showToast(getResources().getStringArray(R.array.errors)[8], true);
                return;
            }
            tvFragment.selectChannel(cid);
            playChannel(cid, 0, null);
        }
    };

    /**
     * The offset it applies is in seconds, collected by seek().
     */
    private Runnable seekCommit = new Runnable() {
        @Override
        public void run() {
            cancelSeekTimer();
            if (screen == ScreenType.SP_TV) {
                // Live or archive play moves by asking for the stream from the new position.
                tvFragment.setScreenState(TvFragment.ScreenState.TVFS_NORMAL);
                // The clamp runs before the position is read below, so the new request starts from
                // the clamped state.
                settings.clampTimeshift(channelAdapter.findChannel(settings.playingChannel).getArchiveHours(), 0);
                // The parental code is passed so a protected channel doesn't ask for it again on
                // every seek.
                playChannel(settings.playingChannel, settings.getTimeshiftPosition() + settings.timeshiftOffset,
                        ApplicationConfiguration.getInstance().getParentalCode());
            } else if (player != null) {
                // The player works in ms: an offset of 120 seconds moves it 120000 ms from the
                // current position.
                player.seekTo(player.getCurrentPosition() + settings.timeshiftOffset * 1000L);
                vodFragment.hideInfoFrame();
                vodFragment.setSeekState(VodFragment.SeekState.VFSS_NONE);
            }
            // The offset is zeroed on both branches, so the next seek starts from 0.
            cancelSeek();
        }
    };

    /**
     * Runs once a second on the main thread and reposts itself at the end; onDestroy removes it.
     */
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            tvFragment.updateClock();
            vodFragment.updateProgressAndClock();
            // While the code field is open, each tick calls removePasswordDigit; once that returns
            // false the field closes.
            if (tvFragment.getScreenState() == TvFragment.ScreenState.TVFS_PASSWORD && !tvFragment.removePasswordDigit())
                tvFragment.setScreenState(TvFragment.ScreenState.TVFS_NORMAL);
            // Times are uptime ms: with epgRefreshSeconds 600 the programs refresh once 600000 ms
            // have passed since lastEpgUpdate. This refresh and the message poll below run only
            // with an active session.
            if (UserSession.isActive() && now - settings.lastEpgUpdate >= settings.epgRefreshSeconds * 1000L) {
                settings.lastEpgUpdate = now;
                tvFragment.requestChannelPrograms();
                programCache.evictStale();
            }
            if (UserSession.isActive() && now - settings.lastHeartbeat >= settings.heartbeatSeconds * 1000L) {
                settings.lastHeartbeat = now;
                // The heartbeat polls for messages; messagesCallback shows any new ones.
                new MessagesTask(iptvTVSTB.this, messagesCallback, null).startTask();
            }
            // sleepTimeout seconds without a key stop playback.
            if (settings.sleepTimeout > 0 && player != null && now - lastKeyTime >= settings.sleepTimeout * 1000L) {
                // A sleepTimeout of 0 turns this off; with 3600, an hour without any key stops
                // playback and shows the main menu.
                stopPlaybackState();
                switchScreen(ScreenType.SP_MAIN);
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iptv_stb_main);
        // The adapters and cache exist before the fragments because TvFragment takes them in its
        // constructor.
        channelAdapter = new TvChannelAdapter(this, this);
        categoryAdapter = new CategoryAdapter(this, new ArrayList<ChannelGroup>());
        epgAdapter = new EpgAdapter(this);
        programCache = new ProgramCache(this);
        loginFragment = new LoginFragment();
        mainMenuFragment = new MainMenuFragment(this);
        tvFragment = new TvFragment(this, channelAdapter, epgAdapter, categoryAdapter, programCache);
        vodFragment = new VodFragment(this);
        settingsFragment = new SettingsFragment(this);
        // In ScreenType order.
        fragments = new Fragment[] {loginFragment, mainMenuFragment, tvFragment, vodFragment, settingsFragment};
        // All five fragments are added once and afterwards only shown or hidden, so each keeps its
        // state across screen changes.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments)
            ft.add(R.id.fragmentContainer, fragment);
        ft.commit();
        switchScreen(ScreenType.SP_LOGIN);
        // Both timers start from now, so the first program refresh and message poll wait a full
        // interval.
        settings.lastEpgUpdate = settings.lastHeartbeat = SystemClock.uptimeMillis();
        handler.postDelayed(tick, 1000);
        // The version check reads from the network, so it runs on its own thread; only the result
        // is posted back to the main thread, where the fragment is touched.
        if (settings.autoUpdate)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The system property iptv.version_url, when set, replaces
                        // ApplicationConfiguration.versionUrl.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(System.getProperty("iptv.version_url", ApplicationConfiguration.versionUrl)).openStream()));
                        // A missing line or non-numeric text throws and ends in the warning below,
                        // with no update started.
                        int version = Integer.parseInt(reader.readLine().trim());
                        reader.close();
                        // The version file holds a version code; a newer one starts the download.
                        if (version > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    settingsFragment.startUpdate();
                                }
                            });
                    } catch (Exception e) {
                        Logger.warn("iptvTVSTB", "Version check failed: " + e);
                    }
                }
            }).start();
    }

    @Override
    protected void onStop() {
        // Saved at every stop, before the activity may be destroyed.
        settings.saveToPrefs();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the tick and any pending number or seek commit before playback is torn down, so
        // none runs against a stopped player.
        handler.removeCallbacksAndMessages(null);
        stopPlaybackState();
        if (proxy != null)
            proxy.stop();
        super.onDestroy();
    }

    /**
     * Shows the fragment whose index equals type.ordinal() and hides the rest, so the fragments
     * array must stay in ScreenType order.
     */
    public void switchScreen(ScreenType type) {
        screen = type;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++)
            if (i == type.ordinal())
                ft.show(fragments[i]);
            else
                ft.hide(fragments[i]);
        ft.commit();
        // Runs the transaction now instead of later, so the calls below see the new visibility.
        getSupportFragmentManager().executePendingTransactions();
        // SettingsFragment saves when hidden, so a changed RC choice takes effect here.
        ApplicationConfiguration.getInstance().rebuildChannelGroups();
        // The TV screen restores its lists; VOD goes back to its main screen.
        if (type == ScreenType.SP_TV) {
            tvFragment.restoreListsLayout();
            // The list scrolls to a kept selection only once it is laid out.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tvFragment.scrollToSelectedChannel();
                }
            });
        } else if (type == ScreenType.SP_VOD)
            vodFragment.setScreen(VodFragment.Screen.VFS_MAIN);
    }

    public TvChannelAdapter getChannelListAdapter() {
        return channelAdapter;
    }

    /**
     * True when the response carries an error, which has then been shown. A response that counts
     * unread messages fetches them.
     */
    public boolean handleApiError(Object response) {
        // A positive unread count fetches messages even when the response also carries an error.
        if (response instanceof ApiResponse && ((ApiResponse) response).getMessages() > 0)
            new MessagesTask(this, messagesCallback, null).startTask();
        // A null response shows nothing here and returns false; failed() shows a toast for it.
        if (response == null || ((ApiResponse) response).getError() == null)
            return false;
        showApiError(((ApiResponse) response).getError());
        return true;
    }

    /**
     * True when a reply carries an error or none came; either has been shown.
     */
    private boolean failed(Object response, String text) {
        // Example: a reply with an error is shown by handleApiError and gives true; a null reply
        // shows text as a toast and gives true; any other reply gives false.
        if (handleApiError(response))
            return true;
        if (response == null)
            showToast(text, true);
        return response == null;
    }

    public void showApiError(ApiError error) {
        String[] errors = getResources().getStringArray(R.array.errors);
        // Codes inside the errors array are looked up through DeviceUtils.getErrorMessage; a
        // negative code or one past the array's end shows the server's own message.
        showToast(error.getCode() >= 0 && error.getCode() < errors.length ? DeviceUtils.getErrorMessage(error, this) : error.getMessage(), true);
    }

    public void showToast(String text, boolean longDuration) {
        Toast.makeText(this, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * start is a day start in seconds and must equal the selected date's day start; only the low
     * 24 bits of the selected item id are compared with channelId.
     */
    public void onEpgReady(int channelId, ArrayList<Program> programs, long start, long start2) {
        // Only the selected channel's programs for the selected day fill the list.
        if (channelId != (tvFragment.channelsList.getSelectedItemId() & 0x00ffffff)
                || start != DeviceUtils.getDayStartSeconds(tvFragment.getSelectedDate()))
            return;
        Channel channel = channelAdapter.findChannel(channelId);
        // Programs starting before the day start are shown in brackets.
        epgAdapter.setPrograms(programs, start, channel.getRecordFlag() == 1, channel.getArchiveHours());
        // The guide's navigation is refreshed first, then its position at the server's current
        // time.
        tvFragment.refreshEpgNavigation();
        tvFragment.refreshEpgAtTime(DeviceUtils.getServerTimeSeconds());
    }

    /**
     * The channel's timeshift, which channel_list gives in hours.
     */
    public long getTimeShiftSeconds(int channelId) {
        Channel channel = channelAdapter.findChannel(channelId);
        // Example: a timeshift of 3 gives 10800 seconds; an unknown channel gives 0.
        return channel == null ? 0 : channel.getTimeshift() * 3600L;
    }

    /**
     * No weather source exists, so the values taken in the old units are dropped.
     */
    public void refreshGeoWeather() {
        settings.weatherTemp = "";
        settings.weatherIcon = "";
    }

    public void playVod(int videoId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fileid", Integer.toString(videoId));
        // The video id goes out as fileid; cid 0 tells playCallback the reply is a film.
        new ContentTask(this, playCallback(0, 0), params, "vod", false).startTask();
    }

    /**
     * Runs before each new stream and on sleep and destroy: it resets the player, drops proxy
     * clients and resets the timeshift and pause state.
     */
    public void stopPlaybackState() {
        if (player != null)
            player.reset();
        player = null;
        playingUrl = null;
        if (proxy != null)
            proxy.closeClients();
        settings.resetTimeshift();
        settings.paused = false;
        tvFragment.updatePauseLayout();
    }

    public void cancelSeek() {
        // Clears only the offset; the commit timer is cancelled separately by cancelSeekTimer.
        settings.timeshiftOffset = 0;
    }

    public void cancelSeekTimer() {
        handler.removeCallbacks(seekCommit);
    }

    public long getPlaybackPosition() {
        // Both playback getters give 0 when no player exists.
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getPlaybackDuration() {
        return player != null ? player.getDuration() : 0;
    }

    /**
     * A protected channel asks for the parental code first; code is then sent as protect_code.
     */
    private void playChannel(int cid, long gmt, String code) {
        Channel channel = channelAdapter.findChannel(cid);
        // The channel and start time are kept so that the password state can call this again with
        // the code.
        if (channel.isProtected() && code == null) {
            pinChannel = cid;
            pinGmt = gmt;
            tvFragment.setScreenState(TvFragment.ScreenState.TVFS_PASSWORD);
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cid", Integer.toString(cid));
        // gmt 0 means live, so no gmt parameter is sent.
        if (gmt > 0)
            params.put("gmt", Long.toString(gmt));
        if (channel.isProtected())
            params.put("protect_code", code);
        // The reply goes to playCallback with the same cid and gmt.
        new ContentTask(this, playCallback(cid, gmt), params, "channel", false).startTask();
    }

    /**
     * Plays the URL of a get_url (cid > 0) or vod_geturl (cid 0) reply.
     */
    private ResultCallback playCallback(final int cid, final long gmt) {
        return new ResultCallback() {
            @Override
            public void onResult(Object response, String text) {
                if (failed(response, text))
                    return;
                // A film reply that arrives after the video screen has been left is dropped,
                // leaving playback as it is.
                if (cid == 0 && !vodFragment.isVideoScreen())
                    return;
                // The old player is reset before the new one is made, so only one player exists at
                // a time.
                stopPlaybackState();
                String url = ((ChannelInfo) response).getUrl();
                if (cid != 0) {
                    settings.playingChannel = settings.pendingChannel = cid;
                    // startTime holds the channel's timeshift in ms: 3 hours give 10800000.
                    settings.startTime = getTimeShiftSeconds(cid) * 1000L;
                    // Archive play records the requested start and the uptime second it began.
                    if (gmt > 0) {
                        settings.timeshiftStart = gmt;
                        settings.pauseStart = DeviceUtils.getUptimeSeconds();
                    }
                    // Both lists redraw now that the playing channel has changed.
                    channelAdapter.notifyDataSetChanged();
                    epgAdapter.notifyDataSetChanged();
                }
                // The proxy is made on first use and kept for later streams until onDestroy stops
                // it; the URL is rewritten to go through it.
                if (settings.useProxy) {
                    if (proxy == null) {
                        proxy = new ProxyServer();
                        proxy.start(1000, null);
                    }
                    url = proxy.toProxyUrl(url);
                }
                playingUrl = url;
                // A URL containing ".mpd" gets the DASH builder; any other URL goes to the
                // extractor builder.
                player = new ExoPlayerWrapper(url.contains(".mpd") ? new DashRendererBuilder(iptvTVSTB.this, "iptvTVSTB", url)
                        : new ExtractorRendererBuilder(iptvTVSTB.this, "iptvTVSTB", Uri.parse(url)),
                        new HashMap<String, String>(), settings.minBufferMs, settings.bufferingMs);
                // Listener, surface, then prepare and play, in that order.
                player.addListener(playerListener);
                player.setVideoSurface(((SurfaceView) findViewById(R.id.videoSurface)).getHolder().getSurface());
                // release() is the wrapper's prepare: it has the builder make the renderers.
                player.release();
                player.setPlayWhenReady(true);
            }
        };
    }

    private void switchChannel(int step) {
        if (channelAdapter.getCount() == 0)
            return;
        // Steps from the playing channel's position, wrapping round and skipping positions whose
        // view type isn't 1. Example: with 5 items, position 0 and step -1 give (0 - 1 + 5) % 5 =
        // 4.
        int pos = channelAdapter.positionOfChannel(settings.playingChannel);
        do
            pos = (pos + step + channelAdapter.getCount()) % channelAdapter.getCount();
        while (channelAdapter.getItemViewType(pos) != 1);
        tvFragment.selectChannel((int) channelAdapter.getItemId(pos));
        playChannel((int) channelAdapter.getItemId(pos), 0, null);
    }

    /**
     * Pauses or resumes; the timeshift position stands still while paused.
     */
    private void togglePause() {
        if (player == null)
            return;
        settings.paused = !settings.paused;
        // The position is read before pauseStart changes, so it is computed with the state in
        // force until now.
        settings.timeshiftStart = settings.getTimeshiftPosition();
        // pauseStart is 0 while paused and the uptime second of resuming otherwise.
        settings.pauseStart = settings.paused ? 0 : DeviceUtils.getUptimeSeconds();
        player.setPlayWhenReady(!settings.paused);
        // The proxy, if there is one, pauses and resumes with the player.
        if (proxy != null && settings.paused)
            proxy.pause();
        else if (proxy != null)
            proxy.resume();
        tvFragment.updatePauseLayout();
        tvFragment.updateOnscreenIcons();
        vodFragment.updatePauseOverlay();
        vodFragment.updatePlayButton();
    }

    private void seek(int direction) {
        // On TV, nothing happens when no channel is playing. Example: three LEFT presses give an
        // offset of -180, which the commit applies as three minutes back.
        if (player == null || screen == ScreenType.SP_TV && settings.playingChannel == 0)
            return;
        // Each key moves the offset by a minute; OK or three seconds without a key commit it.
        settings.timeshiftOffset += direction * 60;
        if (screen == ScreenType.SP_TV) {
            tvFragment.setScreenState(TvFragment.ScreenState.TVFS_SEEK);
            tvFragment.setSeekText(settings.timeshiftOffset);
        } else {
            vodFragment.setSeekState(VodFragment.SeekState.VFSS_SEEK);
            vodFragment.showSeekTime(settings.timeshiftOffset);
            vodFragment.updateProgressAndClock();
        }
        // Every key restarts the three-second timer, so it counts from the last press.
        cancelSeekTimer();
        handler.postDelayed(seekCommit, 3000);
    }

    private void toggleInfo() {
        // Visible info hides the lists; otherwise the playing channel is shown at its current
        // timeshift position, expanded.
        if (tvFragment.isInfoVisible())
            tvFragment.hideLists();
        else {
            tvFragment.showChannelInfoAt(settings.playingChannel);
            tvFragment.showChannelAt(settings.playingChannel, settings.getTimeshiftPosition());
            tvFragment.setInfoExpanded(true);
        }
        tvFragment.updateOnscreenIcons();
    }

    private static boolean isOk(int code) {
        return code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * A whole press of a key mapped by an RC rule: handled here, or sent down and up to the focus.
     */
    private boolean pressKey(int code) {
        // The synthetic events go to super, so they are not remapped a second time; true is
        // returned either way, consuming the original event.
        if (!onKey(code)) {
            super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every event counts as activity for the sleep timer, even one consumed below.
        lastKeyTime = SystemClock.uptimeMillis();
        int code = event.getKeyCode();
        int longCode = 0;
        // The chosen remote's rules: a key acts as serviceId, held long as protectionFlags.
        for (ApplicationConfiguration.ChannelRule rule : ApplicationConfiguration.getInstance().getGroupChannels(settings.rcType))
            if (rule.channelId == code) {
                code = rule.serviceId;
                longCode = rule.protectionFlags;
                break;
            }
        // Example: a short press records the key on its first DOWN, and its UP presses code. Held
        // down, a repeated DOWN presses longCode and clears longKey, so the later repeats and the
        // UP are swallowed.
        if (longCode != 0) {
            // Such a key acts once held long, or when released.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                longKey = event.getKeyCode();
            else if (event.getAction() == KeyEvent.ACTION_DOWN && longKey == event.getKeyCode()) {
                longKey = -1;
                return pressKey(longCode);
            } else if (event.getAction() == KeyEvent.ACTION_UP && longKey == event.getKeyCode()) {
                longKey = -1;
                return pressKey(code);
            }
            return true;
        }
        // A remapped key is rebuilt with the new code so the views receive that code.
        if (code != event.getKeyCode())
            event = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), code, event.getRepeatCount(), event.getMetaState());
        // The decision is made on DOWN; the UP with the same code is then consumed or passed on to
        // match.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            handledKey = onKey(code) ? code : -1;
        return code == handledKey || super.dispatchKeyEvent(event);
    }

    /**
     * Handles a key press on the shown screen; false leaves it to the focused view.
     */
    private boolean onKey(int code) {
        switch (screen) {
        case SP_LOGIN:
            // Only OK acts on the login screen; BACK is consumed, and other keys reach the fields.
            if (!isOk(code))
                return code == KeyEvent.KEYCODE_BACK;
            String login = loginFragment.loginField.getText().toString();
            String password = loginFragment.passwordField.getText().toString();
            // An empty field gets the focus; only when both are filled are the credentials saved
            // and LoginTask started, which continues in loginCallback.
            if (login.isEmpty())
                loginFragment.loginField.requestFocus();
            else if (password.isEmpty())
                loginFragment.passwordField.requestFocus();
            else {
                UserSession.saveCredentials(login, password);
                new LoginTask(UserSession.getAuthParams(), loginCallback, this, true).startTask();
            }
            return true;
        // Every key is consumed on the main menu, even one that does nothing there.
        case SP_MAIN:
            // Carousel pages: 0 VOD, 1 TV, 2 settings.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                mainMenuFragment.carousel.setCurrentItem(mainMenuFragment.getCurrentPage() + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1));
            else if (isOk(code))
                switchScreen(new ScreenType[] {ScreenType.SP_VOD, ScreenType.SP_TV, ScreenType.SP_SETTINGS}[mainMenuFragment.getCurrentPage()]);
            return true;
        case SP_TV:
            return onTvKey(code);
        case SP_VOD:
            return onVodKey(code);
        // On the settings screen BACK returns to the main menu and other keys go to the views.
        default:
            if (code == KeyEvent.KEYCODE_BACK)
                switchScreen(ScreenType.SP_MAIN);
            return code == KeyEvent.KEYCODE_BACK;
        }
    }

    private boolean onTvKey(int code) {
        TvFragment.ScreenState state = tvFragment.getScreenState();
        // Example: in the number state with 1 typed, pressing 2 gives 1 * 10 + 2 = 12; a digit
        // from any other state starts afresh, so 5 gives 5. In the password state digits fall
        // through to the code field.
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9 && state != TvFragment.ScreenState.TVFS_PASSWORD) {
            // Digits build a channel number, played on OK or two seconds after the last digit.
            channelNumber = (state == TvFragment.ScreenState.TVFS_CHANNEL_NUM ? channelNumber * 10 : 0) + code - KeyEvent.KEYCODE_0;
            tvFragment.setScreenState(TvFragment.ScreenState.TVFS_CHANNEL_NUM);
            tvFragment.setChannelNumber(channelNumber);
            handler.removeCallbacks(numberCommit);
            handler.postDelayed(numberCommit, 2000);
            return true;
        }
        switch (state) {
        case TVFS_PASSWORD:
            // Digits and DEL go to the code field; BACK or the Cancel button close it.
            if (code != KeyEvent.KEYCODE_BACK && !isOk(code))
                return false;
            // BACK, or OK while Cancel has focus, closes the field; any other OK submits, and a
            // rejected code leaves the field open.
            if (code == KeyEvent.KEYCODE_BACK || getCurrentFocus() != null && getCurrentFocus().getId() == R.id.pwdCancelButton)
                tvFragment.setScreenState(TvFragment.ScreenState.TVFS_NORMAL);
            else if (tvFragment.submitPassword()) {
                tvFragment.setScreenState(TvFragment.ScreenState.TVFS_NORMAL);
                // Plays the channel and start time stored when the code was asked for.
                playChannel(pinChannel, pinGmt, ApplicationConfiguration.getInstance().getParentalCode());
            }
            return true;
        case TVFS_CHANNEL_NUM:
            // OK commits at once instead of waiting for the timer.
            if (isOk(code))
                numberCommit.run();
            else if (code == KeyEvent.KEYCODE_BACK) {
                handler.removeCallbacks(numberCommit);
                tvFragment.setScreenState(TvFragment.ScreenState.TVFS_NORMAL);
            }
            return true;
        case TVFS_SEEK:
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MEDIA_REWIND)
                seek(-1);
            else if (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                seek(1);
            else if (isOk(code))
                seekCommit.run();
            else if (code == KeyEvent.KEYCODE_BACK) {
                cancelSeekTimer();
                cancelSeek();
                tvFragment.setScreenState(TvFragment.ScreenState.TVFS_NORMAL);
            }
            return true;
        // Other keys do nothing on the on-screen controls but are still consumed.
        case TVFS_ONSCREEN_CONTROLS:
            switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                tvFragment.animateOscButton(2);
                switchChannel(1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                tvFragment.animateOscButton(0);
                switchChannel(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                tvFragment.animateOscButton(1);
                seek(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                tvFragment.animateOscButton(3);
                toggleInfo();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                tvFragment.animateOscButton(4);
                togglePause();
                break;
            case KeyEvent.KEYCODE_BACK:
                tvFragment.setScreenState(TvFragment.ScreenState.TVFS_NORMAL);
                break;
            }
            return true;
        }
        // The keys below act in the normal state only, whether or not the lists are shown.
        switch (code) {
        case KeyEvent.KEYCODE_CHANNEL_UP:
            switchChannel(1);
            return true;
        case KeyEvent.KEYCODE_CHANNEL_DOWN:
            switchChannel(-1);
            return true;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            togglePause();
            return true;
        case KeyEvent.KEYCODE_MENU:
            tvFragment.setScreenState(TvFragment.ScreenState.TVFS_ONSCREEN_CONTROLS);
            return true;
        case KeyEvent.KEYCODE_BACK:
            // The first BACK hides the lists; the next leaves for the main menu.
            if (tvFragment.isListsVisible())
                tvFragment.hideLists();
            else
                switchScreen(ScreenType.SP_MAIN);
            return true;
        }
        if (!tvFragment.isListsVisible()) {
            // Full screen video.
            if (isOk(code))
                tvFragment.restoreListsLayout();
            else if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_MEDIA_REWIND)
                seek(-1);
            else if (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                seek(1);
            else if (code == KeyEvent.KEYCODE_INFO)
                toggleInfo();
            else
                return false;
            return true;
        }
        // Example: LEFT moves from the guide to channels and from channels or categories to
        // categories; RIGHT moves from categories to channels and from channels or the guide to
        // the guide.
        TvFragment.ListFocus focus = tvFragment.getListFocus();
        if (code == KeyEvent.KEYCODE_DPAD_LEFT)
            tvFragment.setListFocus(focus == TvFragment.ListFocus.TVL_EPG ? TvFragment.ListFocus.TVL_CHANNELS : TvFragment.ListFocus.TVL_CATEGORIES);
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT)
            tvFragment.setListFocus(focus == TvFragment.ListFocus.TVL_CATEGORIES ? TvFragment.ListFocus.TVL_CHANNELS : TvFragment.ListFocus.TVL_EPG);
        else if (focus == TvFragment.ListFocus.TVL_EPG && (code == KeyEvent.KEYCODE_PAGE_DOWN || code == KeyEvent.KEYCODE_MEDIA_NEXT
                || code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
            // The EPG moves by a day and loads it for the selected channel.
            if (code == KeyEvent.KEYCODE_PAGE_DOWN || code == KeyEvent.KEYCODE_MEDIA_NEXT)
                tvFragment.nextDay();
            else
                tvFragment.previousDay();
            // Loads the selected channel's programs for the newly selected date.
            programCache.loadPrograms((int) tvFragment.channelsList.getSelectedItemId(), tvFragment.getSelectedDate());
        } else
            return false;
        return true;
    }

    private boolean onVodKey(int code) {
        if (!vodFragment.isVideoScreen()) {
            // goBack on the top level would empty the VOD screen stack, so BACK leaves VOD there.
            if (code == KeyEvent.KEYCODE_BACK && vodFragment.getScreen() == VodFragment.Screen.VFS_MAIN)
                switchScreen(ScreenType.SP_MAIN);
            else if (code == KeyEvent.KEYCODE_BACK)
                vodFragment.goBack();
            return code == KeyEvent.KEYCODE_BACK;
        }
        // Keys on the film's video screen.
        switch (code) {
        case KeyEvent.KEYCODE_BACK:
            vodFragment.goBack();
            break;
        case KeyEvent.KEYCODE_MENU:
            vodFragment.setSeekState(VodFragment.SeekState.VFSS_ONSCREEN);
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
            seek(-1);
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            seek(1);
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            // OK commits a pending seek at once; otherwise it toggles pause.
            if (vodFragment.getSeekState() == VodFragment.SeekState.VFSS_SEEK)
                seekCommit.run();
            else
                togglePause();
            break;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            togglePause();
            break;
        case KeyEvent.KEYCODE_INFO:
            if (vodFragment.isInfoFrameVisible())
                vodFragment.hideInfoFrame();
            else
                vodFragment.showInfoFrame();
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            // Plays the next episode, as the player's ended state does.
            vodFragment.playNextEpisode();
            break;
        default:
            return false;
        }
        return true;
    }
}
