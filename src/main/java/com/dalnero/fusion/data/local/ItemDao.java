/*
 * Declares the operations on catalog items, each scoped by accountKey and domain. Rows live in
 * catalog_items under the key accountKey, domain and itemId. Methods cover wiping, upserting,
 * paging, searching, counting and per-category access.
 */
package com.dalnero.fusion.data.local;

import java.util.List;

public interface ItemDao {

    void deleteDomain(String accountKey, String domain);

    void deleteAccount(String accountKey);

    /**
     * Takes ItemEntity rows whose accountKey, domain and itemId form the table's primary key.
     */
    void upsertItems(List<ItemEntity> items);

    void updateStreamUrl(String accountKey, String domain, String itemId, String streamUrl, long updatedAt);

    List<ItemEntity> itemsPageByDomain(String accountKey, String domain, int limit, int offset);

    List<ItemEntity> getAllByDomain(String accountKey, String domain);

    /**
     * Returns only list columns: streamUrl, description, backdropUrl, updatedAt and numericItemId
     * are absent, as are accountKey and domain.
     */
    List<ItemListProjection> getAllByDomainLightweight(String accountKey, String domain);

    List<ItemEntity> getAllByCategory(String accountKey, String domain, String categoryId);

    List<ItemEntity> searchTitle(String accountKey, String domain, String query, int limit);

    List<ItemEntity> searchPageByDomain(String accountKey, String domain, String query, int limit, int offset);

    int count(String accountKey, String domain);

    int countByCategory(String accountKey, String domain, String categoryId);

    List<ItemEntity> getTopRecent(String accountKey, String domain, int limit);

    List<ItemEntity> getItemsByCategory(String accountKey, String domain, String categoryId, int limit, int offset);

    List<ItemEntity> itemsPageByCategory(String accountKey, String domain, String categoryId, int limit, int offset);

    List<ItemEntity> searchPageByCategory(String accountKey, String domain, String categoryId, String query, int limit, int offset);

    void deleteItemsByCategoryIds(String accountKey, String domain, List<String> categoryIds);

    int countReadyCategories(String accountKey, String domain, int minProgress);

    String getCategoryIdForItem(String accountKey, String domain, String itemId);
}
