package tv.iptv.model;

import java.util.ArrayList;

import tv.iptv.model.ApiResponse;

/**
 * API response with the current program of each channel.
 */
public class ChannelList extends ApiResponse {
	private ArrayList<Channel2> channels;

	public void setChannels(ArrayList<Channel2> channels) {
		this.channels = channels;
	}

	public ArrayList<Channel2> getChannels() {
		return channels;
	}
}
