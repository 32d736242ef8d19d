/*
 * Derives stable device identifiers and renders them as MAC-style strings. getDeviceId returns the
 * Android ID. When that is missing or equals a rejected constant, it returns a random 16-hex ID
 * persisted in the device_prefs file, where getInstallationId keeps a separate 32-hex ID. The
 * formatters strip non-hex characters, hash short IDs with MD5, cut to length and join pairs with
 * colons. getCompatibleMacAddresses gathers the preferred, canonical and legacy forms into one
 * ordered list without duplicates.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public class DeviceUtils {
    
    private static final String TAG = "DeviceUtils";
    private static final String PREFS_DEVICE = "device_prefs";
    private static final String KEY_FALLBACK_ID = "fallback_device_id";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final int CANONICAL_MAC_HEX_LENGTH = 16;
    private static final int LEGACY_MAC_HEX_LENGTH = 12;
    
    /**
     * Obtém o Android ID único do dispositivo
     */
    public static String getDeviceId(Context context) {
        // Unlike getAndroidIdRaw, this check neither trims nor ignores case, so the two methods
        // can disagree on the same raw value.
        String androidId = Settings.Secure.getString(
            context.getContentResolver(), 
            Settings.Secure.ANDROID_ID
        );
        
        // Fallback: se androidId for null ou inválido, gera um UUID persistente
        if (androidId == null || androidId.isEmpty() || androidId.equals("9774d56d682e549c")) {
            Log.w(TAG, "ANDROID_ID inválido ou genérico, usando fallback UUID");
            return getOrCreateFallbackId(context);
        }
        
        return androidId;
    }

    /**
     * Obtém o Android ID bruto do dispositivo, quando disponivel.
     */
    public static String getAndroidIdRaw(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // Returns an empty string rather than null for a missing, blank or rejected ID, trims the
        // value, and persists nothing.
        if (androidId == null) return "";

        String normalized = androidId.trim();
        if (normalized.isEmpty() || "9774d56d682e549c".equalsIgnoreCase(normalized)) {
            return "";
        }

        return normalized;
    }

    /**
     * ID persistido na instalacao.
     */
    public static String getInstallationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
        String installationId = prefs.getString(KEY_INSTALLATION_ID, null);
        // A missing or blank stored value is replaced by a fresh UUID without dashes (32 uppercase
        // hex) and saved, so later calls return the same ID while the app data lasts.
        if (installationId == null || installationId.trim().isEmpty()) {
            installationId = UUID.randomUUID().toString()
                    .replace("-", "")
                    .toUpperCase();
            prefs.edit().putString(KEY_INSTALLATION_ID, installationId).apply();
        }
        return installationId;
    }
    
    /**
     * Gera ou recupera um fallback ID persistente
     */
    private static String getOrCreateFallbackId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
        String fallbackId = prefs.getString(KEY_FALLBACK_ID, null);
        
        // Generated once and then reused, so getDeviceId stays stable across launches when no
        // usable Android ID exists.
        if (fallbackId == null || fallbackId.isEmpty()) {
            // Gera um UUID e formata
            fallbackId = UUID.randomUUID().toString()
                .replace("-", "")
                .toUpperCase()
                .substring(0, 16); // 16 caracteres hex = 8 bytes
            
            prefs.edit().putString(KEY_FALLBACK_ID, fallbackId).apply();
            Log.d(TAG, "Fallback device ID gerado e salvo");
        }
        
        return fallbackId;
    }
    
    /**
     * Retorna o Device ID formatado como MAC Address
     */
    public static String getFormattedMacAddress(Context context) {
        return formatAsCanonicalMac(getDeviceId(context));
    }

    /**
     * Formato legado, mantido como fallback de compatibilidade.
     */
    public static String getLegacyFormattedMacAddress(Context context) {
        // For a 16-hex ID this gives the same 8 octets as the canonical form. The two differ only
        // for IDs with 12 to 15 hex digits, which the legacy path keeps and the canonical path
        // hashes.
        return formatAsMac(getDeviceId(context));
    }

    /**
     * Lista de candidatos, sem duplicados, na ordem de preferencia.
     */
    public static List<String> getCompatibleMacAddresses(Context context, String preferredMac) {
        // Order is preferred, canonical, legacy, and the set keeps the first position of each
        // value. With no preferred MAC and a 16-hex device ID, the list therefore holds one entry.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        addMacCandidate(candidates, preferredMac);
        addMacCandidate(candidates, getFormattedMacAddress(context));
        addMacCandidate(candidates, getLegacyFormattedMacAddress(context));
        return new ArrayList<>(candidates);
    }
    
    /**
     * Converte um ID em formato MAC Address de 8 octetos.
     */
    public static String formatAsCanonicalMac(String deviceId) {
        return formatMacWithTargetLength(deviceId, CANONICAL_MAC_HEX_LENGTH);
    }

    public static String formatAsMac(String deviceId) {
        // Null or empty input gives six zero octets rather than a hash.
        if (deviceId == null || deviceId.isEmpty()) {
            return "00:00:00:00:00:00";
        }
        
        try {
            // Remove caracteres não-hex
            String cleanId = deviceId.replaceAll("[^0-9A-Fa-f]", "");
            
            // Se o ID for muito curto, usa o hash MD5 do ID original.
            if (cleanId.length() < LEGACY_MAC_HEX_LENGTH) {
                // An ID with fewer than 12 hex digits after stripping is replaced by the 32-hex
                // MD5 of the original string, which is cut to 16 below.
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] hash = md.digest(deviceId.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (byte b : hash) {
                    String hex = Integer.toHexString(b & 0xff);
                    if (hex.length() == 1) sb.append('0');
                    sb.append(hex);
                }
                cleanId = sb.toString().toUpperCase();
            }
            
            // Preenche com zeros se necessário
            while (cleanId.length() < LEGACY_MAC_HEX_LENGTH) {
                cleanId = "0" + cleanId;
            }
            
            // Limita a 16 caracteres (8 bytes).
            if (cleanId.length() > 16) {
                cleanId = cleanId.substring(0, 16);
            }
            
            // Garante que tem comprimento par
            if (cleanId.length() % 2 != 0) {
                // Odd lengths arise only from IDs of 13 or 15 hex digits. A trailing 0 completes
                // the last pair, so 13 digits become 14 and yield 7 octets.
                cleanId = cleanId + "0";
            }
            
            // Insere os dois pontos a cada 2 caracteres
            StringBuilder macAddress = new StringBuilder();
            for (int i = 0; i < cleanId.length(); i += 2) {
                if (i > 0) {
                    macAddress.append(":");
                }
                if (i + 2 <= cleanId.length()) {
                    macAddress.append(cleanId.substring(i, i + 2));
                } else {
                    macAddress.append(cleanId.substring(i));
                }
            }
            
            return macAddress.toString().toUpperCase();
            
        } catch (Exception e) {
            // Em caso de erro, retorna um MAC baseado no ID original
            String fallbackHex = String.format("%012x", Math.abs(deviceId.hashCode()));
            // The absolute String hash is zero-padded to 12 hex digits, so this path always yields
            // 6 octets.
            StringBuilder macAddress = new StringBuilder();
            for (int i = 0; i < fallbackHex.length(); i += 2) {
                if (i > 0) macAddress.append(":");
                macAddress.append(fallbackHex.substring(i, Math.min(i + 2, fallbackHex.length())));
            }
            return macAddress.toString().toUpperCase();
        }
    }

    /**
     * If the cleaned ID is shorter than the target, it is replaced by the MD5 of the original
     * string (null hashes as empty), then cut to the first target digits. Example: "abc" cleans to
     * "ABC", which is too short, so its 32-hex MD5 is cut to 16 and printed as 8 octets; a 20-hex
     * ID keeps its first 16 digits.
     */
    private static String formatMacWithTargetLength(String deviceId, int targetHexLength) {
        String cleanId = deviceId == null ? "" : deviceId.replaceAll("[^0-9A-Fa-f]", "");
        cleanId = cleanId.toUpperCase();

        if (cleanId.length() < targetHexLength) {
            cleanId = md5Hex(deviceId);
        }

        if (cleanId.length() < targetHexLength) {
            cleanId = String.format("%1$" + targetHexLength + "s", cleanId).replace(' ', '0');
        }

        if (cleanId.length() > targetHexLength) {
            cleanId = cleanId.substring(0, targetHexLength);
        }

        return formatHexPairs(cleanId);
    }

    /**
     * Encodes each of the 16 digest bytes as two hex digits, giving 32 uppercase characters; the
     * catch falls back to a zero-padded String hash of at least 16 digits.
     */
    private static String md5Hex(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest((value != null ? value : "").getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            return String.format("%016x", Math.abs((value != null ? value : "").hashCode())).toUpperCase();
        }
    }

    /**
     * An odd length leaves a single final character, e.g. "ABC" becomes "AB:C".
     */
    private static String formatHexPairs(String cleanId) {
        StringBuilder macAddress = new StringBuilder();
        for (int i = 0; i < cleanId.length(); i += 2) {
            if (i > 0) {
                macAddress.append(":");
            }
            macAddress.append(cleanId, i, Math.min(i + 2, cleanId.length()));
        }
        return macAddress.toString().toUpperCase();
    }

    /**
     * Colon forms of 6 to 8 octets are kept as given, uppercased. Anything else is stripped to hex
     * and accepted only at 12 or 16 digits, e.g. "a1-b2-c3-d4-e5-f6" becomes A1:B2:C3:D4:E5:F6,
     * while a 14-digit string is dropped.
     */
    private static void addMacCandidate(LinkedHashSet<String> candidates, String macAddress) {
        if (macAddress == null) return;
        String normalized = macAddress.trim().toUpperCase();
        if (normalized.isEmpty()) return;

        // Mantem qualquer formato de 6 a 8 octetos.
        if (normalized.matches("^([0-9A-F]{2}:){5,7}([0-9A-F]{2})$")) {
            candidates.add(normalized);
            return;
        }

        String compactHex = normalized.replaceAll("[^0-9A-F]", "");
        if ((compactHex.length() == LEGACY_MAC_HEX_LENGTH) || (compactHex.length() == CANONICAL_MAC_HEX_LENGTH)) {
            candidates.add(formatHexPairs(compactHex));
        }
    }
}
