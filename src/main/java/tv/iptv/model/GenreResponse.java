/*
 * Response holding one genre Playlist; getGenre and getSelected return the same object.
 */
package tv.iptv.model;

import tv.iptv.model.ApiResponse;

public class GenreResponse extends ApiResponse {
	private Playlist genre;

	public void setGenre(Playlist genre) {
		this.genre = genre;
	}

	public Playlist getGenre() {
		return genre;
	}

	public Playlist getSelected() {
		return genre;
	}
}
