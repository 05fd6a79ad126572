/*
 * Reads one channel-playback JSON object into a ChannelInfo. parse wraps parseBody, logging any
 * exception and returning null, and closes the reader on both paths.
 */
package tv.iptv.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import tv.iptv.model.ApiError;
import tv.iptv.model.ChannelInfo;
import tv.iptv.proxy.Logger;

public class ChannelParser extends BaseParser {
	/**
	 * Logs and returns null when reading fails. The reader is closed either way.
	 */
	public static ChannelInfo parse(JsonReader reader) {
		ChannelInfo response = null;
		try {			
			response = parseBody(reader);
			// If close itself throws, response is already assigned, so the parsed object is still
			// returned after logging.
			reader.close();
		} catch (Exception ex) {
			Logger.error("ChannelParser", ex.toString());
			closeQuietly(reader);
		}		
		return response;
	}
	
	private static ChannelInfo parseBody(JsonReader reader) throws IOException {
		long prevTime = 0;
		long nextTime = 0;
		long startTime = 0;
		String progName = null;		
		String adUrl = null;
		String url = null;
		// An absent "messages" stays 0 here, whereas the EPG parsers default it to -1.
		long messages = 0;
		ApiError error = null;
		// A top-level value that is not an object throws here, and parse returns null.
		reader.beginObject();
		while (reader.hasNext()) {
			String key=reader.nextName();
			if (key.equals("url")) {
				url = reader.nextString();
			} else			
			if (key.equals("ad_url")) {
				adUrl = reader.nextString();
			} else
			if (key.equals("progname")) {
				progName = reader.nextString();
			} else
			if (key.equals("start")) {
				startTime = reader.nextLong();
			} else
			if (key.equals("next")) {
				nextTime = reader.nextLong();
			} else
			if (key.equals("prev")) {
				prevTime = reader.nextLong();
			} else			
			if (key.equals("error")) {
				// The error value must be an object; a plain string makes parseError throw and the
				// whole parse fail.
				error = parseError(reader);
			} else
			if (key.equals("messages")) {
				messages = reader.nextLong();				
			} else
				reader.skipValue();
		}
		reader.endObject();
		ChannelInfo channel = new ChannelInfo();
		channel.setUrl(url);
		channel.setAdUrl(adUrl);
		channel.setProgName(progName);
		channel.setStartTime(startTime);
		channel.setPrevTime(prevTime);
		channel.setNextTime(nextTime);
		channel.setError(error);
		channel.setMessages(messages);
		return channel;
	}
}
