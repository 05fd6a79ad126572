/*
 * Reads a messages JSON response into a MessagesResponse in one pass over a Gson streaming reader.
 * readResponse sends the message array to readMessages, which reads each element with readMessage,
 * and sends the count object to readCount. Each helper consumes exactly its own value, so the
 * outer loop resumes at the next key. Unknown keys are skipped and nothing is null-guarded, so a
 * JSON null on a known key throws and parse returns null.
 */
package tv.iptv.parser;

import java.io.IOException;
import java.util.ArrayList;

import com.google.gson.stream.JsonReader;

import tv.iptv.model.ApiError;
import tv.iptv.model.Message;
import tv.iptv.model.MessageCount;
import tv.iptv.model.MessagesResponse;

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

  private static MessageCount readCount(JsonReader jsonReader) throws IOException {
    // Both counts default to 0 when the all or new key is missing.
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

    jsonReader.endObject();

    MessageCount instance = new MessageCount();
    instance.setAll(all);
    instance.setNew(isNew);

    return instance;
  }

  private static MessagesResponse readResponse(JsonReader jsonReader) throws IOException {
    ArrayList<Message> news = null;
    MessageCount all = null;
    ApiError error = null;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      // The list comes from the singular key message; it stays null when the key is absent and is
      // empty for []. The count likewise stays null when its key is absent.
      if (property.equals("message")) {
        news = readMessages(jsonReader);
      } else if (property.equals("count")) {
        all = readCount(jsonReader);
      } else if (property.equals("error")) {
        error = parseError(jsonReader);
      } else {
        jsonReader.skipValue();
      }
    }

    jsonReader.endObject();

    MessagesResponse instance = new MessagesResponse();
    instance.setCount(all);
    instance.setError(error);
    instance.setMessages(news);

    return instance;
  }

  private static Message readMessage(JsonReader jsonReader) throws IOException {
    long id = 0;
    long created = 0;
    String status = null;
    String type = null;
    String from = null;
    String title = null;
    String body = null;
    long priority = 0;

    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String property = jsonReader.nextName();

      if (property.equals("id")) {
        // Ids and timestamps are read as longs, and nextLong also accepts a numeric string such as
        // "17".
        id = jsonReader.nextLong();
      } else if (property.equals("dt_create")) {
        // The creation time is the dt_create value taken as sent, with no unit conversion.
        created = jsonReader.nextLong();
      } else if (property.equals("status")) {
        status = jsonReader.nextString();
      } else if (property.equals("type")) {
        type = jsonReader.nextString();
      } else if (property.equals("from")) {
        from = jsonReader.nextString();
      } else if (property.equals("title")) {
        title = jsonReader.nextString();
      } else if (property.equals("body")) {
        body = jsonReader.nextString();
      } else if (property.equals("priority")) {
        priority = jsonReader.nextLong();
      } else {
        jsonReader.skipValue();
      }
    }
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
      // Each element must be an object, since readMessage begins with beginObject; a null element
      // throws.
      list.add(readMessage(jsonReader));
    }
    jsonReader.endArray();

    return list;
  }
}
