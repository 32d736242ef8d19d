/*
 * Holds one catalog_items row and derives two values when constructed: updatedAt is set to the
 * current time, and numericItemId is parsed from itemId.
 */
package com.dalnero.fusion.data.local;

public class ItemEntity {
    public long addedTimestamp;
    public java.lang.String backdropUrl;
    public java.lang.String categoryId;
    public java.lang.String contentType;
    public java.lang.String description;
    public java.lang.String genre;
    public java.lang.String posterUrl;
    public java.lang.String rating;
    public java.lang.String streamUrl;
    public java.lang.String title;
    public java.lang.String year;
    public java.lang.String accountKey;
    public java.lang.String domain;
    public java.lang.String itemId;
    public long updatedAt;
    public long numericItemId;

    public ItemEntity(java.lang.String accountKey, java.lang.String domain, java.lang.String itemId) {
        this.accountKey = accountKey;
        this.domain = domain;
        this.itemId = itemId;
        updatedAt = System.currentTimeMillis();
        // Non-numeric ids fall back to 0
        try {
            // For example, "123" gives 123 and "-5" gives -5. A value beyond the long range, a
            // null id or " 12" with a space also throws NumberFormatException and lands on 0.
            numericItemId = Long.parseLong(itemId);
        } catch (NumberFormatException e) {
            numericItemId = 0L;
        }
    }
}
