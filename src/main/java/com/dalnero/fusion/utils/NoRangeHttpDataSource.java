package com.dalnero.fusion.utils;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import com.dalnero.fusion.player.PlayerConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Custom DataSource que remove o header Range das requisições HTTP
 * quando o servidor ou o tipo de conteúdo não o suporta.
 */
public class NoRangeHttpDataSource implements HttpDataSource {
    
    private static final String TAG = "NoRangeHttpDataSource";
    private final HttpDataSource delegate;
    private String storedUserAgent;
    private Map<String, String> storedRequestProperties;
    private boolean allowRange;
    
    // ===== GARBAGE POSITION TRACKING (Anti-Retry-Loop) =====
    
    /**
     * Tracker de correções de garbage position por URL.
     * Chave: URL sanitizada, Valor: GarbagePositionTracker
     */
    private static final Map<String, GarbagePositionTracker> garbagePositionTrackers = new ConcurrentHashMap<>();
    
    /**
     * Limite máximo de correções antes de ativar o Circuit Breaker
     */
    private static final int MAX_GARBAGE_CORRECTIONS_PER_URL = 5;
    
    /**
     * Tempo em milissegundos após o qual o tracker é resetado automaticamente
     */
    private static final long GARBAGE_TRACKER_RESET_TIME_MS = 60000; // 1 minuto

    /**
     * Posição mínima para considerar garbage (100MB)
     */
    private static final long GARBAGE_POSITION_THRESHOLD = 100 * 1024 * 1024L; // 100MB
    
    /**
     * Classe interna para rastrear correções de garbage position por URL.
     * Implementa o padrão Circuit Breaker para evitar loops infinitos.
     */
    private static class GarbagePositionTracker {
        private int correctionCount = 0;
        private long lastCorrectionTime = 0;
        private long lastGarbagePosition = -1;
        private boolean circuitBreakerTripped = false;
        private boolean correctionDisabled = false; // Flag para desabilitar a correção por URL
        
        /**
         * Verifica se a correção deve ser aplicada.
         * 
         * @param garbagePosition a posição garbage atual
         * @return true se a correção deve ser aplicada, false caso contrário
         */
        synchronized boolean shouldCorrectPosition(long garbagePosition) {
            return shouldCorrectPosition(garbagePosition, MAX_GARBAGE_CORRECTIONS_PER_URL);
        }
        
        /**
         * Verifica se a correção deve ser aplicada com limite customizado.
         * 
         * @param garbagePosition a posição garbage atual
         * @param maxCorrections limite máximo de correções antes do circuit breaker
         * @return true se a correção deve ser aplicada, false caso contrário
         */
        synchronized boolean shouldCorrectPosition(long garbagePosition, int maxCorrections) {
            long currentTime = System.currentTimeMillis();
            
            // Reset após timeout
            if (currentTime - lastCorrectionTime > GARBAGE_TRACKER_RESET_TIME_MS) {
                correctionCount = 0;
                circuitBreakerTripped = false;
            }
            
            // Circuit breaker ativo - NÃO corrigir
            if (circuitBreakerTripped) {
                Log.w(TAG, "⚡ Circuit breaker ACTIVE - blocking garbage position correction");
                return false;
            }
            
            // Muitas correções - ativar circuit breaker
            if (correctionCount >= maxCorrections) {
                circuitBreakerTripped = true;
                Log.e(TAG, "⚡ CIRCUIT BREAKER TRIPPED: Too many garbage position corrections (" + 
                         correctionCount + "). Blocking further corrections to prevent infinite loop.");
                return false;
            }
            
            correctionCount++;
            lastCorrectionTime = currentTime;
            lastGarbagePosition = garbagePosition;
            return true;
        }
        
        /**
         * Verifica se o circuit breaker está ativo.
         */
        synchronized boolean isCircuitBreakerTripped() {
            if (circuitBreakerTripped
                    && System.currentTimeMillis() - lastCorrectionTime > GARBAGE_TRACKER_RESET_TIME_MS) {
                correctionCount = 0;
                circuitBreakerTripped = false;
            }
            return circuitBreakerTripped;
        }
        
        /**
         * Retorna o número de correções realizadas.
         */
        synchronized int getCorrectionCount() {
            return correctionCount;
        }
        
        /**
         * Desabilita correção para esta URL.
         */
        synchronized void disableCorrection() {
            // Disabling also clears the count and the breaker, so enabling again starts from a
            // fresh budget of corrections.
            this.correctionDisabled = true;
            // Também reset o contador para garantir que não tentará correção
            this.correctionCount = 0;
            this.circuitBreakerTripped = false; // Reset circuit breaker quando desativado
        }
        
        /**
         * Reactiva a correção se necessário.
         */
        synchronized void enableCorrection() {
            this.correctionDisabled = false;
        }
        
