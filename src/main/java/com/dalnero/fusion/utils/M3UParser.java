/*
 * Downloads M3U playlists over HTTP or HTTPS, optionally keeps a copy on disk, and turns the text
 * into a list of M3UItem entries. Each public fetch checks the context and URL, then looks for a
 * cache file named from an MD5 of the URL (plus the username in the authenticated variant) that is
 * at most 24 hours old. On a miss it downloads through the large-payload OkHttp client; with
 * caching on, the body is written to disk first and then parsed from that file, otherwise it is
 * parsed straight from the network stream. Parsing works line by line: an #EXTINF line opens a
 * pending item, #EXTGRP and #EXTIMG lines fill it in, and the next non-directive line supplies its
 * URL and adds it to the list. The unauthenticated fetch retries with backoff, and the streaming
 * paths stop once input passes 90MB.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.media3.common.util.Util;

import com.dalnero.fusion.core.NetworkModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Parser simples + downloader para playlists M3U.
 *
 *  - Download com retry (429/520/521/503).
 *  - Parsing com limite simples de tamanho.
 */
public class M3UParser {
    private static final String TAG = "M3UParser";
    private static final int STREAM_BUFFER_SIZE = 4096;
    /**
     * 24 h = 86,400,000 ms, compared against the cache file's modification time in isCacheValid.
     */
    private static final long M3U_CACHE_TTL_MS = 24L * 60L * 60L * 1000L;
    // Limite de 90MB para a playlist.
    private static final long MAX_PLAYLIST_BYTES = 90L * 1024L * 1024L;

    /**
     * Asks Media3 for a User-Agent built from the application context and the name "ExoPlayer"; a
     * null context, a blank result or any thrown error all yield the bare string "ExoPlayer", so
     * callers never receive null.
     */
    private static String resolveUserAgent(Context context) {
        Context safeContext = (context != null) ? context.getApplicationContext() : null;
        if (safeContext != null) {
            try {
                String userAgent = Util.getUserAgent(safeContext, "ExoPlayer");
                if (userAgent != null && !userAgent.trim().isEmpty()) {
                    return userAgent;
                }
            } catch (Throwable t) {
                Log.w(TAG, "Falha ao obter User-Agent do Media3. Usando fallback seguro.", t);
            }
        }
        return "ExoPlayer";
    }

    /**
     * Prefers the application context and falls back to the given one when that is null; returns
     * null only for null input, which the public fetches reject.
     */
    private static Context resolveSafeContext(Context context) {
        if (context == null) return null;
        Context app = context.getApplicationContext();
        return (app != null) ? app : context;
    }

