/*
 * Room data access for dynamic_alias, where each account, provider key and domain hold at most one
 * categoryId.
 */
package com.dalnero.fusion.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface DynamicAliasDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(DynamicAliasEntity item);

    /**
     * Returns null when no alias is stored for that key.
     */
    @Query("SELECT * FROM dynamic_alias WHERE accountKey = :accountKey AND providerKey = :providerKey AND domain = :domain LIMIT 1")
    DynamicAliasEntity getAlias(String accountKey, String providerKey, String domain);

    @Query("DELETE FROM dynamic_alias WHERE accountKey = :accountKey AND providerKey = :providerKey AND domain = :domain")
    void deleteAlias(String accountKey, String providerKey, String domain);

    /**
     * Clears the aliases of every provider and domain of the account.
     */
    @Query("DELETE FROM dynamic_alias WHERE accountKey = :accountKey")
    void deleteAccount(String accountKey);
}
