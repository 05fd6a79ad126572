/*
 * Holds one film of a VOD list as sent: names, poster path, description, country, genres, ratings,
 * year and length. Several getters return a field under a different name: getOriginalName reads
 * nameOrig, getPosterUrl reads poster, getGenres reads genreStr, and the two rating getters read
 * rateImdb and rateKinopoisk. Values are stored and returned unchanged.
 */
package tv.iptv.model;

/**
 * One film of a VOD list. The poster is a path on the server.
 */
public class VodItem {
	private int id;
	private String name;
	private String nameOrig;
	private String poster;
	private String description;
	private String country;
	private String dtModify;
	/**
	 * One string for all genres, which getGenres returns as it is rather than as a list.
	 */
	private String genreStr;
	private String rateImdb;
	/**
	 * A string here, while Film keeps year as an int.
	 */
	private String year;
	/**
	 * A string here, while Film keeps length as an int.
	 */
	private String length;
	private String rateMpaa;
	private String rateKinopoisk;
	/**
	 * A Boolean object, so it stays null until setPassProtect is called.
	 */
	private Boolean passProtect;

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

	public void setNameOrig(String nameOrig) {
		this.nameOrig = nameOrig;
	}

	/**
	 * Returns nameOrig unchanged.
	 */
	public String getOriginalName() {
		return nameOrig;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	/**
	 * Returns the stored poster value as it is, with nothing prefixed.
	 */
	public String getPosterUrl() {
		return poster;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry() {
		return country;
	}

	public void setDtModify(String dtModify) {
		this.dtModify = dtModify;
	}

	public void setGenreStr(String genreStr) {
		this.genreStr = genreStr;
	}

	public String getGenres() {
		return genreStr;
	}

	public void setRateImdb(String rateImdb) {
		this.rateImdb = rateImdb;
	}

	public String getImdbRating() {
		return rateImdb;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getYear() {
		return year;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getLength() {
		return length;
	}

	public void setRateMpaa(String rateMpaa) {
		this.rateMpaa = rateMpaa;
	}

	public void setRateKinopoisk(String rateKinopoisk) {
		this.rateKinopoisk = rateKinopoisk;
	}

	public String getKinopoiskRating() {
		return rateKinopoisk;
	}

	public void setPassProtect(Boolean passProtect) {
		this.passProtect = passProtect;
	}
}
