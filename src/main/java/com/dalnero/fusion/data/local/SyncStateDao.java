/*
 * Reads, writes and deletes one sync-state row per accountKey and domain.
 */
package com.dalnero.fusion.data.local;

public interface SyncStateDao {

    SyncStateEntity getState(String accountKey, String domain);

    void setState(SyncStateEntity state);

    void deleteDomain(String accountKey, String domain);

    void deleteAccount(String accountKey);
}
