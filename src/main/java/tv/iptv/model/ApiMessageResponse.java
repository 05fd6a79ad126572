package tv.iptv.model;

import tv.iptv.model.ApiResponse;

/**
 * API response carrying a result message, as returned by settings and favourites calls.
 */
public class ApiMessageResponse extends ApiResponse {
	private ApiMessage message;

	public void setMessage(ApiMessage message) {
		this.message = message;
	}

	public ApiMessage getResult() {
		return message;
	}
}
