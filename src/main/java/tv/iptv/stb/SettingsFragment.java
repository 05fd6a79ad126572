/*
 * Builds and runs a six-page settings screen, hosted by the activity passed to the constructor.
 * onCreateView inflates the pages and wires each spinner, toggle and button. Most user choices are
 * written straight into the ApplicationConfiguration settings object or into the current account's
 * option lists. SettingsPagerAdapter feeds the pages to a ViewPager driven by a NavigationTabBar.
 * The screen is shown and hidden rather than rebuilt: onHiddenChanged refills the controls through
 * loadSettings when shown, and on hiding stops any speed test and calls saveToPrefs. Account
 * option changes go through SaveSettingsTask, parental code changes through SetNewPasswordTask,
 * and two AsyncTasks handle the APK download and the throughput test off the UI thread.
 */
package tv.iptv.stb;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;

import devlight.io.library.ntb.NavigationTabBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ott.iptv_ca2.stb.R;
import tv.iptv.model.ApiMessageResponse;
import tv.iptv.model.CatalogHolder;
import tv.iptv.model.KeyValue;
import tv.iptv.model.Playlist;
import tv.iptv.model.PlaylistResponse;
import tv.iptv.model.ProgramResponse;
import tv.iptv.model.SubscriptionResponse;
import tv.iptv.model.UserSession;
import tv.iptv.model.VodResponse;
import tv.iptv.callback.ResultCallback;
import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.proxy.DeviceUtils;
import tv.iptv.task.SaveSettingsTask;
import tv.iptv.task.SetNewPasswordTask;

/**
 * The fragment takes its hosting activity through a constructor argument, which the ValidFragment
 * lint check rejects, so that check is suppressed; the class also acts as the ResultCallback that
 * receives the parental code result in onResult.
 */
@SuppressLint("ValidFragment")
public class SettingsFragment extends Fragment implements ResultCallback {

    NavigationTabBar navigationTabBar;

    ViewPager settingsPager;

    /**
     * Page views are inflated once in onCreateView and kept for the fragment's life;
     * SettingsPagerAdapter hands out these same instances by position, so a page keeps its state
     * when the pager removes it and adds it back.
     */
    View accountPage, playerPage, uiPage, rcPage, otherPage, updatePage;

    /**
     * The speedTestButton's label shows the Start text, then live progress, then the final rate or
     * error, while the button itself starts the test.
     */
    Button speedTestButton, updateButton, accountChangeButton, parentalCodeButton;
    TextView accountChangeLabel;

    /**
     * The four rc toggles each own one bit of settings.rcOptions, as follows: rcNumToggle 1,
     * rcOkInfoToggle 2, rcLongOkOscToggle 4 and rcLongBackDelToggle 8.
     */
    ToggleButton rcNumToggle, rcOkInfoToggle, rcLongOkOscToggle, rcLongBackDelToggle, proxyToggle, zoomToggle,
            downmixToggle, agcToggle, ac3Toggle, autoUpdateToggle;

    /**
     * These rows are shown or hidden by updatePlayerOptions according to settings.playerType; the
     * toggles inside them are enabled or disabled in the same place.
     */
    RelativeLayout zoomLayout, anamorphicLayout, downmixLayout, agcLayout, ac3Layout;

    /**
     * The server, buffering, bitrate and timeshift spinners get their adapters in
     * populateStreamSpinners from the account's option lists; the others use fixed entries from
     * the layouts, and their positions map directly to settings fields.
     */
    Spinner densitySpinner, langSpinner, urlSpinner, playerSpinner, remoteSpinner, sleepTimeoutSpinner,
            weatherUnitsSpinner, serverSpinner, bufferingSpinner, bitrateSpinner, timeshiftSpinner;

    /**
     * This is the catalog of the current session, re-read on each loadSettings; while it is null
     * the four account spinners stay disabled and their listeners do nothing.
     */
    CatalogHolder account;

    /**
     * Read once when the fragment is constructed; listeners assign its fields directly, and
     * onHiddenChanged persists it with saveToPrefs.
     */
    private ApplicationConfiguration.Settings settings = ApplicationConfiguration.getInstance().getSettings();
    private iptvTVSTB mainActivity;
    /**
     * Cleared in onCreateView and set to true by the language, density and timeshift listeners
     * when their value actually changes.
     */
    Boolean settingsChanged = false;
    /**
     * Non-null only while a test task exists; the click handler refuses to start a second one, and
     * showResult, resetButton or hiding the screen reset it to null.
     */
    private SpeedTestTask speedTestTask = null;
    /**
     * True from a show until the next hide, so saveToPrefs runs only for a hide that follows a
     * real show.
     */
    boolean shown = false;

    /**
     * Maps a remote spinner position to a channel group id; it is rebuilt in loadSettings together
     * with the spinner adapter, so positions and ids always come from the same iteration.
     */
    private Map<Integer, Integer> remoteIndexMap = new HashMap<Integer, Integer>();

