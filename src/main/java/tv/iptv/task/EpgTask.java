/*
 * Loads a program list in the background and parses it with ProgramListParser into an EpgResponse.
 * When showProgress is set, a progress dialog is shown before the request on the main thread and
 * dismissed after it. The flow, error strings and null-result handling otherwise match the other
 * tasks.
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
import tv.iptv.model.EpgResponse;
import tv.iptv.parser.ProgramListParser;
import tv.iptv.proxy.DeviceUtils;
import tv.iptv.proxy.Logger;

public class EpgTask extends BaseTask {
	/**
	 * Fixed at construction, and read both before and after the request, so the dialog is shown
	 * and dismissed as a pair.
	 */
	private boolean showProgress;

	public EpgTask(android.support.v4.app.FragmentActivity activity, ResultCallback rc,
			Map<String, String> params, boolean showProgress) {
		tag = "EpgTask";
		listener = rc;
		this.activity = activity;
		this.params = params;
		this.showProgress = showProgress;
	}

	@Override
	public void startTask() {
		executeTask(new EpgLoadTask());
	}

	private class EpgLoadTask extends AsyncTask<Object, HttpResponse, Object> {
		@Override
		protected Object doInBackground(Object... variables) {
			// params is the outer task's map, because this method's varargs are named variables.
			HttpResponse response = ApiRequests.epg(params);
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

		private EpgResponse parseResponse(HttpResponse httpResponse,
				InputStream is) {

			EpgResponse resp = null;
			if (httpResponse != null && is != null) {
				JsonReader reader = null;
				try {
					reader = new JsonReader(
							new InputStreamReader(is, "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
				if (reader != null) {
					resp = ProgramListParser.parse(reader);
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
			// The dialog is dismissed before the listener runs, so the callback sees it already
			// gone.
			if (showProgress)
				DeviceUtils.dismissProgress(activity);
			deliverResult(result);
		}

		@Override
		protected void onPreExecute() {
			if (showProgress)
				DeviceUtils.showDefaultProgress(activity);
		}
	};
}
