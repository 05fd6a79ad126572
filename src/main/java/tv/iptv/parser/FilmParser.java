/*
 * Turns a film JSON response into a FilmResponse in one pass over a Gson streaming reader. parse
 * wraps readResponse, which reads the outer object and hands the film object to readFilm. readFilm
 * hands its videos array to readVideos, which reads each element with readVideo. Every reader
 * method consumes exactly the object or array it starts on, so the caller's cursor lands on the
 * next key when it returns. Unknown keys are skipped, and values are gathered into locals and
 * copied into the model only after the closing brace has been read.
 */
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

public class FilmParser extends BaseParser {
  /**
   * Any failure gives null, and the reader is closed either way.
   */
  public static FilmResponse parse(JsonReader jsonReader) {
    // Catching Exception rather than only IOException also turns the IllegalStateException and
    // NumberFormatException the reader throws on wrong token types into a null result.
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
    Film film = null;
    // -1 marks a response with no messages key, so it stays distinct from a server count of 0.
    long messages = -1;
    ApiError error = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      // Keys are matched exactly and in any order; a repeated key overwrites the earlier value, so
      // the last one wins.
      if (property.equals("film")) {
        film = readFilm(jsonReader);
      } else if (property.equals("error")) {
        error = parseError(jsonReader);
      } else if (property.equals("messages")) {
        // nextLong also accepts a numeric string such as "3", but a JSON null here throws and the
        // whole parse yields null.
        messages = jsonReader.nextLong();
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    FilmResponse instance = new FilmResponse();
    instance.setFilm(film);
    instance.setError(error);
    instance.setMessages(messages);

    return instance;
  }

  private static Film readFilm(JsonReader jsonReader) throws IOException {
    int id = 0;
    String name = null;
    String nameOrig = null;
    String description = null;
    String poster = null;
    int length = 0;
    int year = 0;
    String director = null;
    String scenario = null;
    String actors = null;
    String rateImdb = null;
    String rateKinopoisk = null;
    String rateMpaa = null;
    String country = null;
    String genre = null;
    String studio = null;
    String awards = null;
    String budget = null;
    Boolean passProtect = false;
    List<Video> videos = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      // pass_protect is read without a null check, so a null there throws and parse returns null;
      // any non-zero integer, for example 2, counts as protected.
      if (property.equals("pass_protect")) {
        int value = jsonReader.nextInt();
        passProtect = value != 0;
      } else if (property.equals("id") && jsonReader.peek() != JsonToken.NULL) {
        id = jsonReader.nextInt();
      } else if (property.equals("name") && jsonReader.peek() != JsonToken.NULL) {
        name = jsonReader.nextString();
      } else if (property.equals("name_orig") && jsonReader.peek() != JsonToken.NULL) {
        nameOrig = jsonReader.nextString();
      } else if (property.equals("description") && jsonReader.peek() != JsonToken.NULL) {
        description = jsonReader.nextString();
      } else if (property.equals("poster") && jsonReader.peek() != JsonToken.NULL) {
        poster = jsonReader.nextString();
      } else if (property.equals("lenght") && jsonReader.peek() != JsonToken.NULL) {
        length = jsonReader.nextInt();
      } else if (property.equals("year") && jsonReader.peek() != JsonToken.NULL) {
        year = jsonReader.nextInt();
      } else if (property.equals("director") && jsonReader.peek() != JsonToken.NULL) {
        director = jsonReader.nextString();
      } else if (property.equals("scenario") && jsonReader.peek() != JsonToken.NULL) {
        scenario = jsonReader.nextString();
      } else if (property.equals("actors") && jsonReader.peek() != JsonToken.NULL) {
        actors = jsonReader.nextString();
      } else if (property.equals("rate_imdb") && jsonReader.peek() != JsonToken.NULL) {

        // Ratings are kept as strings; nextString also accepts a JSON number, so a rating sent as
        // 7.5 comes back as "7.5".
        rateImdb = jsonReader.nextString();
      } else if (property.equals("rate_kinopoisk") && jsonReader.peek() != JsonToken.NULL) {

        rateKinopoisk = jsonReader.nextString();
      } else if (property.equals("rate_mpaa") && jsonReader.peek() != JsonToken.NULL) {

        rateMpaa = jsonReader.nextString();
      } else if (property.equals("country") && jsonReader.peek() != JsonToken.NULL) {
        country = jsonReader.nextString();
      } else if (property.equals("genre_str") && jsonReader.peek() != JsonToken.NULL) {
        genre = jsonReader.nextString();
      } else if (property.equals("studio") && jsonReader.peek() != JsonToken.NULL) {
        studio = jsonReader.nextString();
      } else if (property.equals("awards") && jsonReader.peek() != JsonToken.NULL) {
        awards = jsonReader.nextString();
      } else if (property.equals("budget") && jsonReader.peek() != JsonToken.NULL) {
        budget = jsonReader.nextString();
      } else if (property.equals("videos") && jsonReader.peek() != JsonToken.NULL) {
        // videos stays null when the key is absent or null, but becomes an empty list for [].
        videos = readVideos(jsonReader);
      } else {
        // skipValue consumes the whole value, nested objects and arrays included, which keeps the
        // reader positioned on the next key.
        jsonReader.skipValue();
      }
    }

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
    instance.setNameOrig(nameOrig);
    instance.setPoster(poster);
    instance.setRateImdb(rateImdb);
    instance.setRateKinopoisk(rateKinopoisk);
    instance.setRateMpaa(rateMpaa);
    instance.setScenario(scenario);
    instance.setStudio(studio);
    instance.setVideos(videos);
    instance.setYear(year);
    instance.setPassProtect(passProtect);

    return instance;
  }

