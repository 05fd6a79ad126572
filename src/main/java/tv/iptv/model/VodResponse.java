package tv.iptv.model;

import tv.iptv.model.ApiResponse;

/**
 * API response whose payload is a Playlist, exposed as getVod.
 */
public class VodResponse extends ApiResponse {
	private Playlist vod;

	public void setVod(Playlist vod) {
		this.vod = vod;
	}

	public Playlist getVod() {
		return vod;
	}

	public Playlist getOptions() {
		return vod;
	}

	public Playlist getSelected() {
		return vod;
	}
}
