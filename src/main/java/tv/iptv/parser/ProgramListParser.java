/*
 * Parses a programme list reply into an EpgResponse: a top-level "epg" array of programme objects
 * plus optional error and messages keys. parse returns null on any failure without logging and
 * closes the reader either way. parseBody, parsePrograms and parseProgram each consume exactly one
 * JSON value.
 */
package tv.iptv.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import tv.iptv.model.ApiError;
import tv.iptv.model.EpgResponse;
import tv.iptv.model.Program;

public class ProgramListParser extends BaseParser {
	/**
	 * Returns null on any read error. The reader is closed either way.
	 */
	public static EpgResponse parse(JsonReader reader) {
		EpgResponse response;
		try {			
			response = parseBody(reader);
			reader.close();
		} catch (Exception ex) {
			// Assigned in the catch, so a failing close after a good parse still yields null.
			response = null;
			closeQuietly(reader);
		}		
		return response;
	}

	private static EpgResponse parseBody(JsonReader reader) throws IOException {
		// Null when "epg" is absent; messages likewise uses -1 for an absent key.
		ArrayList<Program> programs = null;
		ApiError error = null;
		long messages = -1;
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("epg")) {
				programs = parsePrograms(reader);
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
		EpgResponse resp = new EpgResponse();
		resp.setPrograms(programs);
		resp.setError(error);		
		resp.setMessages(messages);
		return resp;
	}
	
	private static Program parseProgram(JsonReader reader)throws IOException {
		String startText = null;
		String progName = null;
		long endTime = 0;
		long startTime = 0;
		long timeshift = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("ut_start")) {
				// Gson's nextLong also accepts a quoted number, so "ut_start":"100" reads as 100;
				// missing times stay 0.
				startTime = reader.nextLong();
			} else {
				if (key.equals("ut_stop")) {
					endTime = reader.nextLong();
				} else {
					if (key.equals("timeshift")) {
						timeshift = reader.nextLong();
					} else {
						if (key.equals("progname")) {
							progName = reader.nextString();
						} else {
							if (key.equals("t_start")) {
								// t_start is kept as the server's text, separate from the numeric
								// ut_start, and stays null if absent.
								startText = reader.nextString();
							} else
								reader.skipValue();
						}
					}
				}
			}
		}
		reader.endObject();		
		Program program = new Program();
		program.setProgName(progName);
		program.setStartText(startText);
		program.setStartTime(startTime);
		program.setEndTime(endTime);
		program.setTimeshift(timeshift);
		return program;
	}
	
	private static ArrayList<Program> parsePrograms(JsonReader reader) throws IOException {
		ArrayList<Program> programs = new ArrayList<Program>();
		reader.beginArray();
		// Programmes keep the array's order; an empty array gives an empty list.
		while (reader.hasNext()) {
			programs.add(parseProgram(reader));
		}
		reader.endArray();
		return programs;
	}	
}
