/*
 * Sends a confirm_message request in the background and reports the parsed reply to the listener.
 * The entity stream is wrapped in a UTF-8 JsonReader and parsed with ResponseParser. A missing
 * response or stream sets errorMessage to not_resp, and a missing reader sets it to
 * server_response_corr. onPostExecute passes the result, possibly null, to deliverResult on the
 * main thread.
 */
package tv.iptv.task;

import cz.msebera.android.httpclient.HttpResponse;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import ott.iptv_ca2.stb.R;

import tv.iptv.api.ApiRequests;
import tv.iptv.callback.ResultCallback;
import tv.iptv.model.ApiResponse;
import tv.iptv.parser.ResponseParser;
import tv.iptv.proxy.Logger;

public class ConfirmMessageTask extends BaseTask {

	public ConfirmMessageTask(Activity activity, ResultCallback rc,
			Map<String, String> params) {
		tag = "ConfirmMessageTask";
		listener = rc;
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void startTask() {
		executeTask(new ConfirmMessageLoadTask());
	}

	private class ConfirmMessageLoadTask extends AsyncTask<Void, HttpResponse, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			// The doInBackground parameter is also named params, so the outer field has to be
			// qualified. activity is passed along, though only the map and the endpoint shape the
			// request.
			HttpResponse response = ApiRequests.confirmMessage(activity,
					ConfirmMessageTask.this.params);

			InputStream is = null;
			if (response != null) {
				try {
					is = response.getEntity().getContent();
				} catch (IOException e) {
					Logger.error(tag, e.toString());
				}
			}

			return parseResponse(response, is);
		}

		private ApiResponse parseResponse(HttpResponse httpResponse,
				InputStream is) {

			// Stays null when the request or the stream failed, and deliverResult then reports
			// errorMessage.
			ApiResponse resp = null;
			if (httpResponse != null && is != null) {
				JsonReader reader = null;
				try {
					reader = new JsonReader(
							new InputStreamReader(is, "UTF-8"));
				} catch (IOException e) {
					Logger.error(tag, e.toString());
				}
				if (reader != null) {
					resp = ResponseParser.parse(reader);
				} else {
					errorMessage = activity
							.getString(R.string.server_response_corr);
				}
			} else {
				errorMessage = activity.getString(R.string.not_resp);
			}
			return resp;
		}

		@Override
		public void onPostExecute(Object result) {
			deliverResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	};
}
