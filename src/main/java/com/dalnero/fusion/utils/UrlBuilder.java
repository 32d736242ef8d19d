package com.dalnero.fusion.utils;

import android.net.Uri;
import android.util.Log;

/**
 * Classe utilitária para separar URLs em seus componentes básicos
 * e permitir reconstrução com extensões diferentes
 */
public class UrlBuilder {
    /**
     * Splits a stream URL into base, type, stream, second and file ids and extension, and rebuilds
     * it with another extension or type.
     */
    private static final String TAG = "UrlBuilder";
    
    private String baseUrl; // http://domain:port
    private String contentType; // movie ou series
    private String extension; // mkv, avi, mp4, etc
    private String fileId; // ID do arquivo
    private String secondId; // Segundo ID
    private String streamId; // ID do stream
    
    /**
     * Separa uma URL em seus componentes básicos
     * 
     * @param url URL completa do vídeo
     * @return Instância de UrlBuilder com componentes separados
     */
    public static UrlBuilder fromUrl(String url) {
        // Failures are logged and a partly filled builder is returned, never null; callers should
        // check isValid.
        UrlBuilder builder = new UrlBuilder();
        
        try {
            Uri uri = Uri.parse(url);
            
            // Extrair base: scheme + host + port
            String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
            String host = uri.getHost();
            int port = uri.getPort();
            
            builder.baseUrl = scheme + "://" + host;
            // -1 means no explicit port, so none is appended.
            if (port != -1) {
                builder.baseUrl += ":" + port;
            }
            
            // Extrair path
            String path = uri.getPath();
            if (path != null && path.startsWith("/")) {
                path = path.substring(1); // Remove primeira barra
            }
            
            if (path != null && !path.isEmpty()) {
                // E.g. "movie/11/22/33.mkv" gives streamId 11, secondId 22, fileId 33, extension
                // mkv; fewer than four parts fills only contentType.
                String[] parts = path.split("/");

                // Caso 1: URL segue padrão /movie/{streamId}/{secondId}/{fileId}.{ext} ou /series/...
                if (parts.length > 0 && (parts[0].equals("movie") || parts[0].equals("series"))) {
                    builder.contentType = parts[0];
                    if (parts.length >= 4) {
                        builder.streamId = parts[1];
                        builder.secondId = parts[2];
                        // fileId e extension podem vir juntos (ex: fileId.mkv) ou separados
                        String fileNameWithExt = parts[3];
                        int dotIndex = fileNameWithExt.lastIndexOf('.');
                        // dotIndex > 0 means a leading dot such as ".mkv" is kept whole as fileId.
                        if (dotIndex > 0) {
                            builder.fileId = fileNameWithExt.substring(0, dotIndex);
                            builder.extension = fileNameWithExt.substring(dotIndex + 1);
                        } else {
                            // Sem extensão detectada, manter o fileId e deixar extensão vazia
                            builder.fileId = fileNameWithExt;
                            builder.extension = "";
                        }
                    }
                } else if (parts.length > 0) {
                    // This branch is reached only when the first segment is not movie or series.
                    Log.w(TAG, "URL não segue padrão esperado: " + url);
                    // Tentar extrair componentes mesmo assim
                    // Procurar por padrões conhecidos
                    if (path.contains("/movie/")) {
                        builder.contentType = "movie";
                        String afterMovie = path.substring(path.indexOf("/movie/") + 7);
                        String[] movieParts = afterMovie.split("/");
                        if (movieParts.length >= 3) {
                            builder.streamId = movieParts[0];
                            builder.secondId = movieParts[1];
                            String fileNameWithExt = movieParts[2];
                            int dotIndex = fileNameWithExt.lastIndexOf('.');
                            if (dotIndex > 0) {
                                builder.fileId = fileNameWithExt.substring(0, dotIndex);
                                builder.extension = fileNameWithExt.substring(dotIndex + 1);
                            } else {
                                // Unlike the main branch, extension stays null here; buildUrl
                                // still falls back to mp4.
                                builder.fileId = fileNameWithExt;
                            }
                        }
                    } else if (path.contains("/series/")) {
                        builder.contentType = "series";
                        // 8 is the length of "/series/".
                        String afterSeries = path.substring(path.indexOf("/series/") + 8);
                        String[] seriesParts = afterSeries.split("/");
                        if (seriesParts.length >= 3) {
                            builder.streamId = seriesParts[0];
                            builder.secondId = seriesParts[1];
                            String fileNameWithExt = seriesParts[2];
                            int dotIndex = fileNameWithExt.lastIndexOf('.');
                            if (dotIndex > 0) {
                                builder.fileId = fileNameWithExt.substring(0, dotIndex);
                                builder.extension = fileNameWithExt.substring(dotIndex + 1);
                            } else {
                                builder.fileId = fileNameWithExt;
                            }
                        }
                    }
                }
            }
            
            Log.d(TAG, "URL separada - baseUrl: " + DebugLogger.sanitizeUrl(builder.baseUrl) + 
                      ", contentType: " + builder.contentType + 
                      ", streamId: " + builder.streamId +
                      ", secondId: " + builder.secondId +
                      ", fileId: " + builder.fileId + 
                      ", extension: " + builder.extension);
                      
        } catch (Exception e) {
            Log.e(TAG, "Erro ao separar URL: " + DebugLogger.sanitizeUrl(url), e);
        }
        
        return builder;
    }
    
