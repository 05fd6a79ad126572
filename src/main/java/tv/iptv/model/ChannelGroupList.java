package tv.iptv.model;

import java.util.ArrayList;

import tv.iptv.model.ApiResponse;

/**
 * API response with the channel groups and their channels.
 */
public class ChannelGroupList extends ApiResponse {
	private ArrayList<ChannelGroup> groups;

	public void setGroups(ArrayList<ChannelGroup> groups) {
		this.groups = groups;
	}

	public ArrayList<ChannelGroup> getGroups() {
		return groups;
	}
}
