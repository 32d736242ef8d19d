package com.dalnero.fusion.data.local;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * Sync progress of one domain for one account; status holds CatalogRepository's SYNC_* values.
 */
@Entity(
    tableName = "catalog_sync_state",
    primaryKeys = {"accountKey", "domain"}
)
public class SyncStateEntity {
    // Together with domain this forms the primary key. setState replaces the existing row for the
    // same pair.
    @NonNull public String accountKey;
    @NonNull public String domain;
    @NonNull public String status;
    public int progress;
    // 0 until a sync has succeeded once.
    public long lastSuccessAt;
    // The only nullable field. getState returns null for it when the column is NULL.
    public String lastError;

    public SyncStateEntity(@NonNull String accountKey, @NonNull String domain, @NonNull String status,
                           int progress, long lastSuccessAt, String lastError) {
        this.accountKey = accountKey;
        this.domain = domain;
        this.status = status;
        this.progress = progress;
        this.lastSuccessAt = lastSuccessAt;
        this.lastError = lastError;
    }
}
