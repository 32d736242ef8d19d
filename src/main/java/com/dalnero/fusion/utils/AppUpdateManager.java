/*
 * Checks a remote endpoint for a newer build of the installed package, then downloads that build
 * and hands it to the system installer. checkForUpdate sends a Volley GET with a fresh nonce and
 * unwraps the reply through PanelSecurity. It compares the remote version code, or the version
 * name when no code is given, with the installed one and reports an UpdateInfo through
 * CheckCallback. downloadAndInstall takes that UpdateInfo and, after an install-permission check,
 * downloads the APK on a background executor with OkHttp. It accepts the file only if its signing
 * certificates overlap the installed app's, then posts the install intent to the main thread.
 */
package com.dalnero.fusion.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalnero.fusion.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class AppUpdateManager {

    private static final String TAG = "AppUpdateManager";
    /**
     * A single thread runs downloads one at a time, so two calls never write the shared output
     * file at once.
     */
    private static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    private AppUpdateManager() {}

    /**
     * A disabled update also arrives through onResult, with hasUpdate false, rather than through
     * onError.
     */
    public interface CheckCallback {
        void onResult(@NonNull UpdateInfo info);
        void onError(@NonNull String message);
    }

    /**
     * onStarted fires before the download runs, so a caller can get onStarted and later onError.
     * On success nothing more is called once the installer activity opens.
     */
    public interface InstallCallback {
        void onStarted();
        void onError(@NonNull String message);
    }

    /**
     * A versionCode of 0 means the server sent none, and versionName decided hasUpdate.
     */
    public static final class UpdateInfo {
        public final boolean hasUpdate;
        public final boolean forceUpdate;
        public final String versionName;
        public final int versionCode;
        public final String changelog;
        public final String apkUrl;

        public UpdateInfo(boolean hasUpdate, boolean forceUpdate, String versionName, int versionCode, String changelog, String apkUrl) {
            this.hasUpdate = hasUpdate;
            this.forceUpdate = forceUpdate;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.changelog = changelog;
            this.apkUrl = apkUrl;
        }
    }

    /**
     * A null context is reported through the callback. Only the application context is passed on,
     * so the request and its lambdas keep no reference to the caller's context.
     */
    public static void checkForUpdate(@Nullable Context context, @Nullable CheckCallback callback) {
        if (context == null) {
            if (callback != null) callback.onError("Contexto inválido");
            return;
        }

        Context appContext = context.getApplicationContext();
        doCheckForUpdate(appContext, callback);
    }

    private static void doCheckForUpdate(@NonNull Context context, @Nullable CheckCallback callback) {
        // The separator added next depends on whether this URL already has a query. For example, a
        // URL ending in "?a=1" gets "&v=<millis>", and one without a query gets "?v=<millis>".
        String baseUrl = AppConfig.BASE_URL + AppConfig.ENDPOINT_APP_UPDATE;
        // Cache-busting query parameter
        String url = baseUrl + (baseUrl.contains("?") ? "&" : "?") + "v=" + System.currentTimeMillis();

        // One nonce is used twice: it is sent in the x-nonce header and passed to unwrapIfSigned
        // to check the reply, so both must see the same value.
        String updateNonce = PanelSecurity.newNonce();
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        // Any failure to unwrap or read the JSON falls into the catch below and is
                        // reported as a generic processing error.
                        JSONObject json = PanelSecurity.unwrapIfSigned(context, response, "appUpdate", updateNonce);
                        boolean success = json.optBoolean("success", false);
                        if (!success) {
                            String msg = json.optString("message", "Sem atualização disponível");
                            if (callback != null) callback.onError(msg);
                            return;
                        }

                        // A missing key counts as enabled, and only an explicit false disables.
                        // With {"update_enabled":false}, the server message is returned in the
                        // changelog field with hasUpdate false.
                        boolean updateEnabled = !json.has("update_enabled") || json.optBoolean("update_enabled", true);
                        if (!updateEnabled) {
                            UpdateInfo info = new UpdateInfo(false, false, "", 0, json.optString("message", ""), "");
                            if (callback != null) callback.onResult(info);
                            return;
                        }

                        String versionName = json.optString("version_name", "");
                        int versionCode = json.optInt("version_code", 0);
                        // When the server omits force_update, the update is treated as forced.
                        boolean forceUpdate = json.optBoolean("force_update", true);
                        String changelog = json.optString("changelog", "");
                        String apkUrl = json.optString("apk_url", "");

                        long installedCode = getInstalledVersionCode(context);
                        String installedName = getInstalledVersionName(context);

                        // Prefer the version code; fall back to comparing version names
                        boolean hasUpdate = false;
                        // Version code wins when positive. Server code 42 against installed 41
                        // gives true. With code 0 and name "1.10.0" against "1.9.3", the parts
                        // compare as 1=1 and then 10>9, so the result is true. If neither field is
                        // given, hasUpdate stays false.
                        if (versionCode > 0) {
                            hasUpdate = versionCode > installedCode;
                        } else if (versionName != null && !versionName.isEmpty()) {
                            hasUpdate = compareVersionNames(versionName, installedName) > 0;
                        }

                        UpdateInfo info = new UpdateInfo(hasUpdate, forceUpdate, versionName, versionCode, changelog, apkUrl);
                        if (callback != null) callback.onResult(info);
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar appUpdate", e);
                        if (callback != null) callback.onError("Falha ao processar resposta de atualização");
                    }
                },
                error -> {
                    String msg;
                    // The HTTP status is shown only when the server answered; otherwise Volley's
                    // message, or a fixed text, is used.
                    if (error.networkResponse != null) {
                        msg = "Falha ao consultar atualização (HTTP " + error.networkResponse.statusCode + ")";
                    } else {
                        msg = error.getMessage() != null ? error.getMessage() : "Falha ao consultar atualização";
                    }
                    if (callback != null) callback.onError(msg);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", updateNonce);
                headers.put("x-enc", "1");
                headers.put("x-device-id", DeviceUtils.getDeviceId(context));
                headers.put("Content-Type", "application/json");
                headers.put("Cache-Control", "no-cache, no-store, max-age=0");
                headers.put("Pragma", "no-cache");
                return headers;
            }
        };

        // Caching is off and the policy allows a 15000 ms timeout with zero retries, so a failure
        // is reported after one attempt.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyCacheManager.getRequestQueue(context).add(request);
    }

    /**
     * The checks run in order: arguments, then URL, then install permission. Each failure returns
     * early through onError without calling onStarted.
     */
    public static void downloadAndInstall(@Nullable Context context, @Nullable UpdateInfo info, @Nullable InstallCallback callback) {
        if (context == null || info == null) {
            if (callback != null) callback.onError("Dados de atualização inválidos");
            return;
        }

        if (info.apkUrl == null || info.apkUrl.trim().isEmpty()) {
            if (callback != null) callback.onError("URL do APK inválida");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager packageManager = context.getPackageManager();
            // On Android 8 and later, a missing permission opens this package's unknown-sources
            // settings and ends with onError. The caller must call again after the user grants it.
            if (!packageManager.canRequestPackageInstalls()) {
                try {
                    Intent openSettings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
                    openSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(openSettings);
                    if (callback != null) callback.onError("Permita 'Instalar apps desconhecidos' e tente novamente");
                } catch (ActivityNotFoundException e) {
                    if (callback != null) callback.onError("Não foi possível abrir as configurações de instalação");
                }
                return;
            }
        }

        if (callback != null) callback.onStarted();

        Context appContext = context.getApplicationContext();
        DOWNLOAD_EXECUTOR.execute(() -> {
            // Results from the worker thread are posted through this main-looper handler, so
            // install and error callbacks run on the main thread.
            Handler main = new Handler(Looper.getMainLooper());
            File outFile = null;
            try {
                // Uses internal app files storage, which other apps cannot write. The FileProvider
                // authority must expose this directory.
                File updatesDir = new File(appContext.getFilesDir(), "updates");
                // The name is fixed and the stream below opens with append false, so each download
                // replaces the previous file.
                outFile = new File(updatesDir, "imperio_play_update.apk");

                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    boolean ok = parent.mkdirs();
                    // mkdirs can return false when the directory appeared meanwhile, so existence
                    // is checked again before failing.
                    if (!ok && !parent.exists()) {
                        throw new IllegalStateException("Falha ao criar pasta de atualização");
                    }
                }

                // A new client with default settings is built for each download.
                OkHttpClient client = new OkHttpClient.Builder().build();
                Request req = new Request.Builder().url(info.apkUrl).get().build();

                try (Response resp = client.newCall(req).execute()) {
                    // A non-success status or missing body throws. The try-with-resources closes
                    // the response on every path.
                    if (!resp.isSuccessful() || resp.body() == null) {
                        throw new IllegalStateException("Falha no download (HTTP " + resp.code() + ")");
                    }

                    try (InputStream in = resp.body().byteStream();
                         FileOutputStream fos = new FileOutputStream(outFile, false)) {
                        byte[] buf = new byte[8192];
                        int read;
                        // The body is copied in 8 KB chunks until read returns -1.
                        while ((read = in.read(buf)) != -1) {
                            fos.write(buf, 0, read);
                        }
                        fos.flush();
                    }
                }

                // The check runs only after the file is fully written. On a mismatch the file is
                // deleted, so it cannot be installed later.
                if (!hasMatchingSignature(appContext, outFile)) {
                    //noinspection ResultOfMethodCallIgnored
                    outFile.delete();
                    throw new IllegalStateException("Assinatura do APK não corresponde ao app instalado");
                }

                // The lambda needs an effectively final variable, and outFile is assigned twice,
                // so it cannot be captured directly.
                File finalOutFile = outFile;
                main.post(() -> startInstallIntent(appContext, finalOutFile, callback));
            } catch (Exception e) {
                Log.e(TAG, "Erro ao baixar APK", e);
                main.post(() -> {
                    if (callback != null) callback.onError("Falha ao baixar APK: " + e.getMessage());
                });
            }
        });
    }

    private static void startInstallIntent(@NonNull Context context, @NonNull File apkFile, @Nullable InstallCallback callback) {
        try {
            // getUriForFile throws if the file lies outside the provider's configured paths. That
            // exception is caught below and reported through the callback.
            Uri uri = FileProvider.getUriForFile(context, AppPackageCompat.fileProviderAuthority(context), apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the content URI of the private file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao iniciar instalação", e);
            if (callback != null) callback.onError("Falha ao iniciar instalação: " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean hasMatchingSignature(@NonNull Context ctx, @NonNull File apkFile) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // On API 28 and later the signing-certificate flag fills signingInfo; older levels
            // fill the signatures array. collectSignatures reads the matching field.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), flags);
            // getPackageArchiveInfo returns null for a file it cannot parse, which the next line
            // treats as a mismatch.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
            if (installed == null || archive == null) return false;
            Set<Signature> installedSigs = collectSignatures(installed);
            Set<Signature> archiveSigs = collectSignatures(archive);
            if (installedSigs.isEmpty() || archiveSigs.isEmpty()) return false;
            for (Signature s : installedSigs) {
                if (archiveSigs.contains(s)) return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao verificar assinatura do APK", e);
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private static Set<Signature> collectSignatures(@NonNull PackageInfo info) {
        Set<Signature> out = new HashSet<>();
        Signature[] sigs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo si = info.signingInfo;
            if (si == null) return out;
            // With several signers, the current content signers are used. With one signer, its
            // certificate history is used, so a match with any certificate in either lineage
            // counts.
            sigs = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
        } else {
            sigs = info.signatures;
        }
        // A null array leaves the set empty, which the caller treats as no match.
        if (sigs != null) Collections.addAll(out, sigs);
        return out;
    }

    /**
     * Any failure returns 0, so any positive server code then counts as newer.
     */
    private static long getInstalledVersionCode(Context ctx) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pInfo.getLongVersionCode();
            }
            //noinspection deprecation
            return pInfo.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Returns an empty string when the name is null or the lookup fails, never null.
     */
    public static String getInstalledVersionName(Context ctx) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String name = pInfo.versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Compares dot-separated parts numerically and treats missing parts as 0, so "1.2" equals
     * "1.2.0". Null is treated as empty.
     */
    private static int compareVersionNames(String v1, String v2) {
        String a = v1 == null ? "" : v1;
        String b = v2 == null ? "" : v2;
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int na = i < pa.length ? safeParseInt(pa[i]) : 0;
            int nb = i < pb.length ? safeParseInt(pb[i]) : 0;
            if (na != nb) return Integer.compare(na, nb);
        }
        return 0;
    }

    /**
     * Non-digits are stripped, so "0b3" gives 3 and "beta" gives 0. A value too large for int,
     * such as "99999999999", throws inside and also gives 0.
     */
    private static int safeParseInt(String s) {
        try {
            String digits = s == null ? "" : s.replaceAll("[^0-9]", "");
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (Exception ignored) {
            return 0;
        }
    }
}
