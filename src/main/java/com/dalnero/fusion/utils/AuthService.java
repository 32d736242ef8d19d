/*
 * Talks to the authentication panel by sending form-encoded POST requests through Volley. It lists
 * DNS entries, logs in, verifies tokens, registers connections and devices, looks up accounts
 * bound to the device, requests an automatic trial and resolves an account from Xtream
 * credentials. Each call builds its URL with getBaseUrl, sends a fresh nonce in its headers, and
 * passes the parsed JSON through PanelSecurity.unwrapIfSigned with that nonce before it reads
 * "success". The choice between HTTPS and HTTP is shared state, kept in a SharedPreferences flag
 * and in AppConfig.USE_HTTP_FALLBACK. A qualifying HTTPS failure sets the flag and reissues the
 * call, the next getBaseUrl consumes the flag, and an HTTPS success clears it. Device identifiers
 * go into the parameters and headers of every request.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalnero.fusion.AppConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serviço de comunicação com o painel central de autenticação
 */
public class AuthService {
    private static final String TAG = "AuthService";
    /**
     * SharedPreferences file that holds only the one-shot "prefer HTTP" flag, kept apart from the
     * "AppPrefs" file the rest of the class reads.
     */
    private static final String PREFS_TRANSPORT = "AuthTransportPrefs";
    private static final String PREF_HTTP_PREFERRED = "http_preferred";
    /**
     * The application context is kept, not the caller's, so a queued request whose callback runs
     * after an Activity is gone does not hold that Activity.
     */
    private Context context;
    /**
     * All requests from this instance go to this queue, which is obtained once in the constructor
     * and is never replaced.
     */
    private RequestQueue requestQueue;
    
    /**
     * Result of login and token verification. On success it carries a token and the DNS URL the
     * panel returned, and onError carries a user-facing message.
     */
    public interface AuthCallback {
        void onSuccess(String token, String dnsUrl);
        void onError(String error);
    }
    
    /**
     * Result of listing DNS entries. The list may be empty when the panel answers success without
     * entries.
     */
    public interface DNSListCallback {
        void onSuccess(List<DNSItem> dnsList);
        void onError(String error);
    }
    
    /**
     * Auto-trial result split three ways: a new trial was granted, the device already used its
     * trial, or any other failure.
     */
    public interface AutoTrialCallback {
        void onSuccess(String message);
        void onError(String error);
        void onAlreadyUsed(String message);
    }
    
    /**
     * Classe representando um item de DNS disponível
     */
    public static class DNSItem {
        /**
         * Panel id of the entry. It is 0 when the JSON item has no "id".
         */
        private int id;
        private String name;
        /**
         * Base URL of the DNS entry as the panel sent it. It is an empty string when "dns_url" is
         * missing.
         */
        private String dnsUrl;
        
        public int getId() { return id; }
        public String getName() { return name; }
        public String getDnsUrl() { return dnsUrl; }
        
        public void setId(int id) { this.id = id; }
        public void setName(String name) { this.name = name; }
        public void setDnsUrl(String dnsUrl) { this.dnsUrl = dnsUrl; }
    }
    
    /**
     * Builds the service around the application context and the queue that VolleyCacheManager
     * hands out for that context. The service can then be used for any number of calls.
     */
    public AuthService(Context context) {
        this.context = context.getApplicationContext();
        this.requestQueue = VolleyCacheManager.getRequestQueue(this.context);
    }

    /**
     * Turns off Volley's response cache for one request, so a panel reply is neither stored nor
     * served again from the cache. A null request is ignored.
     */
    private <T> void applyNoCachePolicy(Request<T> request) {
        if (request == null) {
            return;
        }
        request.setShouldCache(false);
    }
    
    /**
     * Obtém a URL base do servidor (HTTPS por padrão, HTTP como fallback)
     */
    private String getBaseUrl() {
        // Reading the flag consumes it. When it is set, it is cleared at once, both in prefs and
        // in AppConfig.USE_HTTP_FALLBACK, so only the next single request goes over HTTP. A
        // fallback retry therefore uses HTTP once, and later calls try HTTPS again.
        boolean preferHttp = isHttpPreferred();
        if (preferHttp) {
            setHttpPreferred(false);
        }
        // HTTP is chosen when the static fallback flag is still true or when this read consumed a
        // stored preference. In the second case the static flag was just reset, so preferHttp
        // alone decides. Any other case uses BASE_URL.
        String base = (AppConfig.USE_HTTP_FALLBACK || preferHttp) 
                ? AppConfig.BASE_URL_HTTP 
                : AppConfig.BASE_URL;
        if (base == null) return null;
        String trimmed = base.trim();
        if (trimmed.isEmpty()) return null;
        // Only an absolute http or https base is accepted, after trimming. A null, blank or
        // scheme-less value returns null, which each caller turns into a "not configured" error or
        // a skipped call. Callers append the endpoint name directly, with no separator added.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        return null;
    }

