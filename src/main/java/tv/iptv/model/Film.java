/*
 * Holds one film's full record: names, description, poster, credits, ratings, production details,
 * a password flag and the list of its videos. Each setter stores its value as given and each
 * getter returns it unchanged, with no checks or conversion. Ratings, budget and awards are kept
 * as strings, while length and year are ints, unlike VodItem, which keeps year and length as
 * strings.
 */
package tv.iptv.model;

import java.util.List;

/**
 * Full record of one film with its videos.
 */
public class Film {
	private int id;
	private String name;
	private String nameOrig;
	private String description;
	private String poster;
	/**
	 * An int, so it reads 0 until set.
	 */
	private int length;
	private int year;
	private String director;
	private String scenario;
	private String actors;
	private String rateImdb;
	private String rateKinopoisk;
	private String rateMpaa;
	private String country;
	private String genre;
	private String studio;
	private String awards;
	private String budget;
	/**
	 * A Boolean object rather than a boolean, so it stays null until set instead of defaulting to
	 * false.
	 */
	private Boolean passProtect;
	/**
	 * Kept by reference and null until setVideos; getVideos returns the same list, so changes to
	 * it are seen by every holder.
	 */
	private List<Video> videos;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNameOrig(String nameOrig) {
		this.nameOrig = nameOrig;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getDirector() {
		return director;
	}

	public void setScenario(String scenario) {
		this.scenario = scenario;
	}

	public String getScenario() {
		return scenario;
	}

	public void setActors(String actors) {
		this.actors = actors;
	}

	public String getActors() {
		return actors;
	}

	public void setRateImdb(String rateImdb) {
		this.rateImdb = rateImdb;
	}

	public void setRateKinopoisk(String rateKinopoisk) {
		this.rateKinopoisk = rateKinopoisk;
	}

	public void setRateMpaa(String rateMpaa) {
		this.rateMpaa = rateMpaa;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setStudio(String studio) {
		this.studio = studio;
	}

	public void setAwards(String awards) {
		this.awards = awards;
	}

	public void setBudget(String budget) {
		this.budget = budget;
	}

	public String getBudget() {
		return budget;
	}

	public void setPassProtect(Boolean passProtect) {
		this.passProtect = passProtect;
	}

	public void setVideos(List<Video> videos) {
		this.videos = videos;
	}

	public List<Video> getVideos() {
		return videos;
	}
}
