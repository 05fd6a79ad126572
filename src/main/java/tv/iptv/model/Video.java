/*
 * Holds one video of a film: id, title, format, URL, size, length, codec and frame size. getName
 * returns the title and getQuality returns the format, so callers see those fields under these
 * names.
 */
package tv.iptv.model;

/**
 * One playable video of a film. The format is the quality name ("dvd", "hd" ...) or a number.
 */
public class Video {
	private int id;
	private String title;
	private String format;
	private String url;
	private int size;
	/**
	 * A string, unlike size, width and height, which are ints and read 0 until set.
	 */
	private String length;
	private String codec;
	private int width;
	private int height;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return title;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getQuality() {
		return format;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
