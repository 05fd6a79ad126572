/*
 * Holds a group's id, name and channel list; the list is kept and returned by reference, so
 * whatever is stored is what iptvTVSTB hands to its adapters.
 */
package tv.iptv.model;

import java.util.ArrayList;

/**
 * A named group of channels.
 */
public class ChannelGroup {
	private int id;
	private String name;
	/**
	 * Null until setChannels is called.
	 */
	private ArrayList<Channel> channels;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels;
	}

	public ArrayList<Channel> getChannels() {
		return channels;
	}
}
