/*
 * Stores provider passwords in an EncryptedSharedPreferences file that is created lazily under
 * INIT_LOCK, either by a single worker thread started through warmUpAsync or by a background
 * caller of get. Before that store exists, main-thread callers get a plain private fallback file
 * instead. After each successful creation, the two sensitive keys are copied from the legacy
 * AppPrefs file and from the fallback into the encrypted store. If creation fails, one recovery
 * attempt may delete the store file and create it again; otherwise the failure stays permanent
 * until reset clears the static state. Password reads check whatever get returned, then the
 * fallback.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utilitário responsável por armazenar/recuperar senhas do provedor usando
 * EncryptedSharedPreferences (AndroidX). Possui migração automática a partir
 * do armazenamento em texto claro (AppPrefs/xtream_password).
 */
public class SecurePrefs {
    private static final String TAG = "SecurePrefs";
    private static final String SECURE_PREFS_NAME = "secure_app_prefs";
    /**
     * Only these two keys are moved by the migrations. Other keys written through savePassword
     * stay in whichever file received them.
     */
    private static final String[] SENSITIVE_KEYS = new String[]{
            "xtream_password", "password"
    };

    /**
     * Assigned only while INIT_LOCK is held. It is volatile so that get can read it without taking
     * the lock.
     */
    private static volatile SharedPreferences securePrefs;
    /**
     * Together with initAttempted, marks a permanent failure. Once both are true, initInternal
     * returns at once until reset runs.
     */
    private static volatile boolean initFailed = false;
    private static volatile boolean initAttempted = false;

    /**
     * Lock que serializa a inicialização das preferências seguras.
     */
    private static final Object INIT_LOCK = new Object();

    /**
     * Single-thread executor para warm-up assíncrono do EncryptedSharedPreferences.
     */
    private static final ExecutorService initExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * Guarda para garantir que o warm-up assíncrono inicia no máximo 1 vez,
     * evitando submissões redundantes.
     */
    private static final AtomicBoolean asyncInitStarted =
            new AtomicBoolean(false);

    /**
     * Unencrypted private file used while the encrypted store is unavailable. Its sensitive
     * entries are moved into the encrypted store after each successful init.
     */
    private static final String FALLBACK_PREFS_NAME = "secure_app_prefs_fallback";

    /**
     * Dispara inicialização assíncrona do EncryptedSharedPreferences
     * numa worker thread.
     *
     * Idempotente: chamadas repetidas enquanto a inicialização está em
     * andamento não submetem novas tarefas ao executor.
     */
    public static void warmUpAsync(Context ctx) {
        if (securePrefs != null) {
            return;
        }
        // getAndSet lets only the first caller submit a task. The flag stays true after that task
        // ends, even if it failed, so this method does not retry until reset.
        if (asyncInitStarted.getAndSet(true)) {
            // Inicialização já agendada — evitar submissões redundantes
            return;
        }
        // Passes the application context so the queued task does not hold on to an Activity.
        final Context appCtx = ctx.getApplicationContext();
        initExecutor.execute(() -> initInternal(appCtx));
    }

