/*
 * Parses a session JSON response into a UserSession and records the session id as a side effect.
 * readStream reads the top object and hands the settings object to readSettings, which routes each
 * known setting to its own reader. Those readers share a name/value/list shape, wrap what they
 * read in a Playlist or ChannelOptions, and return a response holder that CatalogHolder stores.
 * The helpers readStringArray, readOptionValues and readServers turn JSON arrays into Java arrays.
 * Every reader consumes exactly the value it starts on, so unknown keys are passed over with
 * skipValue without losing position.
 */
package tv.iptv.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.stream.JsonReader;

import tv.iptv.model.ApiError;
import tv.iptv.model.CatalogHolder;
import tv.iptv.model.ChannelOptions;
import tv.iptv.model.GenreResponse;
import tv.iptv.model.KeyValue;
import tv.iptv.model.Playlist;
import tv.iptv.model.PlaylistResponse;
import tv.iptv.model.ProgramResponse;
import tv.iptv.model.SubscriptionResponse;
import tv.iptv.model.UserSession;
import tv.iptv.model.VodResponse;

public class StreamInfoParser extends BaseParser {
  /**
   * Any parse or I/O failure gives null, including a top-level value that is not an object, so
   * callers must treat null as "no session". The reader is closed either way.
   */
  public static UserSession parse(JsonReader jsonReader) {
    try {
      UserSession holder = readStream(jsonReader);
      jsonReader.close();

      return holder;
    } catch (Exception e) {
      closeQuietly(jsonReader);
      return null;
    }
  }

