package com.dalnero.fusion.utils;

/**
 * Utilitário para validar e corrigir URLs de imagens
 */
public class ImageUrlValidator {
    
    /**
     * Normaliza uma URL de imagem/base (trim + barras invertidas + esquema protocol-relative).
     */
    public static String normalizeImageUrl(String url) {
        // Returns null for null, blank, or the literal "null". Every caller treats null as "no
        // URL".
        if (url == null) return null;
        String u = url.trim();
        if (u.isEmpty() || "null".equalsIgnoreCase(u)) return null;

        // Converter barras invertidas em barras normais
        u = u.replace('\\', '/');

        // Resolver URLs relativas que começam com //
        if (u.startsWith("//")) {
            u = "https:" + u;
        }

        // Colapsar barras duplicadas no caminho (preserva o scheme após ://)
        int schemeEnd = u.indexOf("://");
        if (schemeEnd >= 0) {
            String afterScheme = u.substring(schemeEnd + 3);
            afterScheme = afterScheme.replaceAll("/{2,}", "/");
            u = u.substring(0, schemeEnd + 3) + afterScheme;
        }
        return u;
    }

    /**
     * Concatena caminho parcial à URL base.
     */
    public static String joinUrl(String baseUrl, String pathOrUrl) {
        String base = normalizeImageUrl(baseUrl);
        String path = normalizeImageUrl(pathOrUrl);
        // A missing path yields the normalized base, which may itself be null.
        if (path == null) return base;

        // Se já é URL completa, retorna diretamente
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }

        if (base == null) return path;

        String b = base.replaceAll("/+$", "");
        String p = path.startsWith("/") ? path : "/" + path;
        return normalizeImageUrl(b + p);
    }

    /**
     * Valida se uma URL de imagem é válida
     */
    public static boolean isValidImageUrl(String url) {
        url = normalizeImageUrl(url);
        if (url == null) return false;
        String urlLower = url.toLowerCase();
        
        // URLs vazias ou nulas são inválidas
        if (url.isEmpty() || url.equalsIgnoreCase("null")) {
            return false;
        }
        
        // URLs que contêm "null" não são válidas
        if (urlLower.equals("http://null") || 
            urlLower.equals("https://null") ||
            urlLower.startsWith("null://")) {
            return false;
        }
        
        // URLs que não começam com http/https são inválidas
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return false;
        }
        
        // URLs que contêm "via.placeholder.com" não são válidas
        if (urlLower.contains("via.placeholder.com")) {
            return false;
        }
        
        if (urlLower.matches("^https?://image\\.tmdb\\.org/t/p/[^/]+/?$")) {
            // Apenas o prefixo do TMDB, sem caminho de imagem.
            return false;
        }

        // Imagens placeholder "_big" não são válidas
        if (url.contains("/_big.jpg") ||
            url.contains("/images/_big") ||
            url.endsWith("/_big.jpg") ||
            url.equals("http://gstaticontent.com/images/_big.jpg") ||
            url.contains("gstaticontent.com/images/_big")) {
            return false;
        }

        return true;
    }
    
    /**
     * Verifica se é uma URL do TMDB (The Movie Database)
     */
    public static boolean isTmdbUrl(String url) {
        if (url == null) return false;
        String urlLower = url.trim().toLowerCase();
        // The "tmdb.org" check already covers "image.tmdb.org". Any URL containing either
        // substring counts, even in its path.
        return urlLower.contains("image.tmdb.org") || 
               urlLower.contains("tmdb.org") ||
               urlLower.contains("themoviedb.org");
    }

}
