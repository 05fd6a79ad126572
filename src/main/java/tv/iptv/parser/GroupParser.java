/*
 * Builds a ChannelGroupList from a channel-list JSON response in one streaming pass. readResponse
 * reads the top object and passes the groups array down through readGroups, readGroup and
 * readChannels to readChannel, each consuming exactly its own array or object so the cursor ends
 * just past it. Unknown keys are skipped, while known ones are read with no null checks, so a JSON
 * null on any of them throws and parse returns null. Each channel also gets an icon URL built from
 * the configured server host.
 */
package tv.iptv.parser;

import java.io.IOException;
import java.util.ArrayList;

import com.google.gson.stream.JsonReader;

import tv.iptv.config.ApplicationConfiguration;
import tv.iptv.model.ApiError;
import tv.iptv.model.Channel;
import tv.iptv.model.ChannelGroup;
import tv.iptv.model.ChannelGroupList;

public class GroupParser extends BaseParser {
  /**
   * Any failure gives null, and the reader is closed either way.
   */
  public static ChannelGroupList parse(JsonReader jsonReader) {
    try {
      ChannelGroupList holder = readResponse(jsonReader);
      jsonReader.close();

      return holder;
    } catch (Exception e) {
      closeQuietly(jsonReader);
      return null;
    }
  }

  private static ChannelGroupList readResponse(JsonReader jsonReader) throws IOException {
    ArrayList<ChannelGroup> groups = null;
    ApiError error = null;
    // -1 stands for an absent messages key, distinct from a count of 0.
    long messages = -1;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("groups")) {
        // groups stays null when the key is missing and becomes an empty list for [].
        groups = readGroups(jsonReader);
      } else if (property.equals("error")) {
        error = parseError(jsonReader);
      } else if (property.equals("messages")) {
        messages = jsonReader.nextLong();
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    ChannelGroupList instance = new ChannelGroupList();
    instance.setGroups(groups);
    instance.setError(error);
    instance.setMessages(messages);

    return instance;
  }

  private static Channel readChannel(JsonReader jsonReader) throws IOException {
    int id = 0;
    String name = null;
    int is_video = 0;
    int have_archive = 0;
    // used when the server sends no archive_hours
    int archive_hours = 336;
    String icon = null;
    String epg_progname = null;
    long epg_start = 0;
    long epg_end = 0;
    int hide = 0;
    int timeshift = 0;
    boolean isProtected = false;
    int channelNumber = 0;

    jsonReader.beginObject();

    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      // Keys are matched in any order; a repeated key overwrites the earlier value, and a missing
      // key keeps the default above.
      if (property.equals("id")) {
        id = jsonReader.nextInt();
      } else if (property.equals("name")) {
        name = jsonReader.nextString();
      } else if (property.equals("is_video")) {
        is_video = jsonReader.nextInt();
      } else if (property.equals("have_archive")) {
        have_archive = jsonReader.nextInt();
      } else if (property.equals("timeshift")) {
        timeshift = jsonReader.nextInt();
      } else if (property.equals("channel_number")) {
        channelNumber = jsonReader.nextInt();
      } else if (property.equals("archive_hours")) {
        archive_hours = jsonReader.nextInt();
      } else if (property.equals("icon")) {
        icon = jsonReader.nextString();
      } else if (property.equals("epg_progname")) {
        epg_progname = jsonReader.nextString();
      } else if (property.equals("epg_start")) {
        epg_start = jsonReader.nextLong();
      } else if (property.equals("epg_end")) {
        epg_end = jsonReader.nextLong();
      } else if (property.equals("hide")) {
        hide = jsonReader.nextInt();
      } else if (property.equals("protected")) {
        // Only the exact value 1 sets the flag, so 0, 2 or -1 all give false; a fractional number
        // such as 1.5 makes nextLong throw.
        isProtected = jsonReader.nextLong() == 1;
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    Channel instance = new Channel();
    instance.setId(id);
    instance.setChannelNumber(channelNumber);
    instance.setName(name);
    instance.setVideo(is_video);
    instance.setHaveArchive(have_archive);
    instance.setArchiveHours(archive_hours);
    instance.setIcon(icon);
    instance.setTimeshift(timeshift);
    instance.setIconUrl("http://" + ApplicationConfiguration.getInstance().getServerHost() + "/img/ico/"
      + Integer.toString(id) + ".png");
    instance.setEpgProgname(epg_progname);
    instance.setEpgStart(epg_start);
    instance.setEpgEnd(epg_end);
    instance.setHide(hide);
    instance.setProtected(isProtected);

    return instance;
  }

  private static ArrayList<Channel> readChannels(JsonReader jsonReader) throws IOException {
    ArrayList<Channel> channels = new ArrayList<Channel>();

    jsonReader.beginArray();
    while (jsonReader.hasNext()) {
      channels.add(readChannel(jsonReader));
    }
    jsonReader.endArray();

    return channels;
  }

  private static ChannelGroup readGroup(JsonReader jsonReader) throws IOException {
    int id = 0;
    String name = null;
    ArrayList<Channel> channels = null;

    jsonReader.beginObject();

    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("id")) {
        id = jsonReader.nextInt();
      } else if (property.equals("name")) {
        name = jsonReader.nextString();
      } else if (property.equals("channels")) {
        // channels stays null when the key is absent and becomes an empty list for [].
        channels = readChannels(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    ChannelGroup instance = new ChannelGroup();
    instance.setId(id);
    instance.setName(name);
    instance.setChannels(channels);

    return instance;
  }

  private static ArrayList<ChannelGroup> readGroups(JsonReader jsonReader) throws IOException {
    ArrayList<ChannelGroup> list = new ArrayList<ChannelGroup>();

    jsonReader.beginArray();
    while (jsonReader.hasNext()) {
      // Each group element must be an object, since readGroup begins with beginObject; a null or
      // scalar element throws and parse returns null.
      list.add(readGroup(jsonReader));
    }
    jsonReader.endArray();

    return list;
  }
}