    /**
     * Reconstrói a URL usando os valores atuais
     * Respeita contentType para live
     * NOTA: Para live, não adiciona extensão. Para movie/series, usa a extensão armazenada (padrão mp4)
     * @return URL reconstruída ou null se componentes essenciais estiverem faltando
     */
    public String buildUrl() {
        // Detectar se é IPTV (live) - não deve usar extensão
        boolean isLive = "live".equals(contentType) || (baseUrl != null && baseUrl.contains("/live/"));
        
        if (isLive) {
            return buildUrlWithoutExtension();
        }
        
        // Para movie/series, usar extensão armazenada
        String extToUse = (extension != null && !extension.isEmpty()) ? extension : "mp4";
        return buildUrl(extToUse);
    }
    
    /**
     * Reconstrói a URL sem usar extensão (específico para IPTV/live)
     * @return URL reconstruída sem extensão ou null se componentes essenciais estiverem faltando
     */
    private String buildUrlWithoutExtension() {
        // Needs only baseUrl and streamId; contentType is not written into the path, and fileId is
        // used only when secondId is also set.
        if (baseUrl == null || streamId == null) {
            Log.w(TAG, "Componentes incompletos para construir URL sem extensão");
            return null;
        }
        
        StringBuilder url = new StringBuilder();
        url.append(baseUrl);
        
        // Construir path
        if (secondId != null && fileId != null) {
            // Formato: /streamId/secondId/fileId (sem extensão)
            url.append("/");
            url.append(streamId);
            url.append("/");
            url.append(secondId);
            url.append("/");
            url.append(fileId);
        } else if (secondId != null) {
            // Formato: /streamId/secondId
            url.append("/");
            url.append(streamId);
            url.append("/");
            url.append(secondId);
        } else {
            // Formato: /streamId
            url.append("/");
            url.append(streamId);
        }
        
        String finalUrl = url.toString();
        Log.d(TAG, "URL construída (sem extensão): " + finalUrl);
        return finalUrl;
    }
    
    /**
     * Reconstrói a URL com uma extensão específica
     * NOTA: Este método NÃO verifica contentType. Use buildUrl() para respeitar contentType automaticamente.
     * @param newExtension Nova extensão (mkv, avi, mp4, etc)
     * @return URL reconstruída ou null se componentes essenciais estiverem faltando
     */
    public String buildUrl(String newExtension) {
        // All five parts are required; a missing one gives null rather than a partial URL.
        if (baseUrl == null || contentType == null || streamId == null || 
            secondId == null || fileId == null) {
            Log.w(TAG, "Componentes incompletos para construir URL");
            return null;
        }
        
        StringBuilder url = new StringBuilder();
        url.append(baseUrl);
        url.append("/");
        url.append(contentType);
        url.append("/");
        url.append(streamId);
        url.append("/");
        url.append(secondId);
        url.append("/");
        url.append(fileId);
        
        // Null or empty extension falls back to ".mp4".
        if (newExtension != null && !newExtension.isEmpty()) {
            url.append(".");
            url.append(newExtension);
        } else {
            // Usar extensão padrão se não fornecida
            url.append(".mp4");
        }
        
        String finalUrl = url.toString();
        Log.d(TAG, "URL construída: " + finalUrl);
        return finalUrl;
    }
    
    /**
     * Alterna entre filme e série
     * @return Esta mesma instância, com contentType alternado
     */
    public UrlBuilder switchContentType() {
        // The same instance is changed and returned; callers sharing the builder see the switch.
        // Other types stay as they are.
        UrlBuilder newBuilder = this;
        if ("movie".equals(contentType)) {
            newBuilder.contentType = "series";
        } else if ("series".equals(contentType)) {
            newBuilder.contentType = "movie";
        }
        return newBuilder;
    }
    
    // Getters
    public String getBaseUrl() {
        return baseUrl;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public String getExtension() {
        return extension;
    }
    
    public String getFileId() {
        return fileId;
    }
    
    public String getSecondId() {
        return secondId;
    }
    
    public String getStreamId() {
        return streamId;
    }
    
    /**
     * Verifica se a URL está completa (todos componentes necessários)
     */
    public boolean isValid() {
        // Extension is not required; buildUrl(String) supplies mp4 when it is absent.
        return baseUrl != null && contentType != null && streamId != null && 
               secondId != null && fileId != null;
    }
    
    // Setters (para ajustes manuais se necessário)
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    public void setExtension(String extension) {
        this.extension = extension;
    }
    
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
    
    public void setSecondId(String secondId) {
        this.secondId = secondId;
    }
    
    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }
}