    /**
     * Receives SaveSettingsTask results. A non-empty errorDescription is shown as is and the
     * result is not inspected; otherwise a response error goes through
     * DeviceUtils.getErrorMessage, and a null result shows the corrupt-response text. A response
     * without an error shows nothing, and nothing at all happens while mainActivity is null.
     */
    ResultCallback responseHandler = new ResultCallback() {
        @Override
        public void onResult(Object result, String errorDescription) {
            if (mainActivity != null) {
                if (!errorDescription.isEmpty()) {
                    mainActivity.showToast(errorDescription, true);
                    return;
                }
                ApiMessageResponse resp = (ApiMessageResponse) result;
                if (resp != null) {
                    if (resp.getError() != null) {
                        mainActivity.showToast(DeviceUtils.getErrorMessage(resp.getError(), mainActivity), true);
                    }
                } else {
                    mainActivity.showToast(mainActivity.getString(R.string.server_response_corr), true);
                }
            }
        }
    };

    /**
     * The stored activity supplies toasts, string resources, adapters' context, screen switching
     * and the handler used by the speed test.
     */
    public SettingsFragment(iptvTVSTB act) {
        mainActivity = act;
    }

    /**
     * Downloads the APK at urls[0] into the app's files directory as gen_update.apk and opens it
     * with an ACTION_VIEW intent of the package-archive type. setContext must be called before
     * execute, because doInBackground reads the context. Any failure is only logged, and
     * onPostExecute re-enables the update button in every case.
     */
    public class UpdateDownloadTask extends AsyncTask<String, Void, Void> {
        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // The connection gets a 5 s connect timeout and a 10 s read timeout; a timeout
                // throws, lands in the catch below, and the task still finishes normally.
                URL url = new URL(urls[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setConnectTimeout(5000);
                c.setReadTimeout(10000);
                c.setDoInput(true);
                c.connect();
                // Only HTTP 200 leads to a download; any other status ends the task quietly, with
                // the button re-enabled and no message.
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String path = context.getFilesDir().getAbsolutePath();
                    File file = new File(path);
                    file.mkdirs();
                    file.setReadable(true, false);
                    file.setExecutable(true, false);
                    File outputFile = new File(file, "gen_update.apk");
                    // Any earlier download is deleted first; openFileOutput then writes into the
                    // same getFilesDir() directory, so outputFile and the stream name the same
                    // file.
                    if (outputFile.exists())
                        outputFile.delete();
                    FileOutputStream fos = context.openFileOutput("gen_update.apk", Context.MODE_PRIVATE);
                    InputStream is = new BufferedInputStream(c.getInputStream());
                    try {
                        byte[] buffer = new byte[4096];
                        int count;
                        // The body is copied in 4096-byte chunks until read reports no more data;
                        // the finally block closes both streams even when the copy throws.
                        while ((count = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, count);
                        }
                    } finally {
                        fos.close();
                        is.close();
                    }
                    // MODE_PRIVATE creates the file readable by the owner only, so read access for
                    // all is granted again after writing.
                    outputFile.setReadable(true, false);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + path + "/" + "gen_update.apk"), "application/vnd.android.package-archive");
                    // The context is the application context, not an activity, and starting an
                    // activity from such a context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                return null;
            } catch (Exception e) {
                Log.e("UpdateAPP", "Update error! " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            finishUpdate(result);
        }

        /**
         * Runs on the UI thread after doInBackground, whether the download succeeded, failed or
         * was skipped for a non-200 status.
         */
        protected void finishUpdate(Void result) {
            updateButton.setEnabled(true);
        }
    }

    /**
     * The download URL comes from the iptv.apk_url system property, falling back to
     * ApplicationConfiguration.apkUrl. The button stays disabled until finishUpdate runs; the null
     * check is there because updateButton exists only after onCreateView.
     */
    public void startUpdate() {
        UpdateDownloadTask updateDownloadTask = new UpdateDownloadTask();
        updateDownloadTask.setContext(mainActivity.getApplicationContext());
        updateDownloadTask.execute(System.getProperty("iptv.apk_url", ApplicationConfiguration.apkUrl));
        if (updateButton != null)
            updateButton.setEnabled(false);
    }

