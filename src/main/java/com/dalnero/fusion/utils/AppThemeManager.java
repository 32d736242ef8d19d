/*
 * Keeps the theme's logo and background URLs in the "AppPrefs" SharedPreferences, downloads each
 * image into a version-named file under the app cache directory, and reports theme changes to a
 * single listener. updateThemeUrls is the entry point. It cleans the input, rejects older versions
 * and commits the preferences synchronously. It then deletes cache files for any URL that was
 * cleared, queues downloads on one background thread, and calls the listener after the last
 * download finishes. Every cache path is built from the version stored at the moment of the call,
 * so the getters and glideCacheKey always follow whatever version the preferences hold.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Gerencia a URL dos recursos visuais do tema da aplicação (logo e papel de fundo)
// Armazena as URLs localmente e fornece acesso para o app
public class AppThemeManager {

    /**
     * Preference keys. An absent or zero version means no versioned theme, so the unversioned
     * legacy file names are used instead.
     */
    private static final String PREF_LOGO_URL = "app_theme_logo_url";
    private static final String PREF_BACKGROUND_URL = "app_theme_background_url";
    private static final String PREF_THEME_VERSION = "app_theme_version";

    private static final String TAG = "AppThemeManager";

    // Notificado quando as URLs do tema são atualizadas
    public interface ThemeUpdateListener {
        void onThemeUrlsUpdated(String logoUrl, String backgroundUrl);
    }

    /**
     * Created lazily by getInstance, so the context passed on the first call decides which
     * application context and preferences file every later caller shares.
     */
    private static AppThemeManager instance;
    private SharedPreferences prefs;
    private Context context;
    /**
     * Only one listener is kept. It runs on the caller's thread when nothing needs downloading,
     * and on the main thread after downloads finish.
     */
    private ThemeUpdateListener themeUpdateListener;

    // Cache em arquivo (interno + naming por versão)
    private static final String THEME_CACHE_DIR = "theme/logoapps";
    /**
     * Files live in cacheDir/theme/logoapps. With version 7 they are logo_7.png and
     * background_7.png; with version 0 they are logo.png and background.png.
     */
    private static final String THEME_CACHE_EXT = ".png";
    private static final String THEME_LOGO_PREFIX = "logo_";
    private static final String THEME_BG_PREFIX = "background_";
    private static final String THEME_LOGO_FILE_LEGACY = "logo.png";
    private static final String THEME_BG_FILE_LEGACY = "background.png";

    // Worker para prefetch
    private final ExecutorService themeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds the application context rather than the given one, so the singleton does not keep an
     * Activity alive.
     */
    private AppThemeManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances; later contexts are
     * ignored.
     */
    public static synchronized AppThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppThemeManager(context);
        }
        return instance;
    }

    /**
     * The directory is not created here; ensureParentDir creates it just before a file is written.
     */
    private File getThemeCacheDir() {
        return new File(context.getCacheDir(), THEME_CACHE_DIR);
    }

    /**
     * Returns 0 when the key is absent or getLong throws, for example when the key holds a value
     * of another type.
     */
    public long getCurrentThemeVersion() {
        try {
            return prefs.getLong(PREF_THEME_VERSION, 0L);
        } catch (Exception ignore) {
            return 0L;
        }
    }

    /**
     * Returns the path whether or not the file exists, because it also serves as the download
     * destination.
     */
    public File getCachedLogoFile() {
        long v = getCurrentThemeVersion();
        File dir = getThemeCacheDir();
        if (v > 0L) return new File(dir, THEME_LOGO_PREFIX + v + THEME_CACHE_EXT);
        return new File(dir, THEME_LOGO_FILE_LEGACY);
    }

    public File getCachedBackgroundFile() {
        long v = getCurrentThemeVersion();
        File dir = getThemeCacheDir();
        if (v > 0L) return new File(dir, THEME_BG_PREFIX + v + THEME_CACHE_EXT);
        return new File(dir, THEME_BG_FILE_LEGACY);
    }

    /**
     * Entrega o arquivo de logo cacheado da versão atual, se existir.
     * Com versão definida usa o arquivo versionado; sem versão usa o arquivo legacy.
     * Retorna null se não houver URL de logo ou se o arquivo não existir.
     */
    public File getBestCachedLogoFile() {
        // With no logo URL stored this returns null even if a file is still on disk, so a cleared
        // logo is never served from cache.
        String url = getLogoUrl();
        if (url == null) return null;

        long v = getCurrentThemeVersion();
        File dir = getThemeCacheDir();

        if (v > 0L) {
            File f = new File(dir, THEME_LOGO_PREFIX + v + THEME_CACHE_EXT);
            return f.exists() ? f : null;
        }

        File f = new File(dir, THEME_LOGO_FILE_LEGACY);
        return f.exists() ? f : null;
    }

    /**
     * Mirrors getBestCachedLogoFile for the background: null without a stored background URL or
     * when the file for the current version is absent.
     */
    public File getBestCachedBackgroundFile() {
        String url = getBackgroundUrl();
        if (url == null) return null;

        long v = getCurrentThemeVersion();
        File dir = getThemeCacheDir();

        if (v > 0L) {
            File f = new File(dir, THEME_BG_PREFIX + v + THEME_CACHE_EXT);
            return f.exists() ? f : null;
        }

        File f = new File(dir, THEME_BG_FILE_LEGACY);
        return f.exists() ? f : null;
    }

    /**
     * Deletes every prefix*.png file except the one for keepVersion. With prefix logo_ and
     * keepVersion 5, logo_5.png stays and logo_4.png goes. logo.png does not start with logo_, and
     * logo_5.png.tmp does not end in .png, so both survive. A keepVersion of 0 deletes every
     * versioned file.
     */
    private void cleanupOldVersionedFiles(String prefix, long keepVersion) {
        try {
            File dir = getThemeCacheDir();
            File[] children = dir.listFiles();
            // listFiles gives null when the directory does not exist yet, meaning there is nothing
            // to clean.
            if (children == null) return;
            String keepName = prefix + keepVersion + THEME_CACHE_EXT;
            for (File f : children) {
                if (f == null) continue;
                String n = f.getName();
                if (!n.startsWith(prefix) || !n.endsWith(THEME_CACHE_EXT)) continue;
                if (keepVersion > 0L && n.equals(keepName)) continue;
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Exception ignore) {
        }
    }

    private void clearAllThemeCacheFiles() {
        try {
            File dir = getThemeCacheDir();
            File[] children = dir.listFiles();
            if (children == null) return;
            for (File f : children) {
                if (f == null) continue;
                String n = f.getName();
                if (n.equals(THEME_LOGO_FILE_LEGACY)
                        || n.equals(THEME_BG_FILE_LEGACY)
                        || n.startsWith(THEME_LOGO_PREFIX)
                        || n.startsWith(THEME_BG_PREFIX)) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * A prefix match also catches in-flight or leftover logo_N.png.tmp files, so a cleared logo
     * leaves no partial downloads behind.
     */
    private void clearLogoCacheFiles() {
        try {
            File dir = getThemeCacheDir();
            File[] children = dir.listFiles();
            if (children == null) return;
            for (File f : children) {
                if (f == null) continue;
                String n = f.getName();
                if (n.equals(THEME_LOGO_FILE_LEGACY) || n.startsWith(THEME_LOGO_PREFIX)) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Same rules as clearLogoCacheFiles, applied to background.png and every background_ file,
     * including .tmp leftovers.
     */
    private void clearBackgroundCacheFiles() {
        try {
            File dir = getThemeCacheDir();
            File[] children = dir.listFiles();
            if (children == null) return;
            for (File f : children) {
                if (f == null) continue;
                String n = f.getName();
                if (n.equals(THEME_BG_FILE_LEGACY) || n.startsWith(THEME_BG_PREFIX)) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Failures are ignored here; if the directory cannot be made, the later FileOutputStream
     * throws and the caller's catch handles it.
     */
    private void ensureParentDir(File out) {
        try {
            File parent = out.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Overwrites dst because append is false. Exceptions propagate, so inside the download job a
     * failed copy is logged as a failed cache.
     */
    private void copyFile(File src, File dst) throws Exception {
        ensureParentDir(dst);
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst, false)) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) {
                out.write(buf, 0, r);
            }
            out.flush();
        }
    }

    /**
     * Cacheia (download) uma imagem remota para um arquivo local usando HttpURLConnection.
     * - Grava em arquivo temporário e renomeia ao final.
     * - Se a versão mudar durante o download, descarta.
     */
    private void prefetchToCacheFile(String url, File dest, long expectedThemeVersion) {
        prefetchToCacheFile(url, dest, expectedThemeVersion, null);
    }

    /**
     * A null or blank URL deletes dest right away and runs onDone on the caller's thread.
     * Otherwise the work is queued on the single-thread executor, so downloads run one at a time
     * in submission order. onDone is posted from finally, so it fires after success, failure or
     * either early version return alike.
     */
    private void prefetchToCacheFile(String url, File dest, long expectedThemeVersion, Runnable onDone) {
        if (url == null || url.trim().isEmpty()) {
            try {
                if (dest != null && dest.exists()) dest.delete();
            } catch (Exception ignore) {
            }
            if (onDone != null) onDone.run();
            return;
        }

        themeExecutor.execute(() -> {
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                // Skips the network when the stored version has moved on. With expected 5 and
                // stored 6 the job returns, and onDone still runs. An expected or stored version
                // of 0 disables the check.
                if (expectedThemeVersion > 0L) {
                    long now = getCurrentThemeVersion();
                    if (now > 0L && now != expectedThemeVersion) {
                        Log.w(TAG, "⚠️ Prefetch cancelado (versão mudou): esperado=" + expectedThemeVersion + " atual=" + now);
                        return;
                    }
                }

                ensureParentDir(dest);

                // The body goes to dest plus ".tmp", so a partial download never replaces the file
                // that readers see.
                File tmp = new File(dest.getAbsolutePath() + ".tmp");

                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);

                // These headers, together with setUseCaches(false), ask intermediaries and the
                // local HTTP cache for a fresh copy instead of a stored response.
                conn.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
                conn.setRequestProperty("Pragma", "no-cache");
                conn.setRequestProperty("User-Agent", "THEME_CLIENT/1.0");

                int code = conn.getResponseCode();
                // Any non-2xx status is thrown, and the catch below logs it. dest is untouched
                // because it is only deleted after a complete download.
                if (code < 200 || code >= 300) {
                    throw new RuntimeException("HTTP " + code);
                }

                in = conn.getInputStream();
                out = new FileOutputStream(tmp, false);

                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                }
                out.flush();

                // Streams are closed before the rename so the tmp file is fully written and
                // released. The finally block repeats these closes inside its own guards.
                try { if (in != null) in.close(); } catch (Exception ignore) {}
                try { if (out != null) out.close(); } catch (Exception ignore) {}
                try { if (conn != null) conn.disconnect(); } catch (Exception ignore) {}

                // The version is checked again because it may have been bumped while the bytes
                // were downloading; the finished tmp is then thrown away instead of installed.
                if (expectedThemeVersion > 0L) {
                    long now = getCurrentThemeVersion();
                    if (now > 0L && now != expectedThemeVersion) {
                        //noinspection ResultOfMethodCallIgnored
                        tmp.delete();
                        Log.w(TAG, "⚠️ Prefetch descartado (versão mudou no fim): esperado=" + expectedThemeVersion + " atual=" + now);
                        return;
                    }
                }

                // Atomic-ish swap
                if (dest.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dest.delete();
                }

                // Between the delete above and this rename, dest is briefly missing, and
                // getBestCached* returns null during that window. If renameTo fails, the bytes are
                // copied instead.
                boolean ok = tmp.renameTo(dest);
                if (!ok) {
                    // fallback: copy
                    copyFile(tmp, dest);
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }

                // dest.length() reports the size of the installed file, whether it arrived by
                // rename or by copy.
                Log.i(TAG, "✅ Tema cacheado: " + dest.getName() + " bytes=" + dest.length());

            } catch (Exception e) {
                // Network, HTTP or file errors end up here. The previously cached dest stays in
                // place, and the listener is still notified through onDone.
                Log.w(TAG, "⚠️ Falha ao cachear tema em arquivo: " + e.getMessage());
            } finally {
                try { if (in != null) in.close(); } catch (Exception ignore) {}
                try { if (out != null) out.close(); } catch (Exception ignore) {}
                try { if (conn != null) conn.disconnect(); } catch (Exception ignore) {}

                // entrega callback na main
                if (onDone != null) {
                    try {
                        // Posting to the main looper makes listener callbacks and the pending
                        // counter updates in updateThemeUrls run on the main thread.
                        new Handler(Looper.getMainLooper()).post(onDone);
                    } catch (Exception ignore) {
                        // fallback: executa na thread atual
                        onDone.run();
                    }
                }
            }
        });
    }

    /**
     * Version 0 keeps whatever version is already stored and uses the legacy-or-current file
     * names.
     */
    public void updateThemeUrls(String logoUrl, String backgroundUrl, boolean forceUpdate) {
        updateThemeUrls(logoUrl, backgroundUrl, 0L, forceUpdate);
    }

    /**
     * Atualiza URLs do tema.
     * - Se URL for nula/vazia, limpa e cai no fallback local.
     * - Cacheia em arquivo interno (atualiza por versão).
     * - Notifica o listener quando algo mudou ou quando forceUpdate é verdadeiro.
     */
    public void updateThemeUrls(String logoUrl, String backgroundUrl, long themeVersion, boolean forceUpdate) {
        try {
            // sanitizeUrl maps null, blank, "null" and "undefined" to null, so any of them clears
            // that image.
            String logoClean = sanitizeUrl(logoUrl);
            String bgClean = sanitizeUrl(backgroundUrl);

            SharedPreferences.Editor editor = prefs.edit();
            boolean logoChanged = false;
            boolean bgChanged = false;
            boolean versionChanged = false;

            // effectiveVersion starts as the stored version, so an unversioned call keeps the
            // current file names.
            long prev = getCurrentThemeVersion();
            long effectiveVersion = prev;

            // With 5 stored: 4 logs and returns without writing anything, including URL changes; 5
            // changes nothing; 6 is staged and marks versionChanged.
            if (themeVersion > 0L) {
                if (prev > 0L && themeVersion < prev) {
                    Log.w(TAG, "⚠️ Ignorando theme_version antigo: " + themeVersion + " (atual: " + prev + ")");
                    return;
                }
                if (prev != themeVersion) {
                    editor.putLong(PREF_THEME_VERSION, themeVersion);
                    versionChanged = true;
                }
                effectiveVersion = themeVersion;
            }

            // A URL counts as changed only when it differs from the stored one; resending the same
            // URL sets no flag.
            if (logoClean != null && !logoClean.isEmpty()) {
                if (!logoClean.equals(prefs.getString(PREF_LOGO_URL, null))) {
                    editor.putString(PREF_LOGO_URL, logoClean);
                    logoChanged = true;
                }
            } else {
                if (prefs.contains(PREF_LOGO_URL)) {
                    editor.remove(PREF_LOGO_URL);
                    logoChanged = true;
                }
                // Normalized to null so every later check only needs to test for null.
                logoClean = null;
            }

            if (bgClean != null && !bgClean.isEmpty()) {
                if (!bgClean.equals(prefs.getString(PREF_BACKGROUND_URL, null))) {
                    editor.putString(PREF_BACKGROUND_URL, bgClean);
                    bgChanged = true;
                }
            } else {
                if (prefs.contains(PREF_BACKGROUND_URL)) {
                    editor.remove(PREF_BACKGROUND_URL);
                    bgChanged = true;
                }
                bgClean = null;
            }

            // commit síncrono: o listener pode ser chamado logo em seguida
            editor.commit();

            // Runs after the commit, so getBestCached* already returns null before the files
            // disappear.
            if (logoClean == null) clearLogoCacheFiles();
            if (bgClean == null) clearBackgroundCacheFiles();

            // This is the only path that calls the listener with two nulls. It returns before any
            // download or cleanup, and notifyUi never reports both as null.
            if (logoClean == null && bgClean == null) {
                if (logoChanged || bgChanged || forceUpdate) {
                    if (themeUpdateListener != null) {
                        themeUpdateListener.onThemeUrlsUpdated(null, null);
                    }
                }
                return;
            }

            // -------- Cache em arquivo --------
            File logoFile = getCachedLogoFile();
            // Paths are taken after the commit, so they carry the new version: with version 6
            // these are logo_6.png and background_6.png.
            File bgFile = getCachedBackgroundFile();

            // A download is needed when forced, when the URL changed, when the version rose, or
            // when the file is missing, for example after the cache was cleared.
            boolean shouldPrefetchLogo = (logoClean != null && !logoClean.isEmpty())
                    && (forceUpdate || logoChanged || versionChanged || !logoFile.exists());
            boolean shouldPrefetchBg = (bgClean != null && !bgClean.isEmpty())
                    && (forceUpdate || bgChanged || versionChanged || !bgFile.exists());

            // A version bump alone is enough to notify, even when both URLs are unchanged.
            final boolean notify = logoChanged || bgChanged || forceUpdate || versionChanged;

            // O callback da UI espera o(s) download(s) terminarem.
            final int[] pending = new int[]{0};
            // Counts the downloads to wait for. Each done callback decrements the counter on the
            // main thread, and the one that reaches 0 runs notifyUi. With both images: 2, then 1,
            // then 0, then notify.
            if (shouldPrefetchLogo) pending[0]++;
            if (shouldPrefetchBg) pending[0]++;

            final String finalLogoClean = logoClean;
            final String finalBgClean = bgClean;

            // The listener is read when this runs, so a listener set or removed during the
            // downloads is the one that counts.
            Runnable notifyUi = () -> {
                if (!notify || themeUpdateListener == null) return;
                if ((finalLogoClean != null && !finalLogoClean.isEmpty())
                        || (finalBgClean != null && !finalBgClean.isEmpty())) {
                    themeUpdateListener.onThemeUrlsUpdated(finalLogoClean, finalBgClean);
                }
            };

            // With nothing to download, the listener is called synchronously on the caller's
            // thread, before this method returns.
            if (pending[0] == 0) {
                // Nada novo pra baixar; notifica já
                if (notify) notifyUi.run();
            } else {
                if (shouldPrefetchLogo) {
                    // Appends tv=version: a URL ending in logo.png with version 6 becomes
                    // logo.png?tv=6, and one with a query gets &tv=6. With version 0 the current
                    // milliseconds are used, so each call requests a new URL.
                    String safeLogoUrl = withCacheBuster(logoClean, effectiveVersion > 0 ? effectiveVersion : System.currentTimeMillis());
                    Runnable done = () -> {
                        pending[0]--;
                        if (pending[0] <= 0) notifyUi.run();
                    };
                    // Passing effectiveVersion lets the worker drop this download if a newer
                    // version is committed meanwhile; 0 turns those checks off.
                    prefetchToCacheFile(safeLogoUrl, logoFile, effectiveVersion, done);
                }
                if (shouldPrefetchBg) {
                    String safeBgUrl = withCacheBuster(bgClean, effectiveVersion > 0 ? effectiveVersion : System.currentTimeMillis());
                    Runnable done = () -> {
                        pending[0]--;
                        if (pending[0] <= 0) notifyUi.run();
                    };
                    prefetchToCacheFile(safeBgUrl, bgFile, effectiveVersion, done);
                }
            }

            // Runs right after queuing, on the caller's thread. Only files of the current version
            // survive, and legacy files are dropped because versioned names now take over.
            if (effectiveVersion > 0L) {
                cleanupOldVersionedFiles(THEME_LOGO_PREFIX, effectiveVersion);
                cleanupOldVersionedFiles(THEME_BG_PREFIX, effectiveVersion);
                // apaga legacy (não atualiza por versão)
                File legacyLogo = new File(getThemeCacheDir(), THEME_LOGO_FILE_LEGACY);
                File legacyBg = new File(getThemeCacheDir(), THEME_BG_FILE_LEGACY);
                if (legacyLogo.exists()) //noinspection ResultOfMethodCallIgnored
                    legacyLogo.delete();
                if (legacyBg.exists()) //noinspection ResultOfMethodCallIgnored
                    legacyBg.delete();
            }

        } catch (Exception e) {
            Log.e(TAG, "Erro ao atualizar URLs de tema", e);
        }
    }

    /**
     * "  https... " is returned trimmed, while " NULL " or "undefined" returns null.
     */
    private static String sanitizeUrl(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;
        if ("null".equalsIgnoreCase(t) || "undefined".equalsIgnoreCase(t)) return null;
        return t;
    }

    /**
     * Uses "&" when the URL already has a "?", otherwise "?". Null or empty input is returned
     * unchanged.
     */
    private static String withCacheBuster(String url, long version) {
        if (url == null || url.isEmpty()) return url;
        long v = version > 0 ? version : System.currentTimeMillis();
        String sep = url.contains("?") ? "&" : "?";
        return url + sep + "tv=" + v;
    }

    // Atualiza sem versão e sem forçar.
    public void updateThemeUrls(String logoUrl, String backgroundUrl) {
        updateThemeUrls(logoUrl, backgroundUrl, false);
    }

    /**
     * Chave estável para Glide baseada em versão + metadados do arquivo cacheado.
     * Só muda quando o arquivo realmente muda.
     */
    public String glideCacheKey() {
        // Each signature is lastModified plus length, or 0 when there is no file. Version 6 with a
        // logo modified at 1000 and 2048 bytes and no background gives "theme_v6_l3048_b0".
        // Installing a download changes the key.
        long v = getCurrentThemeVersion();
        File logo = getBestCachedLogoFile();
        File bg = getBestCachedBackgroundFile();
        long logoSig = (logo != null && logo.exists())
                ? (logo.lastModified() + logo.length())
                : 0L;
        long bgSig = (bg != null && bg.exists())
                ? (bg.lastModified() + bg.length())
                : 0L;
        return "theme_v" + v + "_l" + logoSig + "_b" + bgSig;
    }

    // Recupera a URL armazenada do logo ou null se nao existir.
    public String getLogoUrl() {
        // An empty stored string counts as no URL. Read errors such as a non-string value are
        // logged and return null.
        try {
            String url = prefs.getString(PREF_LOGO_URL, null);
            return (url != null && !url.isEmpty()) ? url : null;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao buscar URL do logo", e);
            return null;
        }
    }

    // Recupera a URL armazenada do papel de fundo ou null se nao existir.
    public String getBackgroundUrl() {
        try {
            String url = prefs.getString(PREF_BACKGROUND_URL, null);
            return (url != null && !url.isEmpty()) ? url : null;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao buscar URL do fundo", e);
            return null;
        }
    }

    // Verifica se existe um logo personalizado configurado.
    public boolean hasCustomLogo() {
        // Depends only on the stored URL, not on whether the image has been downloaded yet.
        return getLogoUrl() != null;
    }

    // Verifica se existe um papel de fundo personalizado configurado.
    public boolean hasCustomBackground() {
        return getBackgroundUrl() != null;
    }

    /**
     * Replaces any earlier listener; passing null stops every notification, including ones from
     * downloads already queued.
     */
    public void setThemeUpdateListener(ThemeUpdateListener listener) {
        this.themeUpdateListener = listener;
    }
}
