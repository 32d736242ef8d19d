/*
 * Carries a subset of ItemEntity's columns for listing; the no-argument constructor leaves the
 * public fields to be assigned individually.
 */
package com.dalnero.fusion.data.local;

public class ItemListProjection {
    public long addedTimestamp;
    public java.lang.String categoryId;
    public java.lang.String contentType;
    public java.lang.String genre;
    public java.lang.String itemId;
    public java.lang.String posterUrl;
    public java.lang.String rating;
    public java.lang.String title;
    public java.lang.String year;
    
    public ItemListProjection() {
        super();
    }
}
