/*
 * Sends the login request built from params on a background thread and parses the reply with
 * StreamInfoParser into a UserSession. startTask runs LoginFetchTask. Its onPreExecute and
 * onPostExecute show and dismiss the default progress only when showProgress is set, and
 * onPostExecute always passes the result, null on failure, to deliverResult.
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
import tv.iptv.model.UserSession;
import tv.iptv.parser.StreamInfoParser;
import tv.iptv.proxy.DeviceUtils;
import tv.iptv.proxy.Logger;

public class LoginTask extends BaseTask {

	private boolean showProgress;

	public LoginTask(Map<String, String> params, ResultCallback listener,
			Activity activity, boolean showProgress) {
		// tag names this task in the Logger calls made on its error paths.
		this.tag = "LoginTask";
		this.listener = listener;
		this.params = params;
		this.activity = activity;
		this.showProgress = showProgress;
	}

	@Override
	public void startTask() {
		executeTask(new LoginFetchTask());
	}

	private class LoginFetchTask extends AsyncTask<Object, HttpResponse, Object> {

		/**
		 * errorMessage is set for two failures: no response or body at all, or a reader that could
		 * not be built. Any other outcome is whatever StreamInfoParser returns.
		 */
		private UserSession parseResponse(HttpResponse response, InputStream inputStream) {
			UserSession res = null;

			if (response != null && inputStream != null) {
				JsonReader stream = null;
				try {
					stream = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Logger.error(tag, e.toString());
				}

				if (stream != null) {
					res = StreamInfoParser.parse(stream);
				} else {
					errorMessage = activity.getString(R.string.server_response_corr);
				}
			} else {
				errorMessage = activity.getString(R.string.not_resp);
			}

			return res;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The varargs parameter of doInBackground is also called params and hides the field,
			// so the outer instance is named explicitly; plain params here would be the AsyncTask
			// argument array, not the map.
			HttpResponse response = ApiRequests.login(LoginTask.this.params);

			InputStream inputStream = null;
			if (response != null) {
				try {
					inputStream = response.getEntity().getContent();
				} catch (IOException e) {
					// The failure is logged and inputStream stays null, which parseResponse turns
					// into not_resp.
					Logger.error(tag, e.toString());
				}
			}

			return parseResponse(response, inputStream);
		}

		@Override
		public void onPostExecute(Object result) {
            if (showProgress) {
                DeviceUtils.dismissProgress(activity);
            }
			deliverResult(result);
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
