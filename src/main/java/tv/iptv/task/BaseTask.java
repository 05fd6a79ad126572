/*
 * Base for the API tasks. Subclass constructors fill activity, listener, params and tag. startTask
 * launches an AsyncTask whose onPostExecute calls deliverResult, and deliverResult forwards the
 * result to the listener together with the server's error message if there is one, else
 * errorMessage. Because the class is itself a ResultCallback, another task can report to it, and
 * onResult then restarts it.
 */
package tv.iptv.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Map;

import tv.iptv.callback.ResultCallback;
import tv.iptv.model.ApiError;
import tv.iptv.model.ApiResponse;

public abstract class BaseTask implements ResultCallback {

	protected Activity activity;
	protected ResultCallback listener;
	protected Map<String, String> params;
	protected String tag = "BaseTask";
	protected String errorMessage = "";
	protected ResultCallback self = this;
	protected boolean cancelled = false;

	public abstract void startTask();

	/**
	 * From API 11 onward it runs on the shared thread pool, so several tasks can load in parallel
	 * instead of queueing on the serial default executor.
	 */
	public static <P, T extends AsyncTask<P, ?, ?>> void executeTask(T task,
			P... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			task.execute(params);
	}

	/**
	 * obj is cast to ApiResponse, so any result passed here must be null or of that type. A null
	 * result falls to the else branch and reports errorMessage.
	 */
	public void deliverResult(Object obj) {
		ApiResponse resp = (ApiResponse) obj;
		if (resp != null && resp.getError() != null) {
			ApiError error = resp.getError();
			listener.onResult(obj, error.getMessage());
		} else {
			listener.onResult(obj, errorMessage);
		}
	}

	/**
	 * Ignores both arguments and starts this task again, which lets one task be chained to run
	 * after another finishes.
	 */
	@Override
	public void onResult(Object obj, String errorMessage) {
		startTask();
	}

	public void cancel() {
		cancelled = true;
	}

	public Boolean isCancelled() {
		return cancelled;
	}
}
