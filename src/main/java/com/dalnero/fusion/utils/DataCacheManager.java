/*
 * Caches objects by string key in three tiers: a map in memory where each entry carries its own
 * expiry time, SharedPreferences for JSON up to 500000 characters, and files in a cache
 * subdirectory for larger JSON, gzipped above 5 MiB of characters. putData updates memory on the
 * caller's thread, then hands serialization and disk writes to a shared two-thread pool. The
 * getData and getDataList readers check memory first, then use the "_is_file" preference flag to
 * pick a disk tier, and put what they load back into memory with the disk expiry. For each key,
 * state is spread over the preferences key, key_expiry, key_is_file and key_is_compressed, plus
 * the files key.json and key_expiry.txt, which the removal and expiry paths clear together. The
 * static shutdown stops the pool, and the next write builds a new one.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.JsonWriter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalnero.fusion.models.ContentItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gerenciador de cache centralizado para dados em memória
 * 
 * IMPLEMENTAÇÃO:
 * - Cache em memória com TTL configurável
 * - Cache em disco para persistência (SharedPreferences)
 * - Cache em arquivo para objetos grandes (> 500000 caracteres de JSON)
 * - Compactação GZIP automática para objetos muito grandes (> 5MB)
 * - Thread-safe
 */
public class DataCacheManager {
    private static final String TAG = "DataCacheManager";
    private static final String PREFS_NAME = "imperio_data_cache";
    /**
     * Computed in int arithmetic as 1,800,000 ms and then widened to long; the two-argument
     * putData uses it.
     */
    private static final long DEFAULT_CACHE_DURATION = 1000 * 60 * 30; // 30 minutos
    /**
     * Compared with String.length(), so it counts UTF-16 characters, not bytes: JSON of exactly
     * 500000 characters stays in preferences, and 500001 goes to a file.
     */
    private static final int MAX_SHARED_PREFS_SIZE = 500000; // usar arquivo se maior
    /**
     * Also compared with a character count: 5 * 1024 * 1024 = 5,242,880, so JSON of 5,242,881
     * characters or more is gzipped.
     */
    private static final int GZIP_COMPRESSION_THRESHOLD = 5 * 1024 * 1024; // 5MB - usar GZIP se maior
    private static final String FILE_CACHE_DIR = "large_cache";
    /**
     * Enforced after each insertion into memoryCache by trimMemoryCacheIfNeeded.
     */
    private static final int MAX_MEMORY_CACHE_ENTRIES = 200;
    /**
     * 104,857,600 bytes, the denominator for the usage ratio in checkAndCleanDiskCacheIfNeeded and
     * the percentage in getCacheStatistics.
     */
    private static final long MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024; // 100MB
    /**
     * A ratio, not a percent: cleanup starts at 0.9 * 104,857,600 = 94,371,840 bytes of files
     * under cacheDir.
     */
    private static final double DISK_CACHE_CLEANUP_THRESHOLD = 0.9; // Limpar quando atingir 90%
    
    /**
     * Set once in the synchronized getInstance; every later caller shares it, together with its
     * memory map and directory.
     */
    private static DataCacheManager instance;
    
    /**
     * Holds the application context, so the long-lived singleton does not keep an Activity alive.
     */
    private Context context;
    /**
     * Holds small JSON values and, for every key, the metadata entries key_expiry, key_is_file and
     * key_is_compressed that decide where readers look.
     */
    private SharedPreferences prefs;
    /**
     * A default Gson instance with no custom adapters; the same instance serves both writes on the
     * pool and reads on the callers' threads.
     */
    private Gson gson;
    /**
     * Each value carries its own absolute expiry. ConcurrentHashMap lets callers on different
     * threads put, read and trim at the same time, and it rejects null keys with
     * NullPointerException.
     */
    private Map<String, CachedData<?>> memoryCache; // Cache em memória
    /**
     * Directory "large_cache" under the app cache directory; it holds key.json and key_expiry.txt
     * pairs for values stored in files.
     */
    private File cacheDir; // Diretório para arquivos grandes

    /**
     * Pool de threads compartilhado para operações de IO pesadas (cache em memória para disco).
     * Mantém a serialização/deserialização e I/O fora das UI threads.
     */
    private static volatile ExecutorService ioExecutor =
            Executors.newFixedThreadPool(2);
    /**
     * Serializes replacing ioExecutor in getOrCreateIoExecutor and shutting it down in shutdown,
     * so a rebuild and a shutdown cannot interleave.
     */
    private static final Object ioExecutorLock = new Object();

    /**
     * Wrapper para dados em cache com timestamp
     */
    private static class CachedData<T> {
        private T data;
        /**
         * Absolute epoch time in milliseconds, computed in putData or copied from the disk expiry
         * when a value is loaded back into memory.
         */
        private long expiryTime;
        
        CachedData(T data, long expiryTime) {
            this.data = data;
            this.expiryTime = expiryTime;
        }
        
        boolean isValid() {
            // Strict comparison: at the exact expiry millisecond the entry is already invalid, the
            // same rule the disk checks apply with expiryTime <= now.
            return System.currentTimeMillis() < expiryTime;
        }
        
        T getData() {
            return data;
        }
    }
    
    private DataCacheManager(Context context) {
        // Only the application context is kept, whatever context the first caller passes.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        this.memoryCache = new ConcurrentHashMap<>();
        
        // Criar diretório de cache para arquivos grandes
        this.cacheDir = new File(this.context.getCacheDir(), FILE_CACHE_DIR);
        // If the directory can't be created, later file writes throw IOException, which putData's
        // task catches and logs, so the value stays only in memory.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }
    
    /**
     * Obtém instância singleton do manager
     */
    public static synchronized DataCacheManager getInstance(Context context) {
        // The first call fixes the instance; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new DataCacheManager(context);
        }
        return instance;
    }
    
