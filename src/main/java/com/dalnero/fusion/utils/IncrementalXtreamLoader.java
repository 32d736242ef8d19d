/*
 * Fetches one kind of content list from XtreamCodesService on a single background thread and turns
 * each entry into a lightweight ContentMetadata. It then hands the list back to a ProgressCallback
 * in slices. The background task blocks until the service callback signals through a shared lock.
 * It then delivers a first page of up to 20 items and walks the rest in chunks of 1000, pausing
 * briefly between chunks. Every callback is posted to the main looper, so the caller sees
 * onChunkLoaded and onProgress pairs in order, then one onComplete, or onError when nothing was
 * found or a step threw.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carregamento incremental de conteúdos Xtream.
 * 
 * Carrega em CHUNKS progressivos:
 * - Primeira carga: 20 itens entregues imediatamente
 * - Chunks seguintes: 1000 itens por vez em background
 * - UI atualizada incrementalmente
 */
public class IncrementalXtreamLoader {
    private static final String TAG = "IncrementalXtreamLoader";
    
    /**
     * Size of the slice delivered before the chunk loop. loadRemainingChunks starts at this index,
     * so a list shorter than 20 goes out entirely in the first page and the loop body never runs.
     */
    private static final int FIRST_PAGE_SIZE = 20;      // Primeiros 20 itens entregues imediatamente
    private static final int CHUNK_SIZE = 1000;        // Chunks de 1000 itens
    /**
     * Sleep on the worker thread between chunks, which spaces out the main-thread posts. It is
     * skipped after the last chunk.
     */
    private static final long CHUNK_DELAY_MS = 50;     // Pequeno delay entre chunks
    
    private final Context context;
    private final XtreamCodesService xtreamService;
    private final ExecutorService executorService;
    private final Handler mainHandler;
    
    /**
     * Callback para receber chunks progressivamente
     */
    public interface ProgressCallback {
        void onChunkLoaded(List<ContentItem> items, String category);
        void onProgress(int loaded, int total);
        void onComplete(int totalItems);
        void onError(String error);
    }
    
