/*
 * Holds one message to the subscriber: its id, creation time, status, type, sender, title,
 * priority and body. iptvTVSTB shows the title and body in a dialog and confirms the message by
 * its id.
 */
package tv.iptv.model;

/**
 * One message to the subscriber. dt_create is in seconds.
 */
public class Message {
	/**
	 * iptvTVSTB turns this into a string, both to show each message only once and as the id it
	 * confirms.
	 */
	private long id;
	private long created;
	private String status;
	private String type;
	private String from;
	private String title;
	private long priority;
	private String body;

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
