/*
 * Same shape as ApiMessageParser, except that "message" is a plain string, which becomes the text
 * of the ApiMessage. Any exception closes the reader quietly and returns null.
 */
package tv.iptv.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import tv.iptv.model.ApiError;
import tv.iptv.model.ApiMessage;
import tv.iptv.model.ApiMessageResponse;

public class SimpleMessageParser extends BaseParser {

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
		ApiMessageResponse resp = null;
		ApiError error = null;
		// Created before the loop, so the response always holds a message object. When the key is
		// absent its text is null and its code is whatever ApiMessage defaults to.
		ApiMessage msg = new ApiMessage();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("message"))
				msg.setText(reader.nextString());
			else if (name.equals("error"))
				error = parseError(reader);
			else
				reader.skipValue();
		}
		reader.endObject();

		resp = new ApiMessageResponse();
		resp.setMessage(msg);
		resp.setError(error);

		return resp;
	}
}
