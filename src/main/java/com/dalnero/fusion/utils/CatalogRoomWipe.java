/*
 * Resets the stored catalog of one account. It begins a wipe generation, cancels that account's
 * sync, resets full-sync progress, and deletes the LIVE, MOVIES and SERIES domains plus dynamic
 * aliases. It then marks the catalog not ready in AppPrefs and removes the account's keys from the
 * source-policy preferences. Each step has its own try block, so a failing step is logged and the
 * later steps still run.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.data.sync.CatalogSyncManager;

import java.util.Map;

/**
 * Hard-reset do catálogo no Room para a conta atual.
 */
public final class CatalogRoomWipe {

    private static final String TAG = "CatalogRoomWipe";
    private static final String SOURCE_POLICY_PREFS = "catalog_source_policy";

    private CatalogRoomWipe() {
    }

    /**
     * The account key is computed from AppPrefs, falling back to the last stored account key; if
     * both are empty, the wipe only logs a skip.
     */
    public static void wipeCurrentAccountCatalog(Context context, String reason) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String accountKey = AccountScope.computeAccountKeyFromPrefs(prefs);
        if (TextUtils.isEmpty(accountKey)) {
            accountKey = AccountScope.getLastAccountKey(app);
        }
        wipeAccountCatalog(app, accountKey, reason);
    }

    public static void wipeAccountCatalog(Context context, String accountKey, String reason) {
        if (context == null || TextUtils.isEmpty(accountKey)) {
            Log.w(TAG, "CATALOG_WIPE_SKIP reason=missing_account requested=" + reason);
            return;
        }

        Context app = context.getApplicationContext();
        // The reason is trimmed for logging, and a null or empty reason is logged as
        // "unspecified".
        String wipeReason = TextUtils.isEmpty(reason) ? "unspecified" : reason.trim();

        Log.i(TAG, "CATALOG_WIPE_START account=" + shortKey(accountKey) + " reason=" + wipeReason);

        // beginCatalogWipe runs before the cancel and the deletes; its returned generation is only
        // logged.
        Log.i(TAG, "CATALOG_WIPE_GEN gen=" + CatalogSyncManager.beginCatalogWipe(accountKey));

        try {
            CatalogSyncManager.cancelSyncForAccount(app, accountKey, "catalog_room_wipe:" + wipeReason);
        } catch (Exception e) {
            Log.w(TAG, "Erro ao cancelar sync no wipe", e);
        }

        try {
            CatalogSyncManager.resetFullSyncProgress(app, accountKey);
        } catch (Exception e) {
            Log.w(TAG, "Erro ao resetar fullsync progress", e);
        }

        try {
            CatalogRepository repo;
            // Prefers the repository held by the application object, otherwise uses
            // CatalogRepository.getInstance.
            if (app instanceof TvOnlinePlusApplication) {
                repo = ((TvOnlinePlusApplication) app).getCatalogRepository();
            } else {
                repo = CatalogRepository.getInstance(app);
            }
            if (repo != null) {
                repo.deleteDomain(accountKey, "LIVE");
                repo.deleteDomain(accountKey, "MOVIES");
                repo.deleteDomain(accountKey, "SERIES");
                repo.deleteDynamicAliasesForAccount(accountKey);
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao apagar Room no wipe", e);
        }

        try {
            SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            // These two flags are stored under fixed keys, not per account.
            prefs.edit()
                    .putBoolean("full_catalog_ready", false)
                    .putBoolean("last_domain_partial", true)
                    .apply();
        } catch (Exception e) {
            Log.w(TAG, "Erro ao invalidar full_catalog_ready", e);
        }

        try {
            resetSourcePolicyForAccount(app, accountKey);
        } catch (Exception e) {
            Log.w(TAG, "Erro ao resetar catalog_source_policy", e);
        }

        Log.i(TAG, "CATALOG_WIPE_DONE account=" + shortKey(accountKey) + " reason=" + wipeReason);
    }

    /**
     * Removes every key starting with accountKey plus "_", so account "abc" clears "abc_live" but
     * not "abcd_live". The editor is applied only when at least one key was removed.
     */
    private static void resetSourcePolicyForAccount(Context app, String accountKey) {
        SharedPreferences prefs = app.getSharedPreferences(SOURCE_POLICY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int removed = 0;
        String prefix = accountKey + "_";
        Map<String, ?> all = prefs.getAll();
        if (all == null || all.isEmpty()) return;
        for (String key : all.keySet()) {
            if (key != null && key.startsWith(prefix)) {
                editor.remove(key);
                removed++;
            }
        }
        if (removed > 0) {
            editor.apply();
            Log.i(TAG, "CATALOG_WIPE_SOURCE_POLICY_CLEARED keys=" + removed);
        }
    }

    /**
     * Logs only the first 8 characters; shorter keys are logged whole and null as empty.
     */
    private static String shortKey(String key) {
        if (key == null || key.length() < 8) return key == null ? "" : key;
        return key.substring(0, 8);
    }
}
