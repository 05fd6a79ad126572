package tv.iptv.parser;

import java.io.IOException;
import java.util.ArrayList;

import com.google.gson.stream.JsonReader;

import tv.iptv.model.ApiError;
import tv.iptv.model.Message;
import tv.iptv.model.MessageCount;
import tv.iptv.model.MessagesResponse;

/**
 * Parses the messages response into counts, the message list and an optional error.
 */
public class MessageParser extends BaseParser {
  /**
   * Any failure gives null, and the reader is closed either way.
   */
  public static MessagesResponse parse(JsonReader jsonReader) {
    try {
      MessagesResponse holder = readResponse(jsonReader);
      jsonReader.close();

      return holder;
    } catch (Exception e) {
      closeQuietly(jsonReader);
      return null;
    }
  }

  /**
   * Both counts default to 0 when absent. A JSON null or non-numeric value throws instead.
   */
  private static MessageCount readCount(JsonReader jsonReader) throws IOException {
    long all = 0;
    long isNew = 0;
    jsonReader.beginObject();

    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("all")) {
        all = jsonReader.nextLong();
      } else if (property.equals("new")) {
        isNew = jsonReader.nextLong();
      } else {
        jsonReader.skipValue();
      }
    }

    long all1 = all;
    long new1 = isNew;

    jsonReader.endObject();

    MessageCount instance = new MessageCount();
    instance.setAll(all1);
    instance.setNew(new1);

    return instance;
  }

  /**
   * The array sits under the singular key "message". If that key is absent the list stays null,
   * while an empty array gives an empty list.
   */
  private static MessagesResponse readResponse(JsonReader jsonReader) throws IOException {
    ArrayList<Message> tmpMessages = null;
    MessageCount tmpCount = null;
    ApiError tmpError = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("message")) {
        tmpMessages = readMessages(jsonReader);
      } else if (property.equals("count")) {
        tmpCount = readCount(jsonReader);
      } else if (property.equals("error")) {
        tmpError = parseError(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    ArrayList<Message> news = tmpMessages;
    MessageCount all = tmpCount;
    ApiError error = tmpError ;

    jsonReader.endObject();

    MessagesResponse instance = new MessagesResponse();
    instance.setCount(all);
    instance.setError(error);
    instance.setMessages(news);

    return instance;
  }

  /**
   * id, dt_create and priority default to 0, and the strings default to null. None of these fields
   * is null-guarded, so a JSON null in any of them throws and the whole response is dropped.
   */
  private static Message readMessage(JsonReader jsonReader) throws IOException {
    long tmpId = 0;
    long tmpCreated = 0;
    String tmpStatus = null;
    String tmpType = null;
    String tmpFrom = null;
    String tmpTitle = null;
    String tmpBody = null;
    long tmpPriority = 0;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("id")) {
        long tmp = jsonReader.nextLong();
        tmpId = tmp;
      } else if (property.equals("dt_create")) {
        long tmp = jsonReader.nextLong();
        tmpCreated = tmp;
      } else if (property.equals("status")) {
        String tmp = jsonReader.nextString();
        tmpStatus = tmp;
      } else if (property.equals("type")) {
        String tmp = jsonReader.nextString();
        tmpType = tmp;
      } else if (property.equals("from")) {
        String tmp = jsonReader.nextString();
        tmpFrom = tmp;
      } else if (property.equals("title")) {
        String tmp = jsonReader.nextString();
        tmpTitle = tmp;
      } else if (property.equals("body")) {
        String tmp = jsonReader.nextString();
        tmpBody = tmp;
      } else if (property.equals("priority")) {
        long tmp = jsonReader.nextLong();
        tmpPriority = tmp;
      } else {
        jsonReader.skipValue();
      }
    }
    long id = tmpId;
    long created = tmpCreated;
    String status = tmpStatus;
    String type = tmpType;
    String from = tmpFrom;
    String title = tmpTitle;
    String body = tmpBody;
    long priority = tmpPriority;
    jsonReader.endObject();

    Message instance = new Message();
    instance.setId(id);
    instance.setCreated(created);
    instance.setStatus(status);
    instance.setType(type);
    instance.setFrom(from);
    instance.setTitle(title);
    instance.setPriority(priority);
    instance.setBody(body);

    return instance;
  }

  private static ArrayList<Message> readMessages(JsonReader jsonReader) throws IOException {
    ArrayList<Message> list = new ArrayList<Message>();

    jsonReader.beginArray();
    while (jsonReader.hasNext()) {
      list.add(readMessage(jsonReader));
    }
    jsonReader.endArray();

    return list;
  }
}
