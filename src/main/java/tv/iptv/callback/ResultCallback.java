/*
 * Callback handing a response object and text back to a listener.
 */
package tv.iptv.callback;

public interface ResultCallback {
	public void onResult(Object response, String text);
}
