package tv.iptv.model;

import tv.iptv.model.ApiError;

/**
 * Base of every API response: the error, the unread messages count and the server time.
 */
public class ApiResponse {
	private ApiError error;
	private long messages;
	private long serverTime;

	public ApiError getError() {
		return error;
	}

	public void setError(ApiError error) {
		this.error = error;
	}

	public long getMessages() {
		return messages;
	}

	public void setMessages(long messages) {
		this.messages = messages;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
}
