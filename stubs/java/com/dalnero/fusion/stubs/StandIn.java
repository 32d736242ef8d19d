/*
 * Stand-in for the outside servers the app talks to, for the tests and the start (they can't be
 * had here): the account panel (auth.php, registerDevice.php, get_config.php, get_playlist.php,
 * auto_trial.php, app_update.php, tmdbImg.php), the Xtream Codes server (player_api.php, get.php
 * and the stream paths /live, /movie, /series), the TMDB API (tmdb/3/) with its image host
 * (tmdb/t/p/, img/), and the sports API (sports-gateway/api.php).
 * One HTTP server on 127.0.0.1; every answer is computed from stubs/data.json, the files in
 * stubs/media and the request. The panel always refuses the auto-trial; the update's APK
 * (media/fusion.apk) is an empty archive that no one signed.
 */
package com.dalnero.fusion.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in server. Xtream Codes is served at the root, beside the panel. */
public final class StandIn {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern STREAM =
            Pattern.compile("/(?:(live|movie|series)/)?([^/]+)/([^/]+)/(\\d+)(?:\\.(\\w+))?");

    private final Path dir;
    private final JsonObject data;
    private final HttpServer server;
    private final String url;
    /** MAC (upper case) -> ids of the accounts linked to that device. */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Starts on a free port with the data in the folder of the property fusion.stubs (default "stubs"). */
    public static StandIn start() throws IOException {
        return start(Paths.get(System.getProperty("fusion.stubs", "stubs")), 0);
    }

    public static StandIn start(Path dir, int port) throws IOException {
        return new StandIn(dir, port);
    }

    /**
     * One stand-in per JVM (Robolectric loads this class once per sandbox, so the flag is a system
     * property): starts it on the port of the property fusion.server (the pom reserves one) or on
     * a free one, sets fusion.server (read by the app's AppConfig) and returns it.
     */
    public static synchronized String shared() throws IOException {
        if (System.getProperty("fusion.stubs.running") == null) {
            String url = System.getProperty("fusion.server");
            int port = url == null ? 0 : java.net.URI.create(url).getPort();
            System.setProperty("fusion.server",
                    start(Paths.get(System.getProperty("fusion.stubs", "stubs")), port).url());
            System.setProperty("fusion.stubs.running", "true");
        }
        return System.getProperty("fusion.server");
    }

