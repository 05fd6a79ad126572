package tv.iptv.model;

import java.util.ArrayList;

import tv.iptv.model.ApiResponse;

/**
 * API response with the current program of each channel.
 */
public class ChannelList extends ApiResponse {
	private ArrayList<ChannelEpg> channels;

	public void setChannels(ArrayList<ChannelEpg> channels) {
		this.channels = channels;
	}

	public ArrayList<ChannelEpg> getChannels() {
		return channels;
	}
}
