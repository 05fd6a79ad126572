/*
 * A labelled array of key/value options plus the current choice. The description field doubles as
 * that choice: getDescription, getCurrent and getId all read it, and setDescription and setCurrent
 * both overwrite it. getOptions and getValues return the same array.
 */
package tv.iptv.model;

public class ChannelOptions {
	private String description;
	private String label;
	private KeyValue[] options;
		
	public void setLabel(String label) {
		this.label = label;
	}

	public void setOptions(KeyValue[] options) {
		this.options = options;
	}

	public KeyValue[] getOptions() {
		return this.options;
	}
		
	public String getDescription() {
		return description;
	}
		
	public void setDescription(String description) {
		this.description = description;
	}

	public KeyValue[] getValues() {
		return options;
	}

	/**
	 * The chosen server's ip, kept in the description.
	 */
	public String getCurrent() {
		return description;
	}

	public void setCurrent(String current) {
		this.description = current;
	}

	public String getId() {
		return getCurrent();
	}
}
