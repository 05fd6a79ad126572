package tv.iptv.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import tv.iptv.model.ApiError;
import tv.iptv.model.Film;
import tv.iptv.model.FilmResponse;
import tv.iptv.model.Video;

/**
 * Parses a single-film response, including its list of videos.
 */
public class FilmParser extends BaseParser {
  /**
   * Any failure gives null, and the reader is closed either way.
   */
  public static FilmResponse parse(JsonReader jsonReader) {
    try {
      FilmResponse holder = readResponse(jsonReader);
      jsonReader.close();

      return holder;
    } catch (Exception e) {
      closeQuietly(jsonReader);
      return null;
    }
  }

  private static FilmResponse readResponse(JsonReader jsonReader) throws IOException {
    Film tmpFilm = null;
    // -1 marks an absent "messages" field, distinct from a real count of 0.
    long tmpMessages = -1;
    ApiError tmpError = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("film")) {
        tmpFilm = readFilm(jsonReader);
      } else if (property.equals("error")) {
        tmpError = parseError(jsonReader);
      } else if (property.equals("messages")) {
        tmpMessages = jsonReader.nextLong();
      } else {
        jsonReader.skipValue();
      }
    }

    Film film = tmpFilm;
    long messages = tmpMessages;
    ApiError error = tmpError ;

    jsonReader.endObject();

    FilmResponse instance = new FilmResponse();
    instance.setFilm(film);
    instance.setError(error);
    instance.setMessages(messages);

    return instance;
  }

  /**
   * Most fields peek for a JSON null first. A null value falls through to skipValue, so the
   * default (0, null or false) is kept. pass_protect has no such check, so a null there makes
   * nextInt throw and parse return null.
   */
  private static Film readFilm(JsonReader jsonReader) throws IOException {
    int tmpId = 0;
    String tmpName = null;
    String tmpNameOrig = null;
    String tmpDescription = null;
    String tmpPoster = null;
    int tmpLength = 0;
    int tmpYear = 0;
    String tmpDirector = null;
    String tmpScenario = null;
    String tmpActors = null;
    String tmpRateImdb = null;
    String tmpRatekKinopoisk = null;
    String tmpRateMpaa = null;
    String tmpCountry = null;
    String tmpGenre = null;
    String tmpStudio = null;
    String tmpAwards = null;
    String tmpBudget = null;
    Boolean tmpPassProtect = false;
    List<Video> tmpVideos = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      // Any nonzero integer counts as protected, so 2 gives true. This differs from the channel
      // "protected" flag, which requires exactly 1.
      if (property.equals("pass_protect")) {
        int value = jsonReader.nextInt();
        tmpPassProtect = value != 0;
      } else if (property.equals("id") && jsonReader.peek() != JsonToken.NULL) {
        int tmp = jsonReader.nextInt();
        tmpId = tmp;
      } else if (property.equals("name") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpName = tmp;
      } else if (property.equals("name_orig") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpNameOrig = tmp;
      } else if (property.equals("description") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpDescription = tmp;
      } else if (property.equals("poster") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpPoster = tmp;
      } else if (property.equals("lenght") && jsonReader.peek() != JsonToken.NULL) {
        int tmp = jsonReader.nextInt();
        tmpLength = tmp;
      } else if (property.equals("year") && jsonReader.peek() != JsonToken.NULL) {
        int tmp = jsonReader.nextInt();
        tmpYear = tmp;
      } else if (property.equals("director") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpDirector = tmp;
      } else if (property.equals("scenario") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpScenario = tmp;
      } else if (property.equals("actors") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpActors = tmp;
      } else if (property.equals("rate_imdb") && jsonReader.peek() != JsonToken.NULL) {

        // Ratings are kept as strings. nextString also accepts a numeric token, so 7.5 arrives as
        // "7.5".
        tmpRateImdb = jsonReader.nextString();
      } else if (property.equals("rate_kinopoisk") && jsonReader.peek() != JsonToken.NULL) {

        tmpRatekKinopoisk = jsonReader.nextString();
      } else if (property.equals("rate_mpaa") && jsonReader.peek() != JsonToken.NULL) {

        tmpRateMpaa = jsonReader.nextString();
      } else if (property.equals("country") && jsonReader.peek() != JsonToken.NULL) {
        tmpCountry = jsonReader.nextString();
      } else if (property.equals("genre_str") && jsonReader.peek() != JsonToken.NULL) {
        tmpGenre = jsonReader.nextString();
      } else if (property.equals("studio") && jsonReader.peek() != JsonToken.NULL) {
        tmpStudio = jsonReader.nextString();
      } else if (property.equals("awards") && jsonReader.peek() != JsonToken.NULL) {
        tmpAwards = jsonReader.nextString();
      } else if (property.equals("budget") && jsonReader.peek() != JsonToken.NULL) {
        tmpBudget = jsonReader.nextString();
      } else if (property.equals("videos") && jsonReader.peek() != JsonToken.NULL) {
        tmpVideos = readVideos(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    int id = tmpId;
    String name = tmpName;
    String name_orig = tmpNameOrig;
    String description = tmpDescription;
    String poster = tmpPoster;
    int length = tmpLength;
    int year = tmpYear;
    String director = tmpDirector;
    String scenario = tmpScenario;
    String actors = tmpActors;
    String rate_imdb = tmpRateImdb;
    String rate_kinopoisk = tmpRatekKinopoisk;
    String rate_mpaa = tmpRateMpaa;
    String country = tmpCountry;
    String genre = tmpGenre;
    String studio = tmpStudio;
    String awards = tmpAwards;
    String budget = tmpBudget;
    Boolean passProtect = tmpPassProtect;
    List<Video> videos = tmpVideos;

    jsonReader.endObject();

    Film instance = new Film();
    instance.setActors(actors);
    instance.setAwards(awards);
    instance.setBudget(budget);
    instance.setCountry(country);
    instance.setDescription(description);
    instance.setDirector(director);
    instance.setGenre(genre);
    instance.setId(id);
    instance.setLength(length);
    instance.setName(name);
    instance.setNameOrig(name_orig);
    instance.setPoster(poster);
    instance.setRateImdb(rate_imdb);
    instance.setRateKinopoisk(rate_kinopoisk);
    instance.setRateMpaa(rate_mpaa);
    instance.setScenario(scenario);
    instance.setStudio(studio);
    instance.setVideos(videos);
    instance.setYear(year);
    instance.setPassProtect(passProtect);

    return instance;
  }

  /**
   * Uses the same null-guard pattern as readFilm: a JSON null leaves the default, and unknown keys
   * are skipped.
   */
  private static Video readVideo(JsonReader jsonReader) throws IOException {
    int tmpId = 0;
    String tmpTitle = null;
    String tmpFormat = null;
    String tmpUrl = null;
    int tmpSize = 0;
    String tmpLength = null;
    String tmpCodec = null;
    int tmpWidth = 0;
    int tmpHeight = 0;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("id") && jsonReader.peek() != JsonToken.NULL) {
        int tmp = jsonReader.nextInt();
        tmpId = tmp;
      } else if (property.equals("title") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpTitle = tmp;
      } else if (property.equals("format") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpFormat = tmp;
      } else if (property.equals("url") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpUrl = tmp;
      } else if (property.equals("size") && jsonReader.peek() != JsonToken.NULL) {
        int tmp = jsonReader.nextInt();
        tmpSize = tmp;
      } else if (property.equals("length") && jsonReader.peek() != JsonToken.NULL) {
        // Video length is read as a string, while the film's "lenght" is read as an int. A bare
        // number here still parses through nextString.
        String tmp = jsonReader.nextString();
        tmpLength = tmp;
      } else if (property.equals("codec") && jsonReader.peek() != JsonToken.NULL) {
        String tmp = jsonReader.nextString();
        tmpCodec = tmp;
      } else if (property.equals("width") && jsonReader.peek() != JsonToken.NULL) {

        tmpWidth = jsonReader.nextInt();
      } else if (property.equals("height") && jsonReader.peek() != JsonToken.NULL) {

        tmpHeight = jsonReader.nextInt();
      } else {
        jsonReader.skipValue();
      }
    }
    int id = tmpId;
    String title = tmpTitle;
    String format = tmpFormat;
    String url = tmpUrl;
    int size = tmpSize;
    String length = tmpLength;
    String codec = tmpCodec;
    int width = tmpWidth;
    int height = tmpHeight;

    jsonReader.endObject();

    Video instance = new Video();
    instance.setCodec(codec);
    instance.setFormat(format);
    instance.setHeight(height);
    instance.setWidth(width);
    instance.setLength(length);
    instance.setSize(size);
    instance.setTitle(title);
    instance.setUrl(url);
    instance.setId(id);

    return instance;
  }

  /**
   * An empty array gives an empty list. The field stays null only when "videos" is absent or null.
   */
  private static List<Video> readVideos(JsonReader jsonReader) throws IOException {
    List<Video> videos = new ArrayList<Video>();

    jsonReader.beginArray();
    while (jsonReader.hasNext()) {
      videos.add(readVideo(jsonReader));
    }
    jsonReader.endArray();

    return videos;
  }
}