    public static void main(String[] args) throws Exception {
        StandIn s = start(Paths.get(System.getProperty("fusion.stubs", "stubs")),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    private StandIn(Path dir, int port) throws IOException {
        this.dir = dir;
        try (Reader r = Files.newBufferedReader(dir.resolve("data.json"), UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement u : arr("users")) {
            for (JsonElement mac : u.getAsJsonObject().getAsJsonArray("macs")) link(mac.getAsString(), str(u, "id"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread, so the server's own dispatcher thread is a daemon too and
        // never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Base URL, ending in "/": the value for the property fusion.server. */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = params(ex);
            String path = ex.getRequestURI().getPath();
            Matcher m = STREAM.matcher(path);
            if (path.startsWith("/tmdb/3/")) tmdb(ex, path.substring(8), q);
            else if (path.startsWith("/tmdb/t/p/") || path.startsWith("/img/")) image(ex, path);
            else if (m.matches()) stream(ex, m);
            else if (path.equals("/" + str(panel().getAsJsonObject("update"), "apk")))
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(dir.resolve("media" + path)));
            else switch (path) {
                case "/auth.php": send(ex, 200, auth(q)); break;
                case "/registerDevice.php": send(ex, 200, registerDevice(q)); break;
                case "/get_playlist.php": playlist(ex, q); break;
                case "/get_config.php": send(ex, 200, obj("success", true, "tmdb_key", str(panel(), "tmdb_key"),
                        "logo_url", img(str(panel(), "logo")), "background_url", img(str(panel(), "background")),
                        "theme_version", panel().get("theme_version"))); break;
                case "/auto_trial.php": send(ex, 200, obj("success", false, "status", "already_used",
                        "message", "Você já fez o teste")); break;
                case "/app_update.php": send(ex, 200, update()); break;
                case "/tmdbImg.php": image(ex, q.getOrDefault("path", "")); break;
                // Unknown credentials: 401, the refusal the app's XtreamAuthValidator takes as final
                case "/player_api.php": send(ex, user(q.get("username"), q.getOrDefault("password", "")) == null ? 401 : 200,
                        playerApi(q)); break;
                case "/get.php": m3u(ex, q); break;
                case "/sports-gateway/api.php": send(ex, 200, sports()); break;
                default: send(ex, 404, fail("Não encontrado"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, fail(String.valueOf(e)));
        }
    }

    // ---- Account panel ----

    private JsonObject auth(Map<String, String> q) {
        JsonObject u = user(q.get("username"), q.getOrDefault("password", ""));
        switch (q.getOrDefault("action", "")) {
            case "list_dns": {
                JsonArray list = new JsonArray();
                for (JsonElement d : panel().getAsJsonArray("dns")) {
                    list.add(obj("id", d.getAsJsonObject().get("id"), "name", str(d, "name"), "dns_url", xtream()));
                }
                return ok("dns_list", list);
            }
            case "get_accounts": {
                // By username+password when given (the MAC then only identifies the device), else by MAC.
                boolean byUser = q.containsKey("username");
                JsonArray list = new JsonArray();
                for (JsonElement x : arr("users")) {
                    if (byUser ? x == u : linked(mac(q), x)) list.add(account(x.getAsJsonObject(), byUser ? "xtream" : "mac"));
                }
                if (list.size() == 0) return fail(byUser ? "Nenhuma conta encontrada" : "MAC não cadastrado");
                return ok("accounts", list, "serverTime", now());
            }
            case "register_connection":
                return u == null ? fail("Conta não encontrada") : ok("message", "Conexão registrada");
            case "login": {
                if (u == null) return fail("Credenciais inválidas");
                String token = UUID.randomUUID().toString();
                tokens.put(token, str(u, "id"));
                return ok("token", token, "dns_url", xtream(), "m3u_url", m3uUrl(u));
            }
            case "verify":
                return tokens.containsKey(q.getOrDefault("token", "")) ? ok("dns_url", xtream()) : fail("Token inválido");
            default:
                return fail("Ação desconhecida");
        }
    }

    private JsonObject registerDevice(Map<String, String> q) {
        String pass = q.get("password");
        JsonObject u = user(q.get("username"), pass == null || pass.isEmpty() ? null : pass);
        if (u == null) return fail("Conta não encontrada");
        if (mac(q).isEmpty()) return fail("MAC não informado");
        link(mac(q), str(u, "id"));
        return ok("message", "Dispositivo registrado");
    }

    /** Accounts linked to the MAC (or device id) of the JSON body; 404 when there are none. */
    private void playlist(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonArray list = new JsonArray();
        JsonObject first = null;
        for (JsonElement x : arr("users")) {
            if (!linked(mac(q), x)) continue;
            if (first == null) first = x.getAsJsonObject();
            list.add(obj("m3u_url", m3uUrl(x), "name", str(x, "name")));
        }
        if (first == null) send(ex, 404, fail("MAC não cadastrado"));
        else send(ex, 200, ok("m3u_url", m3uUrl(first), "title", str(first, "name"), "username", str(first, "username"),
                "password", str(first, "password"), "accounts", list));
    }

    private JsonObject update() {
        JsonObject u = panel().getAsJsonObject("update");
        return ok("update_enabled", true, "version_name", str(u, "version_name"), "version_code", u.get("version_code"),
                "force_update", u.get("force_update"), "changelog", str(u, "changelog"), "apk_url", url + str(u, "apk"));
    }

    private JsonObject account(JsonObject u, String method) {
        return obj("id", str(u, "id"), "dns_id", panel().getAsJsonArray("dns").get(0).getAsJsonObject().get("id"),
                "name", str(u, "name"), "username", str(u, "username"), "password", str(u, "password"),
                "server_url", xtream(), "url", m3uUrl(u), "login_method", method);
    }

    private static String mac(Map<String, String> q) {
        return q.getOrDefault("mac_address", q.getOrDefault("mac", q.getOrDefault("device_id", ""))).trim().toUpperCase();
    }

    private void link(String mac, String id) {
        devices.computeIfAbsent(mac.toUpperCase(), k -> ConcurrentHashMap.newKeySet()).add(id);
    }

    private boolean linked(String mac, JsonElement u) {
        return devices.getOrDefault(mac, Collections.emptySet()).contains(str(u, "id"));
    }

    // ---- Xtream Codes ----

    private JsonElement playerApi(Map<String, String> q) {
        JsonObject u = user(q.get("username"), q.getOrDefault("password", ""));
        String action = q.getOrDefault("action", "");
        if (u == null) return obj("user_info", obj("auth", 0));
        if (action.isEmpty() || action.equals("get_user_info")) {
            return obj("user_info", obj("username", str(u, "username"), "password", str(u, "password"), "auth", 1,
                            "status", str(u, "status"), "exp_date", str(u, "exp_date"), "is_trial", str(u, "is_trial")),
                    "server_info", obj("url", "127.0.0.1", "port", String.valueOf(server.getAddress().getPort()),
                            "server_protocol", "http", "timestamp_now", now()));
        }
        if (expired(u)) return obj("user_info", obj("auth", 0));
        String cat = q.get("category_id");
        switch (action) {
            case "get_live_categories": return categories("live_categories");
            case "get_vod_categories": return categories("vod_categories");
            case "get_series_categories": return categories("series_categories");
            case "get_live_streams": return list("live", cat, x -> obj("stream_id", x.get("id"), "name", str(x, "name"),
                    "category_id", str(x, "cat"), "stream_icon", img(str(x, "icon"))));
            case "get_vod_streams": return list("vod", cat, x -> obj("stream_id", x.get("id"), "name", str(x, "name"),
                    "category_id", str(x, "cat"), "stream_icon", img(str(x, "icon")), "rating", str(x, "rating"),
                    "plot", str(x, "plot"), "genre", str(x, "genre"), "cast", str(x, "cast"),
                    "director", str(x, "director"), "releaseDate", str(x, "year") + "-01-01"));
            case "get_series": return list("series", cat, x -> obj("series_id", x.get("id"), "name", str(x, "name"),
                    "category_id", str(x, "cat"), "cover", img(str(x, "icon")), "plot", str(x, "plot"),
                    "rating", str(x, "rating")));
            case "get_vod_info": return vodInfo(find("vod", q.get("vod_id")));
            case "get_series_info": return seriesInfo(find("series", q.get("series_id")));
            case "get_short_epg": return epg(find("live", q.get("stream_id")), q.get("limit"));
            default: return new JsonArray();
        }
    }

    private JsonArray categories(String key) {
        return list(key, null, x -> obj("category_id", str(x, "id"), "category_name", str(x, "name")));
    }

    private JsonArray list(String key, String cat, Function<JsonObject, JsonObject> row) {
        JsonArray out = new JsonArray();
        for (JsonElement x : arr(key)) {
            if (cat == null || cat.isEmpty() || cat.equals(str(x, "cat"))) out.add(row.apply(x.getAsJsonObject()));
        }
        return out;
    }

    private JsonObject vodInfo(JsonObject v) {
        if (v == null) return new JsonObject();
        JsonObject info = obj("movie_image", img(str(v, "icon")), "plot", str(v, "plot"), "cast", str(v, "cast"),
                "director", str(v, "director"), "genre", str(v, "genre"), "duration_secs", v.get("duration"),
                "rating", str(v, "rating"));
        if (v.has("tmdb")) info.addProperty("tmdb_id", str(v, "tmdb"));
        return obj("info", info, "movie_data", obj("stream_id", v.get("id"), "name", str(v, "name"),
                "category_id", str(v, "cat"), "container_extension", str(data, "container_extension")));
    }

    private JsonObject seriesInfo(JsonObject s) {
        if (s == null) return new JsonObject();
        JsonObject episodes = new JsonObject();
        JsonArray seasons = s.getAsJsonArray("seasons");
        for (int i = 0; i < seasons.size(); i++) {
            JsonArray list = new JsonArray();
            JsonArray season = seasons.get(i).getAsJsonArray();
            for (int j = 0; j < season.size(); j++) {
                JsonArray e = season.get(j).getAsJsonArray();
                list.add(obj("id", String.valueOf(episodeId(s, i + 1, j + 1)), "episode_num", j + 1, "season", i + 1,
                        "title", e.get(0).getAsString(), "container_extension", str(data, "container_extension"),
                        "info", obj("movie_image", img(str(s, "backdrop")), "plot", e.get(1).getAsString())));
            }
            episodes.add(String.valueOf(i + 1), list);
        }
        return obj("info", obj("name", str(s, "name"), "cover", img(str(s, "icon")), "plot", str(s, "plot"),
                "cast", str(s, "cast"), "director", str(s, "director"), "genre", str(s, "genre"),
                "rating", str(s, "rating"), "tmdb_id", str(s, "tmdb")), "episodes", episodes);
    }

    /** Programmes of one hour each from the start of the current hour, titles and texts in base64. */
    private JsonObject epg(JsonObject channel, String limit) {
        JsonArray out = new JsonArray();
        if (channel != null) {
            JsonArray programmes = channel.getAsJsonArray("epg");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long start = now() / 3600 * 3600;
            int n = limit == null || limit.isEmpty() ? 4 : Integer.parseInt(limit);
            for (int i = 0; i < n; i++) {
                JsonArray p = programmes.get(i % programmes.size()).getAsJsonArray();
                long s = start + i * 3600L, e = s + 3600;
                out.add(obj("title", b64(p.get(0).getAsString()), "description", b64(p.get(1).getAsString()),
                        "start", f.format(new Date(s * 1000)), "end", f.format(new Date(e * 1000)),
                        "start_timestamp", String.valueOf(s), "stop_timestamp", String.valueOf(e)));
            }
        }
        return obj("epg_listings", out);
    }

    /** The M3U playlist (type m3u_plus) of the same catalog. */
    private void m3u(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject u = user(q.get("username"), q.getOrDefault("password", ""));
        if (u == null || expired(u)) {
            send(ex, u == null ? 401 : 403, "text/plain", (u == null ? "Unauthorized" : "Expired").getBytes(UTF_8));
            return;
        }
        String live = "m3u8".equals(q.get("output")) ? "m3u8" : "ts", vod = str(data, "container_extension");
        String cred = str(u, "username") + "/" + str(u, "password") + "/";
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (JsonElement x : arr("live")) {
            entry(sb, str(x, "name"), x, "live_categories", "/live/" + cred + str(x, "id") + "." + live);
        }
        for (JsonElement x : arr("vod")) {
            entry(sb, str(x, "name"), x, "vod_categories", "/movie/" + cred + str(x, "id") + "." + vod);
        }
        for (JsonElement x : arr("series")) {
            JsonArray seasons = x.getAsJsonObject().getAsJsonArray("seasons");
            for (int i = 0; i < seasons.size(); i++) {
                for (int j = 0; j < seasons.get(i).getAsJsonArray().size(); j++) {
                    entry(sb, String.format("%s S%02dE%02d", str(x, "name"), i + 1, j + 1), x, "series_categories",
                            "/series/" + cred + episodeId(x, i + 1, j + 1) + "." + vod);
                }
            }
        }
        send(ex, 200, "audio/x-mpegurl", sb.toString().getBytes(UTF_8));
    }

    private void entry(StringBuilder sb, String name, JsonElement x, String categories, String path) {
        JsonObject cat = find(categories, str(x, "cat"));
        sb.append("#EXTINF:-1 tvg-id=\"\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(img(str(x, "icon")))
                .append("\" group-title=\"").append(cat == null ? "" : str(cat, "name")).append("\",").append(name)
                .append('\n').append(xtream()).append(path).append('\n');
    }

    /** /live|movie|series/user/pass/id[.ext] and the short live path /user/pass/id[.ext]. */
    private void stream(HttpExchange ex, Matcher m) throws IOException {
        String type = m.group(1) == null ? "live" : m.group(1), id = m.group(4);
        JsonObject u = user(dec(m.group(2)), dec(m.group(3)));
        boolean known = type.equals("series") ? episodeExists(Long.parseLong(id))
                : find(type.equals("movie") ? "vod" : "live", id) != null;
        if (u == null || expired(u) || !known) {
            int code = u == null ? 401 : expired(u) ? 403 : 404;
            send(ex, code, "text/plain", String.valueOf(code).getBytes(UTF_8));
        } else if ("m3u8".equals(m.group(5))) {
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:0.9,\n/"
                    + type + "/" + m.group(2) + "/" + m.group(3) + "/" + id + ".ts\n#EXT-X-ENDLIST\n";
            send(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(UTF_8));
        } else {
            send(ex, 200, "video/mp2t", Files.readAllBytes(dir.resolve("media/sample.ts")));
        }
    }

    private static long episodeId(JsonElement series, int season, int episode) {
        return series.getAsJsonObject().get("id").getAsLong() * 100 + season * 10 + episode;
    }

    private boolean episodeExists(long id) {
        JsonObject s = find("series", String.valueOf(id / 100));
        int season = (int) (id % 100 / 10), episode = (int) (id % 10);
        if (s == null || season < 1 || season > s.getAsJsonArray("seasons").size()) return false;
        return episode >= 1 && episode <= s.getAsJsonArray("seasons").get(season - 1).getAsJsonArray().size();
    }

    // ---- TMDB ----

    private void tmdb(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        // Only the api_key query parameter is checked here, so a request that authenticates with a
        // bearer token in the Authorization header gets 401 from this stub, unlike TMDB's v3 API,
        // which accepts either.
        if (!str(panel(), "tmdb_key").equals(q.get("api_key"))) {
            send(ex, 401, obj("success", false, "status_code", 7, "status_message", "Invalid API key."));
            return;
        }
        String[] p = path.split("/");
        boolean movie = p[0].equals("movie");
        JsonObject r = null;
        if (p.length == 2 && p[0].equals("search")) {
            r = results(p[1].equals("movie"), q.getOrDefault("query", ""));
        } else if (p.length == 2 && p[1].equals("popular")) {
            r = results(movie, null);
        } else if (p.length > 1) {
            JsonObject x = null;
            for (JsonElement e : arr(movie ? "vod" : "series")) if (p[1].equals(str(e, "tmdb"))) x = e.getAsJsonObject();
            if (x != null && p.length == 2) r = tmdbItem(x, movie, true);
            if (x != null && p.length == 6 && p[2].equals("season") && p[4].equals("episode")) {
                r = tmdbEpisode(x, Integer.parseInt(p[3]), Integer.parseInt(p[5]));
            }
        }
        if (r == null) send(ex, 404, obj("success", false, "status_code", 34, "status_message", "Not found."));
        else send(ex, 200, r);
    }

    /** Titles holding every word of the query; without a query (popular), all by rating. */
    private JsonObject results(boolean movie, String query) {
        // Every hit comes back on a single page 1 with no total_pages or total_results fields, and
        // "popular" is ordered by rating. TMDB's API pages its lists, reports those totals and
        // ranks popular titles by its popularity score.
        List<JsonObject> hits = new ArrayList<>();
        String words = query == null ? "" : norm(query);
        for (JsonElement e : arr(movie ? "vod" : "series")) {
            String title = " " + norm(str(e, "name")) + " ";
            boolean match = e.getAsJsonObject().has("tmdb") && (query == null || !words.isEmpty());
            for (String w : words.isEmpty() ? new String[0] : words.split(" ")) match &= title.contains(" " + w + " ");
            if (match) hits.add(e.getAsJsonObject());
        }
        if (query == null) hits.sort(Comparator.comparingDouble(x -> -Double.parseDouble(str(x, "rating"))));
        JsonArray out = new JsonArray();
        for (JsonObject x : hits) out.add(tmdbItem(x, movie, false));
        return obj("page", 1, "results", out);
    }

    private JsonObject tmdbItem(JsonObject x, boolean movie, boolean details) {
        JsonObject r = obj("id", x.get("tmdb"), movie ? "title" : "name", str(x, "name"), "overview", str(x, "plot"),
                "poster_path", "/" + str(x, "icon"), "backdrop_path", "/" + str(x, "backdrop"),
                movie ? "release_date" : "first_air_date", str(x, "year") + "-01-01",
                "vote_average", Double.parseDouble(str(x, "rating")));
        // Details always carry genres, credits and images, whatever append_to_response asks for.
        // TMDB's API adds credits and images only when append_to_response names them.
        if (!details) return r;
        JsonArray genres = new JsonArray(), cast = new JsonArray(), director = new JsonArray(), creators = new JsonArray();
        for (String g : str(x, "genre").split(",")) genres.add(obj("name", g.trim()));
        for (String c : str(x, "cast").split(",")) if (!c.trim().isEmpty()) cast.add(obj("name", c.trim()));
        director.add(obj("job", "Director", "name", str(x, "director")));
        creators.add(obj("name", str(x, "director")));
        r.add("genres", genres);
        r.add("credits", obj("cast", cast, "crew", movie ? director : new JsonArray()));
        if (movie) r.addProperty("runtime", x.get("duration").getAsInt() / 60);
        else r.add("created_by", creators);
        JsonArray backdrops = new JsonArray();
        // Each backdrop is reported as 1280x720 with aspect 1.778 whatever file it names, while
        // TMDB's API gives each image's own size.
        backdrops.add(obj("file_path", "/" + str(x, "backdrop"), "width", 1280, "height", 720, "aspect_ratio", 1.778));
        r.add("images", obj("backdrops", backdrops, "logos", new JsonArray()));
        return r;
    }

    private static JsonObject tmdbEpisode(JsonObject s, int season, int episode) {
        JsonArray seasons = s.getAsJsonArray("seasons");
        if (season < 1 || season > seasons.size()) return null;
        JsonArray eps = seasons.get(season - 1).getAsJsonArray();
        if (episode < 1 || episode > eps.size()) return null;
        JsonArray e = eps.get(episode - 1).getAsJsonArray();
        return obj("name", e.get(0).getAsString(), "overview", e.get(1).getAsString(), "still_path", "/" + str(s, "backdrop"),
                "season_number", season, "episode_number", episode);
    }

    private void image(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path f = dir.resolve("media").resolve(name);
        if (name.matches("[\\w-]+\\.png") && Files.isRegularFile(f)) send(ex, 200, "image/png", Files.readAllBytes(f));
        else send(ex, 404, "text/plain", "404".getBytes(UTF_8));
    }

    // ---- Sports ----

    private JsonObject sports() {
        JsonArray out = new JsonArray();
        for (JsonElement c : arr("sports")) {
            JsonArray games = new JsonArray();
            for (JsonElement g : c.getAsJsonObject().getAsJsonArray("games")) games.add(game(g.getAsJsonObject(), str(c, "esporte")));
            out.add(obj("name", str(c, "name"), "image", img(str(c, "image")), "esporte", str(c, "esporte"),
                    "prioridade", c.getAsJsonObject().get("prioridade"), "games", games));
        }
        return ok("message", "ok", "timestamp", String.valueOf(now()), "cached", false, "data", out);
    }

    /**
     * Kick-off "min" minutes from now, its day as "hoje", "amanhã" or dd/MM/yyyy; the channels'
     * logos are those of the live channels of that name.
     */
    private JsonObject game(JsonObject g, String sport) {
        long min = g.get("min").getAsLong();
        Date kickoff = new Date(System.currentTimeMillis() + min * 60_000);
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yyyy");
        String day = dayFormat.format(kickoff);
        if (day.equals(dayFormat.format(new Date()))) day = "hoje";
        else if (day.equals(dayFormat.format(new Date(System.currentTimeMillis() + 86_400_000L)))) day = "amanhã";
        String state = min < -180 ? "FIM" : min <= 0 ? "AO VIVO" : "";
        JsonArray channels = new JsonArray();
        List<String> names = new ArrayList<>();
        for (JsonElement n : g.getAsJsonArray("canais")) {
            String logo = "";
            for (JsonElement ch : arr("live")) if (str(ch, "name").equals(n.getAsString())) logo = img(str(ch, "icon"));
            names.add(n.getAsString());
            channels.add(obj("nome", n.getAsString(), "logo_url", logo));
        }
        JsonArray score = g.getAsJsonArray("placar");
        return obj("time1", str(g, "time1"), "time2", str(g, "time2"), "img_time1", img(str(g, "img1")),
                "img_time2", img(str(g, "img2")), "horario", new SimpleDateFormat("HH:mm").format(kickoff),
                "data_jogo", day, "canal", String.join(", ", names),
                "img_canal", str(channels.get(0), "logo_url"),
                "placar_time1", score == null ? "" : score.get(0).getAsString(),
                "placar_time2", score == null ? "" : score.get(1).getAsString(), "canais_com_logo", channels,
                "destaque", g.get("destaque"), "status", state.isEmpty() ? "agendado" : state.equals("FIM") ? "finalizado" : "ao_vivo",
                "data_filtro", new SimpleDateFormat("yyyy-MM-dd").format(kickoff), "status_original", state, "esporte", sport);
    }

    // ---- Helpers ----

    private JsonObject user(String name, String pass) {
        for (JsonElement u : arr("users")) {
            if (str(u, "username").equals(name) && (pass == null || str(u, "password").equals(pass))) return u.getAsJsonObject();
        }
        return null;
    }

    private static boolean expired(JsonObject u) {
        return Long.parseLong(str(u, "exp_date")) < now();
    }

    private JsonObject find(String key, String id) {
        for (JsonElement x : arr(key)) if (str(x, "id").equals(id)) return x.getAsJsonObject();
        return null;
    }

    private JsonObject panel() {
        return data.getAsJsonObject("panel");
    }

    private JsonArray arr(String key) {
        return data.getAsJsonArray(key);
    }

    /** The Xtream server's URL: the root, without the final "/". */
    private String xtream() {
        return url.substring(0, url.length() - 1);
    }

    private String m3uUrl(JsonElement u) {
        return xtream() + "/get.php?username=" + str(u, "username") + "&password=" + str(u, "password") + "&type=m3u_plus&output=ts";
    }

    private String img(String file) {
        return url + "img/" + file;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase()
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject fail(String message) {
        return obj("success", false, "message", message);
    }

    /** Query string plus the body, form-encoded or a flat JSON object. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else {
            form(body, p);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
