// Stand-in for the app's backend server: its PHP web API answered from an in-memory store seeded from seed.json.
package com.valbeto.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The app's base URL is http://127.0.0.1:PORT/api (the prefix lets "/api//upload-photo.php" through: the JDK server
 * refuses a path that starts with "//"); the last path segment "xxx.php" names the endpoint, whatever the prefix.
 * Songs and thumbnails are served at /media/&lt;path&gt;, uploaded avatars at /avatars/....
 * Built-in tops ("mode"): 1 = heat (the 20 songs with most community points), 2 = every song, 3 = my bookmarks.
 */
public class Backend {
    public static final String SEED = "stubs/com/valbeto/backend/seed.json";
    static final ObjectMapper JSON = new ObjectMapper();
    static final String ALL_SONGS = "Eurovision - All songs";
    static final int PAGE = 20, UNSET = -100, MAX_TOPS = 5, MAX_GROUPS = 5, MAX_BOOKMARKS = 200;
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    static class User {
        String id, name, email, password, avatar, registeringDate, data, facebookId, activationCode;
        boolean disabled, pack;
        Set<String> years = new TreeSet<>(), following = new LinkedHashSet<>(), bookmarks = new LinkedHashSet<>();
    }
    static class Song { String id, year, country, title, artist, media, thumb, eurotag; double officialPoints; int order; }
    static class Show {
        String id, year, title, city, countryISO2, date, liveShowDate, liveShowDateEnd;
        int isJunior, isNationalSelection;
        List<String> participants = new ArrayList<>();
        Map<String, Integer> order = new HashMap<>(); // running orders that differ from the place in the list (99: did not qualify)
        String key() { return id != null ? id : "all-" + year; }
    }
    static class Group { String id, owner, name; List<Integer> users = new ArrayList<>(); }
    static class Top { String id, owner, name; List<String> participants = new ArrayList<>(); }
    static class Failure extends RuntimeException {
        final String code;
        Failure(String code, String message) { super(message); this.code = code; }
    }

    private final HttpServer server;
    private final String host;
    private String appToken, appSalt, packProduct;
    private int seq = 1000;
    private final TreeMap<String, JsonNode> countries = new TreeMap<>(), years = new TreeMap<>();
    private final Map<String, Song> songs = new LinkedHashMap<>();
    private final List<Show> shows = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Top> tops = new LinkedHashMap<>();
    /** show key -> user id -> participant id -> points */
    private final Map<String, Map<String, Map<String, Integer>>> votes = new HashMap<>();
    /** user id + "|" + ranking key (top:ID, mode:N, country:ID) -> participant id -> points */
    private final Map<String, Map<String, Integer>> topVotes = new HashMap<>();
    private final Map<String, String> purchaseTokens = new HashMap<>(), sessions = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the seed read from SEED (relative to the working directory). */
    public static Backend start(int port) throws IOException {
        return start(port, SEED);
    }