        /**
         * Verifica se a correção está desabilitada.
         */
        synchronized boolean isCorrectionDisabled() {
            return correctionDisabled;
        }
    }
    
    /**
     * Classe para armazenar informações de capacidade do servidor
     */
    private static class ServerCapability {
        final boolean supportsRange;
        final boolean supportsPartialContent;
        final long lastChecked;
        final int lastResponseCode;
        final String serverType;
        
        ServerCapability(boolean supportsRange, boolean supportsPartialContent, 
                       int lastResponseCode, String serverType) {
            this.supportsRange = supportsRange;
            this.supportsPartialContent = supportsPartialContent;
            this.lastChecked = System.currentTimeMillis();
            this.lastResponseCode = lastResponseCode;
            this.serverType = serverType != null ? serverType : "unknown";
        }
        
        /**
         * Verifica se as informações de capacidade ainda são válidas
         */
        boolean isExpired() {
            // Entries older than 30 minutes (1800000 ms) are ignored on lookup, but they stay in
            // the map until clearExpiredCapabilityCache or a later put replaces them.
            return System.currentTimeMillis() - lastChecked > CAPABILITY_CACHE_DURATION_MS;
        }
    }

    /**
     * Cache de capacidades de servidor para evitar re-detecção frequente
     */
    private static final Map<String, ServerCapability> serverCapabilityCache = new ConcurrentHashMap<>();
    
    /**
     * Tempo de cache para capacidades do servidor (30 minutos)
     */
    private static final long CAPABILITY_CACHE_DURATION_MS = 1800000L;
    
    public NoRangeHttpDataSource(String userAgent, int connectTimeoutMs, int readTimeoutMs, 
                               boolean allowCrossProtocolRedirects, Map<String, String> defaultRequestProperties,
                               boolean allowRange) {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setConnectTimeoutMs(connectTimeoutMs)
            .setReadTimeoutMs(readTimeoutMs)
            .setAllowCrossProtocolRedirects(allowCrossProtocolRedirects);
            
        if (defaultRequestProperties != null) {
            factory.setDefaultRequestProperties(defaultRequestProperties);
        }
        
        this.delegate = factory.createDataSource();
        this.storedUserAgent = userAgent;
        this.allowRange = allowRange;
        // The properties are copied so later changes to the caller's map do not affect this
        // instance.
        this.storedRequestProperties = defaultRequestProperties != null 
            ? new HashMap<>(defaultRequestProperties) 
            : new HashMap<>();
    }
    
    public NoRangeHttpDataSource(HttpDataSource.Factory baseFactory, Map<String, String> defaultRequestProperties, boolean allowRange) {
        // The caller's factory is changed in place, so its default properties also apply to other
        // sources it creates later.
        if (baseFactory != null && defaultRequestProperties != null) {
            baseFactory.setDefaultRequestProperties(defaultRequestProperties);
        }
        
        // Criar DataSource a partir da factory (ou uma padrão se ausente)
        this.delegate = baseFactory != null ? baseFactory.createDataSource() : new DefaultHttpDataSource.Factory().createDataSource();
        this.allowRange = allowRange;
        this.storedRequestProperties = defaultRequestProperties != null 
            ? new HashMap<>(defaultRequestProperties) 
            : new HashMap<>();
        // The map lookup is case-sensitive, so a header stored as "user-agent" leaves
        // storedUserAgent null.
        this.storedUserAgent = storedRequestProperties.get("User-Agent");
    }
    
    /**
     * Verifica se é posição garbage.
     * 
     * @param position a posição a verificar
     * @param contentLength o tamanho do conteúdo (ou C.LENGTH_UNSET se desconhecido)
     * @param url a URL (para logging)
     * @return true se é garbage position
     */
    public boolean isGarbagePosition(long position, long contentLength, String url) {
        // Valor negativo - sempre inválido
        if (position < 0) {
            Log.w(TAG, "🔴 Garbage position detectado: posição negativa " + position);
            return true;
        }
        
        // Valor acima de 8GB - provavelmente overflow
        final long MAX_VALID_POSITION = 8L * 1024 * 1024 * 1024; // 8GB
        
        // Any position above 8 GiB (8589934592 bytes) counts as garbage whatever the content
        // length is, so seeks into larger files are turned into 0.
        if (position > MAX_VALID_POSITION) {
            Log.w(TAG, "🔴 Garbage position detectado: posição > 8GB " + position + " (" + formatBytes(position) + ")");
            return true;
        }
        
        // Posição maior que content length - apenas para content lengths abaixo de 10GB
        final long MAX_FILE_SIZE = 10L * 1024 * 1024 * 1024; // 10GB max
        // The length comparison only applies when the length is known and under 10 GiB. With
        // length -1 (unset), only the negative and over-8 GiB rules apply. In open() the total
        // size is unknown, so -1 is passed.
        if (contentLength > 0 && contentLength < MAX_FILE_SIZE && position >= contentLength) {
            Log.w(TAG, "🔴 Garbage position detectado: posição >= content length " + position + " >= " + contentLength);
            return true;
        }
        
        return false;
    }
    
