package com.dalnero.fusion.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonValidator - Valida estrutura de JSON ANTES de parsear
 */
public class JsonValidator {
    private static final String TAG = "JsonValidator";
    
    public static final int MAX_ARRAY_ITEMS = Integer.MAX_VALUE;
    public static final long MAX_RESPONSE_SIZE_BYTES = Long.MAX_VALUE;
    private static final long SOFT_WARNING_SIZE_BYTES = 50 * 1024 * 1024; // warning apenas
    private static final long PARSE_TIMEOUT_MS = 30000;           // 30s
    
    /**
     * Valida Content-Length response header
     * (limites ilimitados, mantém apenas warning)
     */
    public static boolean validateContentLength(long contentLengthBytes, String operation) {
        // A value of zero or less means there is no Content-Length header, and it passes.
        if (contentLengthBytes <= 0) {
            return true; // Sem header, assume OK
        }

        if (contentLengthBytes > SOFT_WARNING_SIZE_BYTES) {
            Log.w(TAG, "⚠️ Content-Length alto para " + operation + ": " +
                    (contentLengthBytes / 1024 / 1024) + "MB");
        }
        // This always returns true. Large sizes only produce a log warning.
        return true;
    }
    
    /**
     * Valida tamanho da string de resposta
     * (limites ilimitados, mantém apenas warning)
     */
    public static boolean validateResponseSize(String responseBody, String operation) {
        if (responseBody == null) {
            // This returns false only for null. Any non-null body passes.
            return false;
        }

        // The 50 MB threshold (52428800 bytes) is crossed at more than 26214400 chars.
        long estimatedSize = responseBody.length() * 2; // UTF-16 = 2 bytes por char
        if (estimatedSize > SOFT_WARNING_SIZE_BYTES) {
            Log.w(TAG, "⚠️ Resposta grande para " + operation + ": " + (estimatedSize / 1024 / 1024) + "MB");
        }
        return true;
    }
    
    /**
     * Valida estrutura do JSON antes de parsear:
     * confere o primeiro e último caractere e faz um parse de teste
     */
    public static boolean validateJsonStructure(String jsonStr, String expectedType) {
        if (jsonStr == null || jsonStr.trim().isEmpty()) {
            return false;
        }
        
        String trimmed = jsonStr.trim();
        
        // Validar primeiro e último caractere dependendo do tipo esperado
        if ("array".equals(expectedType)) {
            if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
                Log.e(TAG, "❌ JSON não é um array válido");
                return false;
            }
        } else if ("object".equals(expectedType)) {
            if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
                Log.e(TAG, "❌ JSON não é um objeto válido");
                return false;
            }
        }

        // Teste de parse para garantir validade
        try {
            if ("array".equals(expectedType)) {
                JSONArray test = new JSONArray(trimmed);
                if (test.length() > 100000) {
                    Log.w(TAG, "⚠️ Array grande: " + test.length() + " itens");
                }
            } else {
                new JSONObject(trimmed);
            }
        } catch (JSONException je) {
            Log.e(TAG, "❌ JSON malformado: " + je.getMessage());
            return false;
        }

        return true;
    }
    
    /**
     * Valida que um JSONObject tem campos obrigatórios
     */
    public static boolean validateRequiredFields(JSONObject obj, String... requiredFields) {
        if (obj == null) {
            return false;
        }

        for (String field : requiredFields) {
            if (!obj.has(field) || obj.isNull(field)) {
                Log.w(TAG, "⚠️ Campo obrigatório ausente: " + field);
                return false;
            }
        }

        return true;
    }
    
    /**
     * Parse seguro de JSONArray com todas as validações
     * Retorna null se houver problema
     */
    public static JSONArray parseJsonArraySafely(String jsonStr) {
        // 1. Validar tamanho
        if (!validateResponseSize(jsonStr, "array")) {
            return null;
        }
        
        // 2. Validar estrutura
        if (!validateJsonStructure(jsonStr, "array")) {
            return null;
        }
        
        // 3. Parsear com tratamento de erro
        try {
            return new JSONArray(jsonStr.trim());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "❌ MEMÓRIA INSUFICIENTE para processar JSONArray");
            Log.e(TAG, "Tamanho da resposta: " + (jsonStr.length() / 1024) + " KB");
            return null;
        } catch (JSONException e) {
            Log.e(TAG, "❌ Erro ao parsear JSONArray: " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro inesperado ao parsear JSONArray: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Parse seguro de JSONObject
     */
    public static JSONObject parseJsonObjectSafely(String jsonStr) {
        // 1. Validar tamanho
        if (!validateResponseSize(jsonStr, "object")) {
            return null;
        }
        
        // 2. Validar estrutura
        if (!validateJsonStructure(jsonStr, "object")) {
            return null;
        }
        
        // 3. Parsear com tratamento de erro
        try {
            return new JSONObject(jsonStr.trim());
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "❌ MEMÓRIA INSUFICIENTE para processar JSONObject");
            Log.e(TAG, "Tamanho da resposta: " + (jsonStr.length() / 1024) + " KB");
            return null;
        } catch (JSONException e) {
            Log.e(TAG, "❌ Erro ao parsear JSONObject: " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(TAG, "❌ Erro inesperado ao parsear JSONObject: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Extrai um JSONArray item seguro (verifica null/tipo)
     */
    public static JSONObject getJsonObjectSafely(JSONArray array, int index) {
        // This returns null for a null array, an index out of range, or an element that is not an
        // object.
        if (array == null || index < 0 || index >= array.length()) {
            return null;
        }
        
        try {
            Object item = array.get(index);
            if (item instanceof JSONObject) {
                return (JSONObject) item;
            } else {
                Log.w(TAG, "⚠️ Item no índice " + index + " não é um JSONObject");
                return null;
            }
        } catch (JSONException e) {
            Log.w(TAG, "⚠️ Erro ao obter item do array no índice " + index + ": " + e.getMessage());
            return null;
        }
    }
}
