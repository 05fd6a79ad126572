package tv.iptv.model;

/**
 * Error block of an API response: the server's message and its numeric code.
 */
public class ApiError {
	private String message;
	private int code;

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
