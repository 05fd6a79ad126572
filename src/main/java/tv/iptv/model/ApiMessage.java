package tv.iptv.model;

/**
 * Result message of an API call: its text and code.
 */
public class ApiMessage {
	private int code;
	private String text;

	public void setCode(int code) {
		this.code = code;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getMessage() {
		return text;
	}
}
