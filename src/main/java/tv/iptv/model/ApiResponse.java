package tv.iptv.model;

import tv.iptv.model.ApiError;

/**
 * Base of every API response: the error, the unread messages count and the server time. The error
 * is written as provider or error; getError reads it through getProvider, so a subclass that keeps
 * the error itself (UserSession) is seen by both names.
 */
public class ApiResponse {
	private ApiError provider;
	private long messages;
	private long serverTime;

	public ApiError getProvider() {
		return provider;
	}

	public void setProvider(ApiError provider) {
		this.provider = provider;
	}

	public ApiError getError() {
		return getProvider();
	}

	public void setError(ApiError error) {
		setProvider(error);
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