    public IncrementalXtreamLoader(Context context, XtreamCodesService xtreamService) {
        this.context = context.getApplicationContext();
        this.xtreamService = xtreamService;
        // One thread means concurrent loadIncrementally calls run one after another and never
        // overlap. Each call holds the thread for up to the 30 s metadata wait plus all chunk
        // delays.
        this.executorService = Executors.newSingleThreadExecutor(); // Single thread
        // Bound to the main looper so that every ProgressCallback method runs on the UI thread
        // through the notify helpers.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Carrega conteúdo incrementalmente
     * @param contentType Tipo de conteúdo (movies, series, channels)
     * @param callback Callback para receber chunks
     */
    public void loadIncrementally(String contentType, ProgressCallback callback) {
        Log.d(TAG, "🚀 Iniciando carregamento incremental de " + contentType);
        
        executorService.execute(() -> {
            try {
                // 1. Obter metadados básicos (título, tipo, grupo, url, capa)
                List<ContentMetadata> metadata = loadMetadataOnly(contentType);
                
                // An unknown type, a service error, a timed-out wait and an empty result all
                // arrive here as an empty list and end in the same onError message.
                if (metadata.isEmpty()) {
                    notifyError(callback, "Nenhum conteúdo encontrado");
                    return;
                }
                
                Log.d(TAG, "✅ Metadados carregados: " + metadata.size() + " itens");
                
                // 2. Entregar primeiros 20 itens imediatamente
                List<ContentMetadata> firstPage = metadata.subList(0, Math.min(FIRST_PAGE_SIZE, metadata.size()));
                notifyChunkLoaded(callback, convertMetadataToItems(firstPage), contentType);
                notifyProgress(callback, firstPage.size(), metadata.size());
                
                // 3. Carregar resto em chunks de 1000 em background
                loadRemainingChunks(metadata, FIRST_PAGE_SIZE, contentType, callback);
                
            } catch (Exception e) {
                // Any runtime exception from conversion or posting ends up here as a single
                // onError. Chunks already posted stay delivered.
                Log.e(TAG, "Erro no carregamento incremental", e);
                notifyError(callback, "Erro: " + e.getMessage());
            }
        });
    }
    
    /**
     * Busca a lista do serviço e guarda apenas os metadados (título, tipo, url, capa).
     * Espera o resultado por até 30s.
     */
    private List<ContentMetadata> loadMetadataOnly(String contentType) {
        // Filled from the service callback and read by this thread once the wait ends. lock guards
        // both the writes and the status handoff.
        List<ContentMetadata> metadata = new ArrayList<>();
        final Object lock = new Object();
        final AtomicInteger status = new AtomicInteger(0); // 0=waiting, 1=success, -1=error
        
        XtreamCodesService.XtreamCallback callback = new XtreamCodesService.XtreamCallback() {
            @Override
            public void onSuccess(List<ContentItem> items) {
                synchronized (lock) {
                    for (ContentItem item : items) {
                        // Capa: cover, depois poster, depois poster do servidor
                        String cover = item.getCoverUrl();
                        // Falls back only when the value is null or empty, so the chosen URL can
                        // still be null or empty if all three sources are.
                        if (cover == null || cover.isEmpty()) {
                            cover = item.getPosterUrl();
                        }
                        if (cover == null || cover.isEmpty()) {
                            cover = item.getServerPosterUrl();
                        }
                        metadata.add(new ContentMetadata(
                            item.getId(),
                            item.getTitle(),
                            item.getType(),
                            item.getGroup(),
                            item.getUrl(),
                            cover
                        ));
                    }
                    // status is set before notifyAll so the waiting thread sees the outcome, not
                    // 0, when it wakes.
                    status.set(1);
                    lock.notifyAll();
                }
            }
            
            @Override
            public void onError(String error) {
                synchronized (lock) {
                    Log.e(TAG, "Erro ao carregar metadados: " + error);
                    status.set(-1);
                    lock.notifyAll();
                }
            }
        };
        
        // Chamar método apropriado baseado no tipo
        switch (contentType.toLowerCase()) {
            case "movies":
                // All three calls pass null as the first argument and this callback as the second.
                xtreamService.getMovies(null, callback);
                break;
            case "series":
                xtreamService.getSeries(null, callback);
                break;
            case "channels":
                xtreamService.getLiveChannels(null, callback);
                break;
            // An unrecognised type returns the empty list without calling the service, and
            // loadIncrementally turns that into its not-found error.
            default:
                Log.e(TAG, "Tipo de conteúdo desconhecido: " + contentType);
                return metadata;
        }
        
        // Esperar resultado com timeout de 30s
        synchronized (lock) {
            try {
                // Checking status first means a callback that already fired, before this thread
                // reached wait, is not missed by waiting for a notify that already happened.
                if (status.get() == 0) {
                    // Waits at most 30000 ms. On timeout or interruption the method returns
                    // whatever the list holds, normally nothing, and the caller reports not found.
                    lock.wait(30000);
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Timeout ao carregar metadados", e);
            }
        }
        
        return metadata;
    }
    
    /**
     * Carrega resto do conteúdo em chunks progressivos
     */
    private void loadRemainingChunks(List<ContentMetadata> allMetadata, int startIndex, 
                                     String contentType, ProgressCallback callback) {
        int total = allMetadata.size();
        int currentIndex = startIndex;
        
        // With 2530 entries and a start of 20, the chunks are 20-1020, 1020-2020 and 2020-2530,
        // and progress is reported as 1020, 2020 and 2530.
        while (currentIndex < total) {
            int chunkEnd = Math.min(currentIndex + CHUNK_SIZE, total);
            List<ContentMetadata> chunk = allMetadata.subList(currentIndex, chunkEnd);
            
            // Converter metadados para ContentItems
            List<ContentItem> items = convertMetadataToItems(chunk);
            
            // Notificar UI com novo chunk
            notifyChunkLoaded(callback, items, contentType);
            // chunkEnd is the cumulative count delivered so far, not the size of this chunk.
            notifyProgress(callback, chunkEnd, total);
            
            Log.d(TAG, "📦 Chunk carregado: " + currentIndex + "-" + chunkEnd + " de " + total);
            
            currentIndex = chunkEnd;
            
            // Pequeno delay entre chunks
            if (currentIndex < total) {
                try {
                    Thread.sleep(CHUNK_DELAY_MS);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Interrompido durante delay", e);
                    // Leaving the loop on interruption still falls through to notifyComplete with
                    // the full total.
                    break;
                }
            }
        }
        
        // Carregamento completo
        notifyComplete(callback, total);
        Log.d(TAG, "✅ Carregamento incremental concluído: " + total + " itens");
    }
    
    /**
     * Classe leve para armazenar apenas metadados essenciais
     */
    public static class ContentMetadata {
        public String id;
        public String title;
        public String type;
        public String category;
        public String streamUrl;
        public String coverUrl; // Pré-processado
        
        public ContentMetadata(String id, String title, String type, String category, String streamUrl) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.category = category;
            this.streamUrl = streamUrl;
            this.coverUrl = null;
        }
        
        // Construtor com coverUrl pré-processado
        public ContentMetadata(String id, String title, String type, String category, String streamUrl, String coverUrl) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.category = category;
            this.streamUrl = streamUrl;
            this.coverUrl = coverUrl;
        }
        
        /**
         * Builds a new ContentItem on each call. setCoverUrl is called only for a non-empty
         * coverUrl, and one log line is written per item.
         */
        public ContentItem toContentItem() {
            ContentItem item = new ContentItem();
            item.setId(id);
            item.setTitle(title);
            item.setType(type);
            item.setGroup(category);
            item.setUrl(streamUrl);
            // Definir URL da imagem pré-processada
            if (coverUrl != null && !coverUrl.isEmpty()) {
                item.setCoverUrl(coverUrl);
                Log.d(TAG, "📸 Image URL preserved: " + coverUrl + " for: " + title);
            } else {
                Log.w(TAG, "⚠️ No image URL for: " + title);
            }
            return item;
        }
    }
    
