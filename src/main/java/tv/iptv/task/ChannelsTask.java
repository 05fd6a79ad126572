/*
 * Loads the channel group list in the background and hands it to the listener on the main thread.
 * doInBackground calls the channel_list endpoint, wraps the entity stream in a UTF-8 JsonReader
 * and parses it with GroupParser. errorMessage is set to the not_resp text when there is no
 * response or stream, and to server_response_corr when no reader could be built. A parse failure
 * gives a null result with errorMessage left as it was.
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
import tv.iptv.model.ChannelGroupList;
import tv.iptv.parser.GroupParser;
import tv.iptv.proxy.Logger;

public class ChannelsTask extends BaseTask {
	public ChannelsTask(Activity activity, Map<String, String> params,
			ResultCallback rc) {
		tag = "ChannelsTask";
		listener = rc;
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void startTask() {
		executeTask(new ChannelsLoadTask());
	}

	/**
	 * Being an inner class, it reads the outer params and activity and writes the outer
	 * errorMessage on the worker thread. deliverResult reads that field later, in onPostExecute.
	 */
	private class ChannelsLoadTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... variables) {
			// params is the outer task's map, since this method's varargs are named variables. A
			// null response means execute failed.
			HttpResponse response = ApiRequests.channelList(params);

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

		private ChannelGroupList parseResponse(HttpResponse httpResponse,
				InputStream is) {

			ChannelGroupList resp = null;
			if (httpResponse != null && is != null) {
				JsonReader reader = null;
				try {
					reader = new JsonReader(
							new InputStreamReader(is, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Logger.error(tag, e.getMessage());
				}
				if (reader != null) {
					// Only the parsing is timed, in milliseconds; the network request already
					// finished in ApiRequests.
					long start = System.currentTimeMillis();
					resp = GroupParser.parse(reader);
					long time = System.currentTimeMillis() - start;
					Logger.debug(tag, "Parsing time (ms) : " + time);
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
