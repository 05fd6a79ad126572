/*
 * Reads a generic reply object into an ApiResponse with server time, messages count and error;
 * other keys are skipped. parse turns any failure into null and closes the reader either way.
 */
package tv.iptv.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import tv.iptv.model.ApiError;
import tv.iptv.model.ApiResponse;

public class ResponseParser extends BaseParser {
	/**
	 * Any read error, including malformed JSON, yields null instead of an exception. The reader is
	 * closed either way.
	 */
	public static ApiResponse parse(JsonReader reader) {
		ApiResponse response;
		try {			
			response = parseBody(reader);
			reader.close();
		} catch (Exception ex) {
			response = null;
			closeQuietly(reader);
		}		
		return response;
	}		
	
	private static ApiResponse parseBody(JsonReader reader) throws IOException {
		// Boxed Long filled by autoboxing; it stays 0 when "servertime" is absent.
		Long serverTime = 0L;
		int messages = 0;
		ApiError error = null;
		reader.beginObject();
		while (reader.hasNext()) {
			String key=reader.nextName();
			if (key.equals("servertime")) {
				serverTime = reader.nextLong();
			} else
			if (key.equals("messages")) {
				// Read as an int, so a value such as 3000000000 throws and parse returns null.
				messages = reader.nextInt();
			} else
			if (key.equals("error")) {
				error = parseError(reader);
			} else			
				reader.skipValue();
		}
		reader.endObject();
		ApiResponse response = new ApiResponse();
		response.setMessages(messages);
		response.setServerTime(serverTime);
		response.setError(error);		
		return response;
	}						
}
