package com.dalnero.fusion.data.sync;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.dalnero.fusion.data.local.CategoryEntity;
import com.dalnero.fusion.data.local.ItemEntity;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CategoryGroupParser;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Coordinates catalog sync state shared across the process. This covers domain sync counters,
 * pending unique-work reservations, synced category sets and live category states, and all of it
 * lives in static fields.
 */
public class CatalogSyncManager {

    // Domínio priorizado pela UI no momento.
    private static volatile String sActiveDomain = null;

    // Protege as reservas de works pendentes.
    private static final Object sWorkStateLock = new Object();

    // Domínios atualmente em sincronização, com contador de sincronizações ativas.
    private static final ConcurrentHashMap<String, AtomicInteger> sSyncingDomains
            = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Set<String>> sSyncedCategoryIds
            = new ConcurrentHashMap<>();

    // Chave: "accountKey|categoryId", valor: estado de sincronização da categoria live.
    private static final ConcurrentHashMap<String, String> sLiveCategorySyncStates
            = new ConcurrentHashMap<>();

    /**
     * A single thread serialises the foreground sync requests handed off from the main thread.
     */
    private static final ExecutorService sForegroundSyncExecutor = Executors.newSingleThreadExecutor();

    /**
     * Unique work names reserved in memory. Access that checks and then adds is guarded by
     * sWorkStateLock.
     */
    private static final Set<String> sPendingFullSyncWorks =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<String> sPendingStartupMinSeqWorks =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final CatalogRepository repository;

    /**
     * Per-domain fetch state carried between fetch, progressive flush and final commit.
     */
    private static final class DomainPayload {
        final List<CategoryEntity> categories = new ArrayList<>();
        final List<ItemEntity> items = new ArrayList<>();
        List<String> apiCategoryIds = new ArrayList<>();
        boolean hadProgressiveMerges;
        boolean apiCategoriesFetchOk;
        boolean fetchCompleted;
        /** Categoria que falhou de forma definitiva no fetch. */
        boolean hasCategoryFailure;
        String failedCategoryId;
        String failedCategoryError;
        /** Índice da primeira categoria do domínio na resposta global. */
        int startCategoryIndex;
        /** Próximo índice global de categoria a ser fetchado. */
        int nextCategoryIndex;
        /** Total de categorias na resposta global. */
        int totalCategories;
        /** Itens ainda em memória ainda não merged no Room. */
        boolean hasUnflushedTail;
        /** Última categoria incluída em um merge progressivo. */
        int lastFlushedCategoryExclusive;
        /** Houve pelo menos um chunk persistido antes do commit final do domínio? */
        boolean hadIncrementalFlush;
        // Detecção de 429 na resposta de fetch/persist do domínio.
        boolean rateLimitDetected;
        // Classe de falha e mensagem original, para log de diagnóstico.
        String sourceFailureClass;
        String sourceError;
        // true quando o domínio foi pausado por prioridade on-demand durante este fetch.
        boolean pausedForPriority;
        // domínio ativo capturado no mesmo ponto em que pausedForPriority foi marcado.
        String pauseActiveDomain;
        // Categorias já sincronizadas que foram marcadas para flush no próximo lote.
        final List<String> liveWaitingFlushCategoryIds = new ArrayList<>();
    }

