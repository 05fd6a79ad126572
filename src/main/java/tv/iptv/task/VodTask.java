/*
 * Requests the VOD list described by params, parses the body with VodListParser and hands the
 * VodListResponse, or null on failure, to deliverResult. Apart from calling vodList instead of
 * vodFavList, it follows the same steps as VodFavTask: optional progress around the task and two
 * debug timings, one for the request and one for parsing.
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
import tv.iptv.model.VodListResponse;
import tv.iptv.parser.VodListParser;
import tv.iptv.proxy.DeviceUtils;
import tv.iptv.proxy.Logger;

public class VodTask extends BaseTask {

	/**
	 * Read on the main thread in both onPreExecute and onPostExecute, so show and dismiss stay
	 * paired.
	 */
	private boolean showProgress;

	public VodTask(FragmentActivity activity, Map<String, String> params,
                   ResultCallback listener, boolean showProgress) {
		this.tag = "VodTask";
		this.listener = listener;
		this.activity = activity;
		this.params = params;
		this.showProgress = showProgress;
	}

	@Override
	public void startTask() {
		executeTask(new VodFetchTask());
	}

	private class VodFetchTask extends AsyncTask<Object, HttpResponse, Object> {

		private VodListResponse parseResponse(HttpResponse response, InputStream inputStream) {
			VodListResponse res = null;

			// Both a failed request and a stream that could not be opened land in the not_resp
			// branch.
			if (response != null && inputStream != null) {
				JsonReader stream = null;
				try {
					stream = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				} catch (UnsupportedEncodingException exception) {

				}

				if (stream != null) {
					res = VodListParser.parse(stream);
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
			long startRequestTime = System.currentTimeMillis();
			HttpResponse response = ApiRequests.vodList(activity, params);

			InputStream inputStream = null;
			if (response != null) {
				try {
					inputStream = response.getEntity().getContent();
				} catch (IOException ex) {
					Logger.error("IOEx", ex.toString());
				}
			}
			// The first timing ends once the entity stream is open, before any of the body has
			// been consumed.
			long endRequestTime = System.currentTimeMillis();
			Logger.debug(tag, "Request time (ms): " + (endRequestTime -  startRequestTime));

			long startParse = System.currentTimeMillis();
			// Every outcome, a null response included, still goes through parseResponse, so
			// parsing time is logged even when the result is null.
			VodListResponse parsedResponse = parseResponse(response, inputStream);
			long endParse = System.currentTimeMillis();
			Logger.debug(tag, "Parsing time (ms): " + (endParse - startParse));
			return parsedResponse;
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