    /**
     * Which file a caller receives depends on thread and timing. Main-thread calls get the
     * fallback until the store exists, while other threads block on initialisation and get the
     * fallback only if it failed.
     */
    public static SharedPreferences get(Context context) {
        // Caminho feliz — lock-free, zero contenção
        if (securePrefs != null) {
            return securePrefs;
        }

        // Guarda de segurança — nunca bloquear a main thread com init síncrono
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "SECURE_PREFS_GET_ON_UI fallback=true — evitando bloqueio da main thread");
            // The first main-thread call also starts the async warm-up, so later calls can find
            // securePrefs already set.
            warmUpAsync(context);
            return getFallback(context);
        }

        // Background thread — pode bloquear
        initInternal(context.getApplicationContext());
        // The volatile field is read once so the check and the return see the same value. It is
        // still null after a permanent failure.
        SharedPreferences result = securePrefs;
        if (result != null) {
            return result;
        }

        return getFallback(context);
    }

    /**
     * Holds INIT_LOCK for the whole attempt, so a background get waits here for an async warm-up
     * already in progress.
     */
    private static void initInternal(Context appCtx) {
        synchronized (INIT_LOCK) {
            // Double-check: outra chamada concorrente pode ter completado enquanto esperávamos
            if (securePrefs != null) {
                return;
            }
            if (initAttempted && initFailed) {
                return;
            }

            // Set before create so that, on a later call, the permanent-failure check at the top
            // can apply.
            initAttempted = true;

            try {
                securePrefs = EncryptedSharedPreferences.create(
                        SECURE_PREFS_NAME,
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        appCtx,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                // Runs only after securePrefs is assigned, because the migrations read the field
                // and return early when it is null.
                migrateFromPlaintext(appCtx);
                migrateFromFallback(appCtx);
            } catch (Exception e) {
                Log.e(TAG, "Falha ao inicializar preferências seguras", e);

                // On a successful recovery, securePrefs is already set and both migrations have
                // run inside tryRecoverKeyset.
                if (tryRecoverKeyset(appCtx, e)) {
                    Log.w(TAG, "Preferências seguras recuperadas após falha de keyset");
                } else {
                    initFailed = true;
                    Log.e(TAG, "Falha irreversível nas preferências seguras; usando fallback permanente");
                }
            }
        }
    }

    /**
     * Retries only when the first error's message contains one of these substrings. Any other
     * message leads straight to the permanent fallback.
     */
    private static boolean tryRecoverKeyset(Context appCtx, Exception originalError) {
        try {
            String msg = originalError.getMessage();
            if (msg != null && (msg.contains("keyset not found")
                    || msg.contains("AndroidKeysetManager")
                    || msg.contains("FileNotFoundException")
                    || msg.contains("IOException")
                    || msg.contains("GeneralSecurityException"))) {

                // Backing XML file of the named preferences in the app data directory. Deleting it
                // discards every value the encrypted store held.
                File prefsDir = new File(appCtx.getApplicationInfo().dataDir, "shared_prefs");
                File badFile = new File(prefsDir, SECURE_PREFS_NAME + ".xml");
                if (badFile.exists()) {
                    // The result of delete is not checked, and create runs whether or not the file
                    // was removed.
                    badFile.delete();
                    Log.w(TAG, "Arquivo de preferências seguras removido para recovery");
                }

                // Uses the same parameters as initInternal. If this throws again, the catch logs
                // it and the method returns false.
                securePrefs = EncryptedSharedPreferences.create(
                        SECURE_PREFS_NAME,
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        appCtx,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                migrateFromPlaintext(appCtx);
                // Values written to the fallback while init was pending are copied in, as after a
                // normal init.
                migrateFromFallback(appCtx);
                return true;
            }
        } catch (Exception retryError) {
            Log.e(TAG, "Recovery de keyset falhou", retryError);
        }
        return false;
    }

    private static SharedPreferences getFallback(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Copies a key only when the encrypted store has no non-empty value for it. For example, a
     * legacy value "abc" is copied over an empty secure entry, but a secure "xyz" is kept.
     */
    private static void migrateFromPlaintext(Context context) {
        try {
            SharedPreferences secure = securePrefs;
            if (secure == null) {
                return;
            }

            SharedPreferences legacy = context.getApplicationContext()
                    .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor secEd = secure.edit();
            SharedPreferences.Editor legEd = legacy.edit();

            boolean changed = false;
            for (String key : SENSITIVE_KEYS) {
                String val = legacy.getString(key, null);
                if (val != null && !val.isEmpty()) {
                    String existing = secure.getString(key, null);
                    if (existing == null || existing.isEmpty()) {
                        secEd.putString(key, val);
                        changed = true;
                    }
                    legEd.remove(key);
                }
            }

            if (changed) {
                secEd.apply();
                legEd.apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro na migração de senhas", e);
        }
    }

    /**
     * Uses the same copy rule as migrateFromPlaintext, reading the fallback file instead of
     * AppPrefs.
     */
    private static void migrateFromFallback(Context context) {
        try {
            SharedPreferences secure = securePrefs;
            if (secure == null) {
                return;
            }

            SharedPreferences fallback = context.getApplicationContext()
                    .getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor secEd = secure.edit();
            SharedPreferences.Editor fbEd = fallback.edit();

            boolean changed = false;
            for (String key : SENSITIVE_KEYS) {
                String val = fallback.getString(key, null);
                if (val != null && !val.isEmpty()) {
                    String existing = secure.getString(key, null);
                    if (existing == null || existing.isEmpty()) {
                        secEd.putString(key, val);
                        changed = true;
                    }
                    fbEd.remove(key);
                }
            }

            // The cleartext copies go even when the secure store already held the value, which
            // getPassword reads first.
            if (changed) {
                secEd.apply();
            }
            fbEd.apply();
        } catch (Exception e) {
            Log.w(TAG, "Erro na migração de fallback", e);
        }
    }

    /**
     * Accepts any key, not only the sensitive ones.
     */
    public static void savePassword(Context context, String key, String password) {
        try {
            SharedPreferences prefs = get(context);
            // If get() fell back, because of a main-thread call or a failed init, this write goes
            // to the fallback file, which the next successful init moves into the secure store.
            prefs.edit().putString(key, password).apply();
        } catch (Exception e) {
            Log.e(TAG, "Falha ao salvar senha segura", e);
            try {
                // When get or the edit throws, the password goes to the fallback and the method
                // returns without touching AppPrefs.
                getFallback(context).edit().putString(key, password).apply();
                return;
            } catch (Exception e2) {
                return;
            }
        }

        // Removes any plaintext copy left in AppPrefs under the same key.
        try {
            SharedPreferences legacy = context.getApplicationContext()
                    .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            if (legacy.contains(key)) {
                legacy.edit().remove(key).apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Treats empty strings as missing. For example, an empty secure value and "abc" in the
     * fallback returns "abc", and when both are empty the default is returned.
     */
    public static String getPassword(Context context, String key, String defaultValue) {
        try {
            SharedPreferences prefs = get(context);
            String pass = prefs.getString(key, null);
            if (pass != null && !pass.isEmpty()) {
                return pass;
            }

            // When get already returned the fallback, this looks up the same file a second time.
            pass = getFallback(context).getString(key, null);
            if (pass != null && !pass.isEmpty()) {
                return pass;
            }

            return defaultValue;
        } catch (Exception e) {
            Log.e(TAG, "Falha ao ler senha segura", e);
            try {
                String pass = getFallback(context).getString(key, null);
                if (pass != null && !pass.isEmpty()) {
                    return pass;
                }
            } catch (Exception ignored) {
            }
            return defaultValue;
        }
    }

    /**
     * Clears the key from all three files. Each step has its own catch, so one failure does not
     * stop the others.
     */
    public static void removePassword(Context context, String key) {
        try {
            SharedPreferences prefs = get(context);
            prefs.edit().remove(key).apply();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao remover do criptografado", e);
        }

        try {
            getFallback(context).edit().remove(key).apply();
        } catch (Exception ignored) {
        }

        try {
            SharedPreferences legacy = context.getApplicationContext()
                    .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            if (legacy.contains(key)) {
                legacy.edit().remove(key).apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reseta o estado estático do SecurePrefs.
     */
    public static void reset() {
        // Runs under the lock so a reset cannot interleave with an init in progress. The next get
        // or warmUpAsync starts from scratch.
        synchronized (INIT_LOCK) {
            securePrefs = null;
            initFailed = false;
            initAttempted = false;
            asyncInitStarted.set(false);
        }
    }
}
