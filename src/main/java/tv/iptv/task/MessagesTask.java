/*
 * Fetches the message list on a background thread and parses it with a MessageParser instance into
 * a MessagesResponse. The fetch task is typed with Void arguments, so startTask passes an empty
 * Void array. There is no progress dialog, and onPostExecute hands every result, null on failure,
 * straight to deliverResult.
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
import tv.iptv.model.MessagesResponse;
import tv.iptv.parser.MessageParser;
import tv.iptv.proxy.Logger;

public class MessagesTask extends BaseTask {

	public MessagesTask(Activity activity, ResultCallback listener, Map<String, String> params) {
		this.tag = "MessagesTask";
		this.listener = listener;
		this.activity = activity;
		this.params = params;
	}
	
	@Override
	public void startTask() {
		executeTask(new MessagesFetchTask(), new Void[0]);
	}

	private class MessagesFetchTask extends AsyncTask<Void, HttpResponse, Object> {

		private MessagesResponse parseResponse(HttpResponse response, InputStream inputStream) {
			MessagesResponse res = null;

			if (response != null && inputStream != null) {
				JsonReader stream = null;
				try {
					stream = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				} catch (IOException e) {
					Logger.error(tag, e.toString());
				}

				if (stream != null) {
					// A new parser is created for each parse, so no instance state carries over
					// from one run to the next.
					MessageParser messageParser = new MessageParser();
					res = messageParser.parse(stream);
				} else {
					errorMessage = activity.getString(R.string.server_response_corr);
				}
			} else {
				errorMessage = activity.getString(R.string.not_resp);
			}

			return res;
		}
		
		protected Object doInBackground(Void... nothing) {
			HttpResponse response = ApiRequests.messages(activity, params);
			
			InputStream inStream = null;
			if (response != null) {
				try {
					inStream = response.getEntity().getContent();
				} catch (IOException e) {
					Logger.error(tag, e.toString());
				}
			}

			return parseResponse(response, inStream);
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