    /**
     * Copies settings and account state into every control, on each show of the screen. Most
     * selection listeners compare the chosen value with the current setting, so restoring the
     * saved selection does not count as a change. account is assigned near the end because
     * populateStreamSpinners reads it; updatePlayerOptions runs last because it depends on the
     * playerType just shown.
     */
    private void loadSettings() {
        speedTestButton.setEnabled(true);
        speedTestButton.setText(R.string.strStart);

        // Player types 1 and 2 map to the same spinner positions, and any other value shows
        // position 0.
        switch (settings.playerType) {
            case 1:
                playerSpinner.setSelection(1);
                break;
            case 2:
                playerSpinner.setSelection(2);
                break;
            default:
                playerSpinner.setSelection(0);
        }

        // The remote spinner lists channel groups in the map's iteration order, with
        // remoteIndexMap recording each position's group id. rcIdx stays 0 when no group id equals
        // settings.rcType. With no groups the spinner is only disabled and keeps whatever adapter
        // it had.
        remoteIndexMap.clear();
        if (!ApplicationConfiguration.getInstance().channelGroups.isEmpty()) {
            String[] groupNames = new String[ApplicationConfiguration.getInstance().channelGroups.size()];
            remoteSpinner.setEnabled(true);
            int rcIdx = 0;
            int idx = 0;
            for (Map.Entry<ApplicationConfiguration.ChannelGroup, ArrayList<ApplicationConfiguration.ChannelRule>> cg : ApplicationConfiguration.getInstance().channelGroups.entrySet()) {
                groupNames[idx] = cg.getKey().groupName;
                remoteIndexMap.put(idx, cg.getKey().groupId);
                if (cg.getKey().groupId == settings.rcType)
                    rcIdx = idx;
                idx++;
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, groupNames);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            remoteSpinner.setAdapter(dataAdapter);
            remoteSpinner.setSelection(rcIdx);
        } else
            remoteSpinner.setEnabled(false);

        // Each toggle reflects one bit; for example rcOptions = 5 (binary 101) checks rcNumToggle
        // and rcLongOkOscToggle and leaves the other two unchecked.
        rcNumToggle.setChecked((settings.rcOptions & 1) != 0);
        rcOkInfoToggle.setChecked((settings.rcOptions & 2) != 0);
        rcLongOkOscToggle.setChecked((settings.rcOptions & 4) != 0);
        rcLongBackDelToggle.setChecked((settings.rcOptions & 8) != 0);

        urlSpinner.setSelection(settings.urlType);

        // Only audioMode 1 checks downmix and only videoSurfaceType 1 checks zoom; any other value
        // shows the toggle unchecked.
        downmixToggle.setChecked(settings.audioMode == 1);
        agcToggle.setChecked(settings.audioAgcEnabled);
        ac3Toggle.setChecked(settings.audioAc3Enabled);
        zoomToggle.setChecked(settings.videoSurfaceType == 1);
        proxyToggle.setChecked(settings.useProxy);

        if (UserSession.getCurrent().getCatalog() != null) {
            accountChangeLabel.setText(UserSession.getSavedLogin());
        } else
            accountChangeLabel.setText(UserSession.getSavedLogin());

        // Buckets density into seven positions, each bound inclusive, as the inverse of the
        // densitySpinner listener. For example 1.0 gives position 3, 0.75 gives position 1 (0.8),
        // and anything above 1.2 such as 1.25 gives position 6 (1.3).
        int spSelection = 0;
        if (settings.density <= 0.7f) {
            spSelection = 0;
        } else if (settings.density <= 0.8f) {
            spSelection = 1;
        } else if (settings.density <= 0.9f) {
            spSelection = 2;
        } else if (settings.density <= 1.0f) {
            spSelection = 3;
        } else if (settings.density <= 1.1f) {
            spSelection = 4;
        } else if (settings.density <= 1.2f) {
            spSelection = 5;
        } else {
            spSelection = 6;
        }
        densitySpinner.setSelection(spSelection);
        langSpinner.setSelection(settings.language);
        weatherUnitsSpinner.setSelection(settings.weatherUnits);

        // sleepTimeout is stored in seconds and shown in whole hours by integer division, so 5400
        // s shows position 1. Values over 5 hours show position 2; only the displayed position is
        // clamped here, not the setting.
        int hours = settings.sleepTimeout / 3600;
        if (hours > 5) // more then 5h
            hours = 2; //2 hours by default
        sleepTimeoutSpinner.setSelection(hours);

        // The same null guard as in onCreateView, where the toggle lookup may return nothing.
        if (autoUpdateToggle != null)
            autoUpdateToggle.setChecked(settings.autoUpdate);

        if (UserSession.getCurrent() != null) {
            account = UserSession.getCurrent().getCatalog();
        } else
            account = null;
        populateStreamSpinners();
        updatePlayerOptions();
    }

