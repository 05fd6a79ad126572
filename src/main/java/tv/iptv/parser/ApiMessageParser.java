/*
 * Parses a JSON object that may hold a "message" object with "text" and "code" and an "error"
 * entry, and returns them as an ApiMessageResponse. Other keys are skipped. parse closes the
 * reader on success; any exception, such as malformed JSON or a wrong value type, closes it
 * quietly and returns null.
 */
package tv.iptv.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import tv.iptv.model.ApiError;
import tv.iptv.model.ApiMessage;
import tv.iptv.model.ApiMessageResponse;

public class ApiMessageParser extends BaseParser {

	public static ApiMessageResponse parse(JsonReader reader) {
		ApiMessageResponse resp = null;
		try {
			resp = readResponse(reader);
			reader.close();
		} catch (Exception e) {
			resp = null;
			closeQuietly(reader);
		}
		return resp;
	}

	private static ApiMessageResponse readResponse(JsonReader reader)
			throws IOException {
		// When a key is absent its value stays null in the response, for example a reply with only
		// "error" has a null message.
		ApiMessageResponse resp = null;
		ApiError error = null;
		ApiMessage message = null;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("message"))
				message = readMessage(reader);
			else if (name.equals("error"))
				error = parseError(reader);
			else
				reader.skipValue();
		}
		reader.endObject();

		resp = new ApiMessageResponse();
		resp.setMessage(message);
		resp.setError(error);

		return resp;
	}

	/**
	 * A missing "code" gives 0 and a missing "text" gives null.
	 */
	private static ApiMessage readMessage(JsonReader reader) throws IOException {
		int code = 0;
		String text = null;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("text"))
				text = reader.nextString();
			else if (name.equals("code"))
				code = reader.nextInt();
			else
				reader.skipValue();
		}
		reader.endObject();

		ApiMessage apiMessage = new ApiMessage();
		apiMessage.setCode(code);
		apiMessage.setText(text);
		return apiMessage;
	}
}