    /**
     * Hashes the UTF-8 bytes and prints each byte as two lowercase hex digits, so a 16-byte MD5
     * gives 32 characters; with %x a negative byte such as -1 prints as "ff". If MD5 is
     * unavailable it falls back to String.hashCode in hex, up to 8 characters.
     */
    private static String md5Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(input.hashCode());
        }
    }

    /**
     * Uses the app-specific external files directory and falls back to the internal cache
     * directory when external storage returns null; the name is "m3u_" plus the hash, so the same
     * scope maps to the same file across runs.
     */
    private static File resolveCacheFile(Context context, String scopeHash) {
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = context.getCacheDir();
        }
        return new File(baseDir, "m3u_" + scopeHash + ".m3u");
    }

    /**
     * The age >= 0 test rejects files stamped in the future. Example: a file written 25 h ago has
     * age 90,000,000 ms, above 86,400,000, so it counts as stale.
     */
    private static boolean isCacheValid(File cacheFile) {
        if (cacheFile == null || !cacheFile.exists()) return false;
        long ageMs = System.currentTimeMillis() - cacheFile.lastModified();
        return ageMs >= 0 && ageMs <= M3U_CACHE_TTL_MS;
    }

    /**
     * Does not close inputStream; the caller owns it. Data goes to "<target>.tmp" first, so a
     * failed or oversized copy leaves any existing target unchanged.
     */
    private static void writeStreamToFile(InputStream inputStream, File targetFile) throws Exception {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists()) {
            // noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }

        // Escreve em arquivo temporário e só substitui no final (evita cache corrompido)
        File tmp = new File(targetFile.getAbsolutePath() + ".tmp");
        // Bytes are counted before each write, so the 4 KB chunk that crosses the 90MB limit is
        // never written.
        long totalBytes = 0L;
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[STREAM_BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                totalBytes += read;
                if (totalBytes > MAX_PLAYLIST_BYTES) {
                    throw new Exception("Playlist muito grande (>90MB) - abortando para evitar travamento");
                }
                fos.write(buffer, 0, read);
            }
            fos.flush();
        }

        // The old file is deleted before the rename, since File.renameTo may fail on some
        // platforms when the destination already exists.
        if (targetFile.exists()) {
            if (!targetFile.delete()) {
                throw new Exception("Falha ao limpar cache M3U antigo");
            }
        }
        if (!tmp.renameTo(targetFile)) {
            throw new Exception("Falha ao finalizar cache M3U (rename)");
        }
        // touch para refletir o momento da gravação
        // noinspection ResultOfMethodCallIgnored
        targetFile.setLastModified(System.currentTimeMillis());
    }

    /**
     * Streaming form of parse(String) with the same state machine, decoding UTF-8 through an 8 KB
     * buffer. Closing the reader also closes the stream passed in.
     */
    private static List<M3UItem> parseFromInputStream(InputStream inputStream) throws Exception {
        List<M3UItem> items = new ArrayList<>();
        M3UItem currentItem = null;
        long bytesRead = 0L;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8192)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Counts the UTF-8 bytes of the untrimmed line plus one for the line break. This
                // keeps the same 90MB ceiling as the download even when the stream comes straight
                // from the network without a disk copy.
                bytesRead += line.getBytes(StandardCharsets.UTF_8).length + 1L;
                // The limit check runs before the skip test, so blank and header lines also count
                // toward the 90MB.
                if (bytesRead > MAX_PLAYLIST_BYTES) {
                    throw new Exception("Playlist muito grande (>90MB) - abortando para evitar travamento");
                }
                // Only an exact "#EXTM3U" is skipped; a header with attributes such as "#EXTM3U
                // url-tvg=..." reaches the "#" branch and is ignored because no item is pending
                // yet.
                if (trimmed.isEmpty() || trimmed.equals("#EXTM3U")) continue;
                // A new #EXTINF replaces any pending item, so an #EXTINF that is not followed by a
                // URL line is dropped.
                if (trimmed.startsWith("#EXTINF:")) {
                    currentItem = new M3UItem();
                    parseExtInf(trimmed, currentItem);
                } else if (trimmed.startsWith("#")) {
                    if (currentItem != null) parseExtendedAttributes(trimmed, currentItem);
                } else if (!trimmed.startsWith("#")) {
                    if (currentItem != null) {
                        currentItem.setUrl(trimmed);
                        items.add(currentItem);
                        currentItem = null;
                    }
                }
            }
        }
        return items;
    }

    /**
     * Null or blank input returns an empty list. Splitting on "\n" plus trim also removes the "\r"
     * of CRLF files; this in-memory form has no size limit.
     */
    public static List<M3UItem> parse(String m3uContent) {
        List<M3UItem> items = new ArrayList<>();
        if (m3uContent == null || m3uContent.trim().isEmpty()) return items;
        String[] lines = m3uContent.split("\n");
        M3UItem currentItem = null;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.equals("#EXTM3U")) continue;
            if (line.startsWith("#EXTINF:")) {
                currentItem = new M3UItem();
                parseExtInf(line, currentItem);
            } else if (line.startsWith("#")) {
                if (currentItem != null) parseExtendedAttributes(line, currentItem);
            } else if (!line.startsWith("#")) {
                if (currentItem != null) {
                    currentItem.setUrl(line);
                    items.add(currentItem);
                    currentItem = null;
                }
            }
        }
        return items;
    }

    /**
     * Strips the 8-character "#EXTINF:" and splits on the last comma, so commas inside quoted
     * attributes stay with the attributes: `#EXTINF:-1 tvg-id="a,b",CNN` gives attributes `-1
     * tvg-id="a,b"` and name "CNN".
     */
    private static void parseExtInf(String line, M3UItem item) {
        String content = line.substring(8);
        int lastComma = content.lastIndexOf(',');
        // With no comma the item keeps a null name, duration -1 and no attributes, but it still
        // gets a URL from the next line.
        if (lastComma == -1) return;
        String attributes = content.substring(0, lastComma).trim();
        String name = content.substring(lastComma + 1).trim();
        item.setName(name);

        // Reads a leading integer only: "-1 tvg-id=..." gives -1, "12.5" gives 12, and a
        // non-numeric start leaves the default -1. A number too large for int takes the catch and
        // becomes -1.
        Pattern durationPattern = Pattern.compile("^(-?\\d+)");
        Matcher durationMatcher = durationPattern.matcher(attributes);
        if (durationMatcher.find()) {
            try { item.setDuration(Integer.parseInt(durationMatcher.group(1))); } catch (NumberFormatException e) { item.setDuration(-1);} }

        parseAttributes(attributes, item);
    }

    /**
     * Matches key="value" or key='value' pairs whose keys are word runs joined by hyphens, such as
     * tvg-id or group-title; the leading duration has no '=' and is not matched. Known keys are
     * compared in lower case and set fields, with "group" and "group-title" both setting group.
     * Other keys go to extraAttributes under their original spelling, and a later duplicate
     * overwrites an earlier one.
     */
    private static void parseAttributes(String attributes, M3UItem item) {
        Pattern pattern = Pattern.compile("(\\w+(?:-\\w+)*)=\"([^\"]*)\"|(\\w+(?:-\\w+)*)='([^']*)'");
        Matcher matcher = pattern.matcher(attributes);
        while (matcher.find()) {
            String key = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
            if (key == null || value == null) continue;
            switch (key.toLowerCase()) {
                case "tvg-id": item.setTvgId(value); break;
                case "tvg-name": item.setTvgName(value); break;
                case "tvg-logo": item.setTvgLogo(value); break;
                case "group-title":
                case "group": item.setGroup(value); break;
                case "logo": item.setLogo(value); break;
                default: item.getExtraAttributes().put(key, value); break;
            }
        }
    }

    /**
     * Both prefixes are 8 characters long, so substring(8) keeps the rest. These lines come after
     * #EXTINF, so they override any group or logo taken from its attributes.
     */
    private static void parseExtendedAttributes(String line, M3UItem item) {
        if (line.startsWith("#EXTGRP:")) item.setGroup(line.substring(8).trim());
        else if (line.startsWith("#EXTIMG:")) item.setLogo(line.substring(8).trim());
    }

    // --- Método com retry/backoff e validação simples de tamanho ---
    public static List<M3UItem> parseFromUrl(Context context, String urlString) throws Exception {
        Context safeContext = resolveSafeContext(context);
        if (safeContext == null) {
            throw new Exception("Contexto inválido para parse M3U");
        }
        if (urlString == null || urlString.trim().isEmpty()) {
            throw new Exception("URL M3U inválida ou vazia");
        }
        String trimmedUrl = urlString.trim();
        if (!(trimmedUrl.startsWith("http://") || trimmedUrl.startsWith("https://"))) {
            throw new Exception("URL inválida - deve começar com http:// ou https://");
        }

        // The scope hash uses the trimmed URL, so the same URL with surrounding spaces maps to the
        // same cache file.
        boolean cacheEnabled = MigrationFlags.isM3uFileCacheEnabled(safeContext);
        String scopeHash = md5Hex(trimmedUrl);
        File cacheFile = cacheEnabled ? resolveCacheFile(safeContext, scopeHash) : null;

        // A fresh cache file skips the network entirely; an error while reading or parsing it
        // reaches the caller without a download attempt.
        if (cacheEnabled && isCacheValid(cacheFile)) {
            MigrationFlags.log("M3U cache hit: scope=" + scopeHash + " file=" + cacheFile.getName());
            try (FileInputStream cachedStream = new FileInputStream(cacheFile)) {
                return parseFromInputStream(cachedStream);
            }
        } else if (cacheEnabled) {
            MigrationFlags.log("M3U cache miss: scope=" + scopeHash);
        }

        // Attempts run from 0 to maxRetries, so up to 4 requests in total.
        final int maxRetries = 3;
        OkHttpClient client = NetworkModule.okHttpClientForLargePayloads(safeContext);
        Exception lastException = null;

        // Two delays can add up: a 503 on attempt 0 without Retry-After sleeps 2 s in the status
        // branch, then attempt 1 sleeps another 2 s before sending, about 4 s in all.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                if (attempt > 0) {
                    long waitTime = (1L << (attempt - 1)) * 2000L; // 2s,4s,8s
                    Thread.sleep(waitTime);
                }

                String userAgent = resolveUserAgent(safeContext);

                Request request = new Request.Builder()
                    .url(trimmedUrl)
                    .get()
                    .header("User-Agent", userAgent)
                    .build();

                Response response = client.newCall(request).execute();
                int code = response.code();
                // Retryable CDN / origin errors
                if ((code == 429 || code == 503 || code == 520 || code == 521) && attempt < maxRetries) {
                    Log.w(TAG, "Erro " + code + " detectado na tentativa " + (attempt + 1) + ". Tentando novamente...");
                    // Retry-After is read only as whole seconds ("30" gives 30,000 ms); a date
                    // value fails parsing and falls back to 2 s shifted left by the attempt
                    // number. On the last attempt this branch is skipped and the status goes to
                    // the success check below.
                    String retryHeader = response.header("Retry-After");
                    long delay;
                    if (retryHeader != null) {
                        try { delay = Long.parseLong(retryHeader) * 1000L; } catch (NumberFormatException e2) {
                            delay = (1L << attempt) * 2000L; }
                    } else {
                        delay = (1L << attempt) * 2000L;
                    }
                    // The body is closed before sleeping so the connection is released while
                    // waiting.
                    if (response.body() != null) response.body().close();
                    // The exception thrown here is caught by the loop's generic handler, but the
                    // restored interrupt flag makes the next attempt's sleep throw
                    // InterruptedException at once, which ends the loop.
                    try { Thread.sleep(delay); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw new Exception("Interrompido durante retry de " + code, ie);}    
                    continue;
                }

                // This throw is caught by the loop's own handler, so any failing status, such as
                // 404, is also retried until the attempts run out.
                if (!response.isSuccessful()) {
                    if (response.body() != null) response.body().close();
                    throw new Exception("HTTP Error: " + code);
                }

                ResponseBody body = response.body();
                // An unknown length is -1 and passes this check; the byte counters in
                // writeStreamToFile and parseFromInputStream then enforce the 90MB limit.
                long contentLength = (body != null) ? body.contentLength() : -1;
                if (contentLength > 90L * 1024L * 1024L) {
                    Log.e(TAG, "❌ Content-Length muito grande para m3u: " + (contentLength / 1024L / 1024L) + "MB (limite: 90MB)");
                    if (body != null) body.close();
                    throw new Exception("Playlist muito grande para este dispositivo (limite: 90MB)");
                }

                try {
                    if (body == null) {
                        throw new Exception("Resposta sem corpo para playlist M3U");
                    }
                    // Quando cache está habilitado, salvamos em disco e parseamos a partir do arquivo.
                    if (cacheEnabled && cacheFile != null) {
                        // Writing consumes the network stream, so the result is parsed from the
                        // saved file instead.
                        writeStreamToFile(body.byteStream(), cacheFile);
                        MigrationFlags.log("M3U cache saved: scope=" + scopeHash + " size=" + cacheFile.length());
                        try (FileInputStream cachedStream = new FileInputStream(cacheFile)) {
                            return parseFromInputStream(cachedStream);
                        }
                    }

                    return parseFromInputStream(body.byteStream());
                } finally {
                    if (body != null) body.close();
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new Exception("Interrompido durante retry", ie);
            } catch (Exception e) {
                lastException = e;
                Log.w(TAG, "Erro na tentativa " + (attempt + 1) + ": " + e.getMessage());
                if (attempt == maxRetries) {
                    throw new Exception("Falha após " + (maxRetries + 1) + " tentativas: " + e.getMessage(), e);
                }
            }
        }

        if (lastException != null) {
            throw new Exception("Falha após todas as tentativas: " + lastException.getMessage(), lastException);
        }
        throw new Exception("Falha desconhecida ao baixar playlist M3U");
    }

    // Versão com autenticação Basic opcional (sem retry)
    public static List<M3UItem> parseFromUrl(Context context, String urlString, String username, String password) throws Exception {
        // Same checks and cache rules as the other overload, but a single request with no retry
        // and no log on a cache miss.
        Context safeContext = resolveSafeContext(context);
        if (safeContext == null) {
            throw new Exception("Contexto inválido para parse M3U");
        }
        if (urlString == null || urlString.trim().isEmpty()) {
            throw new Exception("URL M3U inválida ou vazia");
        }
        String trimmedUrl = urlString.trim();
        if (!(trimmedUrl.startsWith("http://") || trimmedUrl.startsWith("https://"))) {
            throw new Exception("URL inválida - deve começar com http:// ou https://");
        }

        OkHttpClient client = NetworkModule.okHttpClientForLargePayloads(safeContext);
        String userAgent = resolveUserAgent(safeContext);

        boolean cacheEnabled = MigrationFlags.isM3uFileCacheEnabled(safeContext);
        // The username is part of the scope, so different accounts on one URL use separate files;
        // a null username hashes as url + "|". The password is not part of the key.
        String scopeHash = md5Hex(trimmedUrl + "|" + (username != null ? username : ""));
        File cacheFile = cacheEnabled ? resolveCacheFile(safeContext, scopeHash) : null;

        if (cacheEnabled && isCacheValid(cacheFile)) {
            MigrationFlags.log("M3U cache hit(auth): scope=" + scopeHash + " file=" + cacheFile.getName());
            try (FileInputStream cachedStream = new FileInputStream(cacheFile)) {
                return parseFromInputStream(cachedStream);
            }
        }

        Request.Builder reqBuilder = new Request.Builder()
            .url(trimmedUrl)
            .get()
            .header("User-Agent", userAgent);

        // The header is sent only when both username and password are non-null; the value is
        // "Basic " plus base64 of "user:pass", with NO_WRAP keeping line breaks out of the header.
        if (username != null && password != null) {
            String credentials = username + ":" + password;
            String basic = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            reqBuilder.header("Authorization", basic);
        }

        Response response = client.newCall(reqBuilder.build()).execute();
        // Any non-2xx status fails immediately, including 429 and 503.
        if (!response.isSuccessful()) {
            if (response.body() != null) response.body().close();
            throw new Exception("HTTP Error: " + response.code());
        }

        ResponseBody body = response.body();
        long contentLength = (body != null) ? body.contentLength() : -1;
        if (contentLength > 90L * 1024L * 1024L) {
            Log.e(TAG, "❌ Content-Length muito grande para m3u: " + (contentLength / 1024L / 1024L) + "MB (limite: 90MB)");
            if (body != null) body.close();
            throw new Exception("Playlist muito grande para este dispositivo (limite: 90MB)");
        }

        try {
            if (body == null) {
                throw new Exception("Resposta sem corpo para playlist M3U");
            }
            if (cacheEnabled && cacheFile != null) {
                writeStreamToFile(body.byteStream(), cacheFile);
                MigrationFlags.log("M3U cache saved(auth): scope=" + scopeHash + " size=" + cacheFile.length());
                try (FileInputStream cachedStream = new FileInputStream(cacheFile)) {
                    return parseFromInputStream(cachedStream);
                }
            }

            return parseFromInputStream(body.byteStream());
        } finally {
            if (body != null) body.close();
        }
    }

    // --- Model ---
    public static class M3UItem {
        private String name;
        private String url;
        private String tvgId;
        private String tvgName;
        private String tvgLogo;
        private String group;
        private String logo;
        private int duration = -1; // -1 = Live/desconhecida
        /**
         * Holds EXTINF attributes with no dedicated field, keyed by their original spelling; the
         * getter returns this same map, which parseAttributes writes into.
         */
        private Map<String, String> extraAttributes = new HashMap<>();

        /**
         * Order of choice: tvg-logo, then logo (each skipped when empty), then an extra "logo"
         * entry; null when none is set.
         */
        public String getBestImage() {
            if (tvgLogo != null && !tvgLogo.isEmpty()) return tvgLogo;
            if (logo != null && !logo.isEmpty()) return logo;
            if (extraAttributes.containsKey("logo")) return extraAttributes.get("logo");
            return null;
        }
        /**
         * Only exactly -1 counts as live; durations of 0 or other negatives such as -2 are neither
         * live nor a movie.
         */
        public boolean isLiveTV() { return duration == -1; }
        public boolean isMovie() { return duration > 0 && !isSeries(); }
        /**
         * True when the lowercased name contains a code like "s01e05" (1–2 digits each), "season
         * 2", "temporada 3" or "episodio/episódio 4". Example: "Show S01E05" with duration 2400 is
         * a series, so isMovie returns false.
         */
        public boolean isSeries() {
            if (name == null) return false;
            String lowerName = name.toLowerCase();
            return lowerName.matches(".*(s\\d{1,2}e\\d{1,2}|season\\s*\\d+|temporada\\s*\\d+|epis[oó]dio\\s*\\d+).*");
        }
        public void setName(String name) { this.name = name; }
        public void setUrl(String url) { this.url = url; }
        public void setTvgId(String tvgId) { this.tvgId = tvgId; }
        public void setTvgName(String tvgName) { this.tvgName = tvgName; }
        public void setTvgLogo(String tvgLogo) { this.tvgLogo = tvgLogo; }
        public void setGroup(String group) { this.group = group; }
        public void setLogo(String logo) { this.logo = logo; }
        public void setDuration(int duration) { this.duration = duration; }
        public String getName() { return name; }
        public String getUrl() { return url; }
        public String getTvgId() { return tvgId; }
        public String getTvgName() { return tvgName; }
        public String getTvgLogo() { return tvgLogo; }
        public String getGroup() { return group; }
        public String getLogo() { return logo; }
        public int getDuration() { return duration; }
        public Map<String, String> getExtraAttributes() { return extraAttributes; }
    }
}
