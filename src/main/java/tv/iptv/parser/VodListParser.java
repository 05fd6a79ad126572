/*
 * Reads a paged VOD list reply: the top-level "type", "total", "count", "page", "messages" and
 * "error" fields, plus a "rows" array in which every element becomes a VodItem. Unknown keys are
 * skipped at both levels. parse closes the reader on success; any exception anywhere, including in
 * one row, discards the whole result and returns null.
 */
package tv.iptv.parser;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.iptv.model.ApiError;
import tv.iptv.model.VodItem;
import tv.iptv.model.VodListResponse;

public class VodListParser extends BaseParser {

	public static VodListResponse parse(JsonReader reader) {
		VodListResponse resp = null;
		try {
			resp = readResponse(reader);
			reader.close();
		} catch (Exception e) {
			resp = null;
			closeQuietly(reader);
		}
		return resp;
	}

	private static VodListResponse readResponse(JsonReader reader)
			throws IOException {
		VodListResponse resp = null;
		// Stays null when "rows" is absent, whereas "rows": [] gives an empty list, so callers can
		// tell the two apart.
		List<VodItem> rows = null;
		String type = null;
		int total = 0, count = 0, page = 0;
		ApiError error = null;
		// Defaults to -1 rather than 0, so a missing "messages" field is distinguishable from a
		// count of zero.
		long messages = -1;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("type"))
				type = reader.nextString();
			else if (name.equals("total"))
				total = reader.nextInt();
			else if (name.equals("count"))
				count = reader.nextInt();
			else if (name.equals("page"))
				page = reader.nextInt();
			else if (name.equals("rows"))
				rows = readRows(reader);
			else if (name.equals("error"))
				error = parseError(reader);
			else if (name.equals("messages"))
				messages = reader.nextLong();
			else
				reader.skipValue();
		}
		reader.endObject();

		resp = new VodListResponse();
		resp.setCount(count);
		resp.setError(error);
		resp.setPage(page);
		resp.setRows(rows);
		resp.setTotal(total);
		resp.setType(type);
		resp.setMessages(messages);

		return resp;
	}

	/**
	 * Each array element must be an object; any other value makes beginObject throw, which turns
	 * the whole parse into null.
	 */
	private static List<VodItem> readRows(JsonReader reader) throws IOException {
		List<VodItem> rows = new ArrayList<VodItem>();

		reader.beginArray();
		while (reader.hasNext()) {
			rows.add(readRow(reader));
		}
		reader.endArray();

		return rows;
	}

	/**
	 * Missing fields keep their defaults: id 0, strings null, pass_protect false. Gson's
	 * nextString also accepts a JSON number, so "year": 2010 becomes "2010", but a JSON null for a
	 * string field throws and fails the whole response.
	 */
	private static VodItem readRow(JsonReader reader) throws IOException {
		int id = 0;
		String name = null;
		String name_orig = null;
		String description = null;
		String poster = null;
		String year = null;
		String rate_imdb = null;
		String rate_kinopoisk = null;
		String rate_mpaa = null;
		String country = null;
		String genre_str = null;
		String dt_modify = null;
		String length = null;
		// Read from an integer, and any non-zero value means true, for example 1 or -1, while 0 or
		// an absent key means false.
		Boolean pass_protect = false;

		reader.beginObject();
		while (reader.hasNext()) {
			String field = reader.nextName();
			if (field.equals("id"))
				id = reader.nextInt();
			else if (field.equals("name"))
				name = reader.nextString();
			else if (field.equals("name_orig"))
				name_orig = reader.nextString();
			else if (field.equals("description"))
				description = reader.nextString();
			else if (field.equals("poster"))
				poster = reader.nextString();
			else if (field.equals("year"))
				year = reader.nextString();
			else if (field.equals("length"))
				length = reader.nextString();
			else if (field.equals("rate_imdb"))
				rate_imdb = reader.nextString();
			else if (field.equals("rate_kinopoisk"))
				rate_kinopoisk = reader.nextString();
			else if (field.equals("rate_mpaa"))
				rate_mpaa = reader.nextString();
			else if (field.equals("country"))
				country = reader.nextString();
			else if (field.equals("genre_str"))
				genre_str = reader.nextString();
			else if (field.equals("dt_modify"))
				dt_modify = reader.nextString();
			else if (field.equals("pass_protect"))
				pass_protect = reader.nextInt() != 0;
			else
				reader.skipValue();
		}
		reader.endObject();

		VodItem item = new VodItem();
		item.setId(id);
		item.setName(name);
		item.setNameOrig(name_orig);
		item.setPoster(poster);
		item.setDescription(description);
		item.setCountry(country);
		item.setDtModify(dt_modify);
		item.setGenreStr(genre_str);
		item.setRateImdb(rate_imdb);
		item.setYear(year);
		item.setLength(length);
		item.setRateMpaa(rate_mpaa);
		item.setRateKinopoisk(rate_kinopoisk);
		item.setPassProtect(pass_protect);
		return item;
	}
}
