/*
 * Keeps the process-wide current session and active flag in static fields, and stores login
 * details and session ids in the private "IPTV" SharedPreferences file. saveCredentials and
 * saveSession write that file, and getAuthParams and getSessionParams turn it back into request
 * parameter maps. Each static helper reaches the file through ApplicationConfiguration's app
 * context, so that context must be set first. An instance carries a session id, its name and a
 * CatalogHolder.
 */
package tv.iptv.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.model.ApiResponse;
import tv.iptv.proxy.DeviceUtils;

public class UserSession extends ApiResponse {
	/**
	 * Shared by the whole process; setCurrent does not touch active, so the two are set
	 * separately.
	 */
	private static UserSession current;
	private static boolean active;
	private String sid;
	private String sidName;
	private CatalogHolder catalog;

	public static void saveCredentials(String login, String password) {
		SharedPreferences.Editor editor = ApplicationConfiguration.getInstance().getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE).edit();
		editor.remove("login");
		editor.remove("pass");
		editor.putString("login", login);
		editor.putString("pass", password);
		// commit writes to storage synchronously before returning, so the next read sees the new
		// values.
		editor.commit();
	}		
	
	public static void setCurrent(UserSession current) {
		UserSession.current = current;
	}
	
	public static void setActive(boolean active) {
		UserSession.active = active;
	}	
	
	public static void saveSession(String sidName, String sid) { 
		SharedPreferences.Editor editor = ApplicationConfiguration.getInstance().getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE).edit();
		editor.remove("sid_name");
		editor.remove("sid");
		editor.remove("sid_date");		
		editor.putString("sid_name", sidName);
		editor.putString("sid", sid);
		// The save time is kept as epoch milliseconds in text form, so getSessionParams returns it
		// as a string.
		editor.putString("sid_date", Long.toString(System.currentTimeMillis()));
		editor.commit();
	}
	
	public static UserSession getCurrent() {
		return current;
	}
	
	public static String getSavedLogin() {
		// Returns an empty string when no login has been saved.
		return ApplicationConfiguration.getInstance().getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE).getString("login", "");
	}
	
	public static String getSavedPassword() {
		return ApplicationConfiguration.getInstance().getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE).getString("pass", "");
	}	
	
	public static Map<String, String> getAuthParams() {
		Map<String, String> params = new HashMap<String, String>();
		SharedPreferences settings = ApplicationConfiguration.getInstance().getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE);
		if (settings!=null) {
			params.put("login", settings.getString("login", ""));
			params.put("pass", settings.getString("pass", ""));
		}
		
		params.put("device_mac", DeviceUtils.getMacAddress("eth0"));
		params.put("device", "all");
		params.put("softid", "android_stb");
		params.put("settings", "all");
		params.put("serial", DeviceUtils.getSerialNumber());
		
		// System properties prefixed with "login." are passed on as extra parameters
		Properties properties = System.getProperties();		
		// These puts run last, so a property overrides any key set above, e.g.
		// "login.device"="box" sends device=box instead of all.
		for (String name: properties.stringPropertyNames())
			if (name.startsWith("login."))
				params.put(name.replace("login.", ""), properties.getProperty(name, ""));
		
		return params;		
	}
	
	public static boolean isActive() {
		return active;
	}		
	
	public static void clearActive() {
		active = false;
	}
	
	public static Map<String, String> getSessionParams() {
		Map<String, String> params = new HashMap<String, String>();
		SharedPreferences settings = ApplicationConfiguration.getInstance().getAppContext().getSharedPreferences("IPTV", Context.MODE_PRIVATE);
		// Missing keys come back as empty strings, so the map always holds all three keys.
		params.put("sid_name", settings.getString("sid_name", ""));
		params.put("sid", settings.getString("sid", ""));
		params.put("sid_date", settings.getString("sid_date", ""));
		return params;
	}	
	
	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setCatalog(CatalogHolder catalog) {
		this.catalog = catalog;
	}

	public void setSidName(String sidName) {
		this.sidName = sidName;
	}

	public CatalogHolder getCatalog() {
		return catalog;
	}

	public String getSid() {
		return sid;
	}
	
	public String getSidName() {
		return sidName;
	}
}
