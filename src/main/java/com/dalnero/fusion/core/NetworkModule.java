/*
 * Creates two OkHttpClient singletons lazily, using double-checked locking on the class. The
 * large-payload client is derived from the base one through newBuilder, so it shares its
 * connection pool and changes only the read timeout. Both resolve hosts with IPv4 addresses placed
 * before the rest.
 */
package com.dalnero.fusion.core;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * The app's shared OkHttpClients (one connection pool), resolving IPv4 addresses first.
 */
public final class NetworkModule {

    /**
     * volatile so a thread that sees a non-null value in the unlocked check also sees a fully
     * built client.
     */
    private static volatile OkHttpClient client;
    private static volatile OkHttpClient largePayloadClient;

    private NetworkModule() {
    }

    public static OkHttpClient okHttpClient(Context context) {
        if (client == null) {
            synchronized (NetworkModule.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .dns(NetworkModule::lookupIpv4First)
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build();
                }
            }
        }
        return client;
    }

    /** Same pool, longer read time: full catalogs, M3U lists and series info. */
    public static OkHttpClient okHttpClientForLargePayloads(Context context) {
        if (largePayloadClient == null) {
            synchronized (NetworkModule.class) {
                if (largePayloadClient == null) {
                    largePayloadClient = okHttpClient(context).newBuilder()
                            .readTimeout(120, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return largePayloadClient;
    }

    private static List<InetAddress> lookupIpv4First(String hostname) throws java.net.UnknownHostException {
        List<InetAddress> ordered = new ArrayList<>();
        List<InetAddress> others = new ArrayList<>();
        // Keeps the resolver's order within each family: [v6a, v4a, v6b, v4b] becomes [v4a, v4b,
        // v6a, v6b]. An unknown host throws from Dns.SYSTEM.lookup.
        for (InetAddress address : Dns.SYSTEM.lookup(hostname)) {
            (address instanceof Inet4Address ? ordered : others).add(address);
        }
        ordered.addAll(others);
        return ordered;
    }
}