  private static UserSession readStream(JsonReader jsonReader) throws IOException {
    String sid = null;
    String sidName = null;
    CatalogHolder settings = null;
    ApiError error = null;
    // Unlike the other parsers, which use -1, a missing messages key leaves 0 here; a missing
    // servertime also leaves 0.
    Long serverTime = 0L;
    int messages = 0;

    jsonReader.beginObject();

    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      // sid and sid_name are read with nextString, so a JSON null there throws and the parse
      // returns null instead of a session.
      if (property.equals("sid")) {
        sid = jsonReader.nextString();
      } else if (property.equals("sid_name")) {
        sidName = jsonReader.nextString();
      } else if (property.equals("settings")) {
        settings = readSettings(jsonReader);
      } else if (property.equals("error")) {
        error = parseError(jsonReader);
      } else if (property.equals("servertime")) {
        serverTime = jsonReader.nextLong();
      } else if (property.equals("messages")) {
        messages = jsonReader.nextInt();
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    UserSession instance = new UserSession();
    instance.setSidName(sidName);
    instance.setSid(sid);
    // saveSession runs only after the closing brace has been read, so a truncated body saves
    // nothing; it is still called with null values when sid or sid_name is absent, and also when
    // the response carries an error.
    UserSession.saveSession(sidName, sid);
    instance.setCatalog(settings);
    instance.setError(error);
    instance.setServerTime(serverTime);
    instance.setMessages(messages);

    return instance;
  }

  /**
   * Reads the bitrate setting. Besides the name, value and list keys shared with the other
   * settings, it reads names, an array of objects with val and title that become Playlist links.
   */
  private static PlaylistResponse readOptions(JsonReader jsonReader) throws IOException {
    Playlist.Link[] names = null;
    String name = null;
    String value = null;
    String[] list = null;
    jsonReader.beginObject();

    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("name")) {
        name = jsonReader.nextString();
      } else if (property.equals("value")) {
        value = jsonReader.nextString();
      } else if (property.equals("list")) {
        list = readStringArray(jsonReader);
      } else if (property.equals("names")) {
        names = readOptionValues(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    // name maps to the title and value to the description; list and names stay null when absent
    // rather than becoming empty arrays.
    Playlist item = new Playlist();
    item.setTags(list);
    item.setLinks(names);
    item.setTitle(name);
    item.setDescription(value);

    PlaylistResponse instance = new PlaylistResponse();
    instance.setPlaylist(item);
    return instance;
  }

  /**
   * Same shape as the bitrate setting minus names, so the Playlist gets no links; the result is
   * wrapped in a SubscriptionResponse.
   */
  private static SubscriptionResponse readHttpCaching(JsonReader jsonReader) throws IOException {
    String name = null;
    String value = null;
    String[] list = null;

    jsonReader.beginObject();

    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("name")) {
        name = jsonReader.nextString();
      } else if (property.equals("value")) {
        value = jsonReader.nextString();
      } else if (property.equals("list")) {
        list = readStringArray(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    Playlist item = new Playlist();
    item.setTags(list);
    item.setTitle(name);
    item.setDescription(value);

    SubscriptionResponse instance = new SubscriptionResponse();
    instance.setSubscription(item);

    return instance;
  }

  /**
   * nextString also returns numbers as their literal text, so [1, 2.5] gives {"1", "2.5"}, while a
   * null or boolean element throws; an empty array gives a zero-length array, not null.
   */
  private static String[] readStringArray(JsonReader jsonReader) throws IOException {
    List<String> data = new ArrayList<String>();

    jsonReader.beginArray();

    while (jsonReader.hasNext()) {
      data.add(jsonReader.nextString());
    }

    jsonReader.endArray();
    return data.toArray(new String[data.size()]);
  }

  /**
   * val becomes the link url and title its name; either stays null when its key is missing.
   */
  private static Playlist.Link readOptionValue(JsonReader jsonReader) throws IOException {
    String url = null;
    String name = null;

    jsonReader.beginObject();

    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("val")) {
        url = jsonReader.nextString();
      } else if (property.equals("title")) {
        name = jsonReader.nextString();
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();
    Playlist.Link instance = new Playlist.Link();
    instance.url = url;
    instance.name = name;

    return instance;
  }

  private static Playlist.Link[] readOptionValues(JsonReader jsonReader) throws IOException {
    List<Playlist.Link> data = new ArrayList<Playlist.Link>();

    jsonReader.beginArray();

    while (jsonReader.hasNext()) {
      data.add(readOptionValue(jsonReader));
    }

    jsonReader.endArray();
    return data.toArray(new Playlist.Link[data.size()]);
  }

  /**
   * The pairing is reversed from the JSON order: ip becomes the value and descr becomes the key.
   */
  private static KeyValue readServer(JsonReader jsonReader) throws IOException {
    String value = null;
    String key = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("ip")) {
        value = jsonReader.nextString();
      } else if (property.equals("descr")) {
        key = jsonReader.nextString();
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    KeyValue instance = new KeyValue();
    instance.setValue(value);
    instance.setKey(key);

    return instance;
  }

  /**
   * Each list element must be an object with ip and descr keys; an empty list gives a zero-length
   * array.
   */
  private static KeyValue[] readServers(JsonReader jsonReader) throws IOException {
    List<KeyValue> data = new ArrayList<KeyValue>();

    jsonReader.beginArray();

    while (jsonReader.hasNext()) {
      data.add(readServer(jsonReader));
    }

    jsonReader.endArray();
    return data.toArray(new KeyValue[data.size()]);
  }

  /**
   * Each setting lands in a holder whose model name differs from its key: timeshift goes to the
   * VodResponse slot, timezone to GenreResponse, http_caching to SubscriptionResponse,
   * stream_server to ProgramResponse and bitrate to PlaylistResponse. A setting missing from the
   * object leaves its slot null.
   */
  private static CatalogHolder readSettings(JsonReader jsonReader) throws IOException {
    VodResponse vod = null;
    GenreResponse genre = null;
    SubscriptionResponse subscription = null;
    ProgramResponse program = null;
    PlaylistResponse playlist = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("timeshift")) {
        vod = readTimeshift(jsonReader);
      } else if (property.equals("timezone")) {
        genre = readTimezone(jsonReader);
      } else if (property.equals("http_caching")) {
        subscription = readHttpCaching(jsonReader);
      } else if (property.equals("stream_server")) {
        program = readStreamServer(jsonReader);
      } else if (property.equals("bitrate")) {
        playlist = readOptions(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();
    CatalogHolder instance = new CatalogHolder();
    instance.setVodResponse(vod);
    instance.setGenreResponse(genre);
    instance.setSubscriptionResponse(subscription);
    instance.setProgramResponse(program);
    instance.setPlaylistResponse(playlist);

    return instance;
  }

  /**
   * This list holds objects, not strings, so it goes through readServers; name and value become
   * the ChannelOptions label and description.
   */
  private static ProgramResponse readStreamServer(JsonReader jsonReader) throws IOException {
    KeyValue[] options = null;
    String label = null;
    String description = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("name")) {
        label = jsonReader.nextString();
      } else if (property.equals("value")) {
        description = jsonReader.nextString();
      } else if (property.equals("list")) {
        options = readServers(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    ChannelOptions instance = new ChannelOptions();
    instance.setOptions(options);
    instance.setLabel(label);
    instance.setDescription(description);

    ProgramResponse genre = new tv.iptv.model.ProgramResponse();
    genre.setProgram(instance);

    return genre;
  }

  /**
   * timeshift and timezone read the same name/value/list shape into a Playlist and differ only in
   * the holder they return.
   */
  private static VodResponse readTimeshift(JsonReader jsonReader) throws IOException {
    String label = null;
    String description = null;
    String[] list = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("name")) {
        label = jsonReader.nextString();
      } else if (property.equals("value")) {
        description = jsonReader.nextString();
      } else if (property.equals("list")) {
        list = readStringArray(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    Playlist item = new Playlist();
    item.setTags(list);
    item.setTitle(label);
    item.setDescription(description);

    VodResponse timeshift = new tv.iptv.model.VodResponse();
    timeshift.setVod(item);

    return timeshift;
  }

  /**
   * The timezone list is read as strings, so numeric offsets such as 3 arrive as "3".
   */
  private static GenreResponse readTimezone(JsonReader jsonReader) throws IOException {
    String label = null;
    String description = null;
    String[] list = null;
    jsonReader.beginObject();

    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("name")) {
        label = jsonReader.nextString();
      } else if (property.equals("value")) {
        description = jsonReader.nextString();
      } else if (property.equals("list")) {
        list = readStringArray(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    Playlist item = new Playlist();
    item.setTags(list);
    item.setTitle(label);
    item.setDescription(description);

    GenreResponse instance = new tv.iptv.model.GenreResponse();
    instance.setGenre(item);

    return instance;
  }
}
