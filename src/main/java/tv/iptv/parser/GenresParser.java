/*
 * Parses a genre list reply into a GenresResponse: a "genres" array of objects with an id and a
 * name, plus optional error and messages keys. Unlike the other parsers its methods are instance
 * methods. parse logs failures and returns null but never closes the reader, so the caller must.
 */
package tv.iptv.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import tv.iptv.model.ApiError;
import tv.iptv.model.Genre;
import tv.iptv.model.GenresResponse;
import tv.iptv.proxy.Logger;

public class GenresParser extends BaseParser {
	private GenresResponse parseBody(JsonReader reader) throws IOException {
		// Stays null when the "genres" key is absent; messages likewise uses -1 for an absent key.
		ArrayList<Genre> genres = null;
		ApiError error = null;
		long messages = -1;
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("genres")) {
				genres = parseGenres(reader);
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
		GenresResponse resp = new GenresResponse();
		resp.setGenres(genres);
		resp.setError(error);		
		resp.setMessages(messages);
		return resp;
	}

	private Genre parseGenre(JsonReader reader) throws IOException {
		String name = null;		
		// A genre without "id" keeps id 0, and one without "name" keeps a null name.
		int id = 0;
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals("id")) {
				id = reader.nextInt();
			} else {
				if (key.equals("name")) {
					name = reader.nextString();
				} else
					reader.skipValue();
			}
		}
		reader.endObject();

		Genre genre = new Genre();
		genre.setId(id);
		genre.setName(name);
		return genre;
	}

	private ArrayList<Genre> parseGenres(JsonReader reader) throws IOException {
		// Keeps array order; an empty array gives an empty list.
		ArrayList<Genre> genres = new ArrayList<Genre>();
		reader.beginArray();
		while (reader.hasNext()) {
			Genre genre = parseGenre(reader);
			genres.add(genre);
		}
		reader.endArray();
		return genres;
	}	
	
	public GenresResponse parse(JsonReader reader) {
		GenresResponse response = null;
		try  {
			// No close on success or failure; the reader stays open.
			response = parseBody(reader);
		} catch (Exception ex) {
			Logger.error("GenresParser", ex.toString());
		}		
		return response;
	}		
}
