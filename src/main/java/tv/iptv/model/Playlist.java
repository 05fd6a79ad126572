/*
 * A titled set of tags and named links with a current value. The description field doubles as that
 * value: getDescription, getCurrent and getValue read it, setDescription and setCurrent overwrite
 * it, and getValues returns the tags array.
 */
package tv.iptv.model;

public class Playlist {
	private String description;
	private String[] tags;
	private String title;
	private Link[] links;
		
	public void setTitle(String title) {
		this.title = title;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	public void setLinks(Link[] links) {
		this.links = links;
	}

	public String[] getTags() {
		return tags;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Link[] getLinks() {
		return links;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String[] getValues() {
		return tags;
	}
	
	/**
	 * The chosen value, kept in the description.
	 */
	public String getCurrent() {
		return description;
	}
	
	public void setCurrent(String current) {
		this.description = current;
	}
	
	public String getValue() {
		return getCurrent();
	}
	
	/**
	 * Plain name and url pair with public fields and no accessors.
	 */
	public static class Link {
		public String url;
		public String name;
	}
}
