// Stands in for the IPTV middleware server the app talks to: its JSON API (POST /api/json/<name>)
// and the hosts the app fetches by URL (streams, a DASH manifest, logos, category images, posters,
// the update's version file and apk, the speed test's download). Every reply is computed from the
// data files in stubs/server/stubserver/data (another folder: -Dstubserver.data=...) and from the
// request; state (sessions, favourites, settings, parental codes, read messages) stays in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    /** Name of the session parameter; its value is the sid issued by login. */
    public static final String SID_NAME = "iptv_sid";
    public static final int WRONG_LOGIN = 1, UNKNOWN_SESSION = 2, BAD_REQUEST = 3, WRONG_CODE = 12,
            PASSWORD_REQUIRED = 19;

    /** One request received: an API endpoint name (e.g. "epg") or a GET path (e.g. "/stream/1"). */
    public static final class Request {
        public final String name;
        public final Map<String, String> params;

        Request(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    /** An account as the server holds it now. */
    public static final class Account {
        public final String login, pass;
        public volatile String pcode;
        public final List<Integer> favourites = new ArrayList<>();
        public final JsonObject settings;
        public final Set<Long> readMessages = new HashSet<>();

        Account(JsonObject o) {
            login = o.get("login").getAsString();
            pass = o.get("pass").getAsString();
            pcode = o.get("pcode").getAsString();
            settings = o.getAsJsonObject("settings");
            for (JsonElement e : o.getAsJsonArray("favourites"))
                favourites.add(e.getAsInt());
        }

        /** The chosen value of a settings block (timeshift, timezone, http_caching, stream_server, bitrate). */
        public synchronized String setting(String var) {
            return settings.getAsJsonObject(var).get("value").getAsString();
        }
    }

    record Prog(long start, long end, String title) {
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final JsonArray groups, genres, messages;
    private final Map<Integer, JsonObject> channels = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> films = new LinkedHashMap<>();
    private final JsonObject files;
    private final Map<String, String> sessions = new HashMap<>();
    private final List<Request> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private static final Gson GSON = new Gson();

    /**
     * Starts a server on 127.0.0.1. Port 0 takes the port an earlier server of this JVM had when it
     * is free again (addresses the app read once stay right), else any free port.
     */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("stubserver.data", "stubs/server/stubserver/data")));
    }

    private StubServer(int port, File data) throws IOException {
        for (JsonElement e : read(data, "accounts.json").getAsJsonArray()) {
            Account a = new Account(e.getAsJsonObject());
            accounts.put(a.login, a);
        }
        groups = read(data, "channels.json").getAsJsonObject().getAsJsonArray("groups");
        for (JsonElement g : groups)
            for (JsonElement c : g.getAsJsonObject().getAsJsonArray("channels"))
                channels.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
        JsonObject vod = read(data, "films.json").getAsJsonObject();
        genres = vod.getAsJsonArray("genres");
        for (JsonElement f : vod.getAsJsonArray("films"))
            films.put(f.getAsJsonObject().get("id").getAsInt(), f.getAsJsonObject());
        messages = read(data, "messages.json").getAsJsonArray();
        files = read(data, "files.json").getAsJsonObject();

        // The server listens on the loopback address only, so only clients on the same machine can
        // reach it, unlike the networked middleware server it imitates.
        InetAddress local = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        HttpServer server = null;
        String last = System.getProperty("stubserver.port");
        if (port == 0 && last != null) {
            try {
                server = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(last)), 0);
            } catch (IOException e) {
                server = null;
            }
        }
        if (server == null)
            server = HttpServer.create(new InetSocketAddress(local, port), 0);
        http = server;
        System.setProperty("stubserver.port", Integer.toString(port()));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    private static JsonElement read(File dir, String name) throws IOException {
        try (Reader r = new FileReader(new File(dir, name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Points the app's addresses (the iptv.* system properties) at this server. */
    public void setAppProperties() {
        System.setProperty("iptv.api_url", url());
        System.setProperty("iptv.server_host", "127.0.0.1:" + port());
        System.setProperty("iptv.apk_url", url() + "/gen_stb.apk");
        System.setProperty("iptv.version_url", url() + "/gen_stb.version");
        System.setProperty("iptv.speedtest_host", "127.0.0.1");
        System.setProperty("iptv.speedtest_port", Integer.toString(port()));
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Account account(String login) {
        return accounts.get(login);
    }

    /** Requests received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(log);
    }

    /** Parameters of each request received with this name (endpoint or GET path), oldest first. */
    public synchronized List<Map<String, String>> requests(String name) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Request r : log)
            if (r.name.equals(name))
                list.add(r.params);
        return list;
    }

    public synchronized void clearRequests() {
        log.clear();
    }

    /** Replaces the text of the version file (update_version of the data) until this server stops. */
    public synchronized void setUpdateVersion(String version) {
        files.addProperty("update_version", version);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
            boolean api = path.startsWith("/api/json/");
            String name = api ? path.substring("/api/json/".length()) : path;
            synchronized (this) {
                log.add(new Request(name, params));
            }
            byte[] body;
            String type;
            if (api) {
                JsonObject reply;
                synchronized (this) {
                    reply = api(name, params);
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else {
                body = file(path, params);
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".mpd") ? "application/dash+xml"
                        : path.endsWith(".version") ? "text/plain" : "application/octet-stream";
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            // A film's stream takes vod_seconds (files.json) to arrive, in small chunks, as if played.
            int parts = path.startsWith("/vod/") ? 16 : 1;
            for (int i = 0; i < parts; i++) {
                int from = body.length * i / parts;
                ex.getResponseBody().write(body, from, body.length * (i + 1) / parts - from);
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(i + 1 < parts ? files.get("vod_seconds").getAsLong() * 1000 / parts : 0);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty())
            return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            // The app sends text as UTF-8 bytes (DeviceUtils.toLatin1String), so decode as UTF-8.
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Long number(Map<String, String> params, String key) {
        try {
            return Long.parseLong(params.get(key).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A JSON object from key, value pairs. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static JsonObject error(int code, String message) {
        return obj("error", obj("message", message, "code", code));
    }

    // ---- the API ----

    private JsonObject api(String name, Map<String, String> p) {
        if (name.equals("login"))
            return login(p);
        String login = sessions.get(p.get(SID_NAME));
        Account a = login == null ? null : accounts.get(login);
        if (a == null)
            return error(UNKNOWN_SESSION, "Unknown session");
        JsonObject r;
        switch (name) {
            case "channel_list": r = channelList(); break;
            case "epg": r = epg(p); break;
            case "epg_current": r = epgCurrent(p); break;
            case "get_url": r = getUrl(a, p); break;
            case "vod_list": r = vodList(p); break;
            case "vod_info": r = vodInfo(a, p); break;
            case "vod_geturl": r = vodGetUrl(p); break;
            case "vod_favlist": r = page(favourites(a), p, "fav", a.favourites.size()); break;
            case "vod_favadd": r = favourite(a, p, true); break;
            case "vod_favsub": r = favourite(a, p, false); break;
            case "vod_genres": r = obj("genres", genres.deepCopy()); break;
            case "settings_set": r = settingsSet(a, p); break;
            case "messages": r = messagesList(a); break;
            case "confirm_message": r = confirmMessage(a, p); break;
            default: return error(BAD_REQUEST, "Unknown request: " + name);
        }
        if (!r.has("error")) {
            r.addProperty("servertime", now());
            r.addProperty("messages", unread(a));
        }
        return r;
    }

    private JsonObject login(Map<String, String> p) {
        Account a = accounts.get(p.get("login"));
        if (a == null || !a.pass.equals(p.get("pass")))
            return error(WRONG_LOGIN, "Wrong login or password");
        String sid = new BigInteger(64, random).toString(16);
        sessions.put(sid, a.login);
        synchronized (a) {
            return obj("sid_name", SID_NAME, "sid", sid, "settings", a.settings.deepCopy(), "servertime", now(),
                    "messages", unread(a));
        }
    }

    /** Programmes of a channel overlapping [from, to): each day's schedule repeated at local midnight. */
    private static List<Prog> programmes(JsonObject channel, long from, long to) {
        List<Prog> list = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochSecond(from).atZone(zone).toLocalDate().minusDays(1);
        for (long d; (d = day.atStartOfDay(zone).toEpochSecond()) < to; day = day.plusDays(1)) {
            for (JsonElement e : channel.getAsJsonArray("programmes")) {
                JsonArray item = e.getAsJsonArray();
                long start = d + item.get(0).getAsLong() * 60, end = start + item.get(1).getAsLong() * 60;
                if (end > from && start < to)
                    list.add(new Prog(start, end, item.get(2).getAsString()));
            }
        }
        return list;
    }

    private static Prog programmeAt(JsonObject channel, long time) {
        return programmes(channel, time, time + 1).get(0);
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** Time the channel shows now: its broadcast runs timeshift hours behind. */
    private static long channelNow(JsonObject c) {
        return now() - intOf(c, "timeshift") * 3600L;
    }

    private JsonObject channelList() {
        JsonArray out = new JsonArray();
        for (JsonElement ge : groups) {
            JsonObject g = ge.getAsJsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement ce : g.getAsJsonArray("channels")) {
                JsonObject c = ce.getAsJsonObject();
                Prog now = programmeAt(c, channelNow(c));
                list.add(obj("id", c.get("id"), "name", c.get("name"), "channel_number", intOf(c, "number"), "is_video", 1,
                        "have_archive", intOf(c, "have_archive"), "archive_hours", intOf(c, "archive_hours"),
                        "timeshift", intOf(c, "timeshift"), "protected", intOf(c, "protected"), "hide", 0,
                        "icon", "/img/ico/" + c.get("id") + ".png", "epg_progname", now.title(),
                        "epg_start", now.start(), "epg_end", now.end()));
            }
            out.add(obj("id", g.get("id"), "name", g.get("name"), "channels", list));
        }
        return obj("groups", out);
    }

    private JsonObject epg(Map<String, String> p) {
        Long cid = number(p, "cid"), dtime = number(p, "dtime");
        JsonObject c = cid == null ? null : channels.get(cid.intValue());
        if (c == null || dtime == null)
            return error(BAD_REQUEST, "Unknown channel or time");
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
        JsonArray list = new JsonArray();
        for (Prog prog : programmes(c, dtime, dtime + 86400))
            list.add(obj("ut_start", prog.start(), "ut_stop", prog.end(),
                    "t_start", hhmm.format(Instant.ofEpochSecond(prog.start())), "progname", prog.title()));
        return obj("epg", list);
    }

    private JsonObject epgCurrent(Map<String, String> p) {
        String cids = p.get("cids");
        if (cids == null)
            return error(BAD_REQUEST, "No channels");
        JsonArray list = new JsonArray();
        for (String s : cids.split(",")) {
            JsonObject c;
            try {
                c = channels.get(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                c = null;
            }
            if (c == null)
                continue;
            Prog now = programmeAt(c, channelNow(c));
            list.add(obj("cid", c.get("id"), "name", c.get("name"),
                    "epg", obj("epg_start", now.start(), "epg_end", now.end(), "epg_progname", now.title())));
        }
        return obj("epg", list);
    }

    private JsonObject getUrl(Account a, Map<String, String> p) {
        Long cid = number(p, "cid"), gmt = number(p, "gmt");
        JsonObject c = cid == null ? null : channels.get(cid.intValue());
        if (c == null)
            return error(BAD_REQUEST, "Unknown channel");
        if (intOf(c, "protected") == 1 && !a.pcode.equals(p.get("protect_code")))
            return error(WRONG_CODE, "Wrong parental code");
        if (gmt != null && (intOf(c, "have_archive") == 0 || gmt > now()
                || gmt < now() - intOf(c, "archive_hours") * 3600L))
            return error(BAD_REQUEST, "No archive for this time");
        long time = gmt != null ? gmt : channelNow(c);
        Prog prog = programmeAt(c, time), prev = programmeAt(c, prog.start() - 1);
        String url = url() + (intOf(c, "dash") == 1 ? "/dash/" + cid + ".mpd" : "/stream/" + cid + (gmt != null ? "?gmt=" + gmt : ""));
        return obj("url", url, "progname", prog.title(), "start", prog.start(), "next", prog.end(), "prev", prev.start());
    }

    private static String genreStr(JsonArray names, JsonObject film) {
        List<String> list = new ArrayList<>();
        for (JsonElement id : film.getAsJsonArray("genres"))
            for (JsonElement g : names)
                if (g.getAsJsonObject().get("id").getAsInt() == id.getAsInt())
                    list.add(g.getAsJsonObject().get("name").getAsString());
        return String.join(", ", list);
    }

    private JsonObject row(JsonObject f) {
        return obj("id", f.get("id"), "name", f.get("name"), "name_orig", f.get("name_orig"),
                "description", f.get("description"), "poster", "/img/posters/" + f.get("id") + ".png",
                "year", f.get("year").getAsString(), "length", f.get("length").getAsString(), "rate_imdb", f.get("imdb"),
                "rate_kinopoisk", f.get("kp"), "rate_mpaa", f.get("mpaa"), "country", f.get("country"),
                "genre_str", genreStr(genres, f), "dt_modify", f.get("modified"), "pass_protect", intOf(f, "pass_protect"));
    }

    private JsonObject vodList(Map<String, String> p) {
        String type = p.getOrDefault("type", "last");
        Long genre = number(p, "genre");
        String query = p.getOrDefault("query", "").toLowerCase();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : films.values()) {
            boolean inGenre = genre == null;
            for (JsonElement g : f.getAsJsonArray("genres"))
                inGenre |= genre != null && g.getAsLong() == genre;
            if (inGenre && (f.get("name").getAsString().toLowerCase().contains(query)
                    || f.get("name_orig").getAsString().toLowerCase().contains(query)))
                list.add(f);
        }
        if (type.equals("best"))
            list.sort(Comparator.comparingDouble((JsonObject f) -> -f.get("imdb").getAsDouble()));
        else
            list.sort(Comparator.comparing((JsonObject f) -> f.get("modified").getAsString()).reversed());
        return page(list, p, type, 20);
    }

    private List<JsonObject> favourites(Account a) {
        List<JsonObject> list = new ArrayList<>();
        for (int id : a.favourites)
            list.add(films.get(id));
        return list;
    }

    /** One page of rows: nums per page (default given), page counted from 1. */
    private JsonObject page(List<JsonObject> list, Map<String, String> p, String type, int defaultNums) {
        Long n = number(p, "nums"), pg = number(p, "page");
        int nums = n == null || n <= 0 ? Math.max(defaultNums, 1) : n.intValue();
        int page = pg == null || pg < 1 ? 1 : pg.intValue();
        int from = Math.min((page - 1) * nums, list.size()), to = Math.min(from + nums, list.size());
        JsonArray rows = new JsonArray();
        for (JsonObject f : list.subList(from, to))
            rows.add(row(f));
        return obj("type", type, "total", list.size(), "count", rows.size(), "page", page, "rows", rows);
    }

    private int streamBytes() {
        int size = files.get("stream_bytes").getAsInt();
        return size - size % 188;
    }

    private JsonObject vodInfo(Account a, Map<String, String> p) {
        Long id = number(p, "id");
        JsonObject f = id == null ? null : films.get(id.intValue());
        if (f == null)
            return error(BAD_REQUEST, "Unknown film");
        if (intOf(f, "pass_protect") != 0 && !a.pcode.equals(p.get("protect_code")))
            return error(PASSWORD_REQUIRED, "Password required");
        JsonObject film = row(f);
        film.remove("length");
        film.remove("dt_modify");
        film.addProperty("year", f.get("year").getAsInt());
        film.addProperty("lenght", f.get("length").getAsInt());
        film.add("director", f.get("director"));
        film.add("actors", f.get("actors"));
        for (String key : new String[]{"scenario", "studio", "awards", "budget"})
            film.add(key, f.get(key));
        JsonArray videos = new JsonArray();
        for (JsonElement e : f.getAsJsonArray("videos")) {
            JsonArray v = e.getAsJsonArray();
            String format = v.get(2).getAsString();
            int height = switch (format) {
                case "tv" -> 480;
                case "dvd" -> 576;
                case "hd" -> 720;
                case "full hd" -> 1080;
                default -> Integer.parseInt(format);
            };
            videos.add(obj("id", v.get(0), "title", v.get(1), "format", format, "size", streamBytes(),
                    "length", Integer.toString(f.get("length").getAsInt() * 60), "codec", "h264",
                    "width", height * 16 / 9, "height", height));
        }
        film.add("videos", videos);
        return obj("film", film);
    }

    private JsonObject vodGetUrl(Map<String, String> p) {
        Long fileId = number(p, "fileid");
        for (JsonObject f : films.values())
            for (JsonElement v : f.getAsJsonArray("videos"))
                if (fileId != null && v.getAsJsonArray().get(0).getAsLong() == fileId)
                    return obj("url", url() + "/vod/" + fileId);
        return error(BAD_REQUEST, "Unknown file");
    }

    private JsonObject favourite(Account a, Map<String, String> p, boolean add) {
        Long id = number(p, "id");
        if (id == null || !films.containsKey(id.intValue()) || (!add && !a.favourites.contains(id.intValue())))
            return error(BAD_REQUEST, "Unknown film");
        if (add && !a.favourites.contains(id.intValue()))
            a.favourites.add(id.intValue());
        if (!add)
            a.favourites.remove(Integer.valueOf(id.intValue()));
        return obj("message", add ? "Added to favourites" : "Removed from favourites");
    }

    private JsonObject settingsSet(Account a, Map<String, String> p) {
        String var = p.get("var"), val = p.get("val");
        if ("pcode".equals(var)) {
            String code = p.get("new_code");
            if (!a.pcode.equals(p.get("old_code")))
                return error(WRONG_CODE, "Wrong parental code");
            if (code == null || code.isEmpty() || (p.containsKey("confirm_code") && !code.equals(p.get("confirm_code"))))
                return error(BAD_REQUEST, "New code not confirmed");
            a.pcode = code;
        } else {
            synchronized (a) {
                JsonElement block = var == null ? null : a.settings.get(var);
                boolean known = false;
                if (block != null && val != null)
                    for (JsonElement e : block.getAsJsonObject().getAsJsonArray("list"))
                        known |= (e.isJsonObject() ? e.getAsJsonObject().get("ip") : e).getAsString().equals(val);
                if (!known)
                    return error(BAD_REQUEST, "Unknown setting or value");
                block.getAsJsonObject().addProperty("value", val);
            }
        }
        return obj("message", obj("text", "Saved", "code", 0));
    }

    private int unread(Account a) {
        int count = 0;
        for (JsonElement m : messages)
            if (!a.readMessages.contains(m.getAsJsonObject().get("id").getAsLong()))
                count++;
        return count;
    }

    private JsonObject messagesList(Account a) {
        JsonArray list = new JsonArray();
        for (JsonElement m : messages) {
            JsonObject o = m.getAsJsonObject().deepCopy();
            o.addProperty("status", a.readMessages.contains(o.get("id").getAsLong()) ? "read" : "new");
            list.add(o);
        }
        return obj("count", obj("all", messages.size(), "new", unread(a)), "message", list);
    }

    private JsonObject confirmMessage(Account a, Map<String, String> p) {
        Long id = number(p, "id");
        for (JsonElement m : messages)
            if (id != null && m.getAsJsonObject().get("id").getAsLong() == id) {
                a.readMessages.add(id);
                return new JsonObject();
            }
        return error(BAD_REQUEST, "Unknown message");
    }

    // ---- files fetched by URL ----

    private byte[] file(String path, Map<String, String> p) throws IOException {
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];
        if (path.startsWith("/stream/") && parts.length == 3 && channels.containsKey(parse(last)))
            return stream(streamBytes(), path + p);
        if (path.startsWith("/vod/") && parts.length == 3 && vodGetUrl(Map.of("fileid", last)).has("url"))
            return stream(streamBytes(), path);
        if (path.startsWith("/dash/") && last.endsWith(".mpd") && channels.containsKey(parse(last.replace(".mpd", ""))))
            return mpd(parse(last.replace(".mpd", ""))).getBytes(StandardCharsets.UTF_8);
        if (path.startsWith("/img/") && last.endsWith(".png"))
            return path.startsWith("/img/posters/") ? png(120, 180, path.hashCode()) : png(64, 64, path.hashCode());
        if (path.startsWith("/speedtest/"))
            return stream(files.get("speedtest_bytes").getAsInt(), path);
        if (path.endsWith(".version"))
            return files.get("update_version").getAsString().getBytes(StandardCharsets.UTF_8);
        if (path.endsWith(".apk"))
            return apk(files.get("apk_bytes").getAsInt());
        return null;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** MPEG-TS-like bytes: 188-byte packets with a sync byte, the payload random from the seed. */
    private static byte[] stream(int size, String seed) {
        // Apart from the four header bytes of each packet, every byte is random, so these streams
        // carry no audio or video a player could decode, unlike real channel or film streams.
        byte[] b = new byte[size];
        new Random(seed.hashCode()).nextBytes(b);
        for (int i = 0; i + 188 <= size; i += 188) {
            b[i] = 0x47;
            b[i + 1] = 0x1F;
            b[i + 2] = (byte) 0xFF;
            b[i + 3] = (byte) (0x10 | (i / 188 & 15));
        }
        return b;
    }

    private String mpd(int cid) {
        int seconds = 10;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\""
                + " minBufferTime=\"PT2S\" mediaPresentationDuration=\"PT" + seconds + "S\">\n"
                + " <Period id=\"0\">\n  <AdaptationSet mimeType=\"video/mp2t\">\n"
                + "   <Representation id=\"" + cid + "\" bandwidth=\"" + streamBytes() * 8 / seconds + "\">\n"
                + "    <BaseURL>" + url() + "/stream/" + cid + "</BaseURL>\n"
                + "   </Representation>\n  </AdaptationSet>\n </Period>\n</MPD>\n";
    }

    /** A zip (an apk's container) holding one generated entry, padded to about size bytes. */
    private static byte[] apk(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.setLevel(0);
            // The archive holds only this one generated entry, with no manifest or code, so
            // Android's package installer cannot install it the way it installs a real update apk.
            zip.putNextEntry(new ZipEntry("assets/update.bin"));
            zip.write(stream(Math.max(size - 200, 0), "apk"));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** A PNG placeholder: a colour from the seed with a white border. */
    private static byte[] png(int w, int h, int seed) throws IOException {
        int rgb = (seed & 0x7F7F7F) | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = x < 2 || y < 2 || x >= w - 2 || y >= h - 2 ? 0xFFFFFF : rgb;
                raw.write(c >> 16);
                raw.write(c >> 8 & 255);
                raw.write(c & 255);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            raw.writeTo(d);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
