/*
 * Persists user accounts as one Gson JSON list under a single SharedPreferences key. Each public
 * operation loads the whole list through getAllAccounts, changes it in memory, and writes the
 * whole list back with saveAccountsList. Loading also rewrites any stored password that lacks the
 * b64 prefix into prefixed Base64, then returns the list with the most recent lastUsed first.
 * Errors are logged rather than thrown: loading falls back to an empty list, and the panel sync
 * reports 0 removed.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AccountManager {
    private static final String TAG = "AccountManager";
    private static final String PREF_ACCOUNTS = "user_accounts";

    private Context context;
    private Gson gson;

    /**
     * Gson creates each Account through the no-arg constructor and then overwrites only the fields
     * present in the JSON. A stored entry without an id therefore gets a fresh random id on every
     * load.
     */
    public static class Account {
        private String id;
        /**
         * Stored as "b64:" followed by the Base64 of the text; only the two accessors below
         * convert it.
         */
        private String password;
        private static final String B64_PREFIX = "b64:";

        /**
         * Strips the prefix and decodes, so a stored "b64:YWJj" returns "abc". If decoding throws,
         * the stored string is returned with its prefix.
         */
        public String getPassword() {
            if (password == null) return null;
            if (password.startsWith(B64_PREFIX)) {
                try {
                    return new String(android.util.Base64.decode(password.substring(B64_PREFIX.length()), android.util.Base64.NO_WRAP));
                } catch (Exception e) {
                    return password;
                }
            }
            return password;
        }

        public void setPassword(String password) {
            if (password == null) {
                this.password = null;
            } else {
                // getBytes() and new String() both use the platform default charset. NO_WRAP keeps
                // the encoded value on a single line.
                this.password = B64_PREFIX + android.util.Base64.encodeToString(password.getBytes(), android.util.Base64.NO_WRAP);
            }
        }
        private String name;
        private String username;
        private String m3uUrl;
        private String macAddress;
        private String loginMethod;
        private String serverUrl;
        private long createdAt;
        private long lastUsed;
        private boolean isActive;
        private int avatarId;

        public Account() {
            this.id = UUID.randomUUID().toString();
            this.createdAt = System.currentTimeMillis();
            this.lastUsed = System.currentTimeMillis();
            this.isActive = true;
            this.avatarId = 1;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getUsername() { return username; }
        public String getM3uUrl() { return m3uUrl; }
        public String getMacAddress() { return macAddress; }
        public String getLoginMethod() { return loginMethod; }
        public String getServerUrl() { return serverUrl; }
        public long getCreatedAt() { return createdAt; }
        public long getLastUsed() { return lastUsed; }
        public boolean isActive() { return isActive; }
        public int getAvatarId() { return avatarId; }

        public void setId(String id) { this.id = id; }
        public void setName(String name) { this.name = name; }
        public void setUsername(String username) { this.username = username; }
        public void setM3uUrl(String m3uUrl) { this.m3uUrl = m3uUrl; }
        public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
        public void setLoginMethod(String loginMethod) { this.loginMethod = loginMethod; }
        public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
        public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
        public void setLastUsed(long lastUsed) { this.lastUsed = lastUsed; }
        public void setActive(boolean active) { isActive = active; }
        public void setAvatarId(int avatarId) { this.avatarId = avatarId; }
    }

    public AccountManager(Context context) {
        // The application context is kept so the manager does not hold on to the calling activity.
        this.context = context.getApplicationContext();
        this.gson = new Gson();
    }

    /**
     * Replaces rather than duplicates. It first drops any stored account with the same non-empty
     * m3uUrl, then any with the same id, and then appends the given account with lastUsed set to
     * now. For example, with A(id 1, url U) stored, saving B(id 2, url U) leaves only B.
     */
    public void saveAccount(Account account) {
        try {
            List<Account> accounts = getAllAccounts();

            String m3uUrl = account.getM3uUrl();
            if (m3uUrl != null && !m3uUrl.isEmpty()) {
                accounts.removeIf(acc -> m3uUrl.equals(acc.getM3uUrl()));
            }

            if (account.getId() != null) {
                accounts.removeIf(acc -> account.getId().equals(acc.getId()));
            } else {
                // A null id skips the id-based removal and gets a fresh random id.
                account.setId(UUID.randomUUID().toString());
            }

            account.setLastUsed(System.currentTimeMillis());
            accounts.add(account);

            saveAccountsList(accounts);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao salvar conta", e);
        }
    }

    public List<Account> getAllAccounts() {
        try {
            // The file name and key must match those used by saveAccountsList.
            SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            String json = prefs.getString(PREF_ACCOUNTS, "[]");
            // A parameterized TypeToken is needed because erasure would otherwise leave Gson
            // unable to build Account elements.
            Type listType = com.google.gson.reflect.TypeToken.getParameterized(List.class, Account.class).getType();
            List<Account> accounts = gson.fromJson(json, listType);

            // fromJson returns null for an empty stored string, so fall back to an empty list.
            if (accounts == null) {
                accounts = new ArrayList<>();
            }

            boolean migrated = false;
            for (Account acc : accounts) {
                // Reads the raw field, since getPassword would decode it. Any value without the
                // prefix is taken as plain text and re-encoded through setPassword.
                if (acc.password != null && !acc.password.startsWith("b64:")) {
                    acc.setPassword(acc.password);
                    migrated = true;
                }
            }

            if (migrated) {
                // Written back in load order, before sorting, only when at least one password was
                // converted.
                saveAccountsList(accounts);
                android.util.Log.d(TAG, "✅ Senhas legadas migradas para Base64");
            }

            Collections.sort(accounts, new Comparator<Account>() {
                @Override
                public int compare(Account a1, Account a2) {
                    // Arguments are swapped to sort descending: lastUsed 200 comes before 100.
                    return Long.compare(a2.getLastUsed(), a1.getLastUsed());
                }
            });

            return accounts;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao carregar contas", e);
            return new ArrayList<>();
        }
    }

    public List<Account> getAccountsByMac(String macAddress) {
        List<Account> all = getAllAccounts();
        List<Account> filtered = new ArrayList<>();

        for (Account acc : all) {
            // A null MAC matches nothing, so the result is an empty list.
            if (macAddress != null && macAddress.equals(acc.getMacAddress())) {
                filtered.add(acc);
            }
        }

        return filtered;
    }

    public void removeAccount(String accountId) {
        try {
            List<Account> accounts = getAllAccounts();
            // A null accountId throws here; the exception is logged and nothing is written.
            accounts.removeIf(acc -> accountId.equals(acc.getId()));
            saveAccountsList(accounts);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao remover conta", e);
        }
    }

    /**
     * Remove do armazenamento local contas deste MAC que não existem mais na lista
     * autorizada vinda do painel/API.
     *
     * Strict sync:
     * se a conta local não possui m3uUrl, ela é considerada antiga/incompatível e será removida.
     */
    public int removeAccountsNotInPanelForMac(String macAddress, Set<String> allowedM3uUrls) {
        try {
            if (macAddress == null || macAddress.isEmpty()) {
                return 0;
            }

            List<Account> accounts = getAllAccounts();
            int before = accounts.size();

            // Only accounts whose MAC equals the argument can be removed; accounts for other MACs
            // and null entries are always kept.
            accounts.removeIf(acc -> {
                if (acc == null) return false;

                String localMac = acc.getMacAddress();
                if (localMac == null || !macAddress.equals(localMac)) {
                    return false;
                }

                String localUrl = acc.getM3uUrl();
                if (localUrl == null || localUrl.isEmpty()) {
                    return true;
                }

                // A null set keeps every account that has a URL, while an empty set removes them
                // all. For example, with URLs U1 and U2 under MAC M and an allowed set of {U1},
                // only U2 is removed.
                if (allowedM3uUrls == null) {
                    return false;
                }

                return !allowedM3uUrls.contains(localUrl);
            });

            int removed = before - accounts.size();
            // Writes only when something was actually removed.
            if (removed > 0) {
                saveAccountsList(accounts);
            }
            return removed;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao remover contas locais que não existem no painel", e);
            return 0;
        }
    }

    public void updateLastUsed(String accountId) {
        try {
            List<Account> accounts = getAllAccounts();
            for (Account acc : accounts) {
                // Stops at the first matching id and saves only in that case, so an unknown id
                // writes nothing.
                if (accountId.equals(acc.getId())) {
                    acc.setLastUsed(System.currentTimeMillis());
                    saveAccountsList(accounts);
                    break;
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao atualizar última utilização", e);
        }
    }

    private void saveAccountsList(List<Account> accounts) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            String json = gson.toJson(accounts);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate getAllAccounts already sees this list.
            prefs.edit().putString(PREF_ACCOUNTS, json).apply();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao salvar lista de contas", e);
        }
    }
}
