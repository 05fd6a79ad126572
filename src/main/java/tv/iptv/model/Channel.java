/*
 * Holds one channel from the channel list: its id and number, name, archive and timeshift
 * settings, logo URL, current program and protection flag. Several fields have two setters or two
 * getters under different names that write or read the same field, so a value set through one name
 * is seen through the other. iptvTVSTB reads the timeshift, archive and protection values when it
 * plays a channel or fills the program guide.
 */
package tv.iptv.model;

/**
 * One TV channel of a group, with its current program. Times are in seconds; timeshift and
 * archiveHours are in hours.
 */
public class Channel {
	/**
	 * The id iptvTVSTB looks the channel up by and sends as cid when it asks for the stream.
	 */
	private int id;
	private int number;
	private String name;
	private int video;
	private int haveArchive;
	private int archiveHours;
	private String icon;
	private String iconUrl;
	/**
	 * iptvTVSTB.getTimeShiftSeconds multiplies this by 3600, so 3 becomes 10800 seconds.
	 */
	private int timeshift;
	private String programTitle;
	private long programStart;
	private long programEnd;
	private int hide;
	/**
	 * When true, iptvTVSTB asks for the parental code before playing and sends it as protect_code.
	 */
	private boolean isProtected;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the same stored id as getId, unchanged.
	 */
	public int getRawId() {
		return id;
	}

	public void setChannelNumber(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setVideo(int video) {
		this.video = video;
	}

	public void setHaveArchive(int haveArchive) {
		this.haveArchive = haveArchive;
	}

	/**
	 * 1 when the channel has an archive.
	 */
	public int getRecordFlag() {
		return haveArchive;
	}

	public void setArchiveHours(int archiveHours) {
		this.archiveHours = archiveHours;
	}

	public int getArchiveHours() {
		return archiveHours;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Returns the same field as getIconUrl.
	 */
	public String getLogoUrl() {
		return iconUrl;
	}

	public void setTimeshift(int timeshift) {
		this.timeshift = timeshift;
	}

	public int getTimeshift() {
		return timeshift;
	}

	/**
	 * Writes the same field as setProgramTitle; whichever is called last wins.
	 */
	public void setEpgProgname(String programTitle) {
		this.programTitle = programTitle;
	}

	public void setProgramTitle(String programTitle) {
		this.programTitle = programTitle;
	}

	public String getProgramTitle() {
		return programTitle;
	}

	/**
	 * The current program's title, null when the channel has no program guide.
	 */
	public String getEpg() {
		return programTitle;
	}

	/**
	 * Writes the same field as setProgramStart.
	 */
	public void setEpgStart(long programStart) {
		this.programStart = programStart;
	}

	public void setProgramStart(long programStart) {
		this.programStart = programStart;
	}

	public long getStartTime() {
		return programStart;
	}

	/**
	 * Writes the same field as setProgramEnd; getEndTime and getProgramEnd both read it.
	 */
	public void setEpgEnd(long programEnd) {
		this.programEnd = programEnd;
	}

	public void setProgramEnd(long programEnd) {
		this.programEnd = programEnd;
	}

	public long getEndTime() {
		return programEnd;
	}

	public long getProgramEnd() {
		return programEnd;
	}

	public void setHide(int hide) {
		this.hide = hide;
	}

	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

	public boolean isProtected() {
		return isProtected;
	}
}
