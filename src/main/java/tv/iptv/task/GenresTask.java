/*
 * Fetches the VOD genre list in the background and parses it into a GenresResponse for the
 * listener. Unlike the other parsers, which are called statically, GenresParser is used through a
 * new instance. Failures follow the shared pattern: not_resp when there is no response or stream,
 * server_response_corr when there is no reader, and a null result either way.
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
import tv.iptv.model.GenresResponse;
import tv.iptv.parser.GenresParser;
import tv.iptv.proxy.Logger;

public class GenresTask extends BaseTask {

	public GenresTask(Activity activity, ResultCallback rc,
			Map<String, String> params) {
		tag = "GenresTask";
		listener = rc;
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void startTask() {
		executeTask(new GenresLoadTask());
	}

	private class GenresLoadTask extends AsyncTask<Object, HttpResponse, Object> {

		@Override
		protected Object doInBackground(Object... variables) {
			// params is the outer task's map; this method's own varargs are named variables and
			// are not used.
			HttpResponse response = ApiRequests.vodGenres(params);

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

		private GenresResponse parseResponse(HttpResponse httpResponse,
				InputStream is) {

			GenresResponse resp = null;
			if (httpResponse != null && is != null) {
				JsonReader reader = null;
				try {
					reader = new JsonReader(
							new InputStreamReader(is, "UTF-8"));
				} catch (IOException e) {
					Logger.error(tag, e.toString());
				}
				if (reader != null) {
					// A new parser is created per response, so no parser state is carried between
					// runs.
					GenresParser parser = new GenresParser();
					resp = parser.parse(reader);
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