    /**
     * Obtém (ou recria) o executor de IO. Uma vez chamado shutdown(), recriamos
     * o pool automaticamente para evitar RejectedExecutionException silenciosas.
     */
    private static ExecutorService getOrCreateIoExecutor() {
        // Double-checked locking: the volatile read skips the lock on the normal path, and the
        // second read under the lock ensures that two threads that both see a stopped pool create
        // only one new pool.
        ExecutorService executor = ioExecutor;
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            synchronized (ioExecutorLock) {
                executor = ioExecutor;
                if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                    // A pool that was only shut down keeps running its queued tasks; the new pool
                    // of two threads takes every task submitted from now on.
                    ioExecutor = Executors.newFixedThreadPool(2);
                    executor = ioExecutor;
                    android.util.Log.w(TAG, "ioExecutor recriado após shutdown/terminate");
                }
            }
        }
        return executor;
    }
    
    /**
     * CRÍTICO: Valida que operações pesadas não estão sendo executadas na UI thread
     * Lança IllegalStateException se detectar violação
     * 
     * @param operation Nome da operação sendo executada
     */
    private void validateNotOnMainThread(String operation) {
        // Compares the main looper's thread with the current one. In putData the thrown exception
        // is caught by the task's own catch and logged, so the disk write is dropped but the
        // memory copy stays.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            String error = "❌ CRÍTICO: " + operation + " chamado na UI thread! " +
                    "Isso causa travamentos. Use ExecutorService ou background thread.";
            throw new IllegalStateException(error);
        }
    }

    /**
     * Identifica chaves de conteúdo elegíveis para cache em arquivo streaming.
     */
    private boolean isStreamingContentCacheKey(String key) {
        // Null keys don't qualify for streaming; putData would already have failed on
        // memoryCache.put for a null key.
        if (key == null) {
            return false;
        }
        // Matches by prefix, for example "movies_cache_home" streams and "home_movies_cache" does
        // not.
        return key.startsWith("movies_cache_")
                || key.startsWith("series_cache_")
                || key.startsWith("channels_cache_")
                || key.startsWith("kids_cache_");
    }

    /**
     * Classifica o modo de escrita para métricas de diagnóstico.
     */
    private String detectCacheWriteMode(String key) {
        // Example: "movies_cache_home_min" is logged as PRELOAD_MIN and "movies_cache_all" as
        // FULL_LOAD; the mode appears only in log lines.
        if (key != null && key.contains("home_min")) {
            return "PRELOAD_MIN";
        }
        return "FULL_LOAD";
    }

    /**
     * Escreve List<ContentItem> em JSON streaming (reduz pico de memória).
     * Usa AtomicFile para commit seguro.
     */
    private boolean writeContentItemListFileStreaming(String key, List<?> list, long expiryTime, String mode) {
        // Returning false sends putData on to the Gson path for the same key.
        if (list == null) {
            return false;
        }
        // Same file names as the Gson file tier, so getData and getDataList read the output
        // through their uncompressed branch.
        File cacheFile = new File(cacheDir, key + ".json");
        File expiryFile = new File(cacheDir, key + "_expiry.txt");
        // AtomicFile commits the new contents only on finishWrite and discards them on failWrite,
        // so the previous key.json survives a failed stream.
        AtomicFile atomicFile = new AtomicFile(cacheFile);
        FileOutputStream fos = null;
        long startTime = System.currentTimeMillis();
        try {
            Log.i(TAG, "cache_write_start mode=" + mode + " key=" + key
                    + " items=" + list.size() + " strategy=streaming");
            fos = atomicFile.startWrite();
            try (OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                JsonWriter writer = new JsonWriter(osw);
                writer.beginArray();
                // Elements that are not ContentItem are skipped without error. The item count in
                // the log lines is list.size(), which includes skipped elements.
                for (Object rawItem : list) {
                    if (!(rawItem instanceof ContentItem)) {
                        continue;
                    }
                    ContentItem item = (ContentItem) rawItem;
                    if (item == null) {
                        continue;
                    }
                    writer.beginObject();
                    // Null strings become "", so after a round trip these fields read back as
                    // empty strings, not null. Only the fields named here are written, so other
                    // state on an item is missing when it is read back.
                    writer.name("id").value(item.getId() != null ? item.getId() : "");
                    writer.name("title").value(item.getTitle() != null ? item.getTitle() : "");
                    writer.name("url").value(item.getUrl() != null ? item.getUrl() : "");
                    writer.name("logo").value(item.getLogo() != null ? item.getLogo() : "");
                    writer.name("type").value(item.getType() != null ? item.getType() : "");
                    writer.name("group").value(item.getGroup() != null ? item.getGroup() : "");
                    writer.name("rating").value(item.getRating() != null ? item.getRating() : "");
                    writer.name("description").value(item.getDescription() != null ? item.getDescription() : "");
                    writer.name("year").value(item.getYear());
                    writer.name("genre").value(item.getGenre() != null ? item.getGenre() : "");
                    writer.name("serverPosterUrl").value(item.getServerPosterUrl() != null ? item.getServerPosterUrl() : "");
                    writer.name("posterUrl").value(item.getPosterUrl() != null ? item.getPosterUrl() : "");
                    writer.name("backdropUrl").value(item.getBackdropUrl() != null ? item.getBackdropUrl() : "");
                    writer.endObject();
                }
                writer.endArray();
                // Flushes the JsonWriter's buffered text into the stream before the writer is
                // closed and the file is committed.
                writer.flush();
            }
            // Order of steps: the data file is committed first, then the expiry file, then the
            // preference flag. A reader that sees _is_file true looks for both files.
            atomicFile.finishWrite(fos);
            try (FileOutputStream expFos = new FileOutputStream(expiryFile)) {
                // Plain decimal text of the epoch milliseconds, which the readers parse back with
                // Long.parseLong.
                expFos.write(String.valueOf(expiryTime).getBytes("UTF-8"));
            }
            // _is_compressed is reset to false so readers take the plain branch even if an earlier
            // write gzipped this key. apply() saves to disk asynchronously.
            prefs.edit()
                    .putBoolean(key + "_is_file", true)
                    .putBoolean(key + "_is_compressed", false)
                    .apply();
            long elapsed = System.currentTimeMillis() - startTime;
            Log.i(TAG, "cache_write_ok=true mode=" + mode + " key=" + key
                    + " items=" + list.size() + " elapsedMs=" + elapsed
                    + " strategy=streaming");
            return true;
        } catch (Throwable t) {
            if (fos != null) {
                try {
                    atomicFile.failWrite(fos);
                } catch (Exception ignored) {
                    // best-effort
                }
            }
            Log.e(TAG, "cache_write_fail=true mode=" + mode + " key=" + key
                    + " strategy=streaming error=" + t.getClass().getSimpleName(), t);
        }
        // False is returned only from the null check or the failure path, and putData then tries
        // the Gson tiers.
        return false;
    }
    
    /**
     * Armazena dados no cache.
     * O cache em memória é atualizado imediatamente; serialização Gson e I/O de disco
     * são executadas em ioExecutor para não travar a UI.
     * Limites:
     * - objetos > 500000 caracteres de JSON vão para arquivo
     * - objetos > 5MB são compactados com GZIP.
     */
    public <T> void putData(String key, T data, long durationMs) {
        // A null value is ignored, and whatever is cached under the key, in memory or on disk,
        // stays as it was.
        if (data == null) {
            return;
        }

        // Zero or a negative duration gives an entry that is already invalid. A huge duration such
        // as Long.MAX_VALUE overflows to a negative time, so that entry is also expired at once.
        long expiryTime = System.currentTimeMillis() + durationMs;

        // Atualizar imediatamente o cache em memória para leituras quase instantâneas (síncronas)
        CachedData<T> cachedData = new CachedData<>(data, expiryTime);
        // Memory is updated before disk so that a getData right after this call returns the new
        // value while the disk write is still queued.
        memoryCache.put(key, cachedData);
        // Trimming removes surplus entries in map iteration order, so the entry just inserted can
        // itself be evicted when the map is over 200 entries.
        trimMemoryCacheIfNeeded();

        // Com pouca memória livre, organized_content fica apenas em memória
        if ("organized_content".equals(key)) {
            Runtime runtime = Runtime.getRuntime();
            // Headroom is the heap limit minus the heap in use. Example: max 256 MiB with 220 MiB
            // used leaves 36 MiB, below 50 MiB (52,428,800 bytes), so nothing is written to disk.
            long availableMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
            if (availableMemory < 50 * 1024 * 1024L) {
                android.util.Log.w(TAG, "Memória insuficiente para salvar organized_content em disco. Cache apenas em memória.");
                // Any older disk copy of this key is left in place, so it can be served again once
                // the memory entry expires, is trimmed or is cleared.
                return;
            }
        }

        // Tarefa com TRY/CATCH em toda a pilha de I/O pesado
        Runnable task = () -> {
            try {
                // Verificação CRÍTICA: Garantir que não estamos na UI thread
                validateNotOnMainThread("Serialização JSON (putData: " + key + ")");
                String dataMode = detectCacheWriteMode(key);

                // Caminho preferencial para listas de conteúdo grandes (Movies/Series/Channels/Kids):
                // streaming JSON para reduzir pico de memória.
                if (data instanceof List && isStreamingContentCacheKey(key)) {
                    boolean streamed = writeContentItemListFileStreaming(
                            key,
                            (List<?>) data,
                            expiryTime,
                            dataMode
                    );
                    if (streamed) {
                        return;
                    }
                }

                String jsonData;
                try {
                    // The whole JSON string is built in memory here, which is where large values
                    // can hit OutOfMemoryError.
                    jsonData = gson.toJson(data);
                } catch (OutOfMemoryError e) {
                    android.util.Log.w(TAG, "OutOfMemoryError ao converter para JSON. Cache apenas em memória: " + key);
                    return;
                }
                
                // 1. Objeto pequeno: usar SharedPreferences
                if (jsonData.length() <= MAX_SHARED_PREFS_SIZE) {
                    // _is_file false sends readers to the preference value. _is_compressed and any
                    // older key.json are left alone, and readers don't look at them while the flag
                    // is false.
                    prefs.edit()
                            .putString(key, jsonData)
                            .putLong(key + "_expiry", expiryTime)
                            .putBoolean(key + "_is_file", false)
                            .apply();
                    return;
                }
                
                // 2. Objeto grande: salvar em arquivo
                File cacheFile = new File(cacheDir, key + ".json");
                File expiryFile = new File(cacheDir, key + "_expiry.txt");
                
                // 3. Comprimir com GZIP se for muito grande (> 5MB)
                boolean shouldCompress = jsonData.length() > GZIP_COMPRESSION_THRESHOLD;
                
                try {
                    if (shouldCompress) {
                        // Compactar com GZIP
                        try (FileOutputStream fos = new FileOutputStream(cacheFile);
                             GZIPOutputStream gzipOut = new GZIPOutputStream(fos)) {
                            gzipOut.write(jsonData.getBytes("UTF-8"));
                            // finish() writes the gzip trailer; without a complete trailer,
                            // GZIPInputStream in the readers fails with an exception on the
                            // truncated stream.
                            gzipOut.finish();
                        }
                    } else {
                        // Salvar sem compactação
                        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                            fos.write(jsonData.getBytes("UTF-8"));
                        }
                    }
                    
                    // Salvar metadata de expiração
                    try (FileOutputStream expFos = new FileOutputStream(expiryFile)) {
                        // The expiry file is written after the data file, so the data is in place
                        // before readers can see a valid expiry.
                        expFos.write(String.valueOf(expiryTime).getBytes("UTF-8"));
                    }
                    
                    // The flag is written last. The preference value and key_expiry from an
                    // earlier small write remain, but readers skip them while _is_file is true.
                    prefs.edit()
                            .putBoolean(key + "_is_file", true)
                            .putBoolean(key + "_is_compressed", shouldCompress)
                            .apply();
                } catch (IOException e) {
                    // The flag is not updated on failure, so readers keep following whatever tier
                    // the previous successful write recorded.
                    android.util.Log.w(TAG, "Erro ao salvar objeto grande em arquivo. Cache apenas em memória: " + key, e);
                    // Dados já estão em memória, não precisa fazer nada
                }
            } catch (OutOfMemoryError e) {
                android.util.Log.w(TAG, "OutOfMemoryError ao converter para JSON. Cache apenas em memória: " + key);
                // Dados já estão em memória, não precisa fazer nada
            } catch (Exception e) {
                android.util.Log.e(TAG, "Erro ao salvar dados no cache: " + key, e);
                // Dados já estão em memória, não precisa fazer nada
            }
        };

        // CRÍTICO: Envolver execute() em try-catch para capturar RejectedExecutionException
        // Nunca deixar exceção escapar daqui
        try {
            // execute() can throw RejectedExecutionException if shutdown runs between fetching the
            // pool and submitting the task.
            getOrCreateIoExecutor().execute(task);
        } catch (RejectedExecutionException e) {
            // Se o pool foi desligado entre obter o executor e execute, logar explicitamente
            // e dar uma segunda chance reenfileirando uma vez em um executor recriado.
            android.util.Log.w(TAG, "Executor rejeitou tarefa de cache, tentando recriar e reenfileirar: " + key, e);
            try {
                // A second attempt through a pool rebuilt by getOrCreateIoExecutor. If that pool
                // also rejects the task, the exception is logged below and only the memory copy
                // remains.
                ExecutorService retryExecutor = getOrCreateIoExecutor();
                // The retry task runs the same streaming, preferences and file tiers. Its single
                // catch covers Exception only, with no separate handling of OutOfMemoryError.
                retryExecutor.execute(() -> {
                    try {
                        validateNotOnMainThread("Serialização JSON retry (putData: " + key + ")");
                        String dataModeRetry = detectCacheWriteMode(key);
                        if (data instanceof List && isStreamingContentCacheKey(key)) {
                            boolean streamedRetry = writeContentItemListFileStreaming(
                                    key,
                                    (List<?>) data,
                                    expiryTime,
                                    dataModeRetry
                            );
                            if (streamedRetry) {
                                return;
                            }
                        }
                        String jsonData = gson.toJson(data);
                        if (jsonData.length() <= MAX_SHARED_PREFS_SIZE) {
                            prefs.edit()
                                    .putString(key, jsonData)
                                    .putLong(key + "_expiry", expiryTime)
                                    .putBoolean(key + "_is_file", false)
                                    .apply();
                            return;
                        }
                        File cacheFile = new File(cacheDir, key + ".json");
                        File expiryFile = new File(cacheDir, key + "_expiry.txt");
                        boolean shouldCompress = jsonData.length() > GZIP_COMPRESSION_THRESHOLD;
                        if (shouldCompress) {
                            try (FileOutputStream fos = new FileOutputStream(cacheFile);
                                 GZIPOutputStream gzipOut = new GZIPOutputStream(fos)) {
                                gzipOut.write(jsonData.getBytes("UTF-8"));
                                gzipOut.finish();
                            }
                        } else {
                            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                                fos.write(jsonData.getBytes("UTF-8"));
                            }
                        }
                        try (FileOutputStream expFos = new FileOutputStream(expiryFile)) {
                            expFos.write(String.valueOf(expiryTime).getBytes("UTF-8"));
                        }
                        prefs.edit()
                                .putBoolean(key + "_is_file", true)
                                .putBoolean(key + "_is_compressed", shouldCompress)
                                .apply();
                    } catch (Exception inner) {
                        android.util.Log.e(TAG, "Erro ao salvar dados no retry do cache: " + key, inner);
                    }
                });
            } catch (Exception retryExc) {
                android.util.Log.e(TAG, "Falha ao reenfileirar tarefa de cache: " + key, retryExc);
            }
        } catch (Exception e) {
            // Catches any other scheduling failure so that putData itself does not throw once the
            // memory entry is stored.
            android.util.Log.e(TAG, "Erro ao agendar tarefa para salvar cache: " + key, e);
        }
    }
    
    /**
     * Armazena dados no cache com duração padrão
     */
    public <T> void putData(String key, T data) {
        // Uses the 30-minute default expiry.
        putData(key, data, DEFAULT_CACHE_DURATION);
    }
    
    /**
     * Obtém dados do cache se ainda válidos
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(String key, Class<T> clazz) {
        // Verificar cache em memória primeiro
        CachedData<T> memCached = (CachedData<T>) memoryCache.get(key);
        // A memory hit is returned through an unchecked cast. A value stored under the key with
        // another type fails with ClassCastException at the caller's assignment, not here.
        if (memCached != null) {
            if (memCached.isValid()) {
                return memCached.getData();
            } else {
                // Expirado, remover do cache em memória
                memoryCache.remove(key);
            }
        }
        
        // Verificar cache em disco
        try {
            // A missing flag defaults to false, so keys never stored fall to the preferences
            // branch and return null there.
            boolean isFile = prefs.getBoolean(key + "_is_file", false);
            
            if (isFile) {
                // Ler de arquivo
                File expiryFile = new File(cacheDir, key + "_expiry.txt");
                // Without an expiry file the file tier answers null and leaves the preference
                // flags as they are.
                if (!expiryFile.exists()) {
                    return null;
                }
                
                // Verificar expiração
                long expiryTime;
                try {
                    FileInputStream expFis = new FileInputStream(expiryFile);
                    // The buffer is sized from the file length; the file holds only the decimal
                    // digits of the expiry time.
                    byte[] buffer = new byte[(int) expiryFile.length()];
                    expFis.read(buffer);
                    expFis.close();
                    // Unparsable contents, for example an empty file, raise NumberFormatException,
                    // which is caught below and gives null.
                    expiryTime = Long.parseLong(new String(buffer, "UTF-8"));
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Erro ao ler timestamp de expiração do arquivo: " + key, e);
                    return null;
                }
                
                if (expiryTime <= System.currentTimeMillis()) {
                    // Expirado, remover arquivo
                    deleteCacheFile(key);
                    return null;
                }
                
                // Verificar se o arquivo existe
                File cacheFile = new File(cacheDir, key + ".json");
                // A valid expiry with no data file skips this block and ends at the final return
                // null.
                if (cacheFile.exists()) {
                    try {
                        boolean isCompressed = prefs.getBoolean(key + "_is_compressed", false);
                        
                        // Verificação CRÍTICA: Avisar se estiver na UI thread
                        boolean isOnUiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
                        // 1024 * 1024 = 1,048,576 bytes of on-disk size, which for gzipped entries
                        // is the compressed size.
                        if (isOnUiThread && cacheFile.length() > 1024 * 1024) { // > 1MB
                            android.util.Log.w(TAG, "⚠️ AVISO: Lendo arquivo grande (" + (cacheFile.length() / 1024) + "KB) na UI thread. " +
                                    "Considere mover para background thread para evitar travamentos.");
                        }
                        
                        String jsonData;
                        if (isCompressed) {
                            // Descompactar GZIP
                            try (FileInputStream fis = new FileInputStream(cacheFile);
                                 GZIPInputStream gzipIn = new GZIPInputStream(fis);
                                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                                // The decompressed size isn't known in advance, so the data is
                                // copied in 8 KiB chunks into a growing ByteArrayOutputStream.
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = gzipIn.read(buffer)) != -1) {
                                    baos.write(buffer, 0, len);
                                }
                                jsonData = baos.toString("UTF-8");
                            }
                        } else {
                            // Ler sem descompactar
                            try (FileInputStream fis = new FileInputStream(cacheFile)) {
                                // Plain files are read into one buffer sized from the file length.
                                byte[] buffer = new byte[(int) cacheFile.length()];
                                fis.read(buffer);
                                jsonData = new String(buffer, "UTF-8");
                            }
                        }
                        
                        // Verificar se JSON é muito grande e estamos na UI thread
                        if (isOnUiThread && jsonData.length() > 500 * 1024) { // > 500KB
                            android.util.Log.w(TAG, "⚠️ AVISO: Parse JSON grande (" + (jsonData.length() / 1024) + "KB) na UI thread. " +
                                    "Isso pode causar travamentos. Considere usar background thread.");
                        }
                        
                        // A Class token carries no type arguments, so Gson can't rebuild element
                        // types of generic containers from it; the TypeToken overloads handle
                        // those.
                        T data = gson.fromJson(jsonData, clazz);
                        
                        // Atualizar cache em memória
                        memoryCache.put(key, new CachedData<>(data, expiryTime));
                        trimMemoryCacheIfNeeded();
                        return data;
                    } catch (Exception e) {
                        // Read or parse failures return null but keep the files, so the next call
                        // tries the same data again.
                        android.util.Log.e(TAG, "Erro ao ler dados do arquivo: " + key, e);
                        return null;
                    }
                }
            } else {
                // Ler de SharedPreferences
                long expiryTime = prefs.getLong(key + "_expiry", 0);
                
                // A missing key_expiry reads as 0, which counts as expired and leads to the
                // cleanup below.
                if (expiryTime > System.currentTimeMillis()) {
                    String jsonData = prefs.getString(key, null);
                    // A valid expiry with no stored string skips this block and ends at the final
                    // return null.
                    if (jsonData != null) {
                        T data = gson.fromJson(jsonData, clazz);
                        
                        // Atualizar cache em memória
                        memoryCache.put(key, new CachedData<>(data, expiryTime));
                        trimMemoryCacheIfNeeded();
                        
                        return data;
                    }
                } else {
                    // Expirado, remover
                    prefs.edit()
                            .remove(key)
                            .remove(key + "_expiry")
                            .remove(key + "_is_file")
                            .remove(key + "_is_compressed")
                            .apply();
                }
            }
        } catch (OutOfMemoryError e) {
            // Se ocorrer OOM ao tentar desserializar do cache, NÃO derrubar o app.
            // Em vez disso, logar e remover o cache inválido.
            android.util.Log.e(TAG, "OutOfMemoryError ao ler dados do cache. Removendo entrada: " + key);
            prefs.edit()
                    .remove(key)
                    .remove(key + "_expiry")
                    .remove(key + "_is_file")
                    .remove(key + "_is_compressed")
                    .apply();
            deleteCacheFile(key);
        } catch (Exception e) {
            android.util.Log.e(TAG, "❌ [GET] Erro ao recuperar dados do cache: " + key, e);
        }
        
        // Null covers absent, expired and unreadable entries alike; callers can't tell them apart.
        return null;
    }
    
    /**
     * Obtém dados do cache se ainda válidos (suporta genéricos)
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(String key, TypeToken<T> typeToken) {
        // Verificar cache em memória primeiro
        CachedData<T> memCached = (CachedData<T>) memoryCache.get(key);
        // Same memory-then-disk order as the Class overload, but without the main-thread warnings.
        if (memCached != null) {
            if (memCached.isValid()) {
                return memCached.getData();
            } else {
                // Expirado, remover do cache em memória
                memoryCache.remove(key);
            }
        }
        
        // Verificar cache em disco
        try {
            boolean isFile = prefs.getBoolean(key + "_is_file", false);
            
            if (isFile) {
                // Ler de arquivo
                File expiryFile = new File(cacheDir, key + "_expiry.txt");
                if (!expiryFile.exists()) {
                    return null;
                }
                
                // Verificar expiração
                long expiryTime;
                try {
                    FileInputStream expFis = new FileInputStream(expiryFile);
                    byte[] buffer = new byte[(int) expiryFile.length()];
                    expFis.read(buffer);
                    expFis.close();
                    expiryTime = Long.parseLong(new String(buffer, "UTF-8"));
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Erro ao ler timestamp de expiração do arquivo: " + key, e);
                    return null;
                }
                
                if (expiryTime <= System.currentTimeMillis()) {
                    // Expirado, remover arquivo
                    deleteCacheFile(key);
                    return null;
                }
                
                // Verificar se o arquivo existe
                File cacheFile = new File(cacheDir, key + ".json");
                if (cacheFile.exists()) {
                    try {
                        String jsonData;
                        boolean isCompressed = prefs.getBoolean(key + "_is_compressed", false);
                        
                        if (isCompressed) {
                            // Descompactar GZIP
                            try (FileInputStream fis = new FileInputStream(cacheFile);
                                 GZIPInputStream gzipIn = new GZIPInputStream(fis);
                                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = gzipIn.read(buffer)) != -1) {
                                    baos.write(buffer, 0, len);
                                }
                                jsonData = baos.toString("UTF-8");
                            }
                        } else {
                            // Ler sem descompactar
                            try (FileInputStream fis = new FileInputStream(cacheFile)) {
                                byte[] buffer = new byte[(int) cacheFile.length()];
                                fis.read(buffer);
                                jsonData = new String(buffer, "UTF-8");
                            }
                        }
                        
                        // The TypeToken keeps the generic arguments, so for example a Map of
                        // String to a model class is rebuilt with typed values rather than generic
                        // maps.
                        Type type = typeToken.getType();
                        T data = gson.fromJson(jsonData, type);
                        
                        // Atualizar cache em memória
                        memoryCache.put(key, new CachedData<>(data, expiryTime));
                        trimMemoryCacheIfNeeded();
                        return data;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Erro ao ler dados do arquivo: " + key, e);
                        return null;
                    }
                }
            } else {
                // Ler de SharedPreferences
                long expiryTime = prefs.getLong(key + "_expiry", 0);
                
                if (expiryTime > System.currentTimeMillis()) {
                    String jsonData = prefs.getString(key, null);
                    if (jsonData != null) {
                        Type type = typeToken.getType();
                        T data = gson.fromJson(jsonData, type);
                        
                        // Atualizar cache em memória
                        memoryCache.put(key, new CachedData<>(data, expiryTime));
                        trimMemoryCacheIfNeeded();
                        
                        return data;
                    }
                } else {
                    // Expirado, remover
                    prefs.edit()
                            .remove(key)
                            .remove(key + "_expiry")
                            .remove(key + "_is_file")
                            .remove(key + "_is_compressed")
                            .apply();
                }
            }
        } catch (OutOfMemoryError e) {
            // Se ocorrer OOM ao tentar desserializar do cache, NÃO derrubar o app.
            // Em vez disso, logar e remover o cache inválido.
            android.util.Log.e(TAG, "OutOfMemoryError ao ler dados do cache. Removendo entrada: " + key);
            prefs.edit()
                    .remove(key)
                    .remove(key + "_expiry")
                    .remove(key + "_is_file")
                    .remove(key + "_is_compressed")
                    .apply();
            deleteCacheFile(key);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao recuperar dados do cache (TypeToken): " + key, e);
        }
        
        return null;
    }
    
    /**
     * Obtém lista do cache se ainda válida (suporta genéricos)
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getDataList(String key, TypeToken<List<T>> typeToken) {
        // Verificar cache em memória primeiro
        CachedData<List<T>> memCached = (CachedData<List<T>>) memoryCache.get(key);
        // A cached value of another type still passes this unchecked cast; a mismatch shows up
        // only when the caller uses an element.
        if (memCached != null) {
            if (memCached.isValid()) {
                return memCached.getData();
            } else {
                // Expirado, remover do cache em memória
                memoryCache.remove(key);
            }
        }
        
        // Verificar cache em disco
        try {
            boolean isFile = prefs.getBoolean(key + "_is_file", false);
            
            if (isFile) {
                // Ler de arquivo
                File expiryFile = new File(cacheDir, key + "_expiry.txt");
                if (!expiryFile.exists()) {
                    return null;
                }
                
                // Verificar expiração
                long expiryTime;
                try {
                    FileInputStream expFis = new FileInputStream(expiryFile);
                    byte[] buffer = new byte[(int) expiryFile.length()];
                    expFis.read(buffer);
                    expFis.close();
                    expiryTime = Long.parseLong(new String(buffer, "UTF-8"));
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Erro ao ler timestamp de expiração do arquivo: " + key, e);
                    return null;
                }
                
                if (expiryTime <= System.currentTimeMillis()) {
                    // Expirado, remover arquivo
                    deleteCacheFile(key);
                    return null;
                }
                
                // Verificar se o arquivo existe
                File cacheFile = new File(cacheDir, key + ".json");
                if (cacheFile.exists()) {
                    try {
                        String jsonData;
                        boolean isCompressed = prefs.getBoolean(key + "_is_compressed", false);
                        
                        if (isCompressed) {
                            // Descompactar GZIP
                            try (FileInputStream fis = new FileInputStream(cacheFile);
                                 GZIPInputStream gzipIn = new GZIPInputStream(fis);
                                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = gzipIn.read(buffer)) != -1) {
                                    baos.write(buffer, 0, len);
                                }
                                jsonData = baos.toString("UTF-8");
                            }
                        } else {
                            // Ler sem descompactar
                            try (FileInputStream fis = new FileInputStream(cacheFile)) {
                                byte[] buffer = new byte[(int) cacheFile.length()];
                                fis.read(buffer);
                                jsonData = new String(buffer, "UTF-8");
                            }
                        }
                        
                        // A JSON array written by the streaming path or by Gson is parsed into a
                        // list of the token's element type.
                        Type type = typeToken.getType();
                        List<T> data = gson.fromJson(jsonData, type);
                        
                        // Atualizar cache em memória
                        memoryCache.put(key, new CachedData<>(data, expiryTime));
                        trimMemoryCacheIfNeeded();
                        return data;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Erro ao ler lista do arquivo: " + key, e);
                        return null;
                    }
                }
            } else {
                // Ler de SharedPreferences
                long expiryTime = prefs.getLong(key + "_expiry", 0);
                
                if (expiryTime > System.currentTimeMillis()) {
                    String jsonData = prefs.getString(key, null);
                    if (jsonData != null) {
                        Type type = typeToken.getType();
                        List<T> data = gson.fromJson(jsonData, type);
                        
                        // Atualizar cache em memória
                        memoryCache.put(key, new CachedData<>(data, expiryTime));
                        trimMemoryCacheIfNeeded();
                        
                        return data;
                    }
                } else {
                    // Expirado, remover
                    prefs.edit()
                            .remove(key)
                            .remove(key + "_expiry")
                            .remove(key + "_is_file")
                            .remove(key + "_is_compressed")
                            .apply();
                }
            }
        } catch (OutOfMemoryError e) {
            // Se ocorrer OOM ao tentar desserializar lista grande do cache, NÃO derrubar o app.
            // Em vez disso, logar e remover o cache inválido.
            android.util.Log.e(TAG, "OutOfMemoryError ao ler lista do cache. Removendo entrada: " + key);
            prefs.edit()
                    .remove(key)
                    .remove(key + "_expiry")
                    .remove(key + "_is_file")
                    .remove(key + "_is_compressed")
                    .apply();
            // Deletes the files in addition to the preference entries, so an oversized list is not
            // loaded again.
            deleteCacheFile(key);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao recuperar lista do cache: " + key, e);
        }
        
        return null;
    }
    
    /**
     * Verifica se existe cache válido
     */
    public boolean hasValidData(String key) {
        // Verificar cache em memória
        CachedData<?> memCached = memoryCache.get(key);
        // A memory hit answers without touching disk. An expired memory entry is not removed here,
        // unlike in getData.
        if (memCached != null && memCached.isValid()) {
            return true;
        }
        
        // Verificar cache em disco
        boolean isFile = prefs.getBoolean(key + "_is_file", false);
        // Unlike the readers, this check deletes nothing and loads nothing into memory.
        if (isFile) {
            File expiryFile = new File(cacheDir, key + "_expiry.txt");
            File cacheFile = new File(cacheDir, key + ".json");
            // The file tier counts as valid only if both the data file and the expiry file exist.
            if (expiryFile.exists() && cacheFile.exists()) {
                try {
                    FileInputStream expFis = new FileInputStream(expiryFile);
                    byte[] buffer = new byte[(int) expiryFile.length()];
                    expFis.read(buffer);
                    expFis.close();
                    long expiryTime = Long.parseLong(new String(buffer, "UTF-8"));
                    // Strict comparison, matching CachedData.isValid.
                    return expiryTime > System.currentTimeMillis();
                } catch (Exception e) {
                    // An unreadable or unparsable expiry file counts as no data.
                    return false;
                }
            }
            return false;
        } else {
            long expiryTime = prefs.getLong(key + "_expiry", 0);
            // Also requires the preference value itself, so an expiry with no stored string
            // reports false.
            return expiryTime > System.currentTimeMillis() && prefs.contains(key);
        }
    }
    
    /**
     * Remove dados do cache
     */
    public void removeData(String key) {
        // Remover do cache em memória
        memoryCache.remove(key);
        
        // Remover do cache em disco
        prefs.edit()
                .remove(key)
                .remove(key + "_expiry")
                .remove(key + "_is_file")
                .remove(key + "_is_compressed")
                .apply();
        
        // Remover arquivo se existir
        deleteCacheFile(key);
    }
    
    /**
     * Remove arquivo de cache
     */
    private void deleteCacheFile(String key) {
        // Touches only the two files; the preference flags for the key are left to the caller.
        File cacheFile = new File(cacheDir, key + ".json");
        File expiryFile = new File(cacheDir, key + "_expiry.txt");
        
        if (cacheFile.exists()) {
            // The result of delete() is ignored; a file that can't be deleted stays and is found
            // by the next read.
            cacheFile.delete();
        }
        if (expiryFile.exists()) {
            expiryFile.delete();
        }
    }
    
    /**
     * Limpa todo o cache
     */
    public void clearAll() {
        // Limpar cache em memória
        memoryCache.clear();
        
        // Limpar cache em disco
        SharedPreferences.Editor editor = prefs.edit();
        // getAll() gives a snapshot, so removing through the editor while looping is allowed. Any
        // cache key that starts with "config_" or "setting_" is kept as well.
        for (String key : prefs.getAll().keySet()) {
            // Preservar configurações
            if (!key.startsWith("config_") && !key.startsWith("setting_")) {
                editor.remove(key);
            }
        }
        // apply() saves asynchronously; the in-memory preferences reflect the removals as soon as
        // it returns.
        editor.apply();
        
        // Limpar diretório de arquivos
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            // Deletes only the top-level entries of the directory; delete() on a non-empty
            // subdirectory fails and is ignored.
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
    
    /**
     * Limpa apenas dados expirados
     */
    public void clearExpired() {
        // Limpar cache em memória expirado
        List<String> keysToRemove = new ArrayList<>();
        // Expired keys are collected first and removed afterward. A key that putData refreshes
        // between the two loops is removed anyway, leaving only its disk copy.
        for (Map.Entry<String, CachedData<?>> entry : memoryCache.entrySet()) {
            if (!entry.getValue().isValid()) {
                keysToRemove.add(entry.getKey());
            }
        }
        for (String key : keysToRemove) {
            memoryCache.remove(key);
        }
        
        // Limpar cache em disco expirado
        clearExpiredDiskCache();
    }
    
    /**
     * Limpa cache em memória
     */
    public void clearMemoryCache() {
        // Disk copies stay, so the next getData reloads still-valid values from preferences or
        // files.
        memoryCache.clear();
    }

    /**
     * Limita o número de entradas do cache em memória, removendo primeiro as expiradas.
     */
    private void trimMemoryCacheIfNeeded() {
        // Runs after every insertion into memoryCache but does work only above 200 entries.
        if (memoryCache.size() <= MAX_MEMORY_CACHE_ENTRIES) {
            return;
        }

        // 1) Remover expirados primeiro
        List<String> expiredKeys = new ArrayList<>();
        for (Map.Entry<String, CachedData<?>> entry : memoryCache.entrySet()) {
            // Expired entries are removed first, so live entries are evicted only if the map is
            // still over the limit.
            if (entry.getValue() == null || !entry.getValue().isValid()) {
                expiredKeys.add(entry.getKey());
            }
        }
        for (String key : expiredKeys) {
            memoryCache.remove(key);
        }

        // 2) Remover o excedente na ordem de iteração do mapa
        int currentSize = memoryCache.size();
        if (currentSize <= MAX_MEMORY_CACHE_ENTRIES) {
            return;
        }

        // Example: 205 entries with 2 expired leaves 203, so the first 3 keys in iteration order
        // are removed.
        int toRemove = currentSize - MAX_MEMORY_CACHE_ENTRIES;
        // ConcurrentHashMap iterates in hash-table order, not by age or last use, so which live
        // entries go is effectively arbitrary.
        Iterator<String> it = memoryCache.keySet().iterator();
        while (it.hasNext() && toRemove > 0) {
            it.next();
            it.remove();
            toRemove--;
        }
        // currentSize is the size after expired entries were removed, not the size on entry.
        android.util.Log.w(TAG, "⚠️ Cache em memória excedeu limite (" + currentSize + ") - reduzido para " + memoryCache.size());
    }
    
    /**
     * Verifica e limpa cache de disco se estiver acima do threshold (90%)
     */
    private void checkAndCleanDiskCacheIfNeeded() {
        try {
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                return;
            }
            
            // Calcular tamanho total do diretório
            long totalSize = getDirectorySize(cacheDir);
            // Example: 95 MiB of files gives 0.95, which passes the 0.9 threshold and asks to free
            // 19 MiB.
            double usageRatio = (double) totalSize / MAX_DISK_CACHE_SIZE;
            double usagePercent = usageRatio * 100.0;
            
            // Alerta quando entre 80% e 90%
            if (usagePercent > 80.0 && usagePercent < 90.0) {
                android.util.Log.w(TAG, "⚠️⚠️ ALERTA: Cache de disco acima de 80% (" + 
                    String.format("%.1f", usagePercent) + "%) - " +
                    formatBytes(totalSize) + " de " + formatBytes(MAX_DISK_CACHE_SIZE) + 
                    " - Limpeza recomendada");
            }
            
            if (usageRatio >= DISK_CACHE_CLEANUP_THRESHOLD) {
                android.util.Log.w(TAG, "⚠️ Cache de disco acima de 90% (" + 
                    String.format("%.1f", usagePercent) + "%) - limpando arquivos antigos...");
                // Liberar 20% do tamanho atual, começando pelos arquivos mais antigos
                clearOldestFiles((long) (totalSize * 0.2));
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao verificar tamanho do cache de disco", e);
        }
    }
    
    /**
     * Formata bytes em formato legível (B, KB, MB)
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Example: 1536 bytes formats as "1.5 KB" and 5,242,880 as "5.0 MB". String.format uses
        // the default locale, so the decimal separator can be a comma.
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
    
    /**
     * Obtém estatísticas do cache
     */
    public CacheStatistics getCacheStatistics() {
        int memoryItems = memoryCache.size();
        long diskSizeBytes = 0;
        
        // Calcular tamanho do diretório de cache
        try {
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                // Counts every file under cacheDir, including expiry files and anything in
                // subdirectories.
                diskSizeBytes = getDirectorySize(cacheDir);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Erro ao calcular tamanho do disco", e);
        }
        
        // Example: 52,428,800 bytes gives 50.0 percent. The value is not capped, so it can exceed
        // 100.
        return new CacheStatistics(memoryItems, diskSizeBytes, MAX_DISK_CACHE_SIZE, 
            (double) diskSizeBytes / MAX_DISK_CACHE_SIZE * 100.0);
    }
    
    /**
     * Estatísticas do cache
     */
    public static class CacheStatistics {
        /**
         * Entries in the memory map when the statistics were taken, expired ones included.
         */
        public final int memoryItems;
        public final long diskSizeBytes;
        public final long maxDiskSizeBytes;
        public final double usagePercent;
        
        public CacheStatistics(int memoryItems, long diskSizeBytes, long maxDiskSizeBytes, double usagePercent) {
            this.memoryItems = memoryItems;
            this.diskSizeBytes = diskSizeBytes;
            this.maxDiskSizeBytes = maxDiskSizeBytes;
            this.usagePercent = usagePercent;
        }
        
        public boolean isAboveThreshold(double thresholdPercent) {
            // Strict comparison: usage exactly at the threshold reports false.
            return usagePercent > thresholdPercent;
        }
    }
    
    /**
     * Remove arquivos expirados do cache em disco
     */
    private void clearExpiredDiskCache() {
        try {
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                return;
            }
            
            // Listar todos os arquivos no diretório
            File[] files = cacheDir.listFiles();
            if (files == null) {
                return;
            }
            
            long currentTime = System.currentTimeMillis();
            
            for (File file : files) {
                // Only expiry files drive removal, so a .json file without a matching expiry file
                // is never removed here.
                if (file.isFile() && file.getName().endsWith("_expiry.txt")) {
                    try {
                        FileInputStream fis = new FileInputStream(file);
                        byte[] buffer = new byte[(int) file.length()];
                        fis.read(buffer);
                        fis.close();
                        long expiryTime = Long.parseLong(new String(buffer, "UTF-8"));
                        
                        if (expiryTime <= currentTime) {
                            // Extrair chave do nome do arquivo
                            String key = file.getName().replace("_expiry.txt", "");
                            // Only the files are removed; the preference flags remain, and readers
                            // then return null at the missing expiry file.
                            deleteCacheFile(key);
                        }
                    } catch (Exception e) {
                        // Ignorar arquivos corrompidos
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao limpar cache expirado do disco", e);
        }
    }
    
    /**
     * Remove arquivos mais antigos até liberar o espaço necessário
     */
    private void clearOldestFiles(long bytesToFree) {
        try {
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                return;
            }
            
            // Listar todos os arquivos .json no diretório
            File[] files = cacheDir.listFiles();
            if (files == null) {
                return;
            }
            
            // Criar lista de arquivos com data de modificação
            List<FileInfo> fileList = new ArrayList<>();
            for (File file : files) {
                // Only data files are ranked; their expiry files go with them through
                // deleteCacheFile.
                if (file.isFile() && file.getName().endsWith(".json")) {
                    fileList.add(new FileInfo(file, file.lastModified()));
                }
            }
            
            // Ordenar por data de modificação (mais antigo primeiro)
            fileList.sort((f1, f2) -> Long.compare(f1.lastModified, f2.lastModified));
            
            // Remover arquivos mais antigos até liberar o espaço necessário
            long freed = 0;
            for (FileInfo fileInfo : fileList) {
                // The check comes before each deletion, so the last file can overshoot the target.
                // Example: a target of 10 MB with three 4 MB files deletes all three, 12 MB in
                // total.
                if (freed >= bytesToFree) {
                    break;
                }
                // Extrair chave do nome do arquivo
                String key = fileInfo.file.getName().replace(".json", "");
                // The size is read before deletion. Only the data file's size counts toward the
                // total, although its expiry file is deleted too.
                long fileSize = fileInfo.file.length();
                deleteCacheFile(key);
                freed += fileSize;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao limpar arquivos mais antigos", e);
        }
    }
    
    /**
     * Informações sobre arquivo para ordenação
     */
    private static class FileInfo {
        File file;
        /**
         * Captured once so the sort compares fixed values even if files change while sorting.
         */
        long lastModified;
        
        FileInfo(File file, long lastModified) {
            this.file = file;
            this.lastModified = lastModified;
        }
    }
    
    /**
     * Calcula o tamanho total de um diretório (recursivo)
     */
    private long getDirectorySize(File dir) {
        // A missing path or a plain file counts as 0 bytes.
        if (!dir.exists() || !dir.isDirectory()) {
            return 0;
        }
        
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else if (file.isDirectory()) {
                    // Recurses into subdirectories, so the total includes nested files.
                    size += getDirectorySize(file);
                }
            }
        }
        return size;
    }
    
    /**
     * Encerra o executor de IO do DataCacheManager.
     * Na UI thread, encerra sem aguardar a conclusão das tarefas pendentes.
     */
    public static void shutdown() {
        try {
            synchronized (ioExecutorLock) {
                // Repeated calls return at once after the first shutdown, until a write rebuilds
                // the pool through getOrCreateIoExecutor.
                if (ioExecutor == null || ioExecutor.isShutdown()) {
                    return;
                }

                boolean onMainThread = android.os.Looper.getMainLooper()
                        .getThread() == Thread.currentThread();

                // Queued and running cache writes still complete. Any putData that sees the
                // stopped pool waits on ioExecutorLock until this method returns, then builds a
                // new pool.
                ioExecutor.shutdown(); // para de aceitar novas tarefas

                // On the main thread it returns without waiting, so the UI isn't blocked; pending
                // writes finish in the background.
                if (onMainThread) {
                    android.util.Log.w(TAG,
                            "DataCacheManager.shutdown chamado na UI thread - encerrando sem await");
                    return;
                }

                // Waits up to 5 s, then shutdownNow interrupts running writes and drops queued
                // ones, followed by up to 2 s more. The lock can be held for about 7 s in total.
                if (!ioExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    ioExecutor.shutdownNow();
                    if (!ioExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                        android.util.Log.w(TAG,
                                "ioExecutor não terminou em 2s após shutdownNow");
                    }
                }
            }
        } catch (InterruptedException e) {
            if (ioExecutor != null) {
                ioExecutor.shutdownNow();
            }
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see the interruption.
            Thread.currentThread().interrupt();
            android.util.Log.w(TAG, "DataCacheManager.shutdown interrompido", e);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Erro ao encerrar DataCacheManager.ioExecutor", e);
        }
    }
}