    /**
     * Converte metadados em ContentItems
     */
    private List<ContentItem> convertMetadataToItems(List<ContentMetadata> metadata) {
        // Preallocated to the slice size. The output keeps the order of the input slice.
        List<ContentItem> items = new ArrayList<>(metadata.size());
        for (ContentMetadata meta : metadata) {
            items.add(meta.toContentItem());
        }
        return items;
    }
    
    // ==================== HELPERS PARA THREADS ====================
    
    private void notifyProgress(ProgressCallback callback, int loaded, int total) {
        // A null callback turns every notify helper into a no-op, but the loading work still runs.
        if (callback != null) {
            mainHandler.post(() -> callback.onProgress(loaded, total));
        }
    }
    
    private void notifyChunkLoaded(ProgressCallback callback, List<ContentItem> items, String category) {
        if (callback != null) {
            // The lambda captures the items list and hands it over unchanged to the main thread.
            // The worker keeps no reference to it after posting.
            mainHandler.post(() -> callback.onChunkLoaded(items, category));
        }
    }
    
    private void notifyComplete(ProgressCallback callback, int total) {
        if (callback != null) {
            mainHandler.post(() -> callback.onComplete(total));
        }
    }
    
    private void notifyError(ProgressCallback callback, String error) {
        if (callback != null) {
            mainHandler.post(() -> callback.onError(error));
        }
    }
    
    /**
     * Cleanup
     */
    public void shutdown() {
        // Stops accepting new loads, and a later loadIncrementally then throws
        // RejectedExecutionException from execute. A load already queued or running still finishes
        // and posts its callbacks.
        executorService.shutdown();
    }
}
