/*
 * Fetches IPTV channel lists either straight from an M3U address or through the panel's playlist
 * endpoint, and turns them into lists of M3UParser.M3UItem for the caller. Panel calls are Volley
 * POSTs with a JSON body of device identifiers, identifying headers and a fresh nonce. The same
 * nonce is passed to PanelSecurity.unwrapIfSigned when the reply arrives, before the reply is read
 * for an M3U address, inline M3U content or an account list. Downloads and parsing run on one
 * single-thread executor, so they run one at a time in the order they were submitted, and their
 * results are posted back to the main looper. Every public method reports through a callback with
 * one success and one error method; several error texts are chosen by HTTP status.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalnero.fusion.AppConfig;
import com.dalnero.fusion.core.NetworkModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance creates its own request queue and its own single-thread executor in the
 * constructor, so background work runs one task at a time within one instance but not across
 * instances.
 */
public class IPTVService {
    private static final String TAG = "IPTVService";
    private RequestQueue requestQueue;
    /**
     * Kept for the whole life of the instance; used for the large-payload HTTP client, device
     * identifiers, M3UParser downloads, unwrapping signed replies and the AuthService fallback.
     */
    private Context context;
    /**
     * Shared by loadM3UFromUrl, processPlaylistResponseWithUrl and getPlaylistFromUrl; with a
     * single thread, a long download delays every task queued after it on this instance.
     */
    private final ExecutorService ioExecutor;
    /**
     * Bound to the main looper, so any callback posted through it runs on the UI thread, whatever
     * worker produced the result.
     */
    private final Handler mainHandler;

