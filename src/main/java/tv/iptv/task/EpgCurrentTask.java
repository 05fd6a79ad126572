/*
 * Fetches the current EPG entries in the background and parses them with EpgParser into a
 * ChannelList for the listener. The constructor takes a FragmentActivity but stores it in the
 * Activity field, which is used for string resources. A null response or stream sets errorMessage
 * to not_resp, and a missing reader sets it to server_response_corr.
 */
package tv.iptv.task;

import cz.msebera.android.httpclient.HttpResponse;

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
import tv.iptv.model.ChannelList;
import tv.iptv.parser.EpgParser;
import tv.iptv.proxy.Logger;

public class EpgCurrentTask extends BaseTask {

	public EpgCurrentTask(android.support.v4.app.FragmentActivity activity, ResultCallback rc,
			Map<String, String> params) {
		tag = "EpgCurrentTask";
		listener = rc;
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void startTask() {
		executeTask(new EpgCurrentLoadTask());
	}

	private class EpgCurrentLoadTask extends AsyncTask<Void, HttpResponse, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			// Qualified because the varargs parameter is also named params and would otherwise
			// hide the task's map.
			HttpResponse response = ApiRequests.epgCurrent(EpgCurrentTask.this.params);

			InputStream is = null;
			if (response != null) {
				try {
					is = response.getEntity().getContent();
				} catch (IOException e) {
					Logger.error("IOEx", e.toString());
				}
			}

			return parseResponse(response, is);
		}

		private ChannelList parseResponse(HttpResponse httpResponse,
				InputStream is) {
			ChannelList resp = null;
			if (httpResponse != null && is != null) {
				JsonReader reader = null;
				try {
					reader = new JsonReader(
							new InputStreamReader(is, "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
				if (reader != null) {
					long startTime = System.currentTimeMillis();
					resp = EpgParser.parse(reader);
					long finishTime = System.currentTimeMillis() - startTime;
					// Logs the parse time in milliseconds as a bare number under this task's tag.
					Logger.debug(tag, String.valueOf(finishTime));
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
	};

}
