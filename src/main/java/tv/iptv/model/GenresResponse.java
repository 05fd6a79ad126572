package tv.iptv.model;

import java.util.ArrayList;

import tv.iptv.model.ApiResponse;

/**
 * API response with the VOD genres. The list starts empty and is returned as stored.
 */
public class GenresResponse extends ApiResponse {
	private ArrayList<Genre> genres = new ArrayList<Genre>();

	public void setGenres(ArrayList<Genre> genres) {
		this.genres = genres;
	}

	public ArrayList<Genre> getGenres() {
		return genres;
	}
}
