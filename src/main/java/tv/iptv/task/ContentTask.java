/*
 * Fetches a channel or VOD listing on a background thread, parses the JSON body with ChannelParser
 * and hands the ChannelInfo, or null, to deliverResult. startTask runs ContentFetchTask. Its
 * onPreExecute may show a progress dialog, doInBackground picks the request by contentType and
 * opens the entity stream, and onPostExecute dismisses the dialog and delivers the result.
 * Cancellation of the outer task is checked before the request, before parsing and before
 * delivery, so a cancelled task still closes its dialog but never reaches deliverResult.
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
import java.util.Map;

import ott.iptv_ca2.stb.R;

import tv.iptv.api.ApiRequests;
import tv.iptv.callback.ResultCallback;
import tv.iptv.model.ChannelInfo;
import tv.iptv.parser.ChannelParser;
import tv.iptv.proxy.DeviceUtils;

public class ContentTask extends BaseTask {

    /**
     * Only "vod" and "channel" send a request; any other value leaves response null, so the result
     * is null with not_resp as errorMessage.
     */
    private String contentType;
    /**
     * When true, onPreExecute shows the default progress and onPostExecute dismisses it; both
     * checks read this same field, so show and dismiss stay paired.
     */
    private boolean showProgress;

    public ContentTask(Activity activity, ResultCallback listener,
                       Map<String, String> params, String type, boolean showProgress) {
        this.listener = listener;
        this.activity = activity;
        this.params = params;
        this.contentType = type;
        this.showProgress = showProgress;
    }

    @Override
    public void startTask() {
        executeTask(new ContentFetchTask());
    }

    private class ContentFetchTask extends AsyncTask<Object, HttpResponse, Object> {

        private ChannelInfo parseResponse(HttpResponse response, InputStream inputStream) {
            ChannelInfo res = null;

            // After cancellation, parsing is skipped and not_resp is set, the same as for a
            // missing response or body.
            if (response != null && inputStream != null && !ContentTask.this.isCancelled()) {
                JsonReader stream = null;
                try {
                    // The body is only pulled from the entity stream as the parser reads through
                    // this reader, so that reading also happens here on the background thread.
                    stream = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                } catch (UnsupportedEncodingException exception) {

                }

                if (stream != null) {
                    res = ChannelParser.parse(stream);
                } else {
                    errorMessage = activity
                            .getString(R.string.server_response_corr);
                }
            } else {
                errorMessage = activity.getString(R.string.not_resp);
            }

            return res;
        }

        @Override
        protected Object doInBackground(Object... nothing) {
            HttpResponse response = null;
            if (!ContentTask.this.isCancelled()) {
                if (contentType.equals("vod")) {
                    response = ApiRequests.vodGetUrl(params);
                } else if (contentType.equals("channel")) {
                    response = ApiRequests.getUrl(params);
                }
            }

            InputStream inputStream = null;
            if (response != null) {
                try {
                    inputStream = response.getEntity().getContent();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return parseResponse(response, inputStream);
        }

        @Override
        public void onPostExecute(Object result) {
            if (showProgress) {
                DeviceUtils.dismissProgress(activity);
            }

            // The dialog above is closed even after cancellation; only the delivery is skipped.
            if (!ContentTask.this.isCancelled()) {
                deliverResult(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                DeviceUtils.showDefaultProgress(activity);
            }
        }

    }

}