    /**
     * Corrige garbage position retornando 0 se a correção for permitida.
     * 
     * @param position a posição garbage original
     * @param contentLength o tamanho do conteúdo
     * @param url a URL sendo processada
     * @return posição corrigida ou original se não precisar correção
     */
    public long correctGarbagePosition(long position, long contentLength, String url) {
        if (!isGarbagePosition(position, contentLength, url)) {
            return position;
        }
        
        String urlKey = sanitizeUrlForTracking(url);
        GarbagePositionTracker tracker = garbagePositionTrackers.computeIfAbsent(
            urlKey, 
            k -> new GarbagePositionTracker()
        );
        
        // Verificar se circuit breaker está ativo ou correção está desabilitada
        if (tracker.isCircuitBreakerTripped() || tracker.isCorrectionDisabled()) {
            Log.w(TAG, "⚡ Circuit breaker ativo - mantendo posição original: " + position);
            return position;
        }
        
        if (tracker.shouldCorrectPosition(position)) {
            Log.w(TAG, "✅ Corrigindo garbage position: " + position + " → 0");
            return 0;
        } else {
            Log.w(TAG, "⚡ Limite de correções atingido - mantendo posição original: " + position);
            logCircuitBreakerTripped(url, position, tracker.getCorrectionCount());
            return position;
        }
    }
    
    /**
     * Desabilita correção de garbage position para um URL específico.
     * 
     * Quando ativado, posições garbage não serão corrigidas e retornarão ao chamador.
     * 
     * @param url O URL para o qual desativar a correção
     */
    public void disableGarbagePositionCorrectionForUrl(String url) {
        String urlKey = sanitizeUrlForTracking(url);
        GarbagePositionTracker tracker = garbagePositionTrackers.computeIfAbsent(
            urlKey, 
            k -> new GarbagePositionTracker()
        );
        tracker.disableCorrection();
    }
    
    /**
     * Reactiva correção de garbage position para um URL específico.
     * 
     * @param url O URL para reactivar
     */
    public void enableGarbagePositionCorrectionForUrl(String url) {
        String urlKey = sanitizeUrlForTracking(url);
        GarbagePositionTracker tracker = garbagePositionTrackers.get(urlKey);
        if (tracker != null) {
            tracker.enableCorrection();
        }
    }
    
    /**
     * Loga quando o circuit breaker é ativado.
     */
    private void logCircuitBreakerTripped(String url, long position, int corrections) {
        Log.e(TAG, "Circuit breaker acionado para posição inválida recorrente: " + position + " (correções=" + corrections + ")");
    }
    
    /**
     * Sanitiza a URL para uso como chave de tracking.
     */
    private String sanitizeUrlForTracking(String url) {
        if (url == null) return "null";
        try {
            // Remover query parameters para agrupar URLs similares
            java.net.URL parsed = new java.net.URL(url);
            // The port, user info and fragment are dropped, so the same path on different ports
            // shares one tracker.
            return parsed.getProtocol() + "://" + parsed.getHost() + parsed.getPath();
        } catch (Exception e) {
            // Fallback: remover query string
            return url.split("\\?")[0];
        }
    }
    
    /**
     * Limpa trackers da memória.
     */
    public static void clearGarbagePositionTrackers() {
        garbagePositionTrackers.clear();
    }
    
    /**
     * Retorna o número de URLs em tracking de garbage position.
     */
    public static int getGarbageTrackerCount() {
        return garbagePositionTrackers.size();
    }
    
    /**
     * Loga informações sobre correção de posição inválida
     * @param url URL sendo processada
     * @param originalPosition posição original inválida
     * @param correctedPosition posição corrigida
     * @param contentLength tamanho total do conteúdo
     */
    public void logPositionCorrection(String url, long originalPosition, long correctedPosition, long contentLength) {
        Log.w(TAG, "Posição inválida corrigida para evitar loop de reprodução");
    }
    
    /**
     * Formata tamanho em bytes para leitura humana
     */
    private String formatBytes(long bytes) {
        if (bytes < 0) return "invalid";
        if (bytes == 0) return "0 B";

        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unitIndex = 0;

        // The loop stops at GB, so 8 GiB prints as "8.0 GB" and larger values stay in GB.
        while (size >= 1024 && unitIndex < units.length - 1) {
            size /= 1024;
            unitIndex++;
        }

        return String.format(java.util.Locale.US, "%.1f %s", size, units[unitIndex]);
    }
    
