/*
 * Room data access for catalog_categories, where every query and delete is limited to one
 * accountKey.
 */
package com.dalnero.fusion.data.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CategoryDao {
    /**
     * REPLACE overwrites a row with the same accountKey, domain and categoryId instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(List<CategoryEntity> categories);

    @Query("DELETE FROM catalog_categories WHERE accountKey = :accountKey AND domain = :domain")
    void deleteDomain(String accountKey, String domain);

    @Query("DELETE FROM catalog_categories WHERE accountKey = :accountKey")
    void deleteAccount(String accountKey);

    /**
     * Ties in sortOrder are broken alphabetically by name.
     */
    @Query("SELECT * FROM catalog_categories WHERE accountKey = :accountKey AND domain = :domain ORDER BY sortOrder ASC, name ASC")
    List<CategoryEntity> getCategories(String accountKey, String domain);

    @Query("SELECT COUNT(*) FROM catalog_categories WHERE accountKey = :accountKey AND domain = :domain")
    int count(String accountKey, String domain);

    /**
     * Ids not in the list are left alone, unlike deleteDomain, which clears the whole domain.
     */
    @Query("DELETE FROM catalog_categories WHERE accountKey = :accountKey AND domain = :domain AND categoryId IN (:categoryIds)")
    void deleteCategoriesByIds(String accountKey, String domain, List<String> categoryIds);
}
