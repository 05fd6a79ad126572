/*
 * Changes the code named pcode on the server through the settings request. startTask runs one
 * fetch task. It builds a request map from the two codes given to the constructor, sends it with
 * ApiRequests.setSettings, parses the reply with ApiMessageParser and passes the
 * ApiMessageResponse, or null on failure, to deliverResult. No progress is shown.
 */
package tv.iptv.task;

import cz.msebera.android.httpclient.HttpResponse;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import ott.iptv_ca2.stb.R;

import tv.iptv.api.ApiRequests;
import tv.iptv.callback.ResultCallback;
import tv.iptv.model.ApiMessageResponse;
import tv.iptv.parser.ApiMessageParser;
import tv.iptv.proxy.Logger;

public class SetNewPasswordTask extends BaseTask {

    /**
     * Both codes are kept as given and used only in the request map; nothing here checks them for
     * null or format.
     */
    private String oldCode;
    private String newCode;

    public SetNewPasswordTask(ResultCallback listener, Activity activity,
                              String oldCode, String newCode) {
        this.tag = "SetNewPasswordTask";
        this.listener = listener;
        this.activity = activity;
        this.oldCode = oldCode;
        this.newCode = newCode;
    }

    @Override
    public void startTask() {
        executeTask(new SetNewPasswordFetchTask());
    }

    private class SetNewPasswordFetchTask extends AsyncTask<Object, HttpResponse, Object> {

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

        /**
         * The AsyncTask arguments are passed in but not read; every value comes from the outer
         * task's fields.
         */
        protected ApiMessageResponse request(Object... nothing) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("var", "pcode");
            params.put("old_code", oldCode);
            params.put("new_code", newCode);
            // newCode fills both new_code and confirm_code, so the confirmation always matches the
            // new code by construction.
            params.put("confirm_code", newCode);
            // The local map hides the inherited params field, which this task never sets; only
            // these four entries are sent.
            HttpResponse response = ApiRequests.setSettings(activity, params);

            InputStream inputStream = null;
            if (response != null) {
                try {
                    inputStream = response.getEntity().getContent();
                } catch (IOException ex) {
                    // After a logged IOException inputStream stays null, and the result is null
                    // with not_resp.
                    Logger.error(tag, ex.toString());
                }
            }

            return parseResponse(response, inputStream);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return request(params);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

}
