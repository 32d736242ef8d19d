/*
 * Row of catalog_categories. accountKey, domain and categoryId together form the primary key, so
 * one category id exists once per account and domain, and a repeated upsert replaces its name and
 * sortOrder.
 */
package com.dalnero.fusion.data.local;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(
    tableName = "catalog_categories",
    primaryKeys = {"accountKey", "domain", "categoryId"}
)
public class CategoryEntity {
    @NonNull public String accountKey;
    @NonNull public String domain;
    @NonNull public String categoryId;
    public String name;
    public int sortOrder;

    public CategoryEntity(@NonNull String accountKey, @NonNull String domain, @NonNull String categoryId,
                          String name, int sortOrder) {
        this.accountKey = accountKey;
        this.domain = domain;
        this.categoryId = categoryId;
        this.name = name;
        this.sortOrder = sortOrder;
    }
}