    /**
     * Fills the four account spinners from the account's option lists, each disabled first and
     * re-enabled only when its list has entries. Display labels may differ from the stored values,
     * but the listeners index the raw value arrays by spinner position, so labels and values must
     * stay in the same order and length.
     */
    private void populateStreamSpinners() {
        serverSpinner.setEnabled(false);
        timeshiftSpinner.setEnabled(false);
        bufferingSpinner.setEnabled(false);
        bitrateSpinner.setEnabled(false);

        int i;

        if (account != null) {
            ProgramResponse program = account.getProgramResponse();
            KeyValue[] servers = program.getOptions().getValues();
            // Servers show their KeyValue name but are matched by value against the current
            // option; the last match wins, and no match selects position 0.
            if (servers.length > 0) {
                String[] serverNames = new String[servers.length];
                int idx = 0;
                for (i = 0; i < servers.length; i++) {
                    serverNames[i] = servers[i].getName();
                    if (servers[i].getValue().equals(program.getOptions().getCurrent()))
                        idx = i;
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, serverNames);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                serverSpinner.setAdapter(dataAdapter);
                serverSpinner.setSelection(idx);
                serverSpinner.setEnabled(true);
            }
            VodResponse vod = account.getVodResponse();
            // Timeshift values are shown unchanged, and the loop stops at the first value equal to
            // the current one.
            if (vod.getOptions().getValues().length > 0) {
                String[] timeshifts = vod.getOptions().getValues();
                int idx = 0;
                for (i = 0; i < timeshifts.length; i++) {
                    if (timeshifts[i].equals(vod.getOptions().getCurrent())) {
                        idx = i;
                        break;
                    }
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, timeshifts);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                timeshiftSpinner.setAdapter(dataAdapter);
                timeshiftSpinner.setSelection(idx);
                timeshiftSpinner.setEnabled(true);
            }
            SubscriptionResponse sub = account.getSubscriptionResponse();
            if (sub.getOptions().getValues().length > 0) {
                // The values are cloned so that turning labels into seconds leaves the stored
                // millisecond strings intact; the current value is matched before each label is
                // rewritten. For example "1500" becomes "1.5" and "2000" becomes "2.0", while a
                // non-numeric entry keeps its text.
                String[] minBufs = sub.getOptions().getValues().clone();
                int idx = 0;
                for (i = 0; i < minBufs.length; i++) {
                    if (minBufs[i].equals(sub.getOptions().getCurrent())) {
                        idx = i;
                    }
                    try {
                        minBufs[i] = String.format("%.1f", Integer.parseInt(minBufs[i]) / 1000.0);
                    } catch (Exception e) {
                    }
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, minBufs);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                bufferingSpinner.setAdapter(dataAdapter);
                bufferingSpinner.setSelection(idx);
                bufferingSpinner.setEnabled(true);
            }
            PlaylistResponse playlist = account.getPlaylistResponse();
            if (playlist.getOptions().getValues().length > 0) {
                // Each bitrate value is shown as the name of the first link whose url equals it,
                // when that link has a name; otherwise the raw value stays as the label. The
                // values are cloned, so the stored list is not changed.
                String[] bitrates = playlist.getOptions().getValues().clone();
                Playlist.Link[] links = playlist.getOptions().getLinks();
                int idx = 0;
                for (i = 0; i < bitrates.length; i++) {
                    if (bitrates[i].equals(playlist.getOptions().getCurrent())) {
                        idx = i;
                    }
                    try {
                        for (int j = 0; j < links.length; j++) {
                            if (links[j].url != null && links[j].url.equals(bitrates[i])) {
                                if (links[j].name != null)
                                    bitrates[i] = links[j].name;
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, bitrates);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                bitrateSpinner.setAdapter(dataAdapter);
                bitrateSpinner.setSelection(idx);
                bitrateSpinner.setEnabled(true);
            }
        }
    }

    /**
     * Sends the whole account catalog through SaveSettingsTask, with results going to
     * responseHandler; without an account nothing is sent.
     */
    private void saveAccount() {
        if (account != null) {
            SaveSettingsTask settingsTask = new SaveSettingsTask(responseHandler, mainActivity, account);
            settingsTask.startTask();
        }
    }

    /**
     * Player type 0 shows the zoom and anamorphic rows and enables zoom and proxy; any other type
     * shows downmix and AGC instead and disables zoom and proxy. The AC3 row appears only for type
     * 2 and is enabled only when FfmpegLibrary.isAvailable(), so on type 2 without the library it
     * is visible but disabled.
     */
    private void updatePlayerOptions() {
        if (settings.playerType == 0) {
            zoomToggle.setEnabled(true);
            proxyToggle.setEnabled(true);
            downmixToggle.setEnabled(false);
            agcToggle.setEnabled(false);
            ac3Toggle.setEnabled(false);
            zoomLayout.setVisibility(View.VISIBLE);
            anamorphicLayout.setVisibility(View.VISIBLE);
            downmixLayout.setVisibility(View.GONE);
            agcLayout.setVisibility(View.GONE);
            ac3Layout.setVisibility(View.GONE);
        } else {
            zoomToggle.setEnabled(false);
            proxyToggle.setEnabled(false);
            downmixToggle.setEnabled(true);
            agcToggle.setEnabled(true);
            ac3Toggle.setEnabled((settings.playerType == 2) && FfmpegLibrary.isAvailable());
            zoomLayout.setVisibility(View.GONE);
            anamorphicLayout.setVisibility(View.GONE);
            downmixLayout.setVisibility(View.VISIBLE);
            agcLayout.setVisibility(View.VISIBLE);
            ac3Layout.setVisibility((settings.playerType == 2) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receives the SetNewPasswordTask result. It differs from responseHandler in two ways: a
     * response error is shown by its raw message, and success shows the parental-code-changed
     * text.
     */
    @Override
    public void onResult(Object result, String errorDescription) {
        if (!errorDescription.isEmpty()) {
            mainActivity.showToast(errorDescription, true);
            return;
        }
        ApiMessageResponse resp = (ApiMessageResponse) result;
        if (resp != null) {
            if (resp.getError() != null) {
                mainActivity.showToast(resp.getError().getMessage(), true);
            } else
                mainActivity.showToast(mainActivity.getString(R.string.strParentalCodeChanged), true);
        } else {
            mainActivity.showToast(mainActivity.getString(R.string.server_response_corr), true);
        }
    }

    /**
     * Inflates the container and six pages and wires every listener; controls are not filled from
     * settings here, since that happens in loadSettings when onHiddenChanged reports the screen as
     * shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsChanged = false;
        final View v = inflater.inflate(R.layout.iptv_stb_settings_fragment, container, false);

        navigationTabBar = (NavigationTabBar) v.findViewById(R.id.settingsNavigation);
        settingsPager = (ViewPager) v.findViewById(R.id.settingsPager);

        // The pager is passed only as the parent for layout parameters; the pages are not attached
        // here, because SettingsPagerAdapter adds them in instantiateItem.
        accountPage = inflater.inflate(R.layout.iptv_stb_s_account, settingsPager, false);
        playerPage = inflater.inflate(R.layout.iptv_stb_s_player, settingsPager, false);
        uiPage = inflater.inflate(R.layout.iptv_stb_s_ui, settingsPager, false);
        rcPage = inflater.inflate(R.layout.iptv_stb_s_rc, settingsPager, false);
        otherPage = inflater.inflate(R.layout.iptv_stb_s_other, settingsPager, false);
        updatePage = inflater.inflate(R.layout.iptv_stb_s_update, settingsPager, false);

        zoomLayout = (RelativeLayout) playerPage.findViewById(R.id.laPlayerZoom);
        anamorphicLayout = (RelativeLayout) playerPage.findViewById(R.id.laPlayerAnamorphic);
        downmixLayout = (RelativeLayout) playerPage.findViewById(R.id.laPlayerDownmix);
        agcLayout = (RelativeLayout) playerPage.findViewById(R.id.laPlayerAGC);
        ac3Layout = (RelativeLayout) playerPage.findViewById(R.id.laPlayerAC3);

        serverSpinner = (Spinner) accountPage.findViewById(R.id.stAServer);
        // Stores the selected server's value, not its displayed name, as the current option, and
        // saves only when it differs from the current one; positions beyond the list are ignored.
        serverSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (account != null) {
                    KeyValue[] servers = account.getProgramResponse().getOptions().getValues();
                    if (servers.length > position) {
                        String sel = servers[position].getValue();
                        if (!account.getProgramResponse().getOptions().getCurrent().equals(sel)) {
                            account.getProgramResponse().getOptions().setCurrent(sel);
                            saveAccount();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        bufferingSpinner = (Spinner) accountPage.findViewById(R.id.stBufferingTime);
        bufferingSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (account != null) {
                    SubscriptionResponse sub = account.getSubscriptionResponse();
                    String[] minBufs = sub.getOptions().getValues();
                    if (minBufs.length > position) {
                        String sel = minBufs[position];
                        if (!sub.getOptions().getCurrent().equals(sel)) {
                            account.getSubscriptionResponse().getOptions().setCurrent(sel);
                            int bufferingMs = settings.minBufferMs;
                            try {
                                bufferingMs = Integer.parseInt(sel);
                            } catch (Exception e) {
                            }
                            settings.setBufferingMs(bufferingMs);
                            saveAccount();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        bitrateSpinner = (Spinner) accountPage.findViewById(R.id.stBitrate);
        bitrateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (account != null) {
                    PlaylistResponse playlist = account.getPlaylistResponse();
                    String[] bitrates = playlist.getOptions().getValues();
                    if (bitrates.length > position) {
                        String sel = bitrates[position];
                        if (!playlist.getOptions().getCurrent().equals(sel)) {
                            account.getPlaylistResponse().getOptions().setCurrent(sel);
                            saveAccount();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        timeshiftSpinner = (Spinner) accountPage.findViewById(R.id.stATimeshift);
        timeshiftSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (account != null) {
                    String[] timeshifts = account.getVodResponse().getOptions().getValues();
                    if (timeshifts.length > position) {
                        String sel = timeshifts[position];
                        if (!sel.equals(account.getVodResponse().getOptions().getCurrent())) {
                            account.getVodResponse().getOptions().setCurrent(sel);
                            saveAccount();
                            settingsChanged = true;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        langSpinner = (Spinner) uiPage.findViewById(R.id.stLang);
        langSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position != settings.language) {
                    settings.language = position;
                    ApplicationConfiguration.getInstance().applyLocale(mainActivity.getBaseContext());
                    settingsChanged = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        densitySpinner = (Spinner) uiPage.findViewById(R.id.stDensity);
        densitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                float density = 1.0f;
                switch (position) {
                    case 0:
                        density = 0.7f;
                        break;
                    case 1:
                        density = 0.8f;
                        break;
                    case 2:
                        density = 0.9f;
                        break;
                    case 3:
                        density = 1.0f;
                        break;
                    case 4:
                        density = 1.1f;
                        break;
                    case 5:
                        density = 1.2f;
                        break;
                    case 6:
                        density = 1.3f;
                        break;
                }
                if (density != settings.density) {
                    settings.density = density;
                    settingsChanged = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        remoteSpinner = (Spinner) rcPage.findViewById(R.id.stRC);
        remoteSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (remoteIndexMap != null) {
                    int val = remoteIndexMap.get(position);
                    if (settings.rcType != val)
                        settings.rcType = val;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        rcNumToggle = (ToggleButton) rcPage.findViewById(R.id.tgRCNum);
        rcNumToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    settings.rcOptions |= 1;
                else
                    settings.rcOptions &= ~1;
            }
        });
        rcLongOkOscToggle = (ToggleButton) rcPage.findViewById(R.id.tgRCLongOkOSC);
        rcLongOkOscToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    settings.rcOptions |= 4;
                else
                    settings.rcOptions &= ~4;
            }
        });
        rcOkInfoToggle = (ToggleButton) rcPage.findViewById(R.id.tgRCOkInfo);
        rcOkInfoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    settings.rcOptions |= 2;
                else
                    settings.rcOptions &= ~2;
            }
        });
        rcLongBackDelToggle = (ToggleButton) rcPage.findViewById(R.id.tgRCLongBackDel);
        rcLongBackDelToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    settings.rcOptions |= 8;
                else
                    settings.rcOptions &= ~8;
            }
        });

        urlSpinner = (Spinner) accountPage.findViewById(R.id.stURL);
        urlSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (position != settings.urlType)
                    settings.urlType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        playerSpinner = (Spinner) playerPage.findViewById(R.id.stPlayer);
        playerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int playerType = 0;
                switch (position) {
                    case 1:
                        playerType = 1;
                        break;
                    case 2:
                        playerType = 2;
                        break;
                }
                if (playerType != settings.playerType) {
                    settings.playerType = playerType;
                    settings.debugEnabled = true;
                }
                updatePlayerOptions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        downmixToggle = (ToggleButton) playerPage.findViewById(R.id.tgPlayerDownmix);
        downmixToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int audioMode = isChecked ? 1 : 0;
                if (audioMode != settings.audioMode) {
                    settings.audioMode = audioMode;
                }
            }
        });

        agcToggle = (ToggleButton) playerPage.findViewById(R.id.tgPlayerAGC);
        agcToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != settings.audioAgcEnabled)
                    settings.audioAgcEnabled = isChecked;
            }
        });

        ac3Toggle = (ToggleButton) playerPage.findViewById(R.id.tgPlayerAC3);
        ac3Toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != settings.audioAc3Enabled)
                    settings.audioAc3Enabled = isChecked;
            }
        });

        zoomToggle = (ToggleButton) playerPage.findViewById(R.id.tgPlayerZoom);
        zoomToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int videoSurfaceType = isChecked ? 1 : 0;
                if (videoSurfaceType != settings.videoSurfaceType) {
                    settings.videoSurfaceType = videoSurfaceType;
                    settings.debugEnabled = true;
                }
            }
        });

        proxyToggle = (ToggleButton) playerPage.findViewById(R.id.tgPlayerA);
        proxyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (settings.useProxy != isChecked) {
                    settings.useProxy = isChecked;
                    settings.debugEnabled = true;
                }
            }
        });
        accountChangeLabel = (TextView) accountPage.findViewById(R.id.lbAccountChange);
        accountChangeButton = (Button) accountPage.findViewById(R.id.btAccountChange);
        accountChangeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mainActivity.switchScreen(tv.iptv.stb.ScreenType.SP_LOGIN);
            }
        });

        parentalCodeButton = (Button) accountPage.findViewById(R.id.btParentalCodeChange);
        parentalCodeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final View inflatedView = LayoutInflater.from(mainActivity).inflate(R.layout.iptv_stb_parental_code, null);
                final Dialog dialog = new Dialog(mainActivity, R.style.iptvThemeDialog);

                final EditText oldCodeEdit = (EditText) inflatedView.findViewById(R.id.edOldCode);
                final EditText newCodeEdit = (EditText) inflatedView.findViewById(R.id.edNewCode);
                final EditText confirmCodeEdit = (EditText) inflatedView.findViewById(R.id.edCNewCode);

                dialog.setContentView(inflatedView);

                inflatedView.findViewById(R.id.btnOKButton).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String oldPass = oldCodeEdit.getText().toString();
                        String newPass = newCodeEdit.getText().toString();
                        String conPass = confirmCodeEdit.getText().toString();

                        if (oldPass.isEmpty()) {
                            oldCodeEdit.requestFocus();
                            return;
                        }
                        if (newPass.isEmpty()) {
                            newCodeEdit.requestFocus();
                            return;
                        }
                        if (conPass.isEmpty() || newPass.compareTo(conPass) != 0) {
                            confirmCodeEdit.requestFocus();
                            return;
                        }

                        SetNewPasswordTask newPassTask = new SetNewPasswordTask(SettingsFragment.this,
                                mainActivity, oldPass, newPass);
                        newPassTask.startTask();

                        dialog.dismiss();
                    }
                });
                inflatedView.findViewById(R.id.btnCancelButton).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // The soft keyboard stays hidden when the dialog opens.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dialog.show();
            }
        });

        TextView ltUpdate = (TextView) updatePage.findViewById(R.id.lbUpdate);
        try {
            // Appends the installed version name to the update label; if the package lookup fails,
            // the label keeps its layout text.
            ltUpdate.setText(getString(R.string.strUpdate) + " (v" + mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        updatePage.findViewById(R.id.ltUpdate).setVisibility(View.VISIBLE);

        updateButton = (Button) updatePage.findViewById(R.id.btUpdate);
        updateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                startUpdate();
            }
        });

        updatePage.findViewById(R.id.laAutoUpdate).setVisibility(View.VISIBLE);
        autoUpdateToggle = (ToggleButton) updatePage.findViewById(R.id.tgAutoUpdate);
        if (autoUpdateToggle != null) {
            autoUpdateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.autoUpdate = isChecked;
                }
            });
        }

        speedTestButton = (Button) otherPage.findViewById(R.id.btSpeedtest);
        speedTestButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one test runs at a time; the path string is passed through to the task as
                // params[0].
                if (speedTestTask == null) {
                    speedTestTask = new SpeedTestTask();
                    speedTestTask.execute("/speedtest/100MB.bin");
                }
            }
        });

        sleepTimeoutSpinner = (Spinner) uiPage.findViewById(R.id.stSleepTimeout);
        sleepTimeoutSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Converts the hour position to seconds, so position 3 stores 10800 and position 0
                // stores 0.
                int timeout = position * 3600;
                if (timeout != settings.sleepTimeout)
                    settings.sleepTimeout = timeout;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        weatherUnitsSpinner = (Spinner) uiPage.findViewById(R.id.stWeatherUnits);
        weatherUnitsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // A change of units triggers refreshGeoWeather on the activity so the display is
                // fetched again.
                if (position != settings.weatherUnits) {
                    settings.weatherUnits = position;
                    mainActivity.refreshGeoWeather();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The server and bitrate rows are hidden, although populateStreamSpinners still fills and
        // enables their spinners.
        accountPage.findViewById(R.id.ltAServer).setVisibility(View.GONE);
        accountPage.findViewById(R.id.ltBitrate).setVisibility(View.GONE);

        Resources res = getResources();
        // The six tab models are in the same order as the pages in SettingsPagerAdapter (account,
        // player, UI, remote, other, update), and their count must equal its getCount of 6.
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.saccount),
                        getResources().getColor(R.color.iptv_color_ntb_selected_background)
                )
                        .title(res.getString(R.string.strSNAccount))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.splayer),
                        getResources().getColor(R.color.iptv_color_ntb_selected_background)
                )
                        .title(res.getString(R.string.strSNPlayer))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.sui),
                        getResources().getColor(R.color.iptv_color_ntb_selected_background)
                )
                        .title(res.getString(R.string.strSNUI))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.sremote),
                        getResources().getColor(R.color.iptv_color_ntb_selected_background)
                )
                        .title(res.getString(R.string.strSNRC))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.sother),
                        getResources().getColor(R.color.iptv_color_ntb_selected_background)
                )
                        .title(res.getString(R.string.strSNOther))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.supdate),
                        getResources().getColor(R.color.iptv_color_ntb_selected_background)
                )
                        .title(res.getString(R.string.strSNUpdate))
                        .build()
        );
        settingsPager.setAdapter(new SettingsPagerAdapter(this));
        navigationTabBar.setModels(models);
        // Binds the tab bar to the pager and starts on tab 0, the account page.
        navigationTabBar.setViewPager(settingsPager, 0);
        return v;
    }

    /**
     * Showing focuses the account change button, reloads all controls and sets shown. Hiding
     * cancels a running speed test, which reaches onCancelled and resets its button, then saves
     * settings only if this hide follows a show.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            accountChangeButton.requestFocus();
            loadSettings();
            shown = true;
        } else {
            if (speedTestTask != null) {
                speedTestTask.cancel(true);
                speedTestTask = null;
            }
            if (shown)
                settings.saveToPrefs();
            shown = false;
        }
    }

    /**
     * Serves the six fixed page views held by the fragment. Because the returned object is the
     * view itself, isViewFromObject compares by identity; destroyItem only detaches the view, so
     * instantiateItem can add the same instance again later.
     */
    public class SettingsPagerAdapter extends PagerAdapter {

        private SettingsFragment fragment;

        public SettingsPagerAdapter(SettingsFragment f) {
            fragment = f;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 0 and any position outside 1 to 5 give the account page.
            View v = fragment.accountPage;
            switch (position) {
                case 1:
                    v = fragment.playerPage;
                    break;
                case 2:
                    v = fragment.uiPage;
                    break;
                case 3:
                    v = fragment.rcPage;
                    break;
                case 4:
                    v = fragment.otherPage;
                    break;
                case 5:
                    v = fragment.updatePage;
                    break;
            }
            container.addView(v);
            return v;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because the tab bar takes its titles from the models built in
            // onCreateView.
            return "";
        }
    }

    /**
     * doInBackground calls runSpeedTest, which creates tester, registers a listener, then calls a
     * with host, port and path followed by b. The listener overrides write live text to the button
     * and fill resultText. When the task ends, onPostExecute shows resultText or "Error"; after
     * cancellation onCancelled restores the Start label instead. Both paths re-enable the button
     * and clear speedTestTask.
     */
    private class SpeedTestTask extends AsyncTask<String, Void, Void> {
        private String resultText = "";
        private b.a.b.b_2 tester;
        private long lastUpdateTime = 0;

        protected Void runSpeedTest(String... params) {
            try {
                tester = new b.a.b.b_2();
                tester.a(new b.a.b.a_2() {
                    @Override
                    public void b(int percent, float downloadRate, float currRate) {
                        // lastUpdateTime starts at 0, so the first call always passes and sets the
                        // baseline for the throttle below.
                        long time = DeviceUtils.getServerTimeMillis();
                        // progress text is refreshed at most every 250 ms
                        if (lastUpdateTime != 0 && (time - lastUpdateTime) < 250)
                            return;
                        lastUpdateTime = time;

                        String rateText = "";
                        // Above 1048576 the rate is divided by 1048576 and labelled Mbps, above
                        // 1024 divided by 1024 and labelled Kbps, and otherwise no rate text is
                        // added. For example 3145728 gives " (3.00 Mbps)" and 2048 gives " (2.00
                        // Kbps)".
                        if (downloadRate > 1048576)
                            rateText = " (" + String.format("%.2f", downloadRate / 1048576) + " Mbps)";
                        else if (downloadRate > 1024)
                            rateText = " (" + String.format("%.2f", downloadRate / 1024) + " Kbps)";

                        final String toLog = Integer.toString(percent) + "%" + rateText;
                        final String text = getResources().getString(R.string.strTesting) + toLog;
                        // The button text is set in a Runnable posted to mainActivity.handler, not
                        // from inside the listener method.
                        mainActivity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                speedTestButton.setText(text);
                            }
                        });
                    }

                    @Override
                    public void a(int percent, float downloadRate, float bytesProcessed) {
                        // Unlike the live text, there is no lower cut-off here; 512 is shown as
                        // "0.50 Kbps".
                        if (downloadRate > 1048576)
                            resultText = String.format("%.2f", downloadRate / 1048576) + " Mbps";
                        else
                            resultText = String.format("%.2f", downloadRate / 1024) + " Kbps";
                    }

                    @Override
                    public void a(int error, String errDescription) {
                        // Error text replaces any rate stored earlier, so an error reported after
                        // a result is what the button finally shows.
                        resultText = "Error " + error + ". " + errDescription;
                    }

                    @Override
                    public void c(int percent, float downloadRate, float currRate) {
                    }

                    @Override
                    public void b(int error, String errDescription) {
                    }
                });
                // Host and port come from system properties with defaults. A port property that is
                // not an integer makes parseInt throw, the catch below swallows it, resultText
                // stays empty, and showResult displays "Error".
                tester.a(System.getProperty("iptv.speedtest_host", "bandwidth.example"), Integer.parseInt(System.getProperty("iptv.speedtest_port", "6005")), params[0]);
                tester.b();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Disabling the button here, on the UI thread before the background work, blocks a
            // second click while the test runs.
            speedTestButton.setEnabled(false);
            speedTestButton.setText(R.string.strTesting);
        }

        protected void onProgress(Void... values) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onProgress(values);
        }

        @Override
        protected void onCancelled(Void result) {
            resetButton(result);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        protected void showResult(Void result) {
            // Empty text means no result or error text was ever stored, for example when an
            // exception was thrown before any listener call.
            if (resultText.equals(""))
                resultText = "Error";
            speedTestButton.setText(resultText);
            speedTestButton.setEnabled(true);
            speedTestTask = null;
        }

        protected void resetButton(Void result) {
            speedTestButton.setText(R.string.strStart);
            speedTestButton.setEnabled(true);
            speedTestTask = null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return runSpeedTest(params);
        }
    }
}
