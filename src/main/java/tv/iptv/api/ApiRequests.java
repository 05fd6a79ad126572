/*
 * Sends form-encoded POST requests to the IPTV JSON API and hands back the raw HTTP response for
 * the caller to read and parse. Each public method builds an HttpPost for one endpoint path
 * appended to the base URL and passes it with its parameter map to execute. execute turns the map
 * into form pairs, adds the session id pair, sets timeouts and a browser-style User-Agent, and
 * runs the request. The static base URL and the timeout flag are the only shared state, and
 * execute clears the flag after every call. Failures are logged and give a null response, so
 * callers must check for null.
 */
package tv.iptv.api;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.iptv.model.UserSession;
import tv.iptv.proxy.Logger;

public class ApiRequests {
	private static String logTag = "Connection";
	/**
	 * Taken from the iptv.api_url system property when it is set, otherwise the built-in default.
	 * Paths such as /api/json/login are appended as they are, so a value ending in a slash would
	 * produce a double slash.
	 */
	private static final String httpsBaseUrl = System.getProperty("iptv.api_url", "https://media.host.example:443");

	/**
	 * When true, the next execute call uses 5 s connect and 7 s socket timeouts instead of 18 s
	 * and 20 s. execute resets it after each request, whether the request succeeded or failed.
	 */
	private static boolean shortTimeouts = false;

	public static HttpResponse login(
			Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/login"));
	}

	public static HttpResponse messages(Context context,
			Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/messages"));
	}

	public static HttpResponse confirmMessage(Context context,
			Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/confirm_message"));
	}

	public static HttpResponse epgCurrent(
			Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/epg_current"));
	}

	public static HttpResponse epg(Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/epg"));
	}

	public static HttpResponse channelList(
			Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/channel_list"));
	}

	public static HttpResponse getUrl(Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/get_url"));
	}

	public static HttpResponse vodList(Context context,
			Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/vod_list"));
	}

	public static HttpResponse vodInfo(Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/vod_info"));
	}

	public static HttpResponse vodGetUrl(Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/vod_geturl"));
	}

	public static HttpResponse vodFavList(Context context,
			Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/vod_favlist"));
	}

	public static HttpResponse vodFavAdd(Context context,
			Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/vod_favadd"));
	}

	public static HttpResponse vodFavSub(Context context,
			Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/vod_favsub"));
	}

	public static HttpResponse vodGenres(Map<String, String> params) {
		return execute(params, new HttpPost(httpsBaseUrl
				+ "/api/json/vod_genres"));
	}

	public static HttpResponse setSettings(Context context,
			Map<String, String> params) {
		return execute(params,
				new HttpPost(httpsBaseUrl
						+ "/api/json/settings_set"));
	}

	/**
	 * Pairs follow the map's iteration order, so a HashMap gives no fixed order of form fields.
	 */
	private static List<NameValuePair> toPairs(
			Map<String, String> params) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			nvps.add(new BasicNameValuePair(param.getKey(), param
					.getValue()));
		}

		return nvps;
	}

	/**
	 * Returns null when request is null or when any exception is thrown while building or sending.
	 * Otherwise it returns the response with its entity stream still open for the caller to read.
	 */
	private static HttpResponse execute(Map<String, String> params,
			HttpPost request) {
		CloseableHttpResponse response = null;
		if (request != null) {
			try {

				UserSession session = UserSession.getCurrent();
				List<NameValuePair> formparams = null;
				// A null map still gets a list, so the session pair below always has somewhere to
				// go.
				if (params != null)
					formparams = toPairs(params);
				else
					formparams = new ArrayList<NameValuePair>();

				// With a session sid, the session's pair sid_name=sid is sent. Otherwise the stored
				// "sid" value is sent under the name held in "sid_name".
				if (session != null && session.getSid() != null)
					formparams.add(new BasicNameValuePair(session.getSidName(), session
							.getSid()));
				else {
					Map<String, String> sessionParams = UserSession
							.getSessionParams();
					formparams.add(new BasicNameValuePair(sessionParams.get("sid_name"),
							sessionParams.get("sid")));
				}

				if (formparams != null) {
					// The list-only constructor encodes the pairs as
					// application/x-www-form-urlencoded using the library's default content
					// charset.
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							formparams);
					request.setEntity(entity);
				}
				// form parameters carry session and login data, so only the request line is logged
				Logger.debug(logTag,
						"[START]" + request.getRequestLine());

				// default client: system trust store and hostname verification
				CloseableHttpClient client = HttpClients.custom().build();
				// Default limits: 18 s to connect, 18 s to obtain a connection from the manager,
				// and 20 s of silence allowed between incoming data.
				if (!shortTimeouts) {
					request.setConfig(cz.msebera.android.httpclient.client.config.RequestConfig
							.custom().setConnectTimeout(18 * 1000)
							.setConnectionRequestTimeout(18000).setSocketTimeout(20 * 1000)
							.build());
				} else {
					// Short limits: 5 s to connect, 5 s to obtain a connection and 7 s socket
					// timeout.
					request.setConfig(cz.msebera.android.httpclient.client.config.RequestConfig
							.custom().setConnectTimeout(5 * 1000).setConnectionRequestTimeout(5000)
							.setSocketTimeout(7 * 1000).build());
				}

				// A fixed browser-style User-Agent, set after the entity so it replaces any
				// earlier value of this header.
				request.setHeader("User-Agent",
						"Mozilla/5.0 (Linux; Android 5.1.1; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

				// The response is not consumed here. Callers read getEntity().getContent() and
				// parse it themselves.
				response = client.execute(request);
			} catch (ClientProtocolException protocolEx) {
				Logger.debug(logTag, "protocolEx: " + protocolEx);
			} catch (IOException ioEx) {
				Logger.debug(logTag, "IOException: " + ioEx);
			} catch (Exception ex) {
				Logger.debug(logTag, "Exception: " + ex);
			}

		}
		// Placed outside the try block so a short-timeout setting lasts for exactly one request,
		// including failed ones.
		shortTimeouts = false;
		return response;
	}
}