  private static Video readVideo(JsonReader jsonReader) throws IOException {
    int id = 0;
    String title = null;
    String format = null;
    String url = null;
    int size = 0;
    String length = null;
    String codec = null;
    int width = 0;
    int height = 0;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      // Unlike the film's running time, a video's length is read from the key length and kept as a
      // string.
      if (property.equals("id") && jsonReader.peek() != JsonToken.NULL) {
        id = jsonReader.nextInt();
      } else if (property.equals("title") && jsonReader.peek() != JsonToken.NULL) {
        title = jsonReader.nextString();
      } else if (property.equals("format") && jsonReader.peek() != JsonToken.NULL) {
        format = jsonReader.nextString();
      } else if (property.equals("url") && jsonReader.peek() != JsonToken.NULL) {
        url = jsonReader.nextString();
      } else if (property.equals("size") && jsonReader.peek() != JsonToken.NULL) {
        // size, width and height are ints, so a fractional or out-of-int-range number makes
        // nextInt throw and fails the whole film parse.
        size = jsonReader.nextInt();
      } else if (property.equals("length") && jsonReader.peek() != JsonToken.NULL) {
        length = jsonReader.nextString();
      } else if (property.equals("codec") && jsonReader.peek() != JsonToken.NULL) {
        codec = jsonReader.nextString();
      } else if (property.equals("width") && jsonReader.peek() != JsonToken.NULL) {

        width = jsonReader.nextInt();
      } else if (property.equals("height") && jsonReader.peek() != JsonToken.NULL) {

        height = jsonReader.nextInt();
      } else {
        jsonReader.skipValue();
      }
    }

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

  private static List<Video> readVideos(JsonReader jsonReader) throws IOException {
    List<Video> videos = new ArrayList<Video>();

    // Each element must be an object, since readVideo begins with beginObject; a null or scalar
    // element throws.
    jsonReader.beginArray();
    while (jsonReader.hasNext()) {
      videos.add(readVideo(jsonReader));
    }
    jsonReader.endArray();

    return videos;
  }
}