    /**
     * Sanitiza URL para logging
     */
    private String sanitizeUrl(String url) {
        if (url == null) return "null";
        return com.dalnero.fusion.utils.DebugLogger.sanitizeUrl(url);
    }
    
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // Criar nova DataSpec e garantir que headers customizados sejam preservados
        Map<String, String> modifiedHeaders = new HashMap<>();
        if (dataSpec.httpRequestHeaders != null) {
            modifiedHeaders.putAll(dataSpec.httpRequestHeaders);
        }
        
        // ===== GARBAGE POSITION CHECK E CORREÇÃO =====
        String uriString = dataSpec.uri != null ? dataSpec.uri.toString() : "";
        
        // Check circuit breaker first
        String urlKey = sanitizeUrlForTracking(uriString);
        // The breaker is keyed by protocol, host and path with the query removed. Every request to
        // the same path with different query strings therefore shares one breaker state.
        GarbagePositionTracker tracker = garbagePositionTrackers.get(urlKey);
        
        // Fails fast before any network call once the breaker has tripped for this path. The trip
        // is cleared once more than GARBAGE_TRACKER_RESET_TIME_MS has passed since the last
        // correction.
        if (tracker != null && tracker.isCircuitBreakerTripped()) {
            Log.e(TAG, "⚡ Circuit breaker is active for URL: " + sanitizeUrl(uriString) + " - failing fast to prevent infinite loop");
            throw new HttpDataSourceException(
                "Circuit breaker active: too many garbage position corrections",
                new IOException("Garbage position loop detected"),
                dataSpec,
                HttpDataSourceException.TYPE_OPEN
            );
        }
        
        // Correct garbage position if applicable
        long originalPosition = dataSpec.position;
        long correctedPosition = correctGarbagePosition(originalPosition, C.LENGTH_UNSET, uriString);
        // True only when correctGarbagePosition returned 0 for a garbage position. When the
        // breaker or the per-URL disable refuses, the original value comes back unchanged and this
        // stays false.
        boolean positionWasCorrected = originalPosition != correctedPosition;
        
        // Verificar se circuit breaker bloqueou a correção
        if (positionWasCorrected && correctedPosition == originalPosition) {
            Log.e(TAG, "⚡ Garbage position correction blocked by circuit breaker - failing request");
            throw new HttpDataSourceException(
                "Garbage position loop detected",
                new IOException("Circuit breaker prevented infinite loop"),
                dataSpec,
                HttpDataSourceException.TYPE_OPEN
            );
        }
        
        // Log correção se aplicada
        if (positionWasCorrected) {
            logPositionCorrection(uriString, originalPosition, correctedPosition, dataSpec.length);
        }
        
        // Verificar se deve usar Range headers baseado na detecção de capacidades
        boolean allowRangeForThisSpec = shouldUseRangeHeaders(dataSpec);
        
        // isLiveContent is evaluated again here and below, although shouldUseRangeHeaders already
        // returns false for live URLs.
        if (allowRangeForThisSpec && !isLiveContent(uriString)) {
            // Apenas adicionar Accept-Ranges para VOD e se permitido pela detecção
            if (!modifiedHeaders.containsKey("Accept-Ranges")) {
                // Accept-Ranges is normally a response header. Here it is added to the request
                // only when the caller did not set one.
                modifiedHeaders.put("Accept-Ranges", "bytes");
            }
        } else {
            // Range não permitido ou LIVE: remover Range e Accept-Ranges
            modifiedHeaders.remove("Range");
            modifiedHeaders.remove("Accept-Ranges");
        }

        // Se a posição foi corrigida e o length é desconhecido, manter o length não especificado
        long finalLength = dataSpec.length;
        // The condition reduces to length <= 0. When the position is reset to 0, any non-positive
        // length becomes -1, meaning unbounded.
        if (positionWasCorrected && (dataSpec.length == -1 || dataSpec.length <= 0)) {
            finalLength = -1;
        }
        
        DataSpec.Builder specBuilder = dataSpec.buildUpon()
                .setHttpRequestHeaders(modifiedHeaders)
                .setPosition(correctedPosition);

        // A known positive length is kept even when the position was reset to 0, so the request
        // covers bytes 0 to length-1.
        if (positionWasCorrected) {
            specBuilder.setLength(finalLength);
        }

        DataSpec modifiedSpec = specBuilder.build();
        
        // Se não deve usar Range, garantir que Range headers sejam removidos
        if (!allowRangeForThisSpec || isLiveContent(uriString)) {
            Map<String, String> finalHeaders = new HashMap<>(modifiedHeaders);
            finalHeaders.remove("Range");
            finalHeaders.remove("Accept-Ranges");
            
            // Para LIVE: forçar posição 0 e length não especificado
            long finalPosition = isLiveContent(uriString) ? 0 : correctedPosition;
            long finalLength_updated = isLiveContent(uriString) ? -1 : modifiedSpec.length;
            
            modifiedSpec = modifiedSpec.buildUpon()
                    .setHttpRequestHeaders(finalHeaders)
                    .setPosition(finalPosition)
                    .setLength(finalLength_updated)
                    .build();
        }
        
