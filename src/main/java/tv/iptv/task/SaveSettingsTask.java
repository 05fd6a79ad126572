/*
 * Saves five settings to the server by issuing one setSettings request per setting, each on its
 * own AsyncTask. startTask first reads the selected values from the CatalogHolder into
 * settingValues, then starts a task for each index. Each task pairs settingNames[i] with
 * settingValues[i] as var and val, parses the reply with ApiMessageParser and passes it to
 * deliverResult, so the listener is called once per setting rather than once overall.
 */
package tv.iptv.task;

import cz.msebera.android.httpclient.HttpResponse;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import ott.iptv_ca2.stb.R;

import tv.iptv.api.ApiRequests;
import tv.iptv.callback.ResultCallback;
import tv.iptv.model.ApiMessageResponse;
import tv.iptv.model.CatalogHolder;
import tv.iptv.parser.ApiMessageParser;
import tv.iptv.proxy.Logger;

public class SaveSettingsTask extends BaseTask {

    /**
     * The order must match settingValues as filled in startTask: index i sends settingNames[i]
     * with settingValues[i], so reordering either array changes which value goes under which name.
     */
    private String[] settingNames = {"http_caching", "stream_server",
            "timeshift", "timezone", "bitrate"};
    /**
     * Filled on the calling thread in startTask before any fetch task starts, then only read from
     * the background tasks.
     */
    private String[] settingValues;

    private CatalogHolder settings;

    public SaveSettingsTask(ResultCallback listener, Activity activity,
                            CatalogHolder settings) {
        this.listener = listener;
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public void startTask() {
        try {
            // The whole array is built before the loop, so if any getter in these chains returns
            // null the NullPointerException fires before a single request is sent, and only the
            // toast follows.
            settingValues = new String[]{
                    settings.getSubscriptionResponse().getSelected().getValue(),
                    settings.getProgramResponse().getSelected().getId(),
                    settings.getVodResponse().getSelected().getValue(),
                    settings.getGenreResponse().getSelected().getValue(),
                    settings.getPlaylistResponse().getSelected().getValue(),};

            // one request per setting, the index is passed as the task argument
            for (int i = 0; i < settingNames.length; i++) {
                // The index travels as the single String argument; for example i = 3 becomes "3",
                // and request sends timezone with the value selected in the genre response.
                String[] args = {String.valueOf(i)};
                executeTask(new SaveSettingFetchTask(), args);
            }
        } catch (NullPointerException exception) {
            // The toast needs a Context, so it is skipped when no activity was given.
            if (activity != null) {
                Toast.makeText(activity,
                        activity.getString(R.string.settings_not_saved),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class SaveSettingFetchTask extends AsyncTask<String, HttpResponse, Object> {

        private ApiMessageResponse parseResponse(HttpResponse response, InputStream inputStream) {
            ApiMessageResponse res = null;

            if (response != null && inputStream != null) {
                JsonReader stream = null;
                try {
                    stream = new JsonReader(
                            new InputStreamReader(inputStream, "UTF-8"));
                } catch (UnsupportedEncodingException exception) {

                }

                if (stream != null) {
                    res = ApiMessageParser.parse(stream);
                } else {
                    errorMessage = activity
                            .getString(R.string.server_response_corr);
                }
            } else {
                errorMessage = activity.getString(R.string.not_resp);
            }

            return res;
        }

        protected ApiMessageResponse request(String... params) {
            // The index arrives as a string and is parsed back. As startTask passes it, it is always 0
            // to 4.
            int id = Integer.parseInt(params[0]);
            HashMap<String, String> httpParams = new HashMap<String, String>();
            httpParams.put("var", settingNames[id]);
            httpParams.put("val", settingValues[id]);
            HttpResponse response = ApiRequests.setSettings(activity, httpParams);

            InputStream inputStream = null;
            if (response != null) {
                try {
                    inputStream = response.getEntity().getContent();
                } catch (IOException ex) {
                    Logger.error("IOEx", ex.toString());
                }
            }

            return parseResponse(response, inputStream);
        }

        @Override
        protected Object doInBackground(String... params) {
            return request(params);
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs once per started task, so a full save yields five deliveries, each with its own
            // result or null.
            deliverResult(result);
        }

    }

}
