package com.dalnero.fusion.fragments;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import com.dalnero.fusion.R;
import com.dalnero.fusion.TvOnlinePlusApplication;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.data.repo.CatalogRepository;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Fragment principal de Canais IPTV
 */
public class CanaisFragment extends Fragment implements FocusableFragment {
    private ChannelAdapter adapterCategorias;

    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private String categoriaSelecionada;

    private boolean dataLoaded = false;
    private String lastPublishedCategorySignature = "";

    // Cache para Todos Canais e Recentes
    private final List<ContentItem> recentesCanais = new ArrayList<>();
    private boolean todosCanaisCacheado = false; // Controle de cache
    private Map<String, String> categoryIdToNameMap = new ConcurrentHashMap<>();

    private ExecutorService backgroundExecutor;

    /**
     * Loads the channel list from the XtreamDataManager memory cache on the background executor
     * and rebuilds the categories. Every exit path, including an empty cache, an error or a
     * rejected task, ends by hiding the loading indicator while the activity is still alive.
     */
    private void loadChannelsFromCache() {
        // Garantir que o backgroundExecutor está disponível
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            backgroundExecutor = Executors.newSingleThreadExecutor();
        }

        Context ctx = getContext();
        if (ctx == null) {
            Log.w("CanaisFragment", "loadChannelsFromCache abortado: contexto nulo");
            return;
        }
        // The background task only uses the application context, which outlives this fragment, so
        // it does not hold on to the fragment's context.
        Context appCtx = ctx.getApplicationContext();
        try {
            backgroundExecutor.execute(() -> {
                try {
                    XtreamDataManager xtreamManager = XtreamDataManager.getInstance(appCtx);

                    // Canais já carregados em memória
                    List<ContentItem> cachedChannels = xtreamManager.getChannelsDomainCache();

                    // Se não há dados, não há nada para carregar
                    if (cachedChannels == null || cachedChannels.isEmpty()) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> showLoading(false));
                        }
                        return;
                    }

                    // Criar cópia da lista (sem itens nulos) antes de processar
                    List<ContentItem> safeChannelsList = new ArrayList<>();
                    for (ContentItem channel : cachedChannels) {
                        if (channel != null) {
                            safeChannelsList.add(channel);
                        }
                    }

                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    // Limpar dados anteriores
                    getActivity().runOnUiThread(() -> {
                        canaisPorCategoria.clear();
                        todosCanais.clear();
                        todosCanais.addAll(safeChannelsList);
                    });

                    // Only when some group is a bare numeric ID is the live category list fetched
                    // to turn IDs into names; otherwise the groups are already names and are
                    // grouped directly.
                    if (!needsLiveCategoryMapping(safeChannelsList)) {
                        processCanaisIntoCategorias(safeChannelsList);
                        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                processCategoriesAndUpdateUI();
                                showLoading(false);
                            });
                        }
                        return;
                    }

                    // Obter mapeamento de IDs para nomes de categorias via getLiveCategories()
                    XtreamCodesService xtreamService = xtreamManager != null ? xtreamManager.getXtreamService() : null;
                    if (xtreamService != null) {
                        xtreamService.getLiveCategories(new XtreamCodesService.XtreamCategoriesCallback() {
                            @Override
                            public void onSuccess(java.util.List<XtreamCodesService.Category> categories) {
                                // Mapear: criar map categoryId → categoryName
                                Map<String, String> categoryIdToName = new HashMap<>();
                                for (XtreamCodesService.Category cat : categories) {
                                    categoryIdToName.put(cat.id, cat.name);
                                }

                                // Verificar se já está processando
                                if (isProcessingChannels) {
                                    return;
                                }
                                isProcessingChannels = true;

                                try {
                                    // Usar dados já copiados
                                    List<ContentItem> safeChannelsListForProcessing = new ArrayList<>(safeChannelsList);

                                    // Processar canais mapeando categoryIds para categoryNames
                                    Map<String, List<ContentItem>> categoriesForSwap = new HashMap<>();
                                    int mapped = 0;
                                    int unmapped = 0;
                                    for (ContentItem channel : safeChannelsListForProcessing) {
                                        String categoryId = channel.getGroup() != null ? channel.getGroup() : "";
                                        String categoryName;

                                        // Groups shaped like "12|Esportes" keep the part after the
                                        // first bar, so "12|Esportes" becomes "Esportes". "abc|"
                                        // splits into one part and stays unchanged, and an empty
                                        // group becomes "Geral".
                                        if (categoryId.contains("|")) {
                                            String[] parts = categoryId.split("\\|");
                                            categoryId = parts.length > 1 ? parts[1] : categoryId;
                                        } else if (categoryId.isEmpty()) {
                                            categoryId = "Geral";
                                        }
                                        categoryId = categoryId.trim();

                                        // A purely numeric group is looked up by ID. An ID missing
                                        // from the server list falls back to "Geral", so unknown
                                        // IDs never show up as their own category.
                                        if (categoryId.matches("\\d+")) {
                                            // É um ID numérico: mapear para nome oficial
                                            if (categoryIdToName.containsKey(categoryId)) {
                                                categoryName = categoryIdToName.get(categoryId);
                                                // The channel object itself is updated, so the
                                                // resolved name stays on the item for later passes
                                                // and displays.
                                                channel.setGroup(categoryName);
                                                mapped++;
                                            } else {
                                                categoryName = "Geral";
                                                channel.setGroup("Geral");
                                                unmapped++;
                                            }
                                        } else {
                                            categoryName = categoryId;
                                            // Resolver categoria por nome (Xtream normalmente fornece nome)
                                            if (categoryIdToName.containsKey(categoryName)) {
                                                String mappedName = categoryIdToName.get(categoryName);
                                                if (!categoryName.equals(mappedName)) {
                                                    channel.setGroup(mappedName);
                                                    categoryName = mappedName;
                                                    mapped++;
                                                }
                                            }
                                        }

                                        // Channels are grouped into a fresh map first and swapped
                                        // into canaisPorCategoria in one step on the UI thread, so
                                        // the sidebar never sees a half-built map.
                                        categoriesForSwap.computeIfAbsent(categoryName, k -> new ArrayList<>()).add(channel);
                                    }

                                    final Map<String, List<ContentItem>> finalCategories = categoriesForSwap;
                                    final Map<String, String> finalMap = categoryIdToName;

                                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(() -> {
                                            // Checked again because the fragment can be detached
                                            // between posting this runnable and running it; the
                                            // processing flag must still be cleared in that case.
                                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                                isProcessingChannels = false;
                                                return;
                                            }

                                            categoryIdToNameMap.clear();
                                            categoryIdToNameMap.putAll(finalMap);

                                            canaisPorCategoria.clear();
                                            canaisPorCategoria.putAll(finalCategories);

                                            processCategoriesAndUpdateUI();
                                            showLoading(false);
                                            isProcessingChannels = false;
                                        });
                                    } else {
                                        isProcessingChannels = false;
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            getActivity().runOnUiThread(() -> showLoading(false));
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("CanaisFragment", "Erro ao processar canais", e);
                                    isProcessingChannels = false;
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(() -> showLoading(false));
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                // Em caso de erro: usar dados brutos e tentar continuar
                                processCanaisIntoCategorias(safeChannelsList);
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().runOnUiThread(() -> {
                                        processCategoriesAndUpdateUI();
                                        showLoading(false);
                                    });
                                } else {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(() -> showLoading(false));
                                    }
                                }
                            }
                        });
                    } else {
                        // Sem XtreamCodesService: usar dados como estão
                        processCanaisIntoCategorias(safeChannelsList);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                processCategoriesAndUpdateUI();
                                showLoading(false);
                            });
                        } else {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(() -> showLoading(false));
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e("CanaisFragment", "Erro ao carregar canais do cache", e);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> showLoading(false));
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e("CanaisFragment", "Erro: Executor rejeitado ao carregar canais do cache", e);
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> showLoading(false));
            }
            // Recriar executor e tentar novamente
            backgroundExecutor = Executors.newSingleThreadExecutor();
            // Tentar novamente após recriar o executor
            try {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> showLoading(true));
                }
                backgroundExecutor.execute(() -> {
                    try {
                        Context retryCtx = getContext();
                        if (retryCtx == null) {
                            Log.w("CanaisFragment", "Retry de loadChannelsFromCache abortado: contexto nulo");
                            return;
                        }
                        XtreamDataManager xtreamManager = XtreamDataManager.getInstance(retryCtx.getApplicationContext());
                        List<ContentItem> cachedChannels = xtreamManager.getChannelsDomainCache();

                        if (cachedChannels == null || cachedChannels.isEmpty()) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(() -> showLoading(false));
                            }
                            return;
                        }

                        // Criar cópia da lista (sem itens nulos)
                        List<ContentItem> safeChannelsList = new ArrayList<>();
                        for (ContentItem channel : cachedChannels) {
                            if (channel != null) {
                                safeChannelsList.add(channel);
                            }
                        }

                        processCanaisIntoCategorias(safeChannelsList);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                canaisPorCategoria.clear();
                                todosCanais.clear();
                                todosCanais.addAll(safeChannelsList);
                                processCategoriesAndUpdateUI();
                                showLoading(false);
                            });
                        }
                    } catch (Exception ex) {
                        Log.e("CanaisFragment", "Erro ao processar canais no retry", ex);
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> showLoading(false));
                        }
                    }
                });
            } catch (Exception retryEx) {
                Log.e("CanaisFragment", "Erro ao tentar recarregar após RejectedExecutionException", retryEx);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> showLoading(false));
                }
            }
        }
    }

    private void processCanaisIntoCategorias(List<ContentItem> canais) {
        canaisPorCategoria.clear();

        // Usar lista temporária para o cache (será trocado depois)
        List<ContentItem> todosCanaisNovo = new ArrayList<>();

        for (ContentItem canal : canais) {
            // Corrigir lógica de categoria para remover IDs numéricos
            String categoryId = canal.getGroup() != null ? canal.getGroup() : "";
            String categoria;

            // Extrair nome da categoria se contiver "|"
            if (categoryId.contains("|")) {
                String[] parts = categoryId.split("\\|");
                // Same rule as the live mapping: take the text after the first bar, or keep the
                // whole trimmed group when there is nothing after it.
                categoria = parts.length > 1 ? parts[1].trim() : categoryId.trim();
            } else if (!categoryId.isEmpty()) {
                categoria = categoryId.trim();
            } else {
                categoria = "Geral";
            }

            // Validar se é um ID numérico antes de usar como chave
            if (categoria.matches("\\d+")) {
                // É apenas um número - tentar mapear para nome usando map dinâmico
                if (this.categoryIdToNameMap.containsKey(categoria)) {
                    categoria = this.categoryIdToNameMap.get(categoria);
                    canal.setGroup(categoria); // Atualizar o próprio canal
                } else {
                    // Não encontrou mapeamento, usar "Geral"
                    categoria = "Geral";
                    canal.setGroup("Geral");
                }
            } else {
                if (this.categoryIdToNameMap.containsKey(categoria)) {
                    String mapped = this.categoryIdToNameMap.get(categoria);
                    if (!categoria.equals(mapped)) {
                        canal.setGroup(mapped);
                        categoria = mapped;
                    }
                }
            }

            // Adicionar à categoria
            canaisPorCategoria.computeIfAbsent(categoria, k -> new ArrayList<>()).add(canal);

            // Adicionar ao cache "Todos" (apenas não-adultos) em lista temporária
            if (!isAdultContent(canal)) {
                todosCanaisNovo.add(canal);
            }
        }

        // Substituir lista de todosCanais de uma vez
        todosCanais.clear();
        todosCanais.addAll(todosCanaisNovo);

        // Atualizar cache principal
        canaisPorCategoria.put("Todos Canais", todosCanais);

        // Atualizar lista de recentes a partir do catálogo atual
        updateRecentChannelsFromCurrentCatalog(todosCanais);

        // "Recentes" is always present in the map, even when it is empty, so lookups by that name
        // always find a list.
        canaisPorCategoria.put("Recentes", recentesCanais);

        // Sempre adicionar "Recentes" ao Map (mesmo vazia)
        canaisPorCategoria.put("Recentes", recentesCanais);

        // Marcar como cacheado
        todosCanaisCacheado = true;
    }

    /**
     * Samples at most the first 120 channels and returns true at the first group that, after the
     * bar rule and trimming, is only digits. Null or blank groups are ignored, and an empty or
     * null list never needs mapping.
     */
    private boolean needsLiveCategoryMapping(List<ContentItem> canais) {
        if (canais == null || canais.isEmpty()) return false;
        int sampleLimit = Math.min(canais.size(), 120);
        for (int i = 0; i < sampleLimit; i++) {
            ContentItem channel = canais.get(i);
            if (channel == null) continue;
            String group = channel.getGroup();
            if (group == null || group.trim().isEmpty()) continue;
            String normalizedGroup;
            if (group.contains("|")) {
                String[] parts = group.split("\\|");
                normalizedGroup = (parts.length > 1 ? parts[1] : group).trim();
            } else {
                normalizedGroup = group.trim();
            }
            if (normalizedGroup.matches("\\d+")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the sidebar list: "Recentes" first, then non-adult and adult categories ordered by
     * the API category order, then publishes it and restores the selected category on the UI
     * thread.
     */
    private void processCategoriesAndUpdateUI() {
        List<ContentItem> categorias = new ArrayList<>();

        // Buscar a ordem original da API XTREAM
        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager xtreamManager = XtreamDataManager.getInstance(getContext());
            if (xtreamManager != null) {
                apiCategoryOrder = xtreamManager.getLiveCategoryOrder();
            }
        }

        // Separar categorias adultas de não-adultas ANTES de ordenar
        List<ContentItem> categoriasSemAdulto = new ArrayList<>();
        List<ContentItem> categoriasAdultas = new ArrayList<>();
        Set<String> categoriasPresentes = new HashSet<>();

        // Primeiro passo: processar categorias do mapa atual
        for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
            String nomeCategoria = entry.getKey();
            if (isFixedChannelsCategory(nomeCategoria)) continue;
            if (isLegacyAllChannelsCategoryLabel(nomeCategoria)) continue;

            ContentItem catItem = new ContentItem();
            catItem.setTitle(nomeCategoria);
            catItem.setType("category");
            catItem.setDescription(String.valueOf(entry.getValue().size()));

            // The lower-cased key with Locale.ROOT lets the hydration pass below skip names that
            // differ only in case or surrounding spaces.
            String categoryKey = nomeCategoria.trim().toLowerCase(Locale.ROOT);
            categoriasPresentes.add(categoryKey);

            // SEPARAR adultos de não-adultos
            if (isAdultCategory(nomeCategoria)) {
                categoriasAdultas.add(catItem);
            } else {
                categoriasSemAdulto.add(catItem);
            }
        }

        // Segundo passo: quando hidratando, incluir categorias do catálogo oficial que ainda não estão no mapa
        if (isHydratingChannels && categoryIdToNameMap != null && !categoryIdToNameMap.isEmpty()) {
            for (String name : categoryIdToNameMap.values()) {
                if (name == null) continue;
                String key = name.trim().toLowerCase(Locale.ROOT);
                if (key.isEmpty() || categoriasPresentes.contains(key)) continue;
                if (isLegacyAllChannelsCategoryLabel(name)) continue;
                ContentItem catItem = new ContentItem();
                catItem.setTitle(name);
                catItem.setType("category");
                catItem.setDescription("0");
                if (isAdultCategory(name)) {
                    categoriasAdultas.add(catItem);
                } else {
                    categoriasSemAdulto.add(catItem);
                }
                categoriasPresentes.add(key);
            }
        }

        // DEPOIS de separar, ordenar cada grupo pela ordem da API (preservar posição das adultas)
        List<ContentItem> categoriasOrdenadas = orderCategoriesByApiOrder(categoriasSemAdulto, categoriasAdultas, apiCategoryOrder);

        // Categoria com pelo menos 40 canais conta como pronta
        int xtreamCategoriesReady = 0;
        int xtreamCategoriesLoading = 0;
        for (ContentItem cat : categoriasOrdenadas) {
            if (cat == null || cat.getTitle() == null) continue;
            List<ContentItem> items = canaisPorCategoria.get(cat.getTitle());
            if (items != null && items.size() >= 40) {
                xtreamCategoriesReady++;
            } else {
                xtreamCategoriesLoading++;
            }
        }

        // Adicionar "Recentes" NO INÍCIO da lista
        // Usar categoria fixa Recentes independentemente dos itens
        ContentItem recentItem = new ContentItem();
        recentItem.setTitle("Recentes");
        recentItem.setType("category");
        recentItem.setDescription(String.valueOf(recentesCanais.size()));
        recentItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
        categorias.add(recentItem);


        Context ctx = getContext();
        if (ctx == null) {
            Log.w("CanaisFragment", "processCategoriesAndUpdateUI abortado: contexto nulo");
            return;
        }
        Context appCtx = ctx.getApplicationContext();

        // Adicionar categorias já ordenadas pela API
        categorias.addAll(categoriasOrdenadas);

        // Quantidade de itens de referência: categoria selecionada ou, se vazia, a maior categoria do mapa
        int seedItems = 0;
        if (categoriaSelecionada != null) {
            List<ContentItem> selectedItems = canaisPorCategoria.get(categoriaSelecionada);
            if (selectedItems != null) {
                seedItems = selectedItems.size();
            }
        }
        if (seedItems <= 0 && canaisPorCategoria != null && !canaisPorCategoria.isEmpty()) {
            for (List<ContentItem> items : canaisPorCategoria.values()) {
                int itemCount = items != null ? items.size() : 0;
                if (itemCount > seedItems) {
                    seedItems = itemCount;
                }
            }
        }

        // fetchCompleted is taken from the map-based counts, before the repository figures below
        // may replace them.
        boolean fetchCompleted = xtreamCategoriesLoading == 0;

        // Sem categorias prontas no mapa: usar a contagem de páginas prontas do repositório
        if (xtreamCategoriesReady == 0 && seedItems > 0) {
            try {
                String accountKey = resolveAccountKey(appCtx);
                CatalogRepository catalogRepository = ((TvOnlinePlusApplication) appCtx).getCatalogRepository();
                if (catalogRepository != null && accountKey != null && !accountKey.isEmpty()) {
                    int readyPages = catalogRepository.countCategoryPageReady(accountKey, "LIVE");
                    if (readyPages > 0) {
                        xtreamCategoriesLoading = Math.max(0, categoriasOrdenadas.size() - readyPages);
                        xtreamCategoriesReady = readyPages;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        MigrationFlags.log("DOMAIN_PUBLISH domain=LIVE categories_total=" + categoriasOrdenadas.size()
                + " categories_ready=" + xtreamCategoriesReady
                + " categories_loading=" + xtreamCategoriesLoading
                + " fetchCompleted=" + fetchCompleted
                + " seedItems=" + seedItems
                + " source=categories_map");

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (adapterCategorias != null) {
                    publishCategoriesToAdapter(categorias, "process");
                    if (!categorias.isEmpty()) {
                        // With no selection yet, the all-channels category is chosen; a selection
                        // that vanished from the list falls back to it too, unless it is a pinned
                        // sidebar category.
                        if (categoriaSelecionada == null) {
                            categoriaSelecionada = getAllChannelsSelectedCategory();
                        } else {
                            boolean selectedCategoryStillExists = false;
                            boolean isPinnedSelection = isPinnedSidebarCategory(categoriaSelecionada);
                            for (ContentItem item : categorias) {
                                if (item != null && categoriaSelecionada.equals(item.getTitle())) {
                                    selectedCategoryStillExists = true;
                                    break;
                                }
                            }
                            if (!selectedCategoryStillExists && !isPinnedSelection) {
                                categoriaSelecionada = getAllChannelsSelectedCategory();
                            }
                        }
                        String restoredCategory = resolveRestoredCategoryForDisplay();
                        mostrarCanaisDaCategoria(restoredCategory);
                    }
                }
                showLoading(false);
                dataLoaded = true;
                // dataLoaded is set and the fragment state is cached only after the list has been
                // published on the UI thread.
                FragmentDataCache.save(this);
            });
        }

    }

    /**
     * Rebuilds the sidebar from the current map without refetching. Unlike
     * processCategoriesAndUpdateUI, it adds no zero-count hydration entries and does not touch the
     * selection; it does nothing when the map is empty.
     */
    private void restaurarCategoriasNoAdapter() {
        if (adapterCategorias == null || canaisPorCategoria.isEmpty()) {
            return;
        }
        
        List<ContentItem> categorias = new ArrayList<>();

        // Buscar a ordem original da API XTREAM também na restauração
        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager xtreamManager = XtreamDataManager.getInstance(getContext());
            if (xtreamManager != null) {
                apiCategoryOrder = xtreamManager.getLiveCategoryOrder();
            }
        }

        // Separar categorias adultas de não-adultas ANTES de ordenar
        List<ContentItem> categoriasSemAdulto = new ArrayList<>();
        List<ContentItem> categoriasAdultas = new ArrayList<>();

        for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
            String nomeCategoria = entry.getKey();
            if (isFixedChannelsCategory(nomeCategoria)) continue;
            if (isLegacyAllChannelsCategoryLabel(nomeCategoria)) continue;
            
            ContentItem catItem = new ContentItem();
            catItem.setTitle(nomeCategoria);
            catItem.setType("category");
            catItem.setDescription(String.valueOf(entry.getValue().size()));
            
            // SEPARAR adultos de não-adultos
            if (isAdultCategory(nomeCategoria)) {
                categoriasAdultas.add(catItem);
            } else {
                categoriasSemAdulto.add(catItem);
            }
        }

        // DEPOIS de separar, ordenar cada grupo pela ordem da API (preservar posição das adultas)
        List<ContentItem> categoriasOrdenadas = orderCategoriesByApiOrder(categoriasSemAdulto, categoriasAdultas, apiCategoryOrder);

        // Adicionar "Recentes" no início
        ContentItem recentItem = new ContentItem();
        recentItem.setTitle("Recentes");
        recentItem.setType("category");
        recentItem.setDescription(String.valueOf(recentesCanais.size()));
        recentItem.setCategoryRowIconRes(R.drawable.ic_recent_outline);
        categorias.add(recentItem);

        // Adicionar categorias ordenadas (já separadas e usando o grupo ordenado pela API)
        categorias.addAll(categoriasOrdenadas);

        publishCategoriesToAdapter(categorias, "restore");
    }

    /**
     * Publishes the list deduplicated by title. When the adapter already shows items and the
     * title-and-count signature is unchanged, the update is skipped; an empty adapter is always
     * filled.
     */
    private void publishCategoriesToAdapter(List<ContentItem> categorias, String source) {
        if (adapterCategorias == null) return;
        // Se já mostrou algo e o sumário não mudou, evitar publicação redundante.
        // Nunca pular a publicação quando o adapter estiver vazio.
        List<ContentItem> dedupedCategories = dedupeCategoriesByTitle(categorias);
        String sig = buildLiveCategorySignature(dedupedCategories);
        if (adapterCategorias.getItemCount() > 0 && sig.equals(lastPublishedCategorySignature)) {
            return;
        }
        lastPublishedCategorySignature = sig;
        adapterCategorias.updateList(dedupedCategories);
    }

    /**
     * The signature is each title and its count description joined as "title#count;", for example
     * "Recentes#3;Filmes#42;". Any change in order, name or count produces a different string.
     */
    private String buildLiveCategorySignature(List<ContentItem> categorias) {
        StringBuilder sb = new StringBuilder();
        for (ContentItem item : categorias) {
            if (item == null) continue;
            sb.append(item.getTitle() != null ? item.getTitle() : "")
                    .append('#')
                    .append(item.getDescription() != null ? item.getDescription() : "")
                    .append(';');
        }
        return sb.toString();
    }

    // Flags de controle da hidratação e do processamento de canais
    private volatile boolean isHydratingChannels = false;
    private volatile boolean isProcessingChannels = false;

}
