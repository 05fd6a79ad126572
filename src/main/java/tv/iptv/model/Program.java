package tv.iptv.model;

/**
 * One program guide entry. Times are in seconds.
 */
public class Program {
	private String name;
	private String startText;
	private long startTime;
	private long endTime;
	private long timeshift;

	public void setProgName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setStartText(String startText) {
		this.startText = startText;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStart() {
		return startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * The time the program is kept in the archive under: its start time.
	 */
	public long getArchiveTime() {
		return startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getEnd() {
		return endTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setTimeshift(long timeshift) {
		this.timeshift = timeshift;
	}
}
