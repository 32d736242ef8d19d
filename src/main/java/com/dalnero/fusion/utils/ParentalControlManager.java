package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gerencia o controle parental e a senha de acesso AO PRÓPRIO CONTROLE PARENTAL
 * Padrão: 0000
 */
public class ParentalControlManager {

    private static final String OLD_PREFS_NAME = "ParentalControlPrefs";
    private static final String KEY_PARENTAL_PASSWORD = "parental_password";
    private static final String DEFAULT_PASSWORD = "0000";
    
    private static ParentalControlManager instance;
    private Context appContext;

    /**
     * Any old value is migrated first, so the default is seeded only when nothing exists and a
     * migrated password is never overwritten.
     */
    private ParentalControlManager(Context context) {
        this.appContext = context.getApplicationContext();
        
        // Migrar senha antiga
        migrateFromOldPrefs();
        
        // Definir senha padrão se não existir
        String currentPassword = SecurePrefs.getPassword(appContext, KEY_PARENTAL_PASSWORD, null);
        if (currentPassword == null) {
            SecurePrefs.savePassword(appContext, KEY_PARENTAL_PASSWORD, DEFAULT_PASSWORD);
        }
    }
    
    /**
     * Migra senha do SharedPreferences antigo para SecurePrefs
     */
    private void migrateFromOldPrefs() {
        SharedPreferences oldPrefs = appContext.getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE);
        
        if (oldPrefs.contains(KEY_PARENTAL_PASSWORD)) {
            String oldPassword = oldPrefs.getString(KEY_PARENTAL_PASSWORD, DEFAULT_PASSWORD);
            SecurePrefs.savePassword(appContext, KEY_PARENTAL_PASSWORD, oldPassword);
            // The old entry is removed only after it is copied, so an interrupted run repeats the
            // migration instead of losing the password.
            oldPrefs.edit().remove(KEY_PARENTAL_PASSWORD).apply();
        }
    }

    /**
     * Obtém a instância singleton do ParentalControlManager
     * 
     * @param context Contexto da aplicação
     * @return Instância do ParentalControlManager
     */
    public static synchronized ParentalControlManager getInstance(Context context) {
        if (instance == null) {
            // The context from the first call is the one kept. Later contexts are ignored.
            instance = new ParentalControlManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Verifica se a senha fornecida está correta
     * 
     * @param password Senha a ser verificada
     * @return true se a senha está correta
     */
    public boolean verifyPassword(String password) {
        // The comparison is exact and untrimmed, while changePassword stores trimmed values. A
        // password saved as " 1234 " verifies only as "1234". A null input returns false.
        String savedPassword = SecurePrefs.getPassword(appContext, KEY_PARENTAL_PASSWORD, DEFAULT_PASSWORD);
        return savedPassword != null && savedPassword.equals(password);
    }

    /**
     * Altera a senha do controle parental
     * 
     * @param oldPassword Senha atual
     * @param newPassword Nova senha
     * @return true se a senha foi alterada com sucesso
     */
    public boolean changePassword(String oldPassword, String newPassword) {
        if (!verifyPassword(oldPassword)) {
            return false;
        }

        // Blank or whitespace-only passwords are rejected.
        if (newPassword == null || newPassword.trim().isEmpty()) {
            return false;
        }

        SecurePrefs.savePassword(appContext, KEY_PARENTAL_PASSWORD, newPassword.trim());
        return true;
    }

    /**
     * Obtém a senha atual
     * 
     * @return Senha atual
     */
    public String getCurrentPassword() {
        return SecurePrefs.getPassword(appContext, KEY_PARENTAL_PASSWORD, DEFAULT_PASSWORD);
    }

    /**
     * Verifica se o controle parental está ativo
     * Por padrão, está sempre ativo
     * 
     * @return true se o controle parental está ativo
     */
    public boolean isParentalControlEnabled() {
        // This is always true. No setting disables it.
        return true;
    }
}
