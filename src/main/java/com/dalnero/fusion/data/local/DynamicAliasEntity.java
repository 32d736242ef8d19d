/*
 * Row of dynamic_alias mapping one account, provider key and domain to a categoryId, with a
 * millisecond timestamp set when the object is built.
 */
package com.dalnero.fusion.data.local;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(
    tableName = "dynamic_alias",
    primaryKeys = {"accountKey", "providerKey", "domain"}
)
public class DynamicAliasEntity {
    @NonNull public String accountKey;
    @NonNull public String providerKey;
    @NonNull public String domain;
    public String categoryId;
    public long updatedAt;

    public DynamicAliasEntity(@NonNull String accountKey, @NonNull String providerKey,
                              @NonNull String domain, String categoryId) {
        this.accountKey = accountKey;
        this.providerKey = providerKey;
        this.domain = domain;
        this.categoryId = categoryId;
        // System.currentTimeMillis at construction; getAlias overwrites it with the stored value
        // after building the object.
        this.updatedAt = System.currentTimeMillis();
    }
}