    /**
     * Any failure while reading preferences counts as "not preferred", so the request falls back
     * to HTTPS.
     */
    private boolean isHttpPreferred() {
        try {
            return context.getSharedPreferences(PREFS_TRANSPORT, Context.MODE_PRIVATE)
                    .getBoolean(PREF_HTTP_PREFERRED, false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Updates the persisted flag and the static AppConfig.USE_HTTP_FALLBACK together. The static
     * assignment runs only if the prefs edit did not throw. apply() makes the new value visible to
     * later reads at once and writes it to disk in the background.
     */
    private void setHttpPreferred(boolean preferred) {
        try {
            context.getSharedPreferences(PREFS_TRANSPORT, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(PREF_HTTP_PREFERRED, preferred)
                    .apply();
            AppConfig.USE_HTTP_FALLBACK = preferred;
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves the MAC to send. It uses the MAC stored in "AppPrefs" and falls back to
     * DeviceUtils.getFormattedMacAddress only when the stored one is blank. The result is trimmed
     * and never null, but may be empty.
     */
    private String getResolvedMacForTransport() {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String stored = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
        String resolved = stored;
        if (resolved == null || resolved.trim().isEmpty()) {
            resolved = DeviceUtils.getFormattedMacAddress(context);
        }
        return resolved == null ? "" : resolved.trim();
    }

    /**
     * A blank argument means "resolve it here". A non-blank one is trimmed and then written over
     * any mac_address or mac the caller already put in the map. When no MAC can be found at all,
     * the three MAC keys are left unset, but installation_id is always added and android_id is
     * added when it is non-empty.
     */
    private void addIdentifierParams(Map<String, String> params, String macAddress) {
        String resolvedMac = (macAddress == null || macAddress.trim().isEmpty())
                ? getResolvedMacForTransport()
                : macAddress.trim();
        if (!resolvedMac.isEmpty()) {
            params.put("mac_address", resolvedMac);
            params.put("mac", resolvedMac);
            // mac_legacy is the device id from DeviceUtils put into MAC format. It is sent only
            // when a real MAC was resolved.
            String legacy = DeviceUtils.formatAsMac(DeviceUtils.getDeviceId(context));
            params.put("mac_legacy", legacy);
        }
        params.put("installation_id", DeviceUtils.getInstallationId(context));
        String androidIdRaw = DeviceUtils.getAndroidIdRaw(context);
        if (!androidIdRaw.isEmpty()) {
            params.put("android_id", androidIdRaw);
        }
    }

    /**
     * Header counterpart of addIdentifierParams. The device id and installation id are always
     * sent, and the Android id is sent only when it is non-empty. These headers do not depend on
     * any MAC value.
     */
    private void addIdentifierHeaders(Map<String, String> headers) {
        headers.put("x-device-id", DeviceUtils.getDeviceId(context));
        headers.put("x-installation-id", DeviceUtils.getInstallationId(context));
        String androidIdRaw = DeviceUtils.getAndroidIdRaw(context);
        if (!androidIdRaw.isEmpty()) {
            headers.put("x-android-id", androidIdRaw);
        }
    }
    
    /**
     * Verifica se deve tentar HTTP como fallback em caso de erro HTTPS
     */
    private boolean shouldUseHttpFallback(VolleyError error) {
        // Decides whether an HTTPS failure should be retried over HTTP. A null error never
        // triggers a retry.
        if (error == null) return false;
        
        // Se for erro de rede ou conexão, tenta HTTP
        if (error instanceof NoConnectionError && !(error.getCause() instanceof SSLException)) {
            Log.w(TAG, "⚠️ NoConnectionError detectado - pode ser problema de HTTPS");
            return true;
        }
        
        // Se for timeout, tenta HTTP
        if (error instanceof TimeoutError) {
            Log.w(TAG, "⚠️ TimeoutError detectado - pode ser problema de HTTPS");
            return true;
        }
        
        // Se for erro de status code que pode ser problema de SSL
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            // A reply with status 0 or 5xx counts as a reason to switch. For example, 503 returns
            // true, while 404 or 401 go on and end as false.
            if (statusCode == 0 || statusCode >= 500) {
                Log.w(TAG, "⚠️ Status code problemático: " + statusCode + " - pode ser problema de HTTPS");
                return true;
            }
        }
        
        // Verifica mensagem de erro
        String errorMsg = error.getMessage();
        if (errorMsg != null) {
            // This message check only logs. Both this branch and the final return give false, so
            // failures that mention SSL, certificates or the handshake never switch to HTTP on
            // their own.
            if (errorMsg.contains("SSL") || errorMsg.contains("certificate") || 
                errorMsg.contains("handshake") || errorMsg.contains("javax.net.ssl")) {
                Log.w(TAG, "⚠️ Erro SSL detectado: " + errorMsg);
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Lista todos os DNS disponíveis no painel
     */
    public void listAvailableDNS(final DNSListCallback callback) {
        // Public entry point. The HTTP fallback re-enters here, so each retry goes through
        // getBaseUrl again and picks up the consumed preference.
        listAvailableDNSInternal(callback);
    }
    
    private void listAvailableDNSInternal(final DNSListCallback callback) {
        // This returns null when the panel base URL is missing or malformed. Only that early error
        // checks callback for null; every later path calls it directly, so callers must pass a
        // non-null callback.
        String baseUrl = getBaseUrl();
        if (baseUrl == null) {
            if (callback != null) callback.onError("Servidor do painel nao configurado");
            return;
        }
        String url = baseUrl + "auth.php";
        // Captured once, when the request is built, so the error listener knows whether this
        // attempt was HTTPS. The retry runs over HTTP with this flag false, which caps the
        // fallback at one extra attempt per call.
        final boolean usingHttps = url.startsWith("https://");
        // Each attempt, retries included, gets its own nonce. It is sent as x-nonce and handed to
        // unwrapIfSigned for this same response.
        final String nonce = PanelSecurity.newNonce();
        
        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The object returned here replaces the raw JSON for all reads below.
                        // Anything it throws lands in the catch and becomes the generic processing
                        // error.
                        json = PanelSecurity.unwrapIfSigned(context, json, "auth", nonce);

                        if (json.optBoolean("success", false)) {
                            // An HTTPS success clears any leftover HTTP preference and the static
                            // fallback flag, so later calls stay on HTTPS.
                            if (usingHttps) {
                                setHttpPreferred(false);
                            }
                            JSONArray dnsArray = json.optJSONArray("dns_list");
                            List<DNSItem> dnsList = new ArrayList<>();
                            
                            // A success reply without "dns_list" still reports success, with an
                            // empty list. An item that is not a JSON object makes getJSONObject
                            // throw, which fails the whole call through the catch.
                            if (dnsArray != null) {
                                for (int i = 0; i < dnsArray.length(); i++) {
                                    JSONObject dnsObj = dnsArray.getJSONObject(i);
                                    DNSItem item = new DNSItem();
                                    item.setId(dnsObj.optInt("id", 0));
                                    item.setName(dnsObj.optString("name", ""));
                                    item.setDnsUrl(dnsObj.optString("dns_url", ""));
                                    dnsList.add(item);
                                }
                            }
                            
                            callback.onSuccess(dnsList);
                        } else {
                            String message = json.optString("message", "Erro ao conectar com o servidor");
                            callback.onError(message);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar lista de DNS", e);
                        callback.onError("Erro ao processar resposta do servidor");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "❌ Erro ao buscar DNS via HTTPS", error);
                    
                    // Tenta HTTP como fallback se estava usando HTTPS
                    if (usingHttps && shouldUseHttpFallback(error)) {
                        Log.w(TAG, "🔄 Tentando HTTP como fallback...");
                        setHttpPreferred(true);
                        listAvailableDNS(callback); // Recursivo com HTTP
                        return;
                    }
                    
                    // Mensagem de erro detalhada
                    String errorMessage = "Erro de conexão";
                    // The error text prefers the HTTP status, for example "Erro 500", then
                    // Volley's own message, then a generic connection error.
                    if (error.networkResponse != null) {
                        errorMessage = "Erro " + error.networkResponse.statusCode;
                    } else if (error.getMessage() != null) {
                        errorMessage = error.getMessage();
                    }
                    callback.onError(errorMessage);
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "list_dns");
                // An empty MAC makes addIdentifierParams resolve one from prefs or the device.
                addIdentifierParams(params, "");
                return params;
            }
            
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
                headers.put("Pragma", "no-cache");
                return headers;
            }
        };
        
        // Timeout de 12 segundos, sem repetição automática
        request.setRetryPolicy(new DefaultRetryPolicy(
            12000, // 12 segundos
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        
        // Nunca persistir cache da resposta.
        applyNoCachePolicy(request);

        applyNoCachePolicy(request);
        // Enqueueing returns at once; the callback runs later when Volley delivers the response or
        // error.
        requestQueue.add(request);
    }
    
    /**
     * Faz login com credenciais e obtém token + DNS
     */
    public void loginWithCredentials(final String username, final String password, 
                                   final int dnsId, final AuthCallback callback) {
        // Public entry point that the HTTP fallback re-enters with the same arguments, so the
        // retried request carries identical credentials and dnsId.
        loginWithCredentialsInternal(username, password, dnsId, callback);
    }
    
    private void loginWithCredentialsInternal(final String username, final String password, 
                                   final int dnsId, final AuthCallback callback) {
        String baseUrl = getBaseUrl();
        if (baseUrl == null) {
            if (callback != null) callback.onError("Servidor do painel nao configurado");
            return;
        }
        String url = baseUrl + "auth.php";
        // Same one-shot HTTPS-then-HTTP scheme as the DNS listing. This captured flag stops a
        // second fallback.
        final boolean usingHttps = url.startsWith("https://");
        final String nonce = PanelSecurity.newNonce();
        
        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        json = PanelSecurity.unwrapIfSigned(context, json, "auth", nonce);

                        if (json.optBoolean("success", false)) {
                            if (usingHttps) {
                                setHttpPreferred(false);
                            }
                            String token = json.optString("token", "");
                            String dnsUrl = json.optString("dns_url", "");
                            String m3uUrl = json.optString("m3u_url", "");
                            
                            // A success reply must carry both a token and a DNS URL. Otherwise the
                            // call fails, and nothing is saved to prefs.
                            if (token.isEmpty() || dnsUrl.isEmpty()) {
                                callback.onError("Resposta inválida do servidor");
                                return;
                            }
                            
                            // Se não houver m3u_url, cria a padrão
                            if (m3uUrl.isEmpty()) {
                                String cleanDnsUrl = dnsUrl.endsWith("/") ? 
                                    dnsUrl.substring(0, dnsUrl.length() - 1) : dnsUrl;
                                m3uUrl = cleanDnsUrl + "/get.php?username={username}&password={password}&type=m3u_plus";
                            }

                            // Salva configuração basica (sem normalizar dominio)
                            SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                            String m3uToSave = m3uUrl;
                            String existingUsername = prefs.getString(AppConfig.PREF_USERNAME, "");
                            if (!existingUsername.isEmpty()) {
                                m3uToSave.contains("{username}");
                            }

                            // The values are written to "AppPrefs" before onSuccess runs. apply()
                            // updates the in-memory prefs at once, so code in the callback that
                            // reads dns_url, m3u_url or login_method already sees them. Username
                            // and password are not stored here.
                            prefs.edit()
                                .putString("dns_url", dnsUrl)
                                .putString("m3u_url", m3uToSave)
                                .putString("login_method", "dns")
                                .apply();
                            
                            callback.onSuccess(token, dnsUrl);
                        } else {
                            String error = json.optString("message", "Credenciais inválidas");
                            callback.onError(error);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar resposta", e);
                        callback.onError("Erro ao processar resposta do servidor");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Erro na requisição", error);
                    
                    // Tenta HTTP como fallback se estava usando HTTPS
                    if (usingHttps && shouldUseHttpFallback(error)) {
                        Log.w(TAG, "🔄 loginWithCredentials: Tentando HTTP como fallback...");
                        setHttpPreferred(true);
                        loginWithCredentials(username, password, dnsId, callback); // Recursivo com HTTP
                        return;
                    }
                    
                    String errorMsg = "Erro de conexão";
                    // Unlike the DNS listing, this error text ignores Volley's message: it is
                    // either "Erro <status>" or the generic connection error.
                    if (error.networkResponse != null) {
                        errorMsg = "Erro " + error.networkResponse.statusCode;
                    }
                    callback.onError(errorMsg);
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                // dnsId is sent as its decimal string, for example 7 becomes "7". The panel
                // receives it even when it is 0.
                params.put("dns_id", String.valueOf(dnsId));
                params.put("action", "login");
                addIdentifierParams(params, "");
                return params;
            }
            
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        
        applyNoCachePolicy(request);

        applyNoCachePolicy(request);
        requestQueue.add(request);
    }
    
    /**
     * Verifica se o token ainda é válido
     */
    public void verifyToken(String token, final AuthCallback callback) {
        // getBaseUrl still consumes a pending HTTP preference here, but this call never sets or
        // clears that preference and has no HTTPS-to-HTTP retry.
        String baseUrl = getBaseUrl();
        if (baseUrl == null) {
            if (callback != null) callback.onError("Servidor do painel nao configurado");
            return;
        }
        String url = baseUrl + "auth.php";
        final String tokenFinal = token;
        final String nonce = PanelSecurity.newNonce();
        
        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        json = PanelSecurity.unwrapIfSigned(context, json, "auth", nonce);

                        if (json.optBoolean("success", false)) {
                            String dnsUrl = json.optString("dns_url", "");
                            // The token passed to onSuccess is the caller's own token, echoed
                            // back. Only dns_url comes from the reply, and it may be empty.
                            callback.onSuccess(tokenFinal, dnsUrl);
                        } else {
                            // Any non-success reply maps to the same expired-token message,
                            // whatever the panel says.
                            callback.onError("Token inválido ou expirado");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao verificar token", e);
                        callback.onError("Erro ao verificar token");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every transport failure, including HTTP error statuses, collapses to one
                    // connection message with no status code.
                    callback.onError("Erro de conexão");
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("action", "verify");
                addIdentifierParams(params, "");
                return params;
            }
            
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        
        applyNoCachePolicy(request);

        applyNoCachePolicy(request);
        requestQueue.add(request);
    }
    
    /**
     * Registra uma conexão ativa no painel
     * @param username Username da conexão
     * @param password Senha da conexão
     * @param dnsUrl URL do DNS
     * @param dnsName Nome do DNS
     * @param dnsId ID do DNS
     */
    public void registerConnection(final String username, final String password, 
                                   final String dnsUrl, final String dnsName, final int dnsId) {
        // Fire-and-forget: there is no callback, and a missing base URL, a failed reply or a
        // network error is only logged.
        String baseUrl = getBaseUrl();
        if (baseUrl == null) {
            Log.w(TAG, "registerConnection: servidor do painel nao configurado (ignorado)");
            return;
        }
        String url = baseUrl + "auth.php";
        final String nonce = PanelSecurity.newNonce();
        
        // Obtém MAC address ou, na falta dele, o device ID
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // The stored MAC is preferred, then the stored device id. If both are empty,
        // addIdentifierParams below resolves a MAC itself and writes over the empty mac_address.
        String macAddress = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
        if (macAddress.isEmpty()) {
            macAddress = prefs.getString(AppConfig.PREF_DEVICE_ID, "");
        }
        final String finalMacAddress = macAddress;
        
        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        json = PanelSecurity.unwrapIfSigned(context, json, "auth", nonce);

                        if (json.optBoolean("success", false)) {
                        } else {
                            String message = json.optString("message", "");
                            Log.w(TAG, "Falha ao registrar conexão no painel: " + message);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar resposta de registro", e);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w(TAG, "Erro ao registrar conexão no painel (não crítico)", error);
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "register_connection");
                params.put("mac_address", finalMacAddress);
                params.put("username", username);
                params.put("password", password);
                params.put("dns_url", dnsUrl);
                // A null DNS name is sent as an empty string. The other string arguments go into
                // the map as given.
                params.put("dns_name", dnsName != null ? dnsName : "");
                params.put("dns_id", String.valueOf(dnsId));
                // Passing the chosen value makes addIdentifierParams write over mac_address with
                // its trimmed form and add mac and mac_legacy. Those keys appear only when some
                // MAC was resolved.
                addIdentifierParams(params, finalMacAddress);
                return params;
            }
            
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        
        applyNoCachePolicy(request);
        requestQueue.add(request);
    }
    
    // ------------------------------------------------------------------
    // Auto-login via MAC: contas vinculadas ao dispositivo no painel
    // ------------------------------------------------------------------

    /**
     * Conta vinculada ao dispositivo retornada pelo painel.
     */
    public static class PanelAccount {
        /**
         * Panel record id as text. It is empty when missing.
         */
        public String id;
        /**
         * It is 0 when the panel entry has no dns_id.
         */
        public int dnsId;
        public String name;
        public String username;
        public String password;
        public String serverUrl;
        /**
         * For accounts from getAccountsFromPanel this is never empty, because entries without a
         * URL are skipped. The credential lookup keeps whatever URL the panel sent, which may be
         * empty.
         */
        public String m3uUrl;
        public String epgUrl;
        public String loginMethod;
        /** MAC address do dispositivo associado à conta. */
        public String macAddress;
        /**
         * The default unit depends on the field. createdAt and lastUsed fall back to the current
         * time in milliseconds, while serverTime falls back to the current time in seconds.
         */
        public long createdAt;
        public long lastUsed;
        /**
         * Taken from the response-level "serverTime", so every account from one reply shares the
         * same value.
         */
        public long serverTime;
    }

    /**
     * Interface de callback para contas do painel.
     */
    public interface AccountsFromPanelCallback {
        void onSuccess(List<PanelAccount> accounts);
        void onError(String error);
    }

    /**
     * Result of resolving a single account from username and password. It gets the best match, or
     * a message when none is found.
     */
    public interface CredentialAccountCallback {
        void onSuccess(PanelAccount account);
        void onError(String error);
    }

    /**
     * Busca no painel todas as contas vinculadas ao MAC/device informado.
     *
     * Utiliza o mesmo endpoint auth.php com action=get_accounts.
     * Em caso de erro de conexão HTTPS, tenta automaticamente o fallback via HTTP.
     *
     * @param macAddress MAC (ou device id) do dispositivo atual.
     * @param callback   Callback com lista de contas ou mensagem de erro.
     */
    public void getAccountsFromPanel(String macAddress, final AccountsFromPanelCallback callback) {
        // DeviceUtils builds the ordered list of MAC forms to try. The lookup starts at the first
        // one and moves on only under the conditions in getAccountsFromPanelInternal.
        List<String> macCandidates = DeviceUtils.getCompatibleMacAddresses(context, macAddress);
        getAccountsFromPanelInternal(macCandidates, 0, callback);
    }

    /**
     * Walks the MAC candidates one request at a time. The index moves forward when a reply is a
     * success with no usable accounts, or a failure whose message looks like "not registered", as
     * long as a later candidate exists. An HTTPS-to-HTTP fallback retries the same index. For
     * example, with candidates [A, B], an empty reply for A sends a request for B, and an empty
     * reply for B reaches onSuccess with an empty list.
     */
    private void getAccountsFromPanelInternal(final List<String> macCandidates, final int candidateIndex,
                                              final AccountsFromPanelCallback callback) {
        // The advancing paths always check hasAnotherMacCandidate first, so this guard fires only
        // for a null or empty list at the start.
        if (macCandidates == null || macCandidates.isEmpty() || candidateIndex >= macCandidates.size()) {
            if (callback != null) callback.onError("MAC não cadastrado");
            return;
        }

        final String macAddress = macCandidates.get(candidateIndex);
        // The base URL is resolved again for each candidate. After one HTTP fallback the consumed
        // preference is gone, so the next candidate starts on HTTPS again.
        String baseUrl = getBaseUrl();
        if (baseUrl == null) {
            if (callback != null) callback.onError("Servidor do painel nao configurado");
            return;
        }
        String url = baseUrl + "auth.php";
        final boolean usingHttps = url.startsWith("https://");
        final String nonce = PanelSecurity.newNonce();

        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        json = PanelSecurity.unwrapIfSigned(context, json, "auth", nonce);

                        if (json.optBoolean("success", false)) {
                            // HTTPS funcionou — mantém a preferência
                            if (usingHttps) setHttpPreferred(false);

                            // The panel may return the list under "urls" or "accounts"; "urls"
                            // wins when both exist.
                            JSONArray arr = json.optJSONArray("urls");
                            if (arr == null) arr = json.optJSONArray("accounts");

                            List<PanelAccount> accounts = new ArrayList<>();
                            Set<String> seenUrls = new HashSet<>();
                            if (arr != null) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject a = arr.getJSONObject(i);
                                    // Each account is keyed by its playlist URL, taken from "url"
                                    // or else "m3u_url". Entries with no URL are dropped, and only
                                    // the first entry for a repeated URL is kept. For example,
                                    // [u1, u1, ""] yields one account.
                                    String accountUrl = a.optString("url", a.optString("m3u_url", ""));
                                    if (accountUrl.isEmpty() || seenUrls.contains(accountUrl)) continue;
                                    seenUrls.add(accountUrl);

                                    PanelAccount acc = new PanelAccount();
                                    acc.id          = a.optString("id", "");
                                    acc.dnsId       = a.optInt("dns_id", 0);
                                    acc.name        = a.optString("name", "");
                                    acc.username    = a.optString("username", "");
                                    acc.password    = a.optString("password", "");
                                    acc.serverUrl   = a.optString("server_url", "");
                                    acc.m3uUrl      = accountUrl;
                                    acc.epgUrl      = a.optString("epg_url", "");
                                    acc.loginMethod = a.optString("login_method", "");
                                    // When the panel omits mac_address, the account records the
                                    // candidate MAC that produced this reply.
                                    acc.macAddress  = a.optString("mac_address", macAddress);
                                    acc.createdAt   = a.optLong("created_at", System.currentTimeMillis());
                                    // last-used falls back from updated_at to last_used to the
                                    // current time in milliseconds.
                                    acc.lastUsed    = a.optLong("updated_at", a.optLong("last_used", System.currentTimeMillis()));
                                    acc.serverTime  = json.optLong("serverTime", System.currentTimeMillis() / 1000);
                                    accounts.add(acc);
                                }
                            }

                            // An empty result counts as "try the next MAC form" only while one
                            // remains. For the last candidate, the empty list is reported as a
                            // success.
                            if (accounts.isEmpty() && hasAnotherMacCandidate(macCandidates, candidateIndex)) {
                                Log.w(TAG, "Nenhuma conta encontrada para o dispositivo atual. Tentando formato alternativo...");
                                getAccountsFromPanelInternal(macCandidates, candidateIndex + 1, callback);
                                return;
                            }
                            callback.onSuccess(accounts);
                        } else {
                            String msg = json.optString("message", "Erro ao buscar contas");
                            // Only failures whose message reads like "not registered" or "not
                            // found" move on to the next candidate. Any other panel message, or
                            // the last candidate, ends with onError.
                            if (shouldRetryMacLookup(msg) && hasAnotherMacCandidate(macCandidates, candidateIndex)) {
                                Log.w(TAG, "Falha no lookup do painel para o dispositivo atual. Tentando formato alternativo...");
                                getAccountsFromPanelInternal(macCandidates, candidateIndex + 1, callback);
                                return;
                            }
                            callback.onError(msg);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar contas do painel", e);
                        callback.onError("Erro ao processar resposta do servidor");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "❌ Erro ao buscar contas do painel via HTTPS", error);

                    // Fallback para HTTP se estava usando HTTPS e o erro indica problema de conectividade/SSL
                    if (usingHttps && shouldUseHttpFallback(error)) {
                        Log.w(TAG, "🔄 Tentando HTTP como fallback para getAccountsFromPanel...");
                        setHttpPreferred(true);
                        // Retries the same candidate. The HTTP preference is set just before, so
                        // the new request uses HTTP and cannot fall back again.
                        getAccountsFromPanelInternal(macCandidates, candidateIndex, callback);
                        return;
                    }

                    String msg = "Erro de conexão";
                    if (error.networkResponse != null) {
                        msg = "Erro " + error.networkResponse.statusCode;
                    } else if (error.getMessage() != null) {
                        msg = error.getMessage();
                    }
                    callback.onError(msg);
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_accounts");
                // The candidate is put in explicitly, and addIdentifierParams then writes the same
                // value back in trimmed form and adds mac_legacy.
                params.put("mac_address", macAddress);
                params.put("mac", macAddress);
                addIdentifierParams(params, macAddress);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
                headers.put("Pragma", "no-cache");
                return headers;
            }
        };

        // Não reutilizar cache para garantir contas mais atualizadas.
        request.setShouldCache(false);
        applyNoCachePolicy(request);

        requestQueue.add(request);
    }

    /**
     * True when at least one candidate follows the given index. For example, with size 2, index 0
     * gives true and index 1 gives false.
     */
    private boolean hasAnotherMacCandidate(List<String> macCandidates, int candidateIndex) {
        return macCandidates != null && candidateIndex + 1 < macCandidates.size();
    }

    /**
     * Matching is by lowercase substring using Locale.US. "MAC não cadastrado" becomes "mac não
     * cadastrado" and matches, while a message like "Chave inválida" does not. A null message
     * never retries.
     */
    private boolean shouldRetryMacLookup(String message) {
        if (message == null) {
            return false;
        }
        String normalized = message.trim().toLowerCase(Locale.US);
        return normalized.contains("mac não cadastrado")
            || normalized.contains("mac nao cadastrado")
            || normalized.contains("não cadastrado")
            || normalized.contains("nao cadastrado")
            || normalized.contains("nenhuma conta")
            || normalized.contains("not found");
    }

    /**
     * Fire-and-forget device registration. There is no callback, and results are only logged.
     */
    public void registerDevice(String macAddress, String username, String deviceName, 
                              String loginMethod, int dnsId, String password) {
        registerDeviceInternal(macAddress, username, deviceName, loginMethod, dnsId, password);
    }
    
    private void registerDeviceInternal(String macAddress, String username, String deviceName, 
                       String loginMethod, int dnsId, String password) {
        String baseUrl = getBaseUrl();
        if (baseUrl == null) {
            Log.w(TAG, "registerDeviceInternal: servidor do painel nao configurado (ignorado)");
            return;
        }
        // This uses its own endpoint, not auth.php, and the reply is unwrapped with scope
        // "registerDevice" instead of "auth". Unlike the lookups, it never falls back to HTTP.
        String url = baseUrl + "registerDevice.php";
        final String nonce = PanelSecurity.newNonce();
        
        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        json = PanelSecurity.unwrapIfSigned(context, json, "registerDevice", nonce);

                        if (json.optBoolean("success", false)) {
                        } else {
                            String message = json.optString("message", "");
                            Log.w(TAG, "Falha ao registrar dispositivo no painel: " + message);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao processar resposta de registro de dispositivo", e);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w(TAG, "Erro ao registrar dispositivo no painel (não crítico)", error);
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mac_address", macAddress);
                params.put("username", username);
                // A null device name or login method is replaced by a fixed default: "Android TV
                // Box" and "xtream".
                params.put("device_name", deviceName != null ? deviceName : "Android TV Box");
                params.put("login_method", loginMethod != null ? loginMethod : "xtream");
                
                // Adiciona dns_id se disponível
                if (dnsId > 0) {
                    params.put("dns_id", String.valueOf(dnsId));
                }
                
                // Adiciona password apenas se informada
                if (password != null && !password.isEmpty()) {
                    params.put("password", password);
                }
                addIdentifierParams(params, macAddress);
                return params;
            }
            
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        
        requestQueue.add(request);
    }

    /**
     * Solicita autoTrial ao painel usando MAC.
     * Retorna status: success, already_used e erro generico.
     */
    public void requestAutoTrial(String macAddress, final AutoTrialCallback callback) {
        String baseUrl = getBaseUrl();
        // Both the base URL and the configured endpoint path must be present. Either missing gives
        // the same "not configured" error.
        if (baseUrl == null || AppConfig.ENDPOINT_AUTO_TRIAL == null || AppConfig.ENDPOINT_AUTO_TRIAL.isEmpty()) {
            if (callback != null) callback.onError("Servidor do painel nao configurado");
            return;
        }
        String url = baseUrl + AppConfig.ENDPOINT_AUTO_TRIAL;
        // Same one-shot HTTPS-then-HTTP scheme as the other lookups. An HTTP retry re-enters
        // requestAutoTrial and cannot fall back again.
        final boolean usingHttps = url.startsWith("https://");
        final String nonce = PanelSecurity.newNonce();

        StringRequest request = new StringRequest(Request.Method.POST, url,
            response -> {
                try {
                    JSONObject json = new JSONObject(response);
                    json = PanelSecurity.unwrapIfSigned(context, json, "autoTrial", nonce);
                    boolean success = json.optBoolean("success", false);
                    String message = json.optString("message", "");
                    String status = json.optString("status", "");

                    if (success) {
                        if (usingHttps) {
                            setHttpPreferred(false);
                        }
                        // A success reply maps to onSuccess with the panel message, or with a
                        // fixed default when the message is blank.
                        callback.onSuccess(message.isEmpty() ? "Teste gerado com sucesso" : message);
                        return;
                    }

                    // The "already_used" status is compared without regard to case and is checked
                    // only when success is false. Any other non-success reply ends in onError.
                    if ("already_used".equalsIgnoreCase(status)) {
                        callback.onAlreadyUsed(message.isEmpty() ? "Você já fez o teste" : message);
                        return;
                    }

                    callback.onError(message.isEmpty() ? "Falha ao gerar teste" : message);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao processar resposta do autoTrial", e);
                    callback.onError("Erro ao processar resposta do servidor");
                }
            },
            error -> {
                Log.e(TAG, "❌ Erro ao solicitar autoTrial via HTTPS", error);
                // The fallback is checked before the body is read. An HTTPS 5xx therefore retries
                // over HTTP without looking at its JSON, and only the HTTP attempt's error body
                // gets parsed.
                if (usingHttps && shouldUseHttpFallback(error)) {
                    Log.w(TAG, "🔄 autoTrial: Tentando HTTP como fallback...");
                    setHttpPreferred(true);
                    requestAutoTrial(macAddress, callback);
                    return;
                }
                // Error bodies are read as UTF-8 and parsed directly, without
                // PanelSecurity.unwrapIfSigned. They are parsed only when the trimmed text starts
                // with "{".
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    String body = null;
                    try {
                        if (error.networkResponse.data != null) {
                            body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        }
                    } catch (Exception ignored) {
                    }
                    // A JSON status of already_used wins over the HTTP code, then a non-empty
                    // message. For example, 403 with {"status":"already_used"} reaches
                    // onAlreadyUsed, while 403 with an empty body reaches the fixed "disabled"
                    // text.
                    if (body != null && body.trim().startsWith("{")) {
                        try {
                            JSONObject json = new JSONObject(body);
                            String message = json.optString("message", "");
                            String status = json.optString("status", "");
                            if ("already_used".equalsIgnoreCase(status)) {
                                callback.onAlreadyUsed(message.isEmpty() ? "Você já fez o teste" : message);
                                return;
                            }
                            if (!message.isEmpty()) {
                                callback.onError(message);
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // The HTTP code is used only when the body yielded nothing. 403 means the
                    // trial is disabled, 400 means it is not configured, and anything else is
                    // reported as "Erro <code>".
                    if (statusCode == 403) {
                        callback.onError("Teste autom\u00e1tico desativado no painel.");
                        return;
                    }
                    if (statusCode == 400) {
                        callback.onError("Teste autom\u00e1tico n\u00e3o configurado no painel.");
                        return;
                    }
                    callback.onError("Erro " + statusCode);
                } else {
                    // Without any response, such as on a timeout, Volley's message is used if
                    // present, otherwise a generic connection error.
                    callback.onError(error.getMessage() != null ? error.getMessage() : "Erro de conex\u00e3o");
                }
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The caller's MAC is sent as given. addIdentifierParams then replaces it with the
                // trimmed value, or resolves one when it is blank.
                params.put("mac_address", macAddress);
                addIdentifierParams(params, macAddress);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // Sem repetição automática da requisição.
        request.setRetryPolicy(new DefaultRetryPolicy(
            12000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Public entry point. The lookup always starts with the MAC filter on.
     */
    public void resolveXtreamAccountByCredentials(String username, String password, CredentialAccountCallback callback) {
        resolveXtreamAccountByCredentialsInternal(username, password, callback);
    }

    private void resolveXtreamAccountByCredentialsInternal(String username, String password, CredentialAccountCallback callback) {
        resolveXtreamAccountByCredentialsInternal(username, password, true, callback);
    }

    /**
     * Looks up an account by credentials, in at most two requests. The first sends the device MAC
     * as a filter. The second, without the filter, is issued when the first fails with a "not
     * found"-style message, returns no accounts, or returns none that match. The second pass
     * cannot recurse, and network errors never trigger it.
     */
    private void resolveXtreamAccountByCredentialsInternal(String username,
                                                           String password,
                                                           boolean includeMacFilter,
                                                           final CredentialAccountCallback callback) {
        String baseUrl = getBaseUrl();
        if (baseUrl == null) {
            if (callback != null) callback.onError("Servidor do painel nao configurado");
            return;
        }

        String url = baseUrl + "auth.php";
        final String nonce = PanelSecurity.newNonce();

        StringRequest request = new StringRequest(Request.Method.POST, url,
            response -> {
                try {
                    JSONObject json = new JSONObject(response);
                    json = PanelSecurity.unwrapIfSigned(context, json, "auth", nonce);

                    if (!json.optBoolean("success", false)) {
                        String message = json.optString("message", "Credenciais inválidas");
                        // Only failures whose message reads like "not found" or "no match" get the
                        // unfiltered retry. Others, such as "Credenciais inválidas", go straight
                        // to onError.
                        if (includeMacFilter
                                && shouldRetryXtreamCredentialLookupWithoutMac(message)) {
                            Log.w(TAG, "Lookup Xtream por credencial sem retorno com MAC. Repetindo sem MAC.");
                            resolveXtreamAccountByCredentialsInternal(username, password, false, callback);
                            return;
                        }
                        callback.onError(message);
                        return;
                    }

                    // Accounts are read from "urls" or else "accounts", like the MAC lookup, but
                    // here nothing is dropped by URL.
                    JSONArray arr = json.optJSONArray("urls");
                    if (arr == null) arr = json.optJSONArray("accounts");
                    if (arr == null || arr.length() == 0) {
                        if (includeMacFilter) {
                            Log.w(TAG, "Lookup Xtream por credencial retornou vazio com MAC. Repetindo sem MAC.");
                            resolveXtreamAccountByCredentialsInternal(username, password, false, callback);
                            return;
                        }
                        callback.onError("Nenhuma conta encontrada para estas credenciais");
                        return;
                    }

                    PanelAccount exactMatch = null;
                    PanelAccount fallbackMatch = null;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject a = arr.getJSONObject(i);
                        PanelAccount acc = new PanelAccount();
                        acc.id = a.optString("id", "");
                        acc.dnsId = a.optInt("dns_id", 0);
                        acc.name = a.optString("name", "");
                        // Missing username or password fields default to the requested ones, so an
                        // entry that omits them counts as matching. epgUrl, macAddress and the
                        // timestamps are not set here and keep their defaults.
                        acc.username = a.optString("username", username);
                        acc.password = a.optString("password", password);
                        acc.serverUrl = a.optString("server_url", "");
                        acc.m3uUrl = a.optString("url", a.optString("m3u_url", ""));
                        acc.loginMethod = a.optString("login_method", "xtream");

                        boolean hasUsername = acc.username != null && !acc.username.isEmpty();
                        boolean hasPassword = acc.password != null && !acc.password.isEmpty();
                        boolean usernameMatches = !hasUsername || username.equals(acc.username);
                        boolean passwordMatches = !hasPassword || password.equals(acc.password);

                        // An exact match needs both fields present and equal, and it stops the
                        // scan.
                        if (hasUsername && hasPassword && username.equals(acc.username) && password.equals(acc.password)) {
                            exactMatch = acc;
                            break;
                        }

                        // Otherwise the first entry where each field is either empty or equal is
                        // kept as a fallback. For example, when looking up u/p in [{u, x}, {"",
                        // p}], the first entry fails on password, and the second is taken as the
                        // fallback because it is not exact.
                        if (fallbackMatch == null && usernameMatches && passwordMatches) {
                            fallbackMatch = acc;
                        }
                    }

                    PanelAccount selected = exactMatch != null ? exactMatch : fallbackMatch;
                    if (selected == null) {
                        // With no acceptable entry, the filtered pass retries without the MAC, and
                        // the unfiltered pass reports a mismatch.
                        if (includeMacFilter) {
                            Log.w(TAG, "Lookup Xtream por credencial sem melhor correspondência com MAC. Repetindo sem MAC.");
                            resolveXtreamAccountByCredentialsInternal(username, password, false, callback);
                            return;
                        }
                        callback.onError("Credenciais não correspondem a nenhuma conta do painel");
                        return;
                    }
                    callback.onSuccess(selected);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao resolver conta por credenciais", e);
                    callback.onError("Erro ao processar resposta do servidor");
                }
            },
            error -> {
                Log.e(TAG, "Erro ao resolver conta por credenciais", error);
                // The error text prefers the HTTP status, then Volley's message, then a generic
                // connection error. There is no HTTPS-to-HTTP fallback in this lookup.
                String msg = error.networkResponse != null
                    ? "Erro " + error.networkResponse.statusCode
                    : (error.getMessage() != null ? error.getMessage() : "Erro de conexão");
                callback.onError(msg);
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "get_accounts");
                params.put("username", username);
                params.put("password", password);

                // The filter uses only the MAC stored in prefs. When that is blank,
                // addIdentifierParams below may still add a MAC resolved from the device.
                if (includeMacFilter) {
                    SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    String macAddress = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
                    if (macAddress != null && !macAddress.trim().isEmpty()) {
                        String normalizedMac = macAddress.trim();
                        params.put("mac_address", normalizedMac);
                        params.put("mac", normalizedMac);
                    }
                }
                // A missing mac_address passes null, so a MAC is resolved. In the unfiltered pass
                // the MAC keys are then removed, while mac_legacy, installation_id and android_id
                // stay in the request.
                addIdentifierParams(params, params.get("mac_address"));
                if (!includeMacFilter) {
                    params.remove("mac_address");
                    params.remove("mac");
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
                headers.put("Pragma", "no-cache");
                return headers;
            }
        };
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Matching uses lowercase substrings with Locale.US. For example, "Nenhuma conta encontrada"
     * matches through "nenhuma conta". A null message, or one about invalid credentials, gives
     * false.
     */
    private boolean shouldRetryXtreamCredentialLookupWithoutMac(String message) {
        if (message == null) {
            return false;
        }
        String normalized = message.trim().toLowerCase(Locale.US);
        return normalized.contains("nenhuma conta")
            || normalized.contains("nao encontrada")
            || normalized.contains("não encontrada")
            || normalized.contains("nao correspondem")
            || normalized.contains("não correspondem")
            || normalized.contains("not found");
    }
}
