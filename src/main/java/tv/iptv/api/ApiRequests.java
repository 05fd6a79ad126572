package tv.iptv.api;

import a.a.a.a.b.b.f;
import a.a.a.a.b.c.c_2;
import a.a.a.a.b.c.i;
import a.a.a.a.b.f_2;
import a.a.a.a.i.b.h;
import a.a.a.a.i.b.t;
import a.a.a.a.k.l;
import a.a.a.a.s;
import a.a.a.a.y;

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
	 * Every endpoint below appends "/api/json/<name>" to this base, with port 443 written out.
	 */
	private static final String httpsBaseUrl = "https://media.host.example:"
			+ Integer.toString(443);

	private static boolean shortTimeouts = false;

	public static s login(
			Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/login"));
	}

	public static s messages(Context context,
			Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/messages"));
	}

	public static s confirmMessage(Context context,
			Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/confirm_message"));
	}

	public static s epgCurrent(
			Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/epg_current"));
	}

	public static s epg(Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/epg"));
	}

	public static s channelList(
			Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/channel_list"));
	}

	public static s getUrl(Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/get_url"));
	}

	public static s vodList(Context context,
			Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/vod_list"));
	}

	public static s vodInfo(Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/vod_info"));
	}

	public static s vodGetUrl(Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/vod_geturl"));
	}

	public static s vodFavList(Context context,
			Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/vod_favlist"));
	}

	public static s vodFavAdd(Context context,
			Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/vod_favadd"));
	}

	public static s vodFavSub(Context context,
			Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/vod_favsub"));
	}

	public static s vodGenres(Map<String, String> params) {
		return execute(params, new i(httpsBaseUrl
				+ "/api/json/vod_genres"));
	}

	public static s setSettings(Context context,
			Map<String, String> params) {
		return execute(params,
				new i(httpsBaseUrl
						+ "/api/json/settings_set"));
	}

	/**
	 * Adds one pair per map entry, in the map's iteration order. An empty map gives an empty list.
	 */
	private static List<y> toPairs(
			Map<String, String> params) {
		List<y> nvps = new ArrayList<y>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			nvps.add(new l(param.getKey(), param
					.getValue()));
		}

		return nvps;
	}

	/**
	 * Returns null when request is null or when anything thrown while sending is caught and
	 * logged. Callers must treat null as no response.
	 */
	private static s execute(Map<String, String> params,
			i request) {
		c_2 response = null;
		System.currentTimeMillis();
		if (request != null) {
			try {

				UserSession session = UserSession.getCurrent();
				List<y> formparams = null;
				// A null params map still yields a request, carrying only the session pair added
				// below.
				if (params != null)
					formparams = toPairs(params);
				else
					formparams = new ArrayList<y>();

				// With a session username, the pair built from the session's password and username
				// is sent. Otherwise the stored "sid" value is sent under the name held in
				// "sid_name".
				if (session != null && session.getUsername() != null)
					formparams.add(new l(session.getPassword(), session
							.getUsername()));
				else {
					Map<String, String> sessionParams = UserSession
							.getSessionParams();
					formparams.add(new l(sessionParams.get("sid_name"),
							sessionParams.get("sid")));
				}

				if (formparams != null) {
					a.a.a.a.b.b.f entity = new f(
							formparams);
					request.a(entity);
				}
				// form parameters carry session and login data, so only the request line is logged
				Logger.debug(logTag,
						"[START]" + request.j());

				// default client: system trust store and hostname verification
				h client = t.a().b();
				// 18 * 1000 and 18000 are the same value. The other branch passes 5000, 5000 and
				// 7000 in the same order.
				if (!shortTimeouts) {
					request.a(a.a.a.a.b.a.a_2
							.q().c(18 * 1000)
							.b(18000).d(20 * 1000)
							.a());
				} else {
					request.a(a.a.a.a.b.a.a_2
							.q().c(5 * 1000).b(5000)
							.d(7 * 1000).a());
				}

				request.b("User-Agent",
						"Mozilla/5.0 (Linux; Android 5.1.1; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

				response = client.a(request);
			} catch (f_2 protocolEx) {
				Logger.debug(logTag, "protocolEx: " + protocolEx);
			} catch (IOException ioEx) {
				Logger.debug(logTag, "IOException: " + ioEx);
			} catch (Exception ex) {
				Logger.debug(logTag, "Exception: " + ex);
			}

		}
		// Cleared after every call, whether it succeeded or failed, so a short setting never
		// carries into the next request.
		shortTimeouts = false;
		return response;
	}
}
