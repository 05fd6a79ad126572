package tv.iptv.model;

import tv.iptv.model.ApiResponse;

/**
 * Response wrapping one Playlist; getPlaylist, getOptions and getSelected all return that same
 * object.
 */
public class PlaylistResponse extends ApiResponse {
	private Playlist playlist;

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public Playlist getOptions() {
		return playlist;
	}

	public Playlist getSelected() {
		return playlist;
	}
}
