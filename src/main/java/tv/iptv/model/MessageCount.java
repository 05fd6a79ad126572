package tv.iptv.model;

/**
 * Counts of all and of new messages.
 */
public class MessageCount {
	private long all;
	private long newCount;

	public void setAll(long all) {
		this.all = all;
	}

	public void setNew(long newCount) {
		this.newCount = newCount;
	}

	public long getNew() {
		return newCount;
	}
}
