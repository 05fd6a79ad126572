/*
 * Parses an EPG reply into a ChannelList: a top-level object whose "epg" array lists channels,
 * each with an id, a name and its own "epg" object. parse calls parseBody, which descends through
 * parseChannels, parseChannel and parseEpgItems to parseEpgItem, and the reader is closed either
 * way. Error and messages keys sit beside the top-level array, and unknown keys at every level are
 * skipped.
 */
package tv.iptv.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import tv.iptv.model.ApiError;
import tv.iptv.model.ChannelEpg;
import tv.iptv.model.ChannelList;
import tv.iptv.model.Program;

public class EpgParser extends BaseParser {
	/**
	 * Returns null on any read failure. The reader is closed either way.
	 */
	public static ChannelList parse(JsonReader reader) {
		ChannelList response;
		try {			
			response = parseBody(reader);
			reader.close();
		} catch (Exception ex) {
			// Set here as well, so a close that throws after a good parse also makes the result
			// null, and nothing is logged.
			response = null;
			closeQuietly(reader);
		}		
		return response;
	}

	private static ChannelList parseBody(JsonReader reader) throws IOException {
		// Stays null, not an empty list, when the reply has no "epg" key.
		ArrayList<ChannelEpg> channels = null;
		ApiError error = null;
		// -1 marks an absent "messages" key, distinct from a server-sent 0.
		long messages = -1;
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("epg")) {
				channels = parseChannels(reader);
			} else {
				if (key.equals("error")) {
					error = parseError(reader);
				} else {
					if (key.equals("messages")) {
						messages = reader.nextLong();
					} else
						reader.skipValue();
				}
			}
		}
		reader.endObject();
		ChannelList resp = new ChannelList();
		resp.setChannels(channels);
		resp.setError(error);		
		resp.setMessages(messages);
		return resp;		
	}
	
	private static Program parseEpgItem(JsonReader reader)throws IOException {
		String progName = null;
		// Times and timeshift stay 0, and the name stays null, when their keys are missing.
		long endTime = 0;
		long startTime = 0;
		long timeshift = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("epg_start")) {
				startTime = reader.nextLong();
			} else {
				if (key.equals("epg_progname")) {
					progName = reader.nextString();
				} else {
					if (key.equals("epg_end")) {
						endTime = reader.nextLong();
					} else {
						if (key.equals("timeshift")) {
							timeshift = reader.nextLong();
						} else
							reader.skipValue();
					}
				}
			}
		}
		reader.endObject();		
		Program program = new Program();
		program.setProgName(progName);
		program.setEndTime(endTime);
		program.setStartTime(startTime);
		program.setTimeshift(timeshift);
		return program;		
	}
	
	private static ChannelEpg parseChannel(JsonReader reader)throws IOException {		
		ArrayList<Program> programs = null;
		String name = null;
		int id = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("cid")) {
				// cid is read as an int; a value beyond int range throws and fails the whole
				// parse.
				id = reader.nextInt();
			} else {
				if (key.equals("name")) {
					name = reader.nextString();
				} else {
					if (key.equals("epg")) {
						// Programs stay null when a channel lacks this key.
						programs = parseEpgItems(reader);
					} else
						reader.skipValue();
				}
			}
		}
		reader.endObject();
		ChannelEpg channel = new ChannelEpg();
		channel.setId(id);
		channel.setName(name);
		channel.setPrograms(programs);
		return channel;
	}
	
	private static ArrayList<ChannelEpg> parseChannels(JsonReader reader)throws IOException {
		// An empty array yields an empty list.
		ArrayList<ChannelEpg> channels = new ArrayList<ChannelEpg>();
		reader.beginArray();
		while (reader.hasNext()) {
			channels.add(parseChannel(reader));
		}
		reader.endArray();
		return channels;
	}
	
	// A channel's "epg" value is a single object, wrapped here into a list
	private static ArrayList<Program> parseEpgItems(JsonReader reader) throws IOException {
		ArrayList<Program> programs = new ArrayList<Program>();
		// If the value is an array instead, beginObject throws and the whole reply parses to null.
		programs.add(parseEpgItem(reader));								
		return programs;
	}	
}
