/*
 * Holds one of each catalog response: playlist, subscription, program, VOD and genre. Each is
 * written and read through its own setter and getter with no checks. Every field stays null until
 * its setter runs, and a later set replaces the earlier object. A UserSession carries one of these
 * through setCatalog and getCatalog.
 */
package tv.iptv.model;

public class CatalogHolder {
	private PlaylistResponse playlistResponse;
	private SubscriptionResponse subscriptionResponse;
	private ProgramResponse programResponse;
	private VodResponse vodResponse;
	private GenreResponse genreResponse;
	
	public PlaylistResponse getPlaylistResponse() {
		return playlistResponse;
	}
	
	public void setPlaylistResponse(PlaylistResponse playlistResponse) {
		this.playlistResponse = playlistResponse;
	}

	public void setSubscriptionResponse(SubscriptionResponse subscriptionResponse) {
		this.subscriptionResponse = subscriptionResponse;
	}

	public void setProgramResponse(ProgramResponse programResponse) {
		this.programResponse = programResponse;
	}

	public void setGenreResponse(GenreResponse genreResponse) {
		this.genreResponse = genreResponse;
	}

	public void setVodResponse(VodResponse vodResponse) {
		this.vodResponse = vodResponse;
	}

	public SubscriptionResponse getSubscriptionResponse() {
		return subscriptionResponse;
	}

	public ProgramResponse getProgramResponse() {
		return programResponse;
	}
	
	public VodResponse getVodResponse() {
		return vodResponse;
	}
	
	public GenreResponse getGenreResponse() {
		return genreResponse;
	}
}
