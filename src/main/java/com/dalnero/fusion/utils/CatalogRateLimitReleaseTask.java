/*
 * Defers one rate-limit release until an executor or handler runs the task. The values are fixed
 * at construction because every field is final. run adds no null check or error handling, so
 * anything the service throws reaches the thread that runs the task.
 */
package com.dalnero.fusion.utils;

/**
 * Runnable holding a service and six strings, passed in the same order to the service's
 * releaseGlobalCatalogRateLimit method.
 */
public final class CatalogRateLimitReleaseTask implements Runnable {
    public final XtreamCodesService service;
    public final String key;
    public final String accountKey;
    public final String serverScope;
    public final String normalizedDomain;
    public final String action;
    public final String reason;

    public CatalogRateLimitReleaseTask(XtreamCodesService service, String key, String accountKey,
            String serverScope, String normalizedDomain, String action, String reason) {
        this.service = service;
        this.key = key;
        this.accountKey = accountKey;
        this.serverScope = serverScope;
        this.normalizedDomain = normalizedDomain;
        this.action = action;
        this.reason = reason;
    }

    @Override
    public final void run() {
        service.releaseGlobalCatalogRateLimit(key, accountKey, serverScope, normalizedDomain, action, reason);
    }
}
