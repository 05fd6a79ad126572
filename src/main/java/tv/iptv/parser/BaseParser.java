/*
 * Shared helpers for the JSON response parsers: closeQuietly ends a reader on their failure paths,
 * and parseError reads a nested error object.
 */
package tv.iptv.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import tv.iptv.model.ApiError;

public abstract class BaseParser {
	/**
	 * Closes the reader after a failed parse; a failure to close changes nothing for the caller.
	 */
	protected static void closeQuietly(JsonReader reader) {
		try {
			reader.close();
		} catch (IOException closeEx) {
		}
	}

	/**
	 * Consumes one object at the reader's position, keeping "message" and "code" and skipping
	 * other keys; e.g. {"code":5,"x":1} gives code 5 with a null message.
	 */
	protected static ApiError parseError(JsonReader reader) throws IOException {
		String message = null;
		int code = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			String key=reader.nextName();
			if (key.equals("message")) {
				message = reader.nextString();
			} else
			if (key.equals("code")) {
				code = reader.nextInt();
			} else
				reader.skipValue();
		}
		reader.endObject();
		ApiError error = new ApiError();
		error.setMessage(message);
		error.setCode(code);
		return error;
	}	
}
