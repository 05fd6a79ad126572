/*
 * Runs the film-details request on a background thread and parses the body with FilmParser. Unlike
 * the tasks with a showProgress flag, it always shows the default progress before the request and
 * dismisses it before delivering. It has no cancellation checks, so every run reaches
 * deliverResult.
 */
package tv.iptv.task;

import cz.msebera.android.httpclient.HttpResponse;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import ott.iptv_ca2.stb.R;

import tv.iptv.api.ApiRequests;
import tv.iptv.callback.ResultCallback;
import tv.iptv.model.FilmResponse;
import tv.iptv.parser.FilmParser;
import tv.iptv.proxy.DeviceUtils;
import tv.iptv.proxy.Logger;

/**
 * Loads the details of one film from params and delivers a FilmResponse, or null with errorMessage
 * set.
 */
public class DataLoadTask extends BaseTask {

	public DataLoadTask(FragmentActivity activity, Map<String, String> params, ResultCallback listener) {
		this.listener = listener;
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void startTask() {
		executeTask(new DataLoadFetchTask());
	}

	private class DataLoadFetchTask extends AsyncTask<Object, HttpResponse, Object> {

		private FilmResponse parseResponse(HttpResponse response, InputStream inputStream) {
			FilmResponse res = null;

			// A null response and an entity stream that could not be opened both take the not_resp
			// branch and yield null.
			if (response != null && inputStream != null) {
				JsonReader stream = null;
				try {
					stream = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				} catch (UnsupportedEncodingException exception) {

				}

				// With a reader in hand errorMessage is not touched here; a null from FilmParser
				// is passed on as it is.
				if (stream != null) {
					res = FilmParser.parse(stream);
				} else {
					errorMessage = activity.getString(R.string.server_response_corr);
				}
			} else {
				errorMessage = activity.getString(R.string.not_resp);
			}

			return res;
		}

		@Override
		protected Object doInBackground(Object... nothing) {
			HttpResponse response = ApiRequests.vodInfo(params);

			InputStream inputStream = null;
			if (response != null) {
				try {
					// An IOException is only logged; inputStream stays null and parseResponse
					// reports not_resp.
					inputStream = response.getEntity().getContent();
				} catch (IOException e) {
					Logger.error("IOEx", e.toString());
				}
			}

			return parseResponse(response, inputStream);
		}

		@Override
		public void onPostExecute(Object result) {
            // Dismissing comes before delivery, so the callback runs with the dialog already
            // closed.
            DeviceUtils.dismissProgress(activity);
			deliverResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            DeviceUtils.showDefaultProgress(activity);
		}

	}

}
