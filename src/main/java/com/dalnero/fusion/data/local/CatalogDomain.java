/*
 * String constants naming the three catalog domains; the private constructor stops instantiation.
 */
package com.dalnero.fusion.data.local;

public final class CatalogDomain {
    public static final String LIVE = "LIVE";
    public static final String MOVIES = "MOVIES";
    public static final String SERIES = "SERIES";

    private CatalogDomain() {
    }
}