        // Garantir que headers essenciais não sejam perdidos
        if (!modifiedSpec.httpRequestHeaders.containsKey("User-Agent") && 
            storedUserAgent != null) {
            Map<String, String> finalHeaders = new HashMap<>(modifiedSpec.httpRequestHeaders);
            finalHeaders.put("User-Agent", storedUserAgent);
            modifiedSpec = modifiedSpec.buildUpon()
                    .setHttpRequestHeaders(finalHeaders)
                    .build();
        }
        
        // Only HttpDataSourceException is routed to the HTTP fallbacks. Other exceptions from the
        // delegate propagate unchanged.
        try {
            return delegate.open(modifiedSpec);
        } catch (HttpDataSourceException e) {
            // Tratar códigos HTTP específicos com fallbacks
            return handleHttpError(e, modifiedSpec, uriString);
        }
    }
    
    /**
     * Detecta capacidades do servidor com cache para evitar re-detecção frequente
     */
    public ServerCapability detectServerCapabilities(String url) {
        if (url == null || url.isEmpty()) {
            return new ServerCapability(false, false, 0, "invalid");
        }
        
        String serverKey = extractServerKey(url);
        
        // Verificar cache primeiro
        ServerCapability cached = serverCapabilityCache.get(serverKey);
        if (cached != null && !cached.isExpired()) {
            return cached;
        }
        
        // Realizar detecção se cache expirado ou não existe
        ServerCapability capability = performCapabilityDetection(url, serverKey);
        serverCapabilityCache.put(serverKey, capability);
        
        return capability;
    }
    
    /**
     * Realiza a detecção real das capacidades do servidor
     */
    private ServerCapability performCapabilityDetection(String url, String serverKey) {
        try {
            URL testUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) testUrl.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            // Adicionar headers básicos
            String ua = (storedUserAgent != null) ? storedUserAgent : 
                       Util.getUserAgent(null, "ExoPlayer");
            connection.setRequestProperty("User-Agent", ua);
            
            // Testar suporte a Range requests
            connection.setRequestProperty("Range", "bytes=0-1023");
            
            int responseCode = connection.getResponseCode();
            String serverHeader = connection.getHeaderField("Server");
            String acceptRanges = connection.getHeaderField("Accept-Ranges");
            connection.getHeaderField("Content-Range");
            
            // Headers are read before disconnect because the connection cannot be queried
            // afterwards.
            connection.disconnect();
            
            // Determinar tipo de servidor
            String serverType = detectServerType(serverHeader, url);
            
            // Determinar suporte a Range baseado na resposta
            boolean supportsRange = (responseCode == 206) || (responseCode == 200 && "bytes".equalsIgnoreCase(acceptRanges));
            boolean supportsPartialContent = (responseCode == 206);
            
            // Detectar servidor Xtream específico
            if (isXtreamServer(url, serverType)) {
                serverType = "xtream";
                supportsRange = false;
                Log.w(TAG, "🎯 Xtream server detected - disabling Range support");
            }
            
            return new ServerCapability(supportsRange, supportsPartialContent, responseCode, serverType);
            
        } catch (Exception e) {
            Log.w(TAG, "⚠️ Server capability detection failed for: " + sanitizeUrl(url), e);
            // Fallback conservador
            return new ServerCapability(false, false, 0, "unknown");
        }
    }
    
    /**
     * Extrai chave única do servidor a partir da URL
     */
    private String extractServerKey(String url) {
        try {
            URL urlObj = new URL(url);
            return urlObj.getHost() + ":" + urlObj.getPort();
        } catch (Exception e) {
            return url; // fallback
        }
    }
    
    /**
     * Detecta tipo de servidor baseado em headers e URL
     */
    private String detectServerType(String serverHeader, String url) {
        if (serverHeader != null) {
            String lower = serverHeader.toLowerCase();
            if (lower.contains("nginx")) return "nginx";
            if (lower.contains("apache")) return "apache";
            if (lower.contains("xtream")) return "xtream";
            if (lower.contains("wowza")) return "wowza";
        }
        
        if (url != null) {
            String lowerUrl = url.toLowerCase();
            if (lowerUrl.contains("xtream") || lowerUrl.contains("/live/") || 
                lowerUrl.contains("/movie/") || lowerUrl.contains("/series/")) {
                return "xtream";
            }
        }
        
        return "generic";
    }
    
    /**
     * Detecção específica para servidores Xtream
     */
    private boolean isXtreamServer(String url, String serverType) {
        if ("xtream".equals(serverType)) {
            return true;
        }
        
        if (url != null) {
            String lowerUrl = url.toLowerCase();
            return lowerUrl.contains("/live/") || 
                   lowerUrl.contains("/movie/") || 
                   lowerUrl.contains("/series/") ||
                   lowerUrl.contains("get.php") ||
                   lowerUrl.contains("streaming/");
        }
        
        return false;
    }
    
    /**
     * Determina se deve usar Range headers baseado na detecção de capacidades
     */
    private boolean shouldUseRangeHeaders(DataSpec dataSpec) {
        if (!allowRange) {
            return false;
        }
        
        String uri = dataSpec.uri != null ? dataSpec.uri.toString() : "";
        
        // Nunca usar Range para conteúdo live
        if (isLiveContent(uri)) {
            return false;
        }
        
        // Verificar capacidades em cache primeiro
        String serverKey = extractServerKey(uri);
        ServerCapability cached = serverCapabilityCache.get(serverKey);
        
        // The cache can only veto Range. A missing, expired or positive entry falls through to the
        // VOD check, so a URL that is neither live nor VOD never gets Range.
        if (cached != null && !cached.isExpired() && !cached.supportsRange) {
            return false; // Cache indica que Range não é suportado
        }
        
        // Range apenas para conteúdo VOD
        if (isVodContent(uri)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Verifica se é conteúdo live baseado na URL
     */
    private boolean isLiveContent(String url) {
        return PlayerConfig.isLiveContent(null, url);
    }
    
    /**
     * Verifica se é conteúdo VOD baseado na URL
     */
    private boolean isVodContent(String url) {
        return PlayerConfig.isVodContent(null, url);
    }
    
    /**
     * Remove entradas expiradas do cache de capacidades
     */
    public static void clearExpiredCapabilityCache() {
        serverCapabilityCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
    
    /**
     * Obtém o tamanho do cache de capacidades para debugging
     */
    public static int getCapabilityCacheSize() {
        return serverCapabilityCache.size();
    }
    
    /**
     * Trata erros HTTP específicos com fallbacks apropriados
     */
    private long handleHttpError(HttpDataSourceException e, DataSpec modifiedSpec, String uri) 
            throws HttpDataSourceException {
        
        if (e instanceof InvalidResponseCodeException) {
            InvalidResponseCodeException invalidResponse = (InvalidResponseCodeException) e;
            int responseCode = invalidResponse.responseCode;
            
            Log.w(TAG, "❌ Erro HTTP " + responseCode + " para URL: " + sanitizeUrl(uri));
            
            // HTTP 405: Method Not Allowed - servidor não suporta Range requests
            if (responseCode == 405) {
                Log.w(TAG, "🎯 HTTP 405 (Method Not Allowed) - servidor não suporta Range requests");
                
                // Atualizar cache de capacidades
                String serverKey = extractServerKey(uri);
                ServerCapability noRangeCapability = new ServerCapability(false, false, 405, "no-range");
                serverCapabilityCache.put(serverKey, noRangeCapability);
                
                logHttpError(uri, responseCode, modifiedSpec.httpRequestHeaders);
                
                // Fallback: tentar sem headers Range
                return attemptNonRangeFallback(modifiedSpec, uri, "HTTP 405");
            }
            
            // HTTP 403: Forbidden - possível bloqueio devido a Range headers
            if (responseCode == 403) {
                Log.w(TAG, "🎯 HTTP 403 (Forbidden) - possível problema com Range headers");
                
                try {
                    String serverKey = extractServerKey(uri);
                    ServerCapability noRangeCapability = new ServerCapability(false, false, 403, "no-range-403");
                    serverCapabilityCache.put(serverKey, noRangeCapability);
                } catch (Exception ignored) {
                    // Não crítico
                }
                
                logHttpError(uri, responseCode, modifiedSpec.httpRequestHeaders);
                
                // Fallback: tentar sem headers Range
                return attemptNonRangeFallback(modifiedSpec, uri, "HTTP 403");
            }
            
            // HTTP 416: Range Not Satisfiable - range inválido
            if (responseCode == 416) {
                Log.w(TAG, "🎯 HTTP 416 (Range Not Satisfiable) - Range inválido ou não suportado");
                
                String serverKey = extractServerKey(uri);
                ServerCapability noRangeCapability = new ServerCapability(false, false, 416, "range-not-satisfiable");
                serverCapabilityCache.put(serverKey, noRangeCapability);
                
                logHttpError(uri, responseCode, modifiedSpec.httpRequestHeaders);
                
                // Fallback: tentar sem headers Range
                return attemptNonRangeFallback(modifiedSpec, uri, "HTTP 416");
            }
            
            // HTTP 404: Not Found - não cachear, só logar
            if (responseCode == 404) {
                Log.w(TAG, "⚠️ HTTP 404 (Not Found) - pode ser temporário. ExoPlayer fará retry automático.");
                logHttpError(uri, responseCode, modifiedSpec.httpRequestHeaders);
                throw e;  // Deixa ExoPlayer fazer seu retry padrão
            }
            
            // HTTP 302: Found (Redirect) - tentar novamente
            if (responseCode == 302) {
                Log.w(TAG, "⚠️ HTTP 302 (redirect) detectado. Tentando novamente...");
                logHttpError(uri, responseCode, modifiedSpec.httpRequestHeaders);
                
                try {
                    return delegate.open(modifiedSpec);
                } catch (HttpDataSourceException retryError) {
                    Log.e(TAG, "❌ HTTP 302 retry falhou", retryError);
                    throw e;  // Lança erro original
                }
            }
            
            // Logar qualquer outro erro HTTP
            logHttpError(uri, responseCode, modifiedSpec.httpRequestHeaders);
        }
        
        // Se não é um erro específico que podemos tratar, relança
        throw e;
    }
    
    /**
     * Tenta fallback sem headers Range para servidores que não suportam
     */
    private long attemptNonRangeFallback(DataSpec originalSpec, String uri, String reason) 
            throws HttpDataSourceException {
        
        Log.w(TAG, "Tentando fallback sem Range headers devido a erro HTTP");
        
        // Criar nova spec sem headers Range
        Map<String, String> fallbackHeaders = new HashMap<>();
        if (originalSpec.httpRequestHeaders != null) {
            fallbackHeaders.putAll(originalSpec.httpRequestHeaders);
        }
        
        // Remover todos os headers relacionados a Range
        fallbackHeaders.remove("Range");
        fallbackHeaders.remove("Accept-Ranges");
        fallbackHeaders.remove("If-Range");
        
        // Garantir User-Agent
        if (!fallbackHeaders.containsKey("User-Agent") && storedUserAgent != null) {
            fallbackHeaders.put("User-Agent", storedUserAgent);
        }
        
        // The fallback opens at byte 0 with an unbounded length, then skips forward to the
        // requested position before returning.
        DataSpec fallbackSpec = originalSpec.buildUpon()
            .setHttpRequestHeaders(fallbackHeaders)
            .setPosition(0) // Reset position para evitar problemas com Range
            .setLength(-1)
            .build();
        
        long openedLength;
        try {
            openedLength = delegate.open(fallbackSpec);
        } catch (HttpDataSourceException fallbackError) {
            Log.e(TAG, "❌ Fallback sem Range também falhou", fallbackError);
            
            // Se fallback também falhou, tentar com headers mínimos
            openedLength = attemptMinimalHeadersFallback(originalSpec, uri);
        }
        return skipToPosition(openedLength, originalSpec);
    }
    
    /**
     * Descarta bytes até a posição pedida após abrir a partir do byte 0
     */
    private long skipToPosition(long openedLength, DataSpec spec) throws HttpDataSourceException {
        byte[] skipBuffer = new byte[8192];
        long remaining = spec.position;
        while (remaining > 0) {
            int read = delegate.read(skipBuffer, 0, (int) Math.min(remaining, skipBuffer.length));
            if (read == C.RESULT_END_OF_INPUT) {
                throw new HttpDataSourceException(
                    "Stream ended before requested position",
                    new IOException("Unexpected end of input"),
                    spec,
                    HttpDataSourceException.TYPE_OPEN
                );
            }
            remaining -= read;
        }
        return openedLength == C.LENGTH_UNSET ? C.LENGTH_UNSET : openedLength - spec.position;
    }
    
    /**
     * Fallback final com headers mínimos
     */
    private long attemptMinimalHeadersFallback(DataSpec originalSpec, String uri) 
            throws HttpDataSourceException {
        
        Log.w(TAG, "Tentando fallback com headers mínimos");
        
        // This drops every header except User-Agent, including any authentication or referer
        // headers. If it also fails, its exception reaches the caller, not the original one.
        Map<String, String> minimalHeaders = new HashMap<>();
        
        // Apenas User-Agent essencial
        if (storedUserAgent != null) {
            minimalHeaders.put("User-Agent", storedUserAgent);
        }
        
        DataSpec minimalSpec = originalSpec.buildUpon()
            .setHttpRequestHeaders(minimalHeaders)
            .setPosition(0)
            .setLength(-1)
            .build();
        
        // An exception here propagates out of open(), since no further fallback is attempted.
        return delegate.open(minimalSpec);
    }
    
    /**
     * Gera logs para erros HTTP
     */
    private void logHttpError(String url, int responseCode, Map<String, String> requestHeaders) {
        Log.w(TAG, "Erro HTTP " + responseCode + " (" + getHttpStatusDescription(responseCode) + ") em stream");
    }
    
    // ===== DELEGATE METHODS =====
    
    @Override
    public void close() throws HttpDataSourceException {
        delegate.close();
    }
    
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        return delegate.read(buffer, offset, readLength);
    }
    
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }
    
    @Override
    public void setRequestProperty(String name, String value) {
        delegate.setRequestProperty(name, value);
    }
    
    @Override
    public void clearRequestProperty(String name) {
        delegate.clearRequestProperty(name);
    }
    
    @Override
    public void clearAllRequestProperties() {
        delegate.clearAllRequestProperties();
    }
    
    @Override
    public Uri getUri() {
        return delegate.getUri();
    }
    
    @Override
    public int getResponseCode() {
        return delegate.getResponseCode();
    }
    
    @Override
    public void addTransferListener(TransferListener transferListener) {
        delegate.addTransferListener(transferListener);
    }
    
    /**
     * Retorna descrição legível do código de status HTTP
     */
    private String getHttpStatusDescription(int statusCode) {
        switch (statusCode) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 302: return "Found (Redirect)";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            default: return "Unknown";
        }
    }
    
    /**
     * Determina o motivo da correção de posição para logging
     */
    private String getPositionCorrectionReason(long position, long contentLength) {
        if (position < 0) {
            return "Negative position (invalid seek operation)";
        } else if (position > GARBAGE_POSITION_THRESHOLD) {
            return "Position exceeds 100MB threshold (possible integer overflow)";
        } else if (contentLength > 0 && position >= contentLength) {
            return "Position beyond content length (seek past end of file)";
        } else {
            return "Unknown garbage position pattern";
        }
    }
    
    /**
     * Indica se Range é permitido para a spec (apenas pela configuração)
     */
    private boolean shouldAllowRangeForSpec(DataSpec spec) {
        return allowRange;
    }
    
    // ===== FACTORY CLASS =====
    
    /**
     * Factory para criar instâncias de NoRangeHttpDataSource
     */
    public static class Factory implements HttpDataSource.Factory {
        private String userAgent;
        /**
         * Defaults are 12 s to connect and 15 s to read. The first constructor leaves these fields
         * at their defaults because it does not pass them on.
         */
        private int connectTimeoutMs = 12000;
        private int readTimeoutMs = 15000;
        private boolean allowCrossProtocolRedirects = true;
        private Map<String, String> defaultRequestProperties = new HashMap<>();
        private boolean allowRange;
        private HttpDataSource.Factory baseFactory;
        
        // Construtor para base factory
        public Factory(HttpDataSource.Factory baseFactory, Map<String, String> defaultRequestProperties, boolean allowRange) {
            this.baseFactory = baseFactory;
            this.allowRange = allowRange;
            if (defaultRequestProperties != null) {
                this.defaultRequestProperties = new HashMap<>(defaultRequestProperties);
            }
        }
        
        public Factory(String userAgent, int connectTimeoutMs, int readTimeoutMs, 
                      boolean allowCrossProtocolRedirects, Map<String, String> defaultRequestProperties,
                      boolean allowRange) {
            this.userAgent = userAgent;
            this.connectTimeoutMs = connectTimeoutMs;
            this.readTimeoutMs = readTimeoutMs;
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            this.allowRange = allowRange;
            if (defaultRequestProperties != null) {
                this.defaultRequestProperties = new HashMap<>(defaultRequestProperties);
            }
        }
        
        // Construtor sem allowRange (Range desabilitado)
        public Factory(String userAgent, int connectTimeoutMs, int readTimeoutMs, 
                      boolean allowCrossProtocolRedirects, Map<String, String> defaultRequestProperties) {
            this(userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects, defaultRequestProperties, false);
        }
        
        /**
         * Define se Range headers são permitidos baseado no tipo de conteúdo
         */
        public Factory setAllowRangeForContentType(String contentType) {
            // Any other content type leaves allowRange unchanged.
            if ("VOD".equalsIgnoreCase(contentType)) {
                allowRange = true;
            } else if ("LIVE".equalsIgnoreCase(contentType)) {
                allowRange = false;
            }
            return this;
        }
        
        @Override
        public HttpDataSource createDataSource() {
            if (baseFactory != null) {
                // With a base factory set, the timeout, redirect and userAgent fields of this
                // factory are ignored.
                return new NoRangeHttpDataSource(baseFactory, defaultRequestProperties, allowRange);
            } else {
                return new NoRangeHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs, 
                                               allowCrossProtocolRedirects, defaultRequestProperties, allowRange);
            }
        }
        
        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties = defaultRequestProperties != null 
                ? new HashMap<>(defaultRequestProperties) 
                : new HashMap<>();
            return this;
        }
        
        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        public Factory setAllowRange(boolean allowRange) {
            this.allowRange = allowRange;
            return this;
        }
    }
}