    public static Backend start(int port, String seedPath) throws IOException {
        JsonNode seed;
        Path path = Paths.get(seedPath);
        if (Files.exists(path)) {
            seed = JSON.readTree(path.toFile());
        } else {
            try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
                if (in == null) throw new IOException("seed not found: " + seedPath);
                seed = JSON.readTree(in);
            }
        }
        Backend backend = new Backend(port, seed);
        backend.server.start();
        return backend;
    }

    public void stop() { server.stop(0); }

    /** The value the app's base_url string must hold to reach this server. */
    public String getBaseUrl() { return host + "/api"; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : portOfBaseUrl();
        Backend backend = start(port);
        System.out.println("Valbeto backend stand-in listening on " + backend.getBaseUrl());
    }

    /** The port named by the app's base_url string resource, 8080 when it names none. */
    static int portOfBaseUrl() throws IOException {
        Path values = Paths.get("src/main/res/values");
        if (Files.isDirectory(values)) {
            for (Path xml : Files.newDirectoryStream(values, "*.xml")) {
                Matcher m = Pattern.compile("name=\"base_url\"[^>]*>\\s*https?://[^:/<]+:(\\d+)").matcher(Files.readString(xml));
                if (m.find()) return Integer.parseInt(m.group(1));
            }
        }
        return 8080;
    }

    private Backend(int port, JsonNode seed) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        appToken = seed.path("appToken").asText();
        appSalt = seed.path("appSalt").asText();
        packProduct = seed.path("packProduct").asText("EUROSCOREBOARDPACK").toUpperCase(Locale.ROOT);
        for (JsonNode c : seed.path("countries")) countries.put(c.path("id").asText(), c);
        for (JsonNode j : seed.path("participants")) {
            Song s = new Song();
            s.id = str(j, "participantId"); s.year = str(j, "year"); s.country = str(j, "country");
            s.title = str(j, "song_title"); s.artist = str(j, "artist"); s.media = str(j, "media");
            s.thumb = str(j, "mediaThumbnail"); s.eurotag = str(j, "eurotag"); s.officialPoints = j.path("officialPoints").asDouble();
            songs.put(s.id, s);
        }
        for (JsonNode y : seed.path("years")) {
            Show all = new Show();
            all.year = str(y, "year"); all.title = ALL_SONGS; all.city = str(y, "city");
            all.countryISO2 = str(y, "countryISO2"); all.date = str(y, "date");
            for (Song s : songs.values()) if (s.year.equals(all.year)) { all.participants.add(s.id); s.order = all.participants.size(); }
            shows.add(all);
            years.put(all.year, y);
        }
        for (JsonNode j : seed.path("shows")) {
            Show s = new Show();
            s.id = str(j, "id"); s.year = str(j, "year"); s.title = str(j, "title"); s.city = str(j, "city");
            s.countryISO2 = str(j, "countryISO2"); s.date = str(j, "date"); s.liveShowDate = str(j, "liveShowDate");
            s.liveShowDateEnd = str(j, "liveShowDateEnd"); s.isJunior = j.path("isJunior").asInt();
            s.isNationalSelection = j.path("isNationalSelection").asInt();
            for (JsonNode p : j.path("participants")) s.participants.add(p.asText());
            j.path("order").fields().forEachRemaining(e -> s.order.put(e.getKey(), e.getValue().asInt()));
            shows.add(s);
        }
        shows.sort(Comparator.comparing((Show s) -> s.year).thenComparing(s -> s.id != null).thenComparing(s -> s.date == null ? "" : s.date));
        for (JsonNode j : seed.path("users")) {
            User u = new User();
            u.id = str(j, "id"); u.name = str(j, "name"); u.email = str(j, "email"); u.password = str(j, "password");
            u.avatar = str(j, "avatar"); u.registeringDate = str(j, "registeringDate"); u.data = str(j, "data");
            u.facebookId = str(j, "facebook_id"); u.activationCode = str(j, "activationCode");
            u.disabled = j.path("disabled").asBoolean(); u.pack = j.path("boughtPack").asBoolean();
            for (JsonNode y : j.path("boughtYears")) u.years.add(y.asText());
            for (JsonNode f : j.path("following")) u.following.add(f.asText());
            for (JsonNode b : j.path("bookmarks")) u.bookmarks.add(b.asText());
            users.put(u.id, u);
        }
        for (JsonNode j : seed.path("groups")) {
            Group g = new Group();
            g.id = str(j, "id"); g.owner = str(j, "owner"); g.name = str(j, "groupName");
            for (JsonNode m : j.path("users")) g.users.add(m.asInt());
            groups.put(g.id, g);
        }
        for (JsonNode j : seed.path("tops")) {
            Top t = new Top();
            t.id = str(j, "id"); t.owner = str(j, "owner"); t.name = str(j, "name");
            for (JsonNode p : j.path("participants")) t.participants.add(p.asText());
            tops.put(t.id, t);
        }
        for (JsonNode j : seed.path("points")) {
            Map<String, Integer> given = new LinkedHashMap<>();
            j.path("points").fields().forEachRemaining(e -> given.put(e.getKey(), e.getValue().asInt()));
            votes.computeIfAbsent(str(j, "show"), k -> new HashMap<>()).put(str(j, "user"), given);
        }
    }

    // ---------------------------------------------------------------- transport

    class Call {
        final HttpExchange ex;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        User user;

        String p(String key) { List<String> v = params.get(key); return v == null || v.isEmpty() ? null : v.get(0); }

        List<String> all(String key) { return params.getOrDefault(key, Collections.emptyList()); }

        List<String> indexed(String key) {
            List<String> values = new ArrayList<>();
            for (int i = 0; p(key + "[" + i + "]") != null; i++) values.add(p(key + "[" + i + "]"));
            return values;
        }

        User me() {
            if (user == null) throw new Failure("NotLoggedIn", "You must be logged in.");
            return user;
        }

        Call(HttpExchange ex, byte[] body) {
            this.ex = ex;
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) parts = multipart(type, body);
            else parseForm(new String(body, StandardCharsets.UTF_8), params);
            user = identify(ex);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (!path.endsWith(".php")) {
                serveFile(ex, path);
                return;
            }
            String endpoint = path.substring(path.lastIndexOf('/') + 1, path.length() - ".php".length());
            Object answer;
            synchronized (this) {
                Call call = new Call(ex, body);
                try {
                    answer = dispatch(endpoint, call);
                } catch (Failure f) {
                    answer = error(f.code, f.getMessage());
                }
            }
            if (answer == null) {
                send(ex, 404, "application/json; charset=UTF-8", JSON.writeValueAsBytes(error("UnknownEndpoint", "No such endpoint: " + path)));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", JSON.writeValueAsBytes(answer));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] out = null;
        String type = "application/octet-stream";
        synchronized (this) {
            if (path.startsWith("/media/")) {
                String media = URLDecoder.decode(path.substring("/media/".length()), StandardCharsets.UTF_8);
                if (songs.values().stream().anyMatch(s -> media.equals(s.media))) { out = silentWav(); type = "audio/wav"; }
                else if (songs.values().stream().anyMatch(s -> media.equals(s.thumb))) { out = PNG; type = "image/png"; }
            } else if (path.startsWith("/avatars/")) {
                out = avatars.get(path.substring("/avatars/".length()));
                if (out != null) type = out.length > 0 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
            }
        }
        if (out == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, type, out);
    }

    static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static void parseForm(String form, Map<String, List<String>> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) return parts;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!name.find()) continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** The user of a request: the Auth-Token/Email headers when sent, otherwise the session cookie. */
    private User identify(HttpExchange ex) {
        String email = ex.getRequestHeaders().getFirst("Email"), token = ex.getRequestHeaders().getFirst("Auth-Token");
        if (email != null && token != null) {
            User u = byEmail(email);
            return u != null && !u.disabled && token.equals(hash(email + appToken)) ? u : null;
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(String.join("; ", cookies));
        while (m.find()) {
            String id = sessions.get(m.group(1));
            if (id != null && users.containsKey(id)) return users.get(id);
        }
        return null;
    }

    /** The app's hash (utils.DigestUtils.getMd5Hash): MD5 as unsigned hex, padded to an even length. */
    static String hash(String input) {
        try {
            String h = new BigInteger(1, MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8))).toString(16);
            return h.length() % 2 != 0 ? "0" + h : h;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The registration signature the app computes (RegisterActivity.computeSignature). */
    static long signature(String mail, long now) {
        long daySeconds = now % 86400, current = daySeconds * 37, secret = 0L;
        for (int i = 0; i < mail.length(); ) {
            secret += (long) mail.charAt(i) * (++i);
            secret %= (10000 * 1000);
        }
        long mixed = ((current >> 3) ^ (secret << 5)) + 51493;
        long result = (((mixed >> 16) * 46065) ^ ((mixed & 0xFFFF) * 31444));
        return (result + ((secret * 17) + (daySeconds * 481)) % (1000 * 1000)) % 1000000000L;
    }

    static byte[] silentWav() {
        int samples = 8000;
        byte[] wav = new byte[44 + samples];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        Arrays.fill(wav, 44, wav.length, (byte) 128);
        return wav;
    }

    // ---------------------------------------------------------------- JSON

    static String str(JsonNode node, String field) { return node.hasNonNull(field) ? node.get(field).asText() : null; }

    /** A JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> infos(String message) { return obj("infos", message); }

    static Map<String, Object> error(String code, String message) { return obj("errors", obj("code", code, "message", message)); }

    private Map<String, Object> profileJson(User u, boolean own) {
        return obj("id", u.id, "name", u.name, "email", own ? u.email : null, "data", own ? u.data : null, "avatar", u.avatar,
                "registeringDate", u.registeringDate, "boughtPack", own ? (u.pack ? "1" : "0") : null,
                "lastYear", own ? lastYear() : null, "facebook_id", u.facebookId);
    }

    private Map<String, Object> showJson(Show s, User u) {
        return obj("id", s.id, "title", s.title, "year", s.year, "city", s.city, "countryISO2", s.countryISO2, "date", s.date,
                "liveShowDate", s.liveShowDate, "liveShowDateEnd", s.liveShowDateEnd, "isJunior", s.isJunior,
                "isNationalSelection", s.isNationalSelection, "isPaid", u != null && (u.pack || u.years.contains(s.year)));
    }

    private Map<String, Object> songJson(Song s, int order, Integer points) {
        JsonNode c = countries.get(s.country);
        return obj("participantId", s.id, "song_title", s.title, "artist", s.artist,
                "countryNameEn", c == null ? s.country : str(c, "name"), "countryNameFr", c == null ? s.country : str(c, "nameFr"),
                "countryISO2", s.country, "countryISO3", c == null ? null : str(c, "ISO3"), "year", s.year, "showOrder", order,
                "media", s.media, "mediaThumbnail", s.thumb, "points", points == null ? 0 : points,
                "officialPoints", s.officialPoints, "eurotag", s.eurotag);
    }

    private List<Object> songsJson(Collection<Song> list, Map<String, Integer> points, Integer missing) {
        List<Object> out = new ArrayList<>();
        for (Song s : list) out.add(songJson(s, s.order, points.getOrDefault(s.id, missing)));
        return out;
    }

    private Map<String, Object> groupJson(Group g, boolean withOwner) {
        return obj("id", g.id, "groupName", g.name, "userName", withOwner ? users.get(g.owner).name : null, "users", g.users);
    }

    private List<Object> topsJson(User u) {
        return tops.values().stream().filter(t -> t.owner.equals(u.id))
                .map(t -> obj("id", t.id, "name", t.name, "participants", t.participants)).collect(Collectors.toList());
    }

    private List<Object> groupsJson(User u) {
        return groups.values().stream().filter(g -> g.owner.equals(u.id)).map(g -> groupJson(g, false)).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- store helpers

    private String nextId() { return String.valueOf(++seq); }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private String lastYear() { return years.isEmpty() ? null : years.lastKey(); }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private User userParam(Call c) {
        User u = c.p("user-id") != null ? users.get(c.p("user-id"))
                : users.values().stream().filter(x -> c.p("facebook-id") != null && c.p("facebook-id").equals(x.facebookId)).findFirst().orElse(null);
        if (u == null) throw new Failure("UnknownUser", "This user does not exist.");
        return u;
    }

    private List<Song> songsOf(Collection<String> ids) {
        return ids.stream().map(songs::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private Show findShow(Call c) {
        String id = c.p("show-id"), title = c.p("title"), year = c.p("show-year");
        for (Show s : shows) if (id != null ? id.equals(s.id) : s.id == null && s.title.equals(title) && s.year.equals(year)) return s;
        throw new Failure("UnknownShow", "This show does not exist.");
    }

    private Map<String, Map<String, Integer>> showVotes(Show s) { return votes.computeIfAbsent(s.key(), k -> new HashMap<>()); }

    /** Sums of the points the given users gave in a show, per participant of the show (empty when none of them voted). */
    private List<Object> sums(Show show, Collection<String> voters) {
        Map<String, Map<String, Integer>> given = showVotes(show);
        if (voters.stream().noneMatch(given::containsKey)) return new ArrayList<>();
        List<Object> out = new ArrayList<>();
        for (String pid : show.participants) {
            int sum = voters.stream().map(given::get).filter(Objects::nonNull).mapToInt(p -> p.getOrDefault(pid, 0)).sum();
            out.add(obj("participantId", pid, "points", sum, "communityPoints", sum));
        }
        return out;
    }

    private int communityTotal(String pid) {
        return votes.values().stream().flatMap(v -> v.values().stream()).mapToInt(p -> p.getOrDefault(pid, 0)).sum();
    }

    private Group memberGroup(Call c, User me) {
        Group g = groups.get(c.p("group-id"));
        if (g == null || !members(g).contains(me.id)) throw new Failure("UnknownGroup", "This group does not exist.");
        return g;
    }

    private List<String> members(Group g) {
        List<String> m = new ArrayList<>(List.of(g.owner));
        for (Integer id : g.users) if (!m.contains(String.valueOf(id))) m.add(String.valueOf(id));
        return m;
    }

    private String rankKey(Call c) {
        if (c.p("top") != null) return "top:" + c.p("top");
        if (c.p("mode") != null) return "mode:" + c.p("mode");
        if (c.p("country") != null) return "country:" + c.p("country");
        throw new Failure("MissingField", "A top, a mode or a country is required.");
    }

    /** The songs ranked under a key: my top's songs, a built-in top, or a country's songs. */
    private List<Song> rankSongs(String key, User me) {
        String[] k = key.split(":", 2);
        if (k[0].equals("top")) {
            Top t = tops.get(k[1]);
            if (t == null || !t.owner.equals(me.id)) throw new Failure("UnknownTop", "This top does not exist.");
            return songsOf(t.participants);
        }
        if (k[0].equals("country")) {
            return songs.values().stream().filter(s -> s.country.equalsIgnoreCase(k[1])).collect(Collectors.toList());
        }
        switch (k[1]) {
            case "1":
                return songs.values().stream().sorted(Comparator.comparingInt((Song s) -> -communityTotal(s.id))
                        .thenComparingDouble(s -> -s.officialPoints)).limit(20).collect(Collectors.toList());
            case "2":
                return new ArrayList<>(songs.values());
            case "3":
                return songsOf(me.bookmarks);
            default:
                throw new Failure("UnknownMode", "Unknown mode " + k[1] + ".");
        }
    }

    private Map<String, Integer> readPoints(Call c, Collection<String> allowed) {
        List<String> points = c.indexed("points"), ids = c.indexed("participant-ids");
        if (points.size() != ids.size()) throw new Failure("InvalidPoints", "Points and participants do not match.");
        Map<String, Integer> given = new LinkedHashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            if (!allowed.contains(ids.get(i))) throw new Failure("UnknownParticipant", "Unknown participant " + ids.get(i) + ".");
            try {
                given.put(ids.get(i), Integer.parseInt(points.get(i).trim()));
            } catch (NumberFormatException e) {
                throw new Failure("InvalidPoints", "Invalid points " + points.get(i) + ".");
            }
        }
        return given;
    }

    /** "PACK" or the year a product id names (VALBETO2023, valbeto2023, 2023, EUROSCOREBOARDPACK). */
    private String product(Call c) {
        String id = c.p("product-id");
        if (id == null) throw new Failure("MissingField", "product-id is required.");
        String up = id.trim().toUpperCase(Locale.ROOT);
        if (up.equals(packProduct) || up.endsWith("PACK")) return "PACK";
        Matcher m = Pattern.compile("(\\d{4})$").matcher(up);
        if (m.find() && years.containsKey(m.group(1))) return m.group(1);
        throw new Failure("UnknownProduct", "Unknown product " + id + ".");
    }

    private void checkToken(Call c, User me) {
        String token = c.p("email");
        String owner = token == null || token.isEmpty() ? null : purchaseTokens.get(token);
        if (owner != null && !owner.equals(me.id)) throw new Failure("WrongAccount", "This purchase belongs to another account.");
    }

    private Map<String, Object> openSession(Call c, User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.id);
        c.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/; HttpOnly");
        return profileJson(u, true);
    }

    private void deleteUser(User u) {
        users.remove(u.id);
        sessions.values().removeIf(u.id::equals);
        purchaseTokens.values().removeIf(u.id::equals);
        votes.values().forEach(v -> v.remove(u.id));
        topVotes.keySet().removeIf(k -> k.startsWith(u.id + "|"));
        tops.values().removeIf(t -> t.owner.equals(u.id));
        groups.values().removeIf(g -> g.owner.equals(u.id));
        groups.values().forEach(g -> g.users.remove(Integer.valueOf(u.id)));
        users.values().forEach(x -> x.following.remove(u.id));
    }

    // ---------------------------------------------------------------- endpoints

    private Object dispatch(String endpoint, Call c) {
        switch (endpoint) {
            // accounts
            case "register": {
                String mail = c.p("mail"), password = c.p("password"), name = c.p("name");
                if (mail == null || !mail.contains("@") || password == null || password.isEmpty() || name == null || name.trim().isEmpty())
                    throw new Failure("MissingField", "E-mail, password and name are required.");
                if (c.p("signature") != null && (c.p("timestamp") == null || !c.p("timestamp").matches("\\d+")
                        || !c.p("signature").equals(String.valueOf(signature(mail, Long.parseLong(c.p("timestamp")))))))
                    throw new Failure("InvalidSignature", "Invalid registration signature.");
                if (byEmail(mail) != null) throw new Failure("EmailAlreadyUsed", "This e-mail is already registered.");
                User u = new User();
                u.id = nextId(); u.email = mail.trim(); u.password = password; u.name = name.trim(); u.registeringDate = now();
                users.put(u.id, u);
                return openSession(c, u);
            }
            case "login": {
                String login = c.p("login") == null ? "" : c.p("login");
                User u = users.values().stream().filter(x -> x.email.equalsIgnoreCase(login.trim()) || x.name.equalsIgnoreCase(login.trim()))
                        .findFirst().orElse(null);
                if (u == null || !u.password.equals(c.p("password"))) throw new Failure("WrongCredentials", "Wrong e-mail or password.");
                if (u.disabled) {
                    if (c.p("code") == null || !c.p("code").equals(u.activationCode)) throw new Failure("UserDisabled", "This account is disabled.");
                    u.disabled = false;
                    u.activationCode = null;
                }
                return openSession(c, u);
            }
            case "logout": {
                List<String> cookies = c.ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList());
                Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(String.join("; ", cookies));
                while (m.find()) sessions.remove(m.group(1));
                c.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=deleted; Path=/; Max-Age=0");
                return infos("Logged out.");
            }
            case "sendActivationLink": {
                User u = byEmail(c.p("email") == null ? "" : c.p("email"));
                if (u == null) throw new Failure("UnknownEmail", "No account with this e-mail.");
                if (!u.disabled) throw new Failure("UserEnabled", "This account is already active.");
                if (u.activationCode == null) u.activationCode = String.format("%04d", new Random().nextInt(10000));
                return infos("An activation link has been sent to " + u.email + ".");
            }
            case "forgotPassword": {
                User u = byEmail(c.p("email") == null ? "" : c.p("email"));
                if (u == null) throw new Failure("UnknownEmail", "No account with this e-mail.");
                return infos("A password reset e-mail has been sent to " + u.email + ".");
            }
            case "profile": {
                if (c.p("user-id") != null && (c.user == null || !c.p("user-id").equals(c.user.id))) return profileJson(userParam(c), false);
                return profileJson(c.me(), true);
            }
            case "users": {
                User me = c.me();
                if ("true".equals(c.p("shouldDelete"))) {
                    deleteUser(me);
                    return profileJson(me, true);
                }
                if (c.p("newPassword") != null) {
                    if (!me.password.equals(c.p("oldPassword"))) throw new Failure("WrongPassword", "The current password is wrong.");
                    if (c.p("newPassword").isEmpty()) throw new Failure("MissingField", "The new password is empty.");
                    me.password = c.p("newPassword");
                } else if (c.p("nickname") != null) {
                    if (c.p("nickname").trim().isEmpty()) throw new Failure("MissingField", "The name is empty.");
                    me.name = c.p("nickname").trim();
                } else {
                    throw new Failure("MissingField", "Nothing to change.");
                }
                return profileJson(me, true);
            }
            case "upload-photo": {
                User me = c.me();
                byte[] photo = c.parts.get("photo");
                if (photo == null || photo.length == 0) throw new Failure("MissingField", "No photo.");
                String name = me.id + "-" + nextId() + (photo[0] == (byte) 0x89 ? ".png" : ".jpg");
                avatars.put(name, photo);
                me.avatar = host + "/avatars/" + name;
                return infos("Photo saved.");
            }
            case "save-user-data": {
                User me = c.me();
                if (c.p("user_data") == null) throw new Failure("MissingField", "user_data is required.");
                me.data = c.p("user_data");
                return infos("User data saved.");
            }
            // shows and points
            case "list-shows":
                return shows.stream().map(s -> showJson(s, c.user)).collect(Collectors.toList());
            case "show": {
                Show show = findShow(c);
                Map<String, Integer> mine = c.user == null ? Map.of() : showVotes(show).getOrDefault(c.user.id, Map.of());
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < show.participants.size(); i++) {
                    Song s = songs.get(show.participants.get(i));
                    if (s != null) out.add(songJson(s, show.order.getOrDefault(s.id, i + 1), mine.get(s.id)));
                }
                return out;
            }
            case "points": {
                User me = c.me();
                Show show = findShow(c);
                Map<String, Integer> given = readPoints(c, show.participants);
                if (given.isEmpty()) throw new Failure("MissingField", "No points.");
                showVotes(show).put(me.id, given);
                return infos("Points saved.");
            }
            case "reset-points": {
                User me = c.me();
                showVotes(findShow(c)).remove(me.id);
                return infos("Points reset.");
            }
            case "get-points": {
                c.me();
                Show show = findShow(c);
                User who = c.p("user-id") == null ? c.me() : userParam(c);
                Map<String, Integer> given = showVotes(show).getOrDefault(who.id, Map.of());
                List<Object> out = new ArrayList<>();
                Map<String, Integer> community = new HashMap<>();
                for (Object o : sums(show, showVotes(show).keySet())) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    community.put((String) m.get("participantId"), (Integer) m.get("points"));
                }
                given.forEach((pid, pts) -> out.add(obj("participantId", pid, "points", pts, "communityPoints", community.getOrDefault(pid, 0))));
                return out;
            }
            case "community": {
                Show show = findShow(c);
                return sums(show, showVotes(show).keySet());
            }
            case "get-number-points":
                return obj("infos", "OK", "votes", showVotes(findShow(c)).size());
            case "get-points-group": {
                Group g = memberGroup(c, c.me());
                return sums(findShow(c), members(g));
            }
            case "get-number-group-points": {
                Group g = memberGroup(c, c.me());
                Map<String, Map<String, Integer>> given = showVotes(findShow(c));
                List<Object> voted = members(g).stream().filter(given::containsKey)
                        .map(id -> obj("user_id", Integer.parseInt(id))).collect(Collectors.toList());
                return obj("users", members(g).size(), "votes", voted);
            }
            // social
            case "followings": {
                User me = c.me();
                return obj("followings", me.following.stream().map(users::get).filter(Objects::nonNull)
                        .map(u -> profileJson(u, false)).collect(Collectors.toList()));
            }
            case "follow": {
                User me = c.me(), other = userParam(c);
                if (other == me) throw new Failure("FollowSelf", "You cannot follow yourself.");
                if (me.following.remove(other.id)) return infos("Unfollowed " + other.name + ".");
                me.following.add(other.id);
                return infos("Following " + other.name + ".");
            }
            case "search-user": {
                String search = c.p("search") == null ? "" : c.p("search").trim().toLowerCase(Locale.ROOT);
                int offset = c.p("offset") == null ? 0 : Integer.parseInt(c.p("offset"));
                return users.values().stream().filter(u -> u != c.user && !u.disabled && u.name.toLowerCase(Locale.ROOT).contains(search))
                        .sorted(Comparator.comparing((User u) -> u.name.toLowerCase(Locale.ROOT)).thenComparing(u -> u.id))
                        .skip(offset).limit(PAGE).map(u -> profileJson(u, false)).collect(Collectors.toList());
            }
            case "groups": {
                User me = c.me();
                String id = c.p("group-id"), name = c.p("group-name");
                if (name != null) {
                    Group g = id == null ? new Group() : groups.get(id);
                    if (g == null || (id != null && !g.owner.equals(me.id))) throw new Failure("UnknownGroup", "This group does not exist.");
                    if (id == null && groupsJson(me).size() >= MAX_GROUPS) throw new Failure("MaxGroups", "You have too many groups.");
                    if (name.trim().isEmpty()) throw new Failure("MissingField", "The group name is empty.");
                    List<Integer> members = new ArrayList<>();
                    for (String m : c.all("group-users[]")) {
                        if (users.containsKey(m.trim()) && !m.trim().equals(me.id) && !members.contains(Integer.valueOf(m.trim())))
                            members.add(Integer.valueOf(m.trim()));
                    }
                    if (members.isEmpty()) throw new Failure("MissingField", "The group has no members.");
                    if (id == null) {
                        g.id = nextId();
                        g.owner = me.id;
                        groups.put(g.id, g);
                    }
                    g.name = name.trim();
                    g.users = members;
                } else if (id != null) {
                    Group g = groups.get(id);
                    if (g == null || !g.owner.equals(me.id)) throw new Failure("UnknownGroup", "This group does not exist.");
                    groups.remove(id);
                }
                return groupsJson(me);
            }
            case "groupsme": {
                User me = c.me();
                return groups.values().stream().filter(g -> !g.owner.equals(me.id) && g.users.contains(Integer.valueOf(me.id)))
                        .map(g -> groupJson(g, true)).collect(Collectors.toList());
            }
            // songs
            case "search-song": {
                String search = c.p("search") == null ? "" : c.p("search").trim().toLowerCase(Locale.ROOT);
                if (search.isEmpty()) return new ArrayList<>();
                Set<String> skip = "1".equals(c.p("bookmark")) ? c.me().bookmarks : Set.of();
                List<Song> found = songs.values().stream().filter(s -> !skip.contains(s.id)).filter(s -> {
                    JsonNode country = countries.get(s.country);
                    String names = country == null ? "" : str(country, "name") + "\n" + str(country, "nameFr");
                    return (s.title + "\n" + s.artist + "\n" + s.country + "\n" + names)
                            .toLowerCase(Locale.ROOT).contains(search);
                }).sorted(Comparator.comparing((Song s) -> s.year).reversed().thenComparing(s -> s.title)).collect(Collectors.toList());
                return songsJson(found, Map.of(), 0);
            }
            case "bookmark": {
                User me = c.me();
                String id = c.p("participant-id");
                if (id == null || !songs.containsKey(id)) throw new Failure("UnknownParticipant", "This song does not exist.");
                if (me.bookmarks.size() >= MAX_BOOKMARKS) throw new Failure("MaxBookmarks", "You have too many bookmarks.");
                me.bookmarks.add(id);
                return infos("Bookmark added.");
            }
            case "delete-bookmark": {
                if (!c.me().bookmarks.remove(c.p("participant-id"))) throw new Failure("NotBookmarked", "This song is not bookmarked.");
                return infos("Bookmark deleted.");
            }
            case "get-bookmarks":
                return songsJson(songsOf(c.me().bookmarks), Map.of(), 0);
            // tops
            case "tops": {
                User me = c.me();
                String id = c.p("top-id"), name = c.p("top-name");
                if (name != null) {
                    Top t = id == null ? new Top() : tops.get(id);
                    if (t == null || (id != null && !t.owner.equals(me.id))) throw new Failure("UnknownTop", "This top does not exist.");
                    if (id == null && topsJson(me).size() >= MAX_TOPS) throw new Failure("MaxTops", "You have too many tops.");
                    if (name.trim().isEmpty()) throw new Failure("MissingField", "The top name is empty.");
                    List<String> chosen = c.all("top-participants[]").stream().map(String::trim).filter(songs::containsKey)
                            .distinct().collect(Collectors.toList());
                    if (chosen.isEmpty()) throw new Failure("MissingField", "The top has no songs.");
                    if (id == null) {
                        t.id = nextId();
                        t.owner = me.id;
                        tops.put(t.id, t);
                    }
                    t.name = name.trim();
                    t.participants = chosen;
                    Map<String, Integer> ranked = topVotes.get(me.id + "|top:" + t.id);
                    if (ranked != null) ranked.keySet().retainAll(chosen);
                }
                return topsJson(me);
            }
            case "delete-top": {
                User me = c.me();
                Top t = tops.get(c.p("top-id"));
                if (t == null || !t.owner.equals(me.id)) throw new Failure("UnknownTop", "This top does not exist.");
                tops.remove(t.id);
                topVotes.remove(me.id + "|top:" + t.id);
                return infos("Top deleted.");
            }
            case "participants": {
                User me = c.me();
                String key = rankKey(c);
                return songsJson(rankSongs(key, me), topVotes.getOrDefault(me.id + "|" + key, Map.of()), UNSET);
            }
            case "get-top-points": {
                User me = c.me();
                String key = rankKey(c);
                Map<String, Integer> ranked = topVotes.getOrDefault(me.id + "|" + key, Map.of());
                return songsJson(songsOf(ranked.keySet()), ranked, UNSET);
            }
            case "top-points": {
                User me = c.me();
                String key = rankKey(c);
                Map<String, Integer> given = readPoints(c, rankSongs(key, me).stream().map(s -> s.id).collect(Collectors.toList()));
                if (given.isEmpty()) throw new Failure("MissingField", "No points.");
                topVotes.put(me.id + "|" + key, given);
                return infos("Points saved.");
            }
            case "reset-top-points": {
                User me = c.me();
                topVotes.remove(me.id + "|" + rankKey(c));
                return infos("Points reset.");
            }
            case "top-countries": {
                List<Object> out = new ArrayList<>();
                for (JsonNode country : countries.values()) {
                    String id = str(country, "id");
                    List<Song> own = songs.values().stream().filter(s -> s.country.equalsIgnoreCase(id)).collect(Collectors.toList());
                    if (own.isEmpty()) continue;
                    Map<String, Integer> ranked = c.user == null ? Map.of() : topVotes.getOrDefault(c.user.id + "|country:" + id, Map.of());
                    out.add(obj("id", id, "name", str(country, "name"), "ISO2", str(country, "ISO2"),
                            "allMoved", own.stream().allMatch(s -> ranked.containsKey(s.id))));
                }
                return out;
            }
            // payments
            case "check-payment": {
                User me = c.me();
                product(c);
                checkToken(c, me);
                return infos("Payment can proceed.");
            }
            case "handle-transaction": {
                User me = c.me();
                String what = product(c);
                if (!hash(me.email + appSalt).equals(c.p("secret-key")))
                    throw new Failure("InvalidKey", "The transaction key does not match the account.");
                checkToken(c, me);
                if (c.p("email") != null && !c.p("email").isEmpty()) purchaseTokens.put(c.p("email"), me.id);
                if (what.equals("PACK")) me.pack = true;
                else me.years.add(what);
                return infos("Purchase recorded: " + what + ".");
            }
            case "get-payment": {
                c.me();
                return obj("infos", "OK", "year", years.isEmpty() ? null : years.firstKey());
            }
            default:
                return null;
        }
    }
}
