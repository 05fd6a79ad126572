/*
 * Sends one id, given to the constructor, through ApiRequests.vodFavAdd and parses the short reply
 * with SimpleMessageParser. One background task builds a map that holds only that id, sends it,
 * and passes the ApiMessageResponse, or null on failure, to deliverResult. No progress is shown.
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
import tv.iptv.parser.SimpleMessageParser;
import tv.iptv.proxy.Logger;

public class vodFavAddTask extends BaseTask {

	/**
	 * Sent unchanged as the only request parameter; a null id is still stored, since HashMap
	 * accepts null values.
	 */
	private String id;

	public vodFavAddTask(ResultCallback listener,
			Activity activity, String id) {
		this.tag = "vodFavAddTask";
		this.listener = listener;
		this.activity = activity;
		this.id = id;
	}

	@Override
	public void startTask() {
		executeTask(new vodFavAddFetchTask());
	}

	private class vodFavAddFetchTask extends AsyncTask<Object, HttpResponse, Object> {

		private ApiMessageResponse parseResponse(HttpResponse response, InputStream inputStream) {
			ApiMessageResponse res = null;

			if (response != null && inputStream != null) {
				JsonReader stream = null;
				try {
					stream = new JsonReader(
							new InputStreamReader(inputStream, "UTF-8"));
				} catch (UnsupportedEncodingException exception) {

				}

				// A null returned by SimpleMessageParser is passed on as it is, without setting
				// errorMessage.
				if (stream != null) {
					res = SimpleMessageParser.parse(stream);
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
		 * The AsyncTask arguments are ignored; the request is built only from id and activity.
		 */
		protected ApiMessageResponse request(Object... nothing) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", id);
			HttpResponse response = ApiRequests.vodFavAdd(activity, params);

			InputStream inputStream = null;
			if (response != null) {
				try {
					inputStream = response.getEntity().getContent();
				} catch (IOException ex) {
					// The error is logged under tag and inputStream stays null, so the result
					// becomes null with not_resp.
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
