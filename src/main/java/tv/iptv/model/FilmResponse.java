package tv.iptv.model;

import tv.iptv.model.ApiResponse;

/**
 * API response with one film's full record.
 */
public class FilmResponse extends ApiResponse {
	private Film film;

	public void setFilm(Film film) {
		this.film = film;
	}

	public Film getFilm() {
		return film;
	}
}