    private static final class OversizedCategoryPersistResult {
        boolean success;
        String error;
        int persistedItems;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Persiste uma categoria grande em chunks de 2000 itens, após descarregar o payload pendente.
    private OversizedCategoryPersistResult persistOversizedMovieCategory(
            String accountId,
            String domain,
            XtreamCodesService.Category category,
            List<ContentItem> items,
            DomainPayload payload,
            long cycleId) {
        OversizedCategoryPersistResult result = new OversizedCategoryPersistResult();
        int total = items.size();
        long startedAt = SystemClock.elapsedRealtime();
        MigrationFlags.log("OVERSIZED_CATEGORY_START domain=" + domain
                + " categoryId=" + safeDebugValue(category.id)
                + " totalItems=" + total
                + " chunkIndex=0"
                + " chunkStart=0"
                + " chunkEnd=0"
                + " chunkSize=0"
                + " persisted=0"
                + " elapsedMs=0");
        try {
            // Pending categories and items are committed first, so the earlier categories land
            // before the large chunked writes and the payload starts empty for the chunks. The
            // broadcast is sent only if the flush actually committed rows.
            if (!payload.categories.isEmpty() || !payload.items.isEmpty()) {
                debugPayloadLog(
                        "SYNC_FLUSH_TRIGGER",
                        accountId,
                        domain,
                        cycleId,
                        category.id,
                        total,
                        0,
                        payload.items.size(),
                        payload.categories.size(),
                        2000,
                        "oversized_category_prepare"
                );
                int committed = flushPendingPayload(
                        accountId,
                        domain,
                        payload,
                        cycleId,
                        "oversized_category_prepare",
                        payload.nextCategoryIndex);
                payload.hadProgressiveMerges = true;
                int visibleCount = repository.domainItemsCount(accountId, domain);
                if (committed > 0) {
                    dispatchSyncBroadcast(accountId, domain, visibleCount, cycleId, false,
                            "oversized_category_prepare");
                }
            }

            int chunkIndex = 0;
            // Chunks are 2000 items. For example, 4500 items give chunks [0,2000), [2000,4000) and
            // [4000,4500). An empty list writes nothing but still reports success.
            for (int start = 0; start < total; start += 2000) {
                int end = Math.min(total, start + 2000);
                int chunkSize = end - start;
                long chunkStartedAt = SystemClock.elapsedRealtime();
                MigrationFlags.log("OVERSIZED_CATEGORY_CHUNK_START domain=" + domain
                        + " categoryId=" + safeDebugValue(category.id)
                        + " totalItems=" + total
                        + " chunkIndex=" + chunkIndex
                        + " chunkStart=" + start
                        + " chunkEnd=" + end
                        + " chunkSize=" + chunkSize
                        + " persisted=" + result.persistedItems
                        + " elapsedMs=0");

                List<ItemEntity> chunkMapped = new ArrayList<>(chunkSize);
                mapItemsToEntities(accountId, domain, items.subList(start, end), payload,
                        chunkMapped, false);
                repository.mergeDomainData(
                        accountId,
                        domain,
                        chunkIndex == 0 ? new ArrayList<>(payload.categories) : Collections.emptyList(),
                        chunkMapped,
                        500
                );
                result.persistedItems += chunkMapped.size();
                chunkMapped.clear();

                long elapsed = SystemClock.elapsedRealtime() - chunkStartedAt;
                MigrationFlags.log("OVERSIZED_CATEGORY_CHUNK_END domain=" + domain
                        + " categoryId=" + safeDebugValue(category.id)
                        + " totalItems=" + total
                        + " chunkIndex=" + chunkIndex
                        + " chunkStart=" + start
                        + " chunkEnd=" + end
                        + " chunkSize=" + chunkSize
                        + " persisted=" + result.persistedItems
                        + " elapsedMs=" + elapsed);
                chunkIndex++;
            }

            // After the chunks succeed, the payload is emptied and marked as flushed, so the final
            // domain commit does not write these items again.
            payload.categories.clear();
            payload.items.clear();
            payload.hasUnflushedTail = false;
            payload.hadIncrementalFlush = true;
            payload.hadProgressiveMerges = true;

            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            result.success = true;
            MigrationFlags.log("OVERSIZED_CATEGORY_COMPLETE domain=" + domain
                    + " categoryId=" + safeDebugValue(category.id)
                    + " totalItems=" + total
                    + " chunkIndex=-1"
                    + " chunkStart=0"
                    + " chunkEnd=" + total
                    + " chunkSize=0"
                    + " persisted=" + result.persistedItems
                    + " elapsedMs=" + elapsed);
            return result;
        } catch (Exception e) {
            result.success = false;
            // Exceptions without a message fall back to the class name, so error is never null on
            // failure.
            result.error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            MigrationFlags.log("OVERSIZED_CATEGORY_FAILED domain=" + domain
                    + " categoryId=" + safeDebugValue(category.id)
                    + " totalItems=" + total
                    + " chunkIndex=-1"
                    + " chunkStart=0"
                    + " chunkEnd=" + total
                    + " chunkSize=0"
                    + " persisted=" + result.persistedItems
                    + " elapsedMs=" + elapsed);
            return result;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    public static boolean isSyncingDomain(String domain) {
        if (domain == null) return false;
        AtomicInteger c = sSyncingDomains.get(domain);
        return c != null && c.get() > 0;
    }

    private static void markDomainSyncStarted(String domain) {
        // This is a reference count, so overlapping syncs of the same domain stay visible until
        // the last one finishes. Each start must be paired with exactly one
        // markDomainSyncFinished.
        sSyncingDomains.compute(domain, (k, counter) -> {
            if (counter == null) {
                return new AtomicInteger(1);
            }
            counter.incrementAndGet();
            return counter;
        });
    }

    // Remove o domínio do mapa quando o contador chega a zero.
    private static void markDomainSyncFinished(String domain) {
        // Returning null from computeIfPresent removes the entry. A finish without a matching
        // start does nothing because the domain is absent.
        sSyncingDomains.computeIfPresent(domain, (k, counter) -> counter.decrementAndGet() <= 0 ? null : counter);
    }

    private static String startupMinSequenceWorkName(String accountId) {
        return "startup_min_seq_" + accountId;
    }

    private static String startupMinDomainWorkName(String accountId, String domain) {
        return "startup_min_sync_" + accountId + "_" + domain;
    }

    /**
     * Treats ENQUEUED, RUNNING and BLOCKED as active. Finished, failed or cancelled work, no work,
     * or a query error all return false. This blocks on the WorkManager future, so callers avoid
     * it on the main thread.
     */
    private static boolean isUniqueWorkActive(Context context, String uniqueName) {
        try {
            List<androidx.work.WorkInfo> infos = WorkManager.getInstance(context.getApplicationContext())
                    .getWorkInfosForUniqueWork(uniqueName).get();
            if (infos == null || infos.isEmpty()) {
                return false;
            }
            for (androidx.work.WorkInfo info : infos) {
                if (info == null) {
                    continue;
                }
                androidx.work.WorkInfo.State state = info.getState();
                if (state == androidx.work.WorkInfo.State.ENQUEUED
                        || state == androidx.work.WorkInfo.State.RUNNING
                        || state == androidx.work.WorkInfo.State.BLOCKED) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("CatalogSyncManager", "Erro ao consultar unique work=" + uniqueName, e);
        }
        return false;
    }

    private static boolean reserveStartupMinSequence(Context context, String accountId, boolean forceReplace) {
        String uniqueName = startupMinSequenceWorkName(accountId);
        Context appContext = context.getApplicationContext();
        synchronized (sWorkStateLock) {
            // Force replace cancels the unique work and drops the in-memory reservation before
            // re-adding it, so the method always returns true. A cancel failure is ignored, and
            // the reservation is taken anyway.
            if (forceReplace) {
                try {
                    WorkManager.getInstance(appContext).cancelUniqueWork(uniqueName);
                } catch (Exception ignored) {
                }
                sPendingStartupMinSeqWorks.remove(uniqueName);
            } else {
                // A reservation already held in memory wins without querying WorkManager. The
                // reservation is cleared only by reconcileTrackedWorkState or a forced replace.
                if (sPendingStartupMinSeqWorks.contains(uniqueName)) {
                    return false;
                }
                // The WorkManager lookup blocks on a future, so it is skipped on the main thread.
                // There, only the in-memory set prevents a duplicate reservation.
                if (Looper.myLooper() != Looper.getMainLooper() && isUniqueWorkActive(appContext, uniqueName)) {
                    return false;
                }
            }
            sPendingStartupMinSeqWorks.add(uniqueName);
            return true;
        }
    }

    private static boolean reserveFullSyncWork(Context context, String accountId, String domain,
                                               ExistingWorkPolicy policy) {
        String uniqueName = fullSyncWorkName(domain, accountId);
        synchronized (sWorkStateLock) {
            // With REPLACE the reservation always succeeds, even while the domain is syncing or
            // already reserved. The new work is expected to supersede the old one.
            if (policy == ExistingWorkPolicy.REPLACE) {
                sPendingFullSyncWorks.add(uniqueName);
                return true;
            }
            if (isSyncingDomain(domain) || sPendingFullSyncWorks.contains(uniqueName)) {
                return false;
            }
            // Same rule as the startup reservation: the blocking WorkManager query runs only off
            // the main thread. On the main thread, reservation relies on isSyncingDomain and the
            // pending set alone.
            if (Looper.myLooper() != Looper.getMainLooper()
                    && isUniqueWorkActive(context.getApplicationContext(), uniqueName)) {
                return false;
            }
            sPendingFullSyncWorks.add(uniqueName);
            return true;
        }
    }

    /**
     * Libera as reservas em memória cujo work único já não está ativo.
     */
    public static void reconcileTrackedWorkState(Context context, String accountId, String[] domains,
                                                 boolean startupMinOnly) {
        Context appContext = context.getApplicationContext();
        synchronized (sWorkStateLock) {
            // In startup-only mode, domains is never read and may be null. Otherwise it must be
            // non-null, and empty entries are skipped.
            if (startupMinOnly) {
                String uniqueName = startupMinSequenceWorkName(accountId);
                if (!isUniqueWorkActive(appContext, uniqueName)) {
                    sPendingStartupMinSeqWorks.remove(uniqueName);
                }
                return;
            }
            for (String domain : domains) {
                if (TextUtils.isEmpty(domain)) continue;
                String uniqueName = fullSyncWorkName(domain, accountId);
                // A full-sync reservation is released only when the domain has no active sync
                // counter and its unique work is not ENQUEUED, RUNNING or BLOCKED. If the
                // WorkManager query throws, it counts as inactive and the reservation is released.
                if (!isSyncingDomain(domain) && !isUniqueWorkActive(appContext, uniqueName)) {
                    sPendingFullSyncWorks.remove(uniqueName);
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Persistência Room de categorias carregadas sob demanda
    // ─────────────────────────────────────────────────────────────────────────

    public static void persistOnDemandCategoryItems(Context context, String accountId,
                                                     String domain, String categoryId,
                                                     String categoryName, List<ContentItem> items) {
        // items must be non-null, since isEmpty is called on it directly. An empty list, or a list
        // of only nulls, persists nothing and does not mark the category as synced.
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(domain)
                || TextUtils.isEmpty(categoryId) || items.isEmpty()) return;
        try {
            CatalogRepository repo = CatalogRepository.getInstance(context.getApplicationContext());
            String catName = categoryName != null ? categoryName.trim() : "";
            // A blank or purely numeric category name is replaced by "Geral".
            if (catName.isEmpty() || catName.matches("^\\d+$")) catName = "Geral";
            List<CategoryEntity> catList = new ArrayList<>();
            catList.add(new CategoryEntity(accountId, domain, categoryId, catName, 0));
            List<ItemEntity> mapped = new ArrayList<>(items.size());
            String safeGroup = CategoryGroupParser.toCanonical(categoryId, catName);
            long now = System.currentTimeMillis();
            for (ContentItem item : items) {
                if (item == null) continue;
                // Items without an id get a hex hash of "title|url" as their id. Items with equal
                // title and url therefore collapse into one row, and distinct items can collide.
                String itemId = !TextUtils.isEmpty(item.getId()) ? item.getId()
                        : Integer.toHexString((item.getTitle() + "|" + item.getUrl()).hashCode());
                ItemEntity e = new ItemEntity(accountId, domain, itemId);
                e.categoryId = categoryId;
                e.title = item.getTitle();
                e.posterUrl = item.getServerPosterUrl() != null ? item.getServerPosterUrl() : item.getPosterUrl();
                e.backdropUrl = item.getBackdropUrl();
                e.year = item.getYear();
                e.rating = item.getRating();
                e.genre = item.getGenre();
                e.contentType = item.getType();
                e.streamUrl = item.getUrl();
                e.description = item.getDescription();
                e.updatedAt = now;
                e.addedTimestamp = item.getAddedTimestamp();
                // This writes back to the caller's ContentItem, not to the entity, filling only a
                // missing group with the canonical group.
                if (TextUtils.isEmpty(item.getGroup())) item.setGroup(safeGroup);
                mapped.add(e);
            }
            if (mapped.isEmpty()) return;
            repo.mergeDomainData(accountId, domain, catList, mapped, 500);
            // The category is marked synced only after the Room merge returns. A failure is logged
            // and leaves it unmarked.
            markCategorySynced(domain, categoryId);
            MigrationFlags.log("CATEGORY_ON_DEMAND_ROOM_PERSIST domain=" + domain
                    + " categoryId=" + categoryId
                    + " items=" + mapped.size());
        } catch (Exception e) {
            Log.w("CatalogSyncManager", "persistOnDemandCategoryItems failed: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Mapa em memória de categorias sincronizadas por domínio.
    // Chave: domínio remoto (ex: "live", "movie"), Valor: conjunto de categoryIds.
    // ─────────────────────────────────────────────────────────────────────────

    public static void markCategorySynced(String domain, String categoryId) {
        if (domain == null || categoryId == null) return;
        sSyncedCategoryIds
                .computeIfAbsent(domain, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                .add(categoryId);
    }

    public static boolean isCategorySyncedByBackground(String domain, String categoryId) {
        if (domain == null || categoryId == null) return false;
        Set<String> ids = sSyncedCategoryIds.get(domain);
        return ids != null && ids.contains(categoryId);
    }

    public static String getLiveCategorySyncState(String accountId, String categoryId) {
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(categoryId)) return null;
        return sLiveCategorySyncStates.get(buildLiveCategoryStateKey(accountId, categoryId));
    }

    public static boolean isLiveCategorySyncPending(String accountId, String categoryId) {
        String state = getLiveCategorySyncState(accountId, categoryId);
        // A category counts as pending in the states "pending", "in_progress" and "waiting_flush".
        // Any other value, or no entry, is not pending.
        return "pending".equals(state)
                || "in_progress".equals(state)
                || "waiting_flush".equals(state);
    }

    public static void clearSyncedCategories(String domain) {
        if (domain != null) sSyncedCategoryIds.remove(domain);
    }

    private static String buildLiveCategoryStateKey(String accountId, String categoryId) {
        // The key is "accountId|categoryId". clearLiveCategorySyncStatesForAccount relies on this
        // prefix to find all states of one account.
        return accountId + "|" + categoryId;
    }

    private static void setLiveCategorySyncState(String accountId, String categoryId, String state) {
        // An empty state is ignored rather than stored. clearLiveCategorySyncState is the way to
        // remove an entry.
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(categoryId) || TextUtils.isEmpty(state)) {
            return;
        }
        sLiveCategorySyncStates.put(buildLiveCategoryStateKey(accountId, categoryId), state);
    }

    private static void clearLiveCategorySyncState(String accountId, String categoryId) {
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(categoryId)) return;
        sLiveCategorySyncStates.remove(buildLiveCategoryStateKey(accountId, categoryId));
    }

    private static void clearLiveCategorySyncStatesForAccount(String accountId) {
        if (TextUtils.isEmpty(accountId)) return;
        String prefix = accountId + "|";
        // Iterates over a copy of the keys so that removals do not touch the set being walked.
        for (String key : new ArrayList<>(sLiveCategorySyncStates.keySet())) {
            if (key != null && key.startsWith(prefix)) {
                sLiveCategorySyncStates.remove(key);
            }
        }
    }

    private static void clearLiveCategorySyncStates(String accountId, List<String> categoryIds) {
        if (TextUtils.isEmpty(accountId) || categoryIds == null || categoryIds.isEmpty()) return;
        for (String categoryId : categoryIds) {
            clearLiveCategorySyncState(accountId, categoryId);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    public static void setActiveDomain(String domain) {
        sActiveDomain = domain;
        MigrationFlags.log("PRIORITY_ACTIVE_DOMAIN domain=" + domain);
    }

    /**
     * Variante com Context que também persiste o domínio ativo em SharedPreferences.
     */
    public static void setActiveDomain(String domain, Context context) {
        // The in-memory domain is updated even when the context is null or saving the preference
        // fails. The log reports persisted=true in either case.
        sActiveDomain = domain;
        if (context != null) {
            try {
                context.getApplicationContext()
                        .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("last_active_domain", domain)
                        .apply();
            } catch (Exception ignored) {}
        }
        MigrationFlags.log("PRIORITY_ACTIVE_DOMAIN domain=" + domain + " persisted=true");
    }

    public static boolean requestForegroundSyncIfNeeded(Context context, String accountId, String domain) {
        return requestForegroundSyncIfNeeded(context, accountId, domain, false, "foreground");
    }

    public static boolean requestForegroundSyncIfNeeded(Context context,
                                                        String accountId,
                                                        String domain,
                                                        boolean onDemandPriorityActive,
                                                        String source) {
        Context appContext = context.getApplicationContext();
        // On the main thread this only hands the request to the single-thread executor and returns
        // false, so false here means "deferred", not "declined". The executor task re-enters this
        // method from a worker thread, where the check fails and the internal path runs. This
        // keeps the WorkManager future lookups off the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MigrationFlags.log("FULL_SYNC_DELAYED domain=" + domain
                    + " source=" + source
                    + " reason=main_thread_handoff");
            sForegroundSyncExecutor.execute(() -> requestForegroundSyncIfNeeded(
                    appContext,
                    accountId,
                    domain,
                    onDemandPriorityActive,
                    source
            ));
            return false;
        }
        return requestForegroundSyncIfNeededInternal(
                appContext,
                accountId,
                domain,
                onDemandPriorityActive,
                source
        );
    }

}