    /**
     * Downloads the playlist with OkHttp and parses it on the executor, line by line, keeping only
     * the finished items in memory; success and error are both delivered on the main thread.
     */
    public void loadM3UFromUrl(String m3uUrl, IPTVCallback callback) {
        ioExecutor.execute(() -> {
            try {
                // Baixar M3U como stream e processar linha por linha.
                Request request = new Request.Builder()
                    .url(m3uUrl)
                    .get()
                    .header("User-Agent", "smart-tv")
                    .build();

                // execute() blocks until the response headers arrive, which is why this runs on
                // ioExecutor and never on the caller's thread.
                okhttp3.Response response = NetworkModule.okHttpClientForLargePayloads(context).newCall(request).execute();
                
                // Any status outside 200–299 goes to the else branch and becomes "Erro HTTP
                // <code>", for example "Erro HTTP 404".
                if (response.isSuccessful()) {
                    List<M3UParser.M3UItem> items = new ArrayList<>();
                    // Holds the item whose #EXTINF was read but whose stream URL has not arrived
                    // yet; it is null between entries.
                    M3UParser.M3UItem currentItem = null;
                    
                    // Processar linha por linha sem carregar tudo em memória
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(response.body().byteStream(), "UTF-8"),
                        8192 // Buffer de 8KB para leitura
                    );
                    
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            // Trimming lets indented lines and Windows line endings still match
                            // the "#EXTINF:" and "#" prefix checks.
                            line = line.trim();
                            
                            // Blank lines and the "#EXTM3U" header carry no channel data and must
                            // not reach the branches below.
                            if (line.isEmpty() || line.equals("#EXTM3U")) {
                                continue;
                            }
                            
                            // Processar metadados
                            if (line.startsWith("#EXTINF:")) {
                                // A new #EXTINF replaces any unfinished item, so an #EXTINF with
                                // no URL line after it is silently dropped.
                                currentItem = new M3UParser.M3UItem();
                                parseExtInfLine(line, currentItem);
                            } else if (line.startsWith("#")) {
                                // Outros metadados
                                if (currentItem != null) {
                                    // Directives that appear before the first #EXTINF have no item
                                    // to attach to and are ignored.
                                    parseExtendedAttribute(line, currentItem);
                                }
                            } else if (!line.startsWith("#") && currentItem != null) {
                                // Esta é a URL do stream
                                currentItem.setUrl(line);
                                items.add(currentItem);
                                currentItem = null;
                            }
                        }
                        
                        // A successful download that yields no complete entries is still reported
                        // as an error, so callers never receive an empty list from this method.
                        if (items.isEmpty()) {
                            mainHandler.post(() -> callback.onError("Lista M3U vazia"));
                        } else {
                            // The lambda needs an effectively final reference, hence the copy.
                            final List<M3UParser.M3UItem> finalItems = items;
                            mainHandler.post(() -> callback.onSuccess(finalItems));
                        }
                    } finally {
                        // Runs even if a read fails midway, so the reader and the response body
                        // are released before the outer catch reports the error.
                        reader.close();
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                } else {
                    String err = "Erro HTTP " + response.code();
                    Log.e(TAG, err);
                    mainHandler.post(() -> callback.onError(err));
                }
            } catch (Exception e) {
                // Any exception, such as a failed connection or a read error mid-stream, ends in
                // onError with the exception message appended, and items parsed so far are
                // discarded.
                Log.e(TAG, "Erro ao carregar M3U", e);
                mainHandler.post(() -> callback.onError("Erro ao carregar M3U: " + e.getMessage()));
            }
        });
    }
    
    /**
     * Fills the item from one #EXTINF line in three passes: quoted attributes, display name after
     * the last comma, then the numeric duration. Failures are logged, and the item keeps whatever
     * was set before the failure.
     */
    private void parseExtInfLine(String line, M3UParser.M3UItem item) {
        try {
            // Extrair atributos tvg-id, tvg-logo, group-title, tvg-name
            Pattern attributePattern = Pattern.compile("([a-z-]+)=\"([^\"]+)\"");
            Matcher attributeMatcher = attributePattern.matcher(line);
            // Keys must be lowercase letters and hyphens and values must be non-empty, so
            // tvg-id="" sets nothing. When a key repeats, the last value wins; unknown keys fall
            // to the default branch.
            while (attributeMatcher.find()) {
                String key = attributeMatcher.group(1);
                String value = attributeMatcher.group(2);
                switch (key) {
                    case "tvg-id":
                        item.setTvgId(value);
                        break;
                    case "tvg-name":
                        item.setTvgName(value);
                        break;
                    case "tvg-logo":
                        item.setTvgLogo(value);
                        // The logo address is stored both as tvg logo and as the general logo, so
                        // readers of either field see it.
                        item.setLogo(value);
                        break;
                    case "group-title":
                        item.setGroup(value);
                        break;
                    default:
                        break;
                }
            }
            
            // Extrair nome do canal (última parte após a última vírgula)
            int lastComma = line.lastIndexOf(',');
            // Skips a trailing comma, which would give an empty name. A name that itself contains
            // a comma is cut: ",News, Sports" gives "Sports".
            if (lastComma >= 0 && lastComma < line.length() - 1) {
                item.setName(line.substring(lastComma + 1).trim());
            }
            
            // Extrair duração (se houver)
            Pattern durationPattern = Pattern.compile("#EXTINF:(-?\\d+)");
            Matcher durationMatcher = durationPattern.matcher(line);
            if (durationMatcher.find()) {
                try {
                    // "#EXTINF:-1,..." gives -1; a value too large for an int throws
                    // NumberFormatException and the duration is left unset.
                    item.setDuration(Integer.parseInt(durationMatcher.group(1)));
                } catch (NumberFormatException e) {
                    // Ignorar se não conseguir parsear
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Erro ao parsear linha EXTINF: " + line, e);
        }
    }
    
    private void parseExtendedAttribute(String line, M3UParser.M3UItem item) {
        if (line.startsWith("#EXTGRP:")) {
            // Eight is the length of "#EXTGRP:". Because this runs after the #EXTINF line, it
            // overrides any group-title on that line.
            item.setGroup(line.substring(8).trim());
        }
    }

    /**
     * Result contract for the plain-list methods; both methods are invoked on the main thread
     * except for argument errors, which are reported directly to the caller.
     */
    public interface IPTVCallback {
        void onSuccess(List<M3UParser.M3UItem> items);
        void onError(String error);
    }
    
    /**
     * Same as IPTVCallback but also returns the M3U address the panel supplied, which is null when
     * the list came from inline content.
     */
    public interface IPTVUrlCallback {
        void onSuccess(String m3uUrl, List<M3UParser.M3UItem> items);
        void onError(String error);
    }
    
    /**
     * The executor thread is never shut down here, so it stays alive for as long as this object is
     * reachable.
     */
    public IPTVService(Context context) {
        this.context = context;
        this.requestQueue = VolleyCacheManager.newRequestQueue(context);
        this.ioExecutor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    // Buscar playlist usando apenas o device_id (ou MAC)
    public void getPlaylistFromAdmin(String deviceId, IPTVCallback callback) {
        // The identifier goes into the first parameter of the internal method, where it is sorted
        // into mac_address or device_id by its format.
        getPlaylistFromAdmin(deviceId, (String) null, callback);
    }
    
    // Buscar playlist usando device_id e opcionalmente MAC Address
    public void getPlaylistFromAdmin(String deviceId, String macAddress, IPTVCallback callback) {
        // Sempre busca do servidor, sem cache
        getPlaylistFromAdminInternal(deviceId, macAddress, callback);
    }
    
    /**
     * Desativa o cache do Volley para a requisição.
     */
    private <T> void applyNoCachePolicy(com.android.volley.Request<T> request) {
        // Each call is meant to reach the server, so the Volley cache is switched off for every
        // panel request built here.
        if (request == null) return;
        request.setShouldCache(false);
    }
    
    /**
     * Adiciona mac_address/mac, installation_id e android_id no payload.
     */
    private void addIdentifierPayload(JSONObject requestData, String macAddress) {
        try {
            // A null or blank MAC adds nothing; otherwise the trimmed MAC is written under both
            // keys and replaces any untrimmed mac_address already in the body.
            if (macAddress != null && !macAddress.trim().isEmpty()) {
                requestData.put("mac_address", macAddress.trim());
                requestData.put("mac", macAddress.trim());
            }
            // The installation id is always added; a JSONException here is swallowed, leaving the
            // body with whatever keys were already written.
            requestData.put("installation_id", DeviceUtils.getInstallationId(context));
            String androidId = DeviceUtils.getAndroidIdRaw(context);
            if (androidId != null && !androidId.isEmpty()) requestData.put("android_id", androidId);
        } catch (JSONException ignored) {}
    }

    /**
     * Adiciona headers de identificação do device.
     */
    private void addIdentifierHeaders(Map<String, String> headers) {
        // Sent on every panel request next to the body fields, so the device can be matched by
        // header or by payload.
        headers.put("x-device-id", DeviceUtils.getDeviceId(context));
        headers.put("x-installation-id", DeviceUtils.getInstallationId(context));
        String androidId = DeviceUtils.getAndroidIdRaw(context);
        if (androidId != null && !androidId.isEmpty()) {
            headers.put("x-android-id", androidId);
        }
    }
    
    // Método interno que faz a requisição real (sempre busca do servidor)
    private void getPlaylistFromAdminInternal(String macAddress, String userMacAddress, IPTVCallback callback) {
        // Sends the panel playlist request; the reply is unwrapped with this request's nonce and
        // handed to processPlaylistResponse.
        String url = AppConfig.BASE_URL + AppConfig.ENDPOINT_GET_PLAYLIST;
        
        // The same nonce goes in the x-nonce header and to unwrapIfSigned, so a reply is checked
        // against the request that produced it.
        final String nonce = PanelSecurity.newNonce();
        
        JSONObject requestData = new JSONObject();
        try {
            // Se recebeu um MAC usado no login/ativação, usa ele primeiro.
            if (userMacAddress != null && !userMacAddress.isEmpty()) {
                requestData.put("mac_address", userMacAddress);
            } else if (macAddress != null && !macAddress.isEmpty()) {
                // Identificador com ":" ou "-" é tratado como MAC; caso contrário, como device_id
                if (macAddress.contains(":") || macAddress.contains("-")) {
                    requestData.put("mac_address", macAddress);
                } else {
                    requestData.put("device_id", macAddress);
                }
            } else {
                // Reported synchronously on the caller's thread, before any request is queued.
                callback.onError("MAC Address ou Device ID não fornecido");
                return;
            }
            // Only the second argument is passed here, so the extra mac/mac_address keys appear
            // only when that argument was supplied.
            addIdentifierPayload(requestData, userMacAddress);
        } catch (JSONException e) {
            Log.e(TAG, "Erro ao criar requisição JSON", e);
            callback.onError("Erro ao criar requisição");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            com.android.volley.Request.Method.POST,
            url,
            requestData,
            response -> {
                try {
                    response = PanelSecurity.unwrapIfSigned(context, response, "getPlaylist", nonce);
                    processPlaylistResponse(response, callback);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao processar resposta", e);
                    // The exception message can be null, in which case onError receives null.
                    callback.onError(e.getMessage());
                }
            },
            error -> {
                Log.e(TAG, "Erro na requisição", error);
                String errorMessage = "Erro de conexão";
                // 404 means the device is unknown to the panel, 401 or 403 means validation
                // failed, and any other status means the server is unavailable. With no response
                // at all, a non-null message gives the connection text; otherwise the default
                // "Erro de conexão" remains.
                if (error != null) {
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 404) {
                            errorMessage = "Dispositivo não encontrado. Cadastre o MAC Address no painel.";
                        } else if (statusCode == 401 || statusCode == 403) {
                            errorMessage = "Não foi possível validar esta conta. Tente novamente.";
                        } else {
                            errorMessage = "Servidor indisponível. Tente novamente.";
                        }
                    } else if (error.getMessage() != null) {
                        errorMessage = "Não foi possível conectar. Verifique sua conexão.";
                    }
                }
                callback.onError(errorMessage);
            }
        ) {
            // Volley calls this when it sends the request, so each send builds a fresh map with
            // the same nonce.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // The policy must be applied before add(), because the queue reads the cache flag when the
        // request is added.
        applyNoCachePolicy(request);
        requestQueue.add(request);
    }
    
    private void processPlaylistResponse(JSONObject response, IPTVCallback callback) {
        // Adapts to the URL-aware callback and drops the M3U address, so both panel paths share
        // one parsing routine.
        processPlaylistResponseWithUrl(response, new IPTVUrlCallback() {
            @Override
            public void onSuccess(String m3uUrl, List<M3UParser.M3UItem> items) {
                callback.onSuccess(items);
            }
            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
    
    /**
     * Parses on the executor and posts the outcome to the main thread. The reply is read in this
     * order: m3u_url (download and parse), m3u_content (inline text), and otherwise the whole JSON
     * text passed to M3UParser.
     */
    public void processPlaylistResponseWithUrl(JSONObject response, IPTVUrlCallback callback) {
        // Processar em background thread; o resultado é entregue na main thread.
        ioExecutor.execute(() -> {
            List<M3UParser.M3UItem> items = null;
            String m3uUrlFinal = null;
            boolean parsed = false;
            try {
                // Verificar se tem URL do M3U
                if (response.has("m3u_url")) {
                    String m3uUrl = response.getString("m3u_url");
                    // Stored before parsing, so it is reported only when the m3u_url branch was
                    // taken and parsing finished.
                    m3uUrlFinal = m3uUrl;
                    String username = response.optString("username", null);
                    String password = response.optString("password", null);
                    
                    // Both credentials must be present for the credentialed download; if either is
                    // missing, the plain URL overload is used.
                    if (username != null && password != null) {
                        items = M3UParser.parseFromUrl(context, m3uUrl, username, password);
                    } else {
                        items = M3UParser.parseFromUrl(context, m3uUrl);
                    }
                } else if (response.has("m3u_content")) {
                    // Conteúdo M3U enviado diretamente
                    String m3uContent = response.getString("m3u_content");
                    items = M3UParser.parse(m3uContent);
                } else {
                    // Tentar parsear a resposta inteira
                    String m3uContent = response.toString();
                    items = M3UParser.parse(m3uContent);
                }
                // Reached only when no exception occurred, so the flag separates a failure from a
                // parse that returned nothing.
                parsed = true;
            } catch (OutOfMemoryError oom) {
                Log.e(TAG, "Erro de memória ao processar playlist", oom);
            } catch (Exception e) {
                Log.e(TAG, "Erro ao processar playlist", e);
            }
            
            final List<M3UParser.M3UItem> finalItems = items;
            final String finalUrl = m3uUrlFinal;
            final boolean finalParsed = parsed;
            
            // Three outcomes: an exception or OutOfMemoryError gives a generic server-reply error,
            // a null or empty list gives the "too large or corrupted" error, and anything else is
            // a success carrying the address.
            mainHandler.post(() -> {
                if (!finalParsed) {
                    callback.onError("Erro ao processar resposta do servidor");
                } else if (finalItems != null && !finalItems.isEmpty()) {
                    callback.onSuccess(finalUrl, finalItems);
                } else {
                    callback.onError("Erro ao processar playlist. A lista pode ser muito grande ou estar corrompida.");
                }
            });
        });
    }
    
    /**
     * Same request as getPlaylistFromAdmin, but the callback also receives the M3U address from
     * the reply.
     */
    public void getPlaylistFromAdminWithUrl(String deviceId, String macAddress, IPTVUrlCallback callback) {
        // Sempre busca do servidor, sem cache
        getPlaylistFromAdminWithUrlInternal(deviceId, macAddress, callback);
    }
    
    // Método interno que faz a requisição real (sempre busca do servidor)
    private void getPlaylistFromAdminWithUrlInternal(String macAddress, String userMacAddress, IPTVUrlCallback callback) {
        // Uses the same payload rules, headers, nonce handling and status-to-message mapping as
        // getPlaylistFromAdminInternal; only the callback type and the reply handler differ.
        String url = AppConfig.BASE_URL + AppConfig.ENDPOINT_GET_PLAYLIST;
        
        final String nonce = PanelSecurity.newNonce();
        
        JSONObject requestData = new JSONObject();
        try {
            // Se recebeu um MAC usado no login/ativação, usa ele primeiro.
            if (userMacAddress != null && !userMacAddress.isEmpty()) {
                requestData.put("mac_address", userMacAddress);
            } else if (macAddress != null && !macAddress.isEmpty()) {
                // Identificador com ":" ou "-" é tratado como MAC; caso contrário, como device_id
                if (macAddress.contains(":") || macAddress.contains("-")) {
                    requestData.put("mac_address", macAddress);
                } else {
                    requestData.put("device_id", macAddress);
                }
            } else {
                callback.onError("MAC Address ou Device ID não fornecido");
                return;
            }
            addIdentifierPayload(requestData, userMacAddress);
        } catch (JSONException e) {
            Log.e(TAG, "Erro ao criar requisição JSON", e);
            callback.onError("Erro ao criar requisição");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            com.android.volley.Request.Method.POST,
            url,
            requestData,
            response -> {
                try {
                    response = PanelSecurity.unwrapIfSigned(context, response, "getPlaylist", nonce);
                    processPlaylistResponseWithUrl(response, callback);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao processar resposta", e);
                    callback.onError(e.getMessage());
                }
            },
            error -> {
                Log.e(TAG, "Erro na requisição", error);
                String errorMessage = "Erro de conexão";
                if (error != null) {
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 404) {
                            errorMessage = "Dispositivo não encontrado. Cadastre o MAC Address no painel.";
                        } else if (statusCode == 401 || statusCode == 403) {
                            errorMessage = "Não foi possível validar esta conta. Tente novamente.";
                        } else {
                            errorMessage = "Servidor indisponível. Tente novamente.";
                        }
                    } else if (error.getMessage() != null) {
                        errorMessage = "Não foi possível conectar. Verifique sua conexão.";
                    }
                }
                callback.onError(errorMessage);
            }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        applyNoCachePolicy(request);
        requestQueue.add(request);
    }
    
    // Verificação leve: MAC é conta IPTV válida? (não processa M3U, só extrai o link/nome)
    public interface MacCheckCallback {
        void onSuccess(String m3uUrl, String accountName);
        void onError(String error);
    }
    
    public void checkMacHasPlaylist(String macAddress, MacCheckCallback callback) {
        checkMacHasPlaylistInternal(macAddress, callback);
    }
    
    /**
     * Queries the panel only to learn whether this MAC has a playlist, reading the address and a
     * label without downloading or parsing any M3U.
     */
    private void checkMacHasPlaylistInternal(String macAddress, MacCheckCallback callback) {
        String url = AppConfig.BASE_URL + AppConfig.ENDPOINT_GET_PLAYLIST;
        
        final String nonce = PanelSecurity.newNonce();
        
        // An empty MAC is rejected synchronously, before any request is made.
        if (macAddress == null || macAddress.isEmpty()) {
            callback.onError("MAC Address não fornecido");
            return;
        }
        
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("mac_address", macAddress);
            // Passing the same MAC also adds the trimmed mac and mac_address keys, overwriting the
            // untrimmed value written above.
            addIdentifierPayload(requestData, macAddress);
        } catch (JSONException e) {
            Log.e(TAG, "Erro ao criar requisição JSON", e);
            callback.onError("Erro ao criar requisição");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            com.android.volley.Request.Method.POST,
            url,
            requestData,
            response -> {
                try {
                    response = PanelSecurity.unwrapIfSigned(context, response, "getPlaylist", nonce);
                    // Extrair apenas URL e nome da conta (sem processar M3U)
                    String accountName = "Acesso MAC";
                    
                    // Formato 1: { "m3u_url": "...", "title": "..." }
                    // Formato 2: { "accounts": [{ "m3u_url": "...", "name": "..." }] } ou { "urls": [...] }
                    
                    // Primeiro, tentar m3u_url direto na raiz
                    if (response.has("m3u_url")) {
                        // A present but empty root m3u_url does not end the check; control falls
                        // through to the accounts lookup below.
                        String m3uUrl = response.getString("m3u_url");
                        if (m3uUrl != null && !m3uUrl.isEmpty()) {
                            String title = response.optString("title", null);
                            callback.onSuccess(m3uUrl, title != null && !title.isEmpty() ? title : accountName);
                            return;
                        }
                    }
                    
                    // Depois, tentar o array "accounts" (ou "urls")
                    JSONArray accounts = null;
                    // "accounts" takes precedence over "urls"; if either key holds something other
                    // than an array, getJSONArray throws and the catch reports its message.
                    if (response.has("accounts")) {
                        accounts = response.getJSONArray("accounts");
                    } else if (response.has("urls")) {
                        accounts = response.getJSONArray("urls");
                    }
                    
                    if (accounts != null && accounts.length() > 0) {
                        JSONObject firstAccount = accounts.getJSONObject(0);
                        // Only the first entry is used: m3u_url, then url, then "" (which counts
                        // as none). The name falls back the same way, from name to dns_name to
                        // "Acesso MAC".
                        String m3uUrl = firstAccount.optString("m3u_url", firstAccount.optString("url", ""));
                        String name = firstAccount.optString("name", firstAccount.optString("dns_name", "Acesso MAC"));
                        if (m3uUrl != null && !m3uUrl.isEmpty()) {
                            int count = accounts.length();
                            // With three entries and a first name of "Main", the label becomes
                            // "Main (3 contas)"; a single entry keeps its plain name.
                            callback.onSuccess(m3uUrl, count > 1 ? name + " (" + count + " contas)" : name);
                            return;
                        }
                    }
                    
                    // Reached when neither the root field nor the first array entry yields a
                    // non-empty address.
                    Log.w(TAG, "Resposta não contém m3u_url nem accounts válidos");
                    callback.onError("MAC não possui playlist cadastrada");
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao processar resposta", e);
                    callback.onError(e.getMessage());
                }
            },
            error -> {
                Log.e(TAG, "Erro na requisição (verificação leve)", error);
                // Fallback 404: verificar o MAC via auth.php (contas do painel)
                if (error != null && error.networkResponse != null
                    && error.networkResponse.statusCode == 404) {
                    Log.w(TAG, "getPlaylists.php indisponível (404) — verificando MAC via auth.php");
                    // Only a 404 switches to the AuthService lookup, which then reports through
                    // the same callback; every other failure is mapped to a message below.
                    checkMacHasPlaylistViaAuthPanel(macAddress, callback);
                    return;
                }
                // Unlike the playlist requests, there is no 404 message here, because that status
                // is handled above.
                String errorMessage = "Erro de conexão";
                if (error != null) {
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            errorMessage = "Não foi possível validar esta conta. Tente novamente.";
                        } else {
                            errorMessage = "Servidor indisponível. Tente novamente.";
                        }
                    } else if (error.getMessage() != null) {
                        errorMessage = "Não foi possível conectar. Verifique sua conexão.";
                    }
                }
                callback.onError(errorMessage);
            }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-api-key", AppConfig.API_KEY);
                headers.put("x-nonce", nonce);
                headers.put("x-enc", "1");
                addIdentifierHeaders(headers);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        applyNoCachePolicy(request);
        requestQueue.add(request);
    }

    /**
     * Fallback para verificação MAC quando getPlaylists.php retorna 404.
     * Usa as contas do painel (AuthService) para extrair a URL M3U.
     */
    private void checkMacHasPlaylistViaAuthPanel(String macAddress, MacCheckCallback callback) {
        // A new AuthService is built for each fallback check, and its callback is passed straight
        // through to the caller.
        AuthService authService = new AuthService(context);
        authService.getAccountsFromPanel(macAddress, new AuthService.AccountsFromPanelCallback() {
            @Override
            public void onSuccess(List<AuthService.PanelAccount> accounts) {
                if (accounts == null || accounts.isEmpty()) {
                    callback.onError("MAC não possui playlist cadastrada");
                    return;
                }
                AuthService.PanelAccount first = accounts.get(0);
                // Mirrors the array rule above: only the first account is used, and a missing or
                // empty address counts as no playlist.
                String m3uUrl = first != null ? first.m3uUrl : null;
                if (m3uUrl == null || m3uUrl.isEmpty()) {
                    callback.onError("MAC não possui playlist cadastrada");
                    return;
                }
                String name = (first != null && first.name != null && !first.name.isEmpty()) ? first.name : "Acesso MAC";
                // Same labelling as the panel reply: two accounts named "Main" give "Main (2
                // contas)".
                if (accounts.size() > 1) {
                    name = name + " (" + accounts.size() + " contas)";
                }
                callback.onSuccess(m3uUrl, name);
            }

            @Override
            public void onError(String error) {
                // A null error from AuthService is replaced, so the caller always receives some
                // text.
                callback.onError(error != null ? error : "Erro ao verificar MAC no painel");
            }
        });
    }

    
    /**
     * Downloads and parses on the executor using the credentialed overload only when both username
     * and password are non-null.
     */
    public void getPlaylistFromUrl(String m3uUrl, String username, String password, IPTVCallback callback) {
        // Processar em background thread; o resultado é entregue na main thread.
        ioExecutor.execute(() -> {
            List<M3UParser.M3UItem> items = null;
            try {
                if (username != null && password != null) {
                    items = M3UParser.parseFromUrl(context, m3uUrl, username, password);
                } else {
                    items = M3UParser.parseFromUrl(context, m3uUrl);
                }
            } catch (Exception e) {
                Log.e(TAG, "Erro ao baixar/parsear M3U", e);
            }

            final List<M3UParser.M3UItem> finalItems = items;
            mainHandler.post(() -> {
                // Only a null result is an error here; an empty list is still delivered to
                // onSuccess, unlike processPlaylistResponseWithUrl.
                if (finalItems != null) {
                    callback.onSuccess(finalItems);
                } else {
                    callback.onError("Erro ao processar lista M3U");
                }
            });
        });
    }
}
