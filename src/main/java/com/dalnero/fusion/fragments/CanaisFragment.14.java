package com.dalnero.fusion.fragments;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Live channels screen with two lists, categories and the channels of the selected category.
 * Loading is layered: reuse what is in memory, then the domain cache, then the Room catalog, then
 * a light bootstrap followed by a full refresh, and finally placeholder categories.
 */
public class CanaisFragment extends Fragment implements FocusableFragment {
    
    // Categorias e canais
    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private boolean dataLoaded = false;
    
    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewCanais;
    private ChannelAdapter adapterCategorias;
    private String categoriaSelecionada;
    private ExecutorService backgroundExecutor;
    
    private ContentItem currentPlaying;
    
    // Estado de UI
    private View playerLoadingView;
    
    // Controle de foco
    private View lastFocusedView;
    
    private View loadingView;

    private Map<String, String> categoryIdToNameMap = new ConcurrentHashMap<>();
    // Guard para evitar múltiplas hidratações em background simultâneas
    private volatile boolean isHydratingChannels = false;
    
    public void loadChannels() {

        // Carregar mapeamento de categorias sempre
        loadCategoryMap();

        // Mostrar loading apenas quando necessário
        boolean hasCachedData = dataLoaded && !canaisPorCategoria.isEmpty() && adapterCategorias != null && adapterCategorias.getItemCount() > 0;
        
        if (hasCachedData) {
            // Já temos dados em memória - mostrar UI imediatamente
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(() -> showLoading(false));
            }
            
            // Garantir conteúdo visível
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                // post() runs this after any pending layout, so the channel list is filled once
                // the view is ready.
                recyclerViewCanais.post(() -> mostrarCanaisDaCategoria(categoriaSelecionada));
            }
            return;
        }
        
        // Mostrar loading apenas se realmente necessário
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(() -> showLoading(true));
        }

        // Garantir executor ativo
        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
            // A single-thread executor runs the grouping passes one after another, so two calls to
            // processCanaisIntoCategorias never overlap on it.
            backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }
        // Carregar canais em background; em caso de falha, cair para exemplos
        backgroundExecutor.execute(() -> {
            // The fragment can detach between scheduling and running, so attachment is checked
            // before getContext is used.
            if (!isAdded() || getContext() == null) return;
            
            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
            // The application context is captured here so later callbacks can check Room flags
            // even after the fragment's context is gone.
            final Context appCtx = getContext().getApplicationContext();

            List<ContentItem> cachedChannels = dataManager.getChannelsDomainCache();
            // The cache path runs only when nothing is grouped in memory yet. Otherwise execution
            // falls through to the full clear-and-bootstrap reload.
            if (cachedChannels != null && !cachedChannels.isEmpty() && canaisPorCategoria.isEmpty()) {
                int premiumGoal = 0;
                try {
                    premiumGoal = requireContext().getSharedPreferences("XtreamDataCache", 0)
                        .getInt("last_channels_count", 0);
                } catch (Exception ignored) {}

                // premiumGoal is 0 when the preference is missing or cannot be read, and then this
                // is false. For example, with a goal of 1500 and 900 cached channels, the cache is
                // incomplete.
                boolean premiumIncompleto = premiumGoal > 0 && cachedChannels.size() < premiumGoal;
                // A cache of 220 items or fewer counts as small; 220 is small and 221 is not. A
                // small cache is never rendered directly and always asks for a refresh.
                boolean cacheMuitoPequeno = cachedChannels.size() <= 220;
                boolean roomLiveSyncing = CatalogSyncManager.isSyncingDomain("LIVE");
                boolean roomLiveReady = hasLiveRoomBaseline(appCtx);
                // Room is used only when the flag is on, Room is syncing or ready (or the full
                // catalog is ready), and the cache is small. A large cache takes the cache path
                // even when Room is ready.
                boolean shouldUseRoomFiltered = MigrationFlags.isRoomCatalogEnabled(appCtx)
                    && (roomLiveSyncing || roomLiveReady || dataManager.isFullCatalogReady())
                    && cacheMuitoPequeno;

                if (shouldUseRoomFiltered) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(this::loadChannelsFromRoomFirst);
                    }
                    // The Room path returns without starting a refresh, so isHydratingChannels is
                    // not touched here.
                    return;
                }

                // A small cache is not shown; the UI keeps its current state until the refresh
                // below replaces it.
                if (!cacheMuitoPequeno) {
                    loadChannelsFromCache();
                }

                // Only one refresh runs at a time. Every exit of both callbacks must reset the
                // flag, or later loads would never refresh again.
                if ((premiumIncompleto || cacheMuitoPequeno) && !isHydratingChannels) {
                    isHydratingChannels = true;
                    dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
                        @Override
                        public void onSuccess(List<ContentItem> fullChannels) {
                            // The flag is reset before leaving, so a detached fragment does not
                            // block future refreshes.
                            if (!isAdded() || getActivity() == null) {
                                isHydratingChannels = false;
                                return;
                            }
                            requireActivity().runOnUiThread(() -> {
                                loadChannelsFromCache();
                                isHydratingChannels = false;
                            });
                        }

                        @Override
                        public void onError(String error) {
                            // manter cache atual
                            isHydratingChannels = false;

                            if (!isAdded() || getActivity() == null) {
                                return;
                            }

                            // After a failed refresh, the screen falls back to Room only if Room
                            // is enabled and is either syncing or has a live baseline; otherwise
                            // the current cache stays on screen.
                            if (MigrationFlags.isRoomCatalogEnabled(appCtx)
                                && (CatalogSyncManager.isSyncingDomain("LIVE") || hasLiveRoomBaseline(appCtx))) {
                                requireActivity().runOnUiThread(() -> {
                                    if (!isAdded() || getActivity() == null) {
                                        return;
                                    }
                                    loadChannelsFromRoomFirst();
                                });
                            }
                        }
                    });
                }
                return;
            }

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showLoading(true));
            }

            // Limpar dados existentes para novo carregamento
            todosCanais.clear();
            canaisPorCategoria.clear();

            // Carregar primeiro bootstrap leve para colocar conteúdo na UI mais cedo.
            isHydratingChannels = true;
            dataManager.loadChannelsMinimumOnly(new XtreamDataManager.LoadSpecificCallback() {
                @Override
                public void onSuccess(List<ContentItem> channels) {
                    todosCanais.clear();
                    todosCanais.addAll(channels);

                    // Carregar mapeamento de categorias da API e substituir depois
                    XtreamCodesService svc = null;
                    Context cx = getContext();
                    if (cx != null) {
                        XtreamDataManager dm = XtreamDataManager.getInstance(cx.getApplicationContext());
                        svc = dm.getXtreamService();
                    }
                    if (svc != null) {
                        svc.getLiveCategories(new XtreamCodesService.XtreamCategoriesCallback() {
                            @Override
                            public void onSuccess(java.util.List<XtreamCodesService.Category> categories) {
                                Map<String, String> categoryNames = new HashMap<>();
                                for (XtreamCodesService.Category category : categories) {
                                    categoryNames.put(category.id, category.name);
                                }

                                // The executor may have been shut down while the network call was
                                // running, so a new one is created before use.
                                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                }
                                try {
                                    backgroundExecutor.execute(() -> {
                                        processCanaisIntoCategorias(channels);
                                        int premiumLiveNonEmpty = countNonEmptyLiveCategories(canaisPorCategoria);
                                        // When the snapshot is judged unfit to show, dataLoaded
                                        // stays false, so the next loadChannels reloads instead of
                                        // returning early.
                                        boolean canShowLive = shouldExposeLiveSnapshot(
                                            appCtx,
                                            categoryNames.size(),
                                            premiumLiveNonEmpty,
                                            channels != null ? channels.size() : 0,
                                            "bootstrap"
                                        );
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                // The name map is replaced on the UI thread just
                                                // before processCategoriesAndUpdateUI, which reads
                                                // it to label categories.
                                                categoryIdToNameMap.clear();
                                                categoryIdToNameMap.putAll(categoryNames);
                                                if (canShowLive) {
                                                    processCategoriesAndUpdateUI();
                                                    dataLoaded = true;
                                                    FragmentDataCache.save(CanaisFragment.this);
                                                } else {
                                                    dataLoaded = false;
                                                }

                                                // Hidratar canais completos depois que o bootstrap já está rápido.
                                                dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
                                                    @Override
                                                    public void onSuccess(List<ContentItem> fullChannels) {
                                                        // A null or empty full list leaves the bootstrap
                                                        // data on screen.
                                                        if (!isAdded() || getActivity() == null || fullChannels == null || fullChannels.isEmpty()) {
                                                            isHydratingChannels = false;
                                                            return;
                                                        }

                                                        // The flat list is replaced wholesale with the full
                                                        // list before grouping.
                                                        todosCanais.clear();
                                                        todosCanais.addAll(fullChannels);

                                                        XtreamCodesService hydrateSvc = null;
                                                        Context hydrateCtx = getContext();
                                                        if (hydrateCtx != null) {
                                                            XtreamDataManager hydrateManager = XtreamDataManager.getInstance(hydrateCtx.getApplicationContext());
                                                            hydrateSvc = hydrateManager.getXtreamService();
                                                        }

                                                        if (hydrateSvc != null) {
                                                            hydrateSvc.getLiveCategories(new XtreamCodesService.XtreamCategoriesCallback() {
                                                                @Override
                                                                public void onSuccess(List<XtreamCodesService.Category> hydratedCategories) {
                                                                    Map<String, String> hydratedNames = new HashMap<>();
                                                                    for (XtreamCodesService.Category category : hydratedCategories) {
                                                                        hydratedNames.put(category.id, category.name);
                                                                    }

                                                                    if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                                                        backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                                                    }

                                                                    backgroundExecutor.execute(() -> {
                                                                        processCanaisIntoCategorias(fullChannels);
                                                                        if (getActivity() != null) {
                                                                            getActivity().runOnUiThread(() -> {
                                                                                categoryIdToNameMap.clear();
                                                                                categoryIdToNameMap.putAll(hydratedNames);
                                                                                processCategoriesAndUpdateUI();
                                                                                FragmentDataCache.save(CanaisFragment.this);
                                                                                isHydratingChannels = false;
                                                                            });
                                                                        }
                                                                    });
                                                                }

                                                                // If the category names fail to load, the full list
                                                                // is still grouped and shown, and the previous
                                                                // id-to-name map is kept.
                                                                @Override
                                                                public void onError(String error) {
                                                                    if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                                                        backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                                                    }
                                                                    backgroundExecutor.execute(() -> {
                                                                        processCanaisIntoCategorias(fullChannels);
                                                                        if (getActivity() != null) {
                                                                            getActivity().runOnUiThread(() -> {
                                                                                processCategoriesAndUpdateUI();
                                                                                FragmentDataCache.save(CanaisFragment.this);
                                                                                isHydratingChannels = false;
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(String error) {
                                                        isHydratingChannels = false;
                                                    }
                                                });
                                            });
                                        }
                                    });
                                } catch (java.util.concurrent.RejectedExecutionException e) {
                                    Log.e("CanaisFragment", "Erro: Executor rejeitado ao processar canais", e);
                                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                    backgroundExecutor.execute(() -> {
                                        processCanaisIntoCategorias(channels);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                categoryIdToNameMap.clear();
                                                categoryIdToNameMap.putAll(categoryNames);
                                                processCategoriesAndUpdateUI();
                                                dataLoaded = true;
                                                FragmentDataCache.save(CanaisFragment.this);
                                            });
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String error) {
                                // Fallback: processar sem o mapeamento de categorias da API
                                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                }
                                try {
                                    backgroundExecutor.execute(() -> {
                                        processCanaisIntoCategorias(channels);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                processCategoriesAndUpdateUI();
                                                isHydratingChannels = false;
                                            });
                                        }
                                    });
                                } catch (java.util.concurrent.RejectedExecutionException e) {
                                    Log.e("CanaisFragment", "Erro: Executor rejeitado ao processar canais", e);
                                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                                    backgroundExecutor.execute(() -> {
                                        processCanaisIntoCategorias(channels);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                processCategoriesAndUpdateUI();
                                                isHydratingChannels = false;
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                            backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                        }
                        try {
                            backgroundExecutor.execute(() -> {
                                processCanaisIntoCategorias(channels);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        processCategoriesAndUpdateUI();
                                        isHydratingChannels = false;
                                    });
                                }
                            });
                        } catch (java.util.concurrent.RejectedExecutionException e) {
                            Log.e("CanaisFragment", "Erro: Executor rejeitado ao processar canais", e);
                            backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                            backgroundExecutor.execute(() -> {
                                processCanaisIntoCategorias(channels);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        processCategoriesAndUpdateUI();
                                        isHydratingChannels = false;
                                    });
                                }
                            });
                        }
                    }
                }
                @Override
                public void onError(String error) {
                    isHydratingChannels = false;
                    // If the bootstrap fails, the full list is tried once. If that also fails,
                    // placeholder categories are shown.
                    dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
                        @Override
                        public void onSuccess(List<ContentItem> channels) {
                            todosCanais.clear();
                            todosCanais.addAll(channels);
                            processCanaisIntoCategorias(channels);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    processCategoriesAndUpdateUI();
                                    dataLoaded = true;
                                    FragmentDataCache.save(CanaisFragment.this);
                                });
                            }
                        }
                        @Override
                        public void onError(String fullError) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // The placeholders replace the category list and the loading
                                    // view is hidden in the same UI step.
                                    loadExampleChannels();
                                    showLoading(false);
                                });
                            }
                        }
                    });
                }
            });
        });
    }

    /**
     * Carrega a lista completa de canais ao vivo e atualiza a UI; em caso de erro,
     * recorre ao catálogo Room ou aos canais de exemplo.
     */
    private void loadChannelsCanonical() {
        if (!isAdded() || getContext() == null) {
            return;
        }

        XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
        if (dataManager == null) {
            showLoading(false);
            return;
        }

        // The guard is set without checking it first; every path below resets it.
        isHydratingChannels = true;
        showLoading(true);
        dataManager.refreshChannelsOnly(new XtreamDataManager.LoadSpecificCallback() {
            @Override
            public void onSuccess(List<ContentItem> channels) {
                if (!isAdded() || getActivity() == null) {
                    isHydratingChannels = false;
                    return;
                }

                if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
                    backgroundExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
                }

                // A null result is treated as an empty list, so grouping always gets a non-null
                // input.
                List<ContentItem> snapshot = channels != null ? channels : new ArrayList<>();
                backgroundExecutor.execute(() -> {
                    processCanaisIntoCategorias(snapshot);

                    // Grouping can outlast the fragment, so attachment is checked again after it
                    // and once more inside the UI task.
                    if (!isAdded() || getActivity() == null) {
                        isHydratingChannels = false;
                        return;
                    }

                    requireActivity().runOnUiThread(() -> {
                        if (!isAdded() || getActivity() == null) {
                            isHydratingChannels = false;
                            return;
                        }

                        processCategoriesAndUpdateUI();
                        dataLoaded = true;
                        FragmentDataCache.save(CanaisFragment.this);
                        isHydratingChannels = false;
                        showLoading(false);
                    });
                });
            }

            @Override
            public void onError(String error) {
                isHydratingChannels = false;
                if (!isAdded() || getActivity() == null) {
                    return;
                }

                requireActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    Context appCtx = requireContext().getApplicationContext();
                    // On error, Room is preferred when it is enabled and syncing or has a
                    // baseline; the placeholders are the last resort.
                    boolean roomSyncingOrReady = MigrationFlags.isRoomCatalogEnabled(appCtx)
                        && (CatalogSyncManager.isSyncingDomain("LIVE") || hasLiveRoomBaseline(appCtx));
                    if (roomSyncingOrReady) {
                        loadChannelsFromRoomFirst();
                        return;
                    }

                    showLoading(false);
                    // Placeholders appear only when nothing has been grouped, so an earlier good
                    // load stays visible.
                    if (canaisPorCategoria.isEmpty()) {
                        loadExampleChannels();
                    }
                });
            }
        });
    }

    /**
     * These are five placeholder categories titled "Categoria 1" to "Categoria 5", each with the
     * same fixed description. They must run on the UI thread after adapterCategorias exists.
     */
    private void loadExampleChannels() {
        List<ContentItem> examples = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            ContentItem item = new ContentItem();
            item.setTitle("Categoria " + i);
            item.setType("category");
            item.setDescription("10 canais");
            examples.add(item);
        }
        // The titles are deduplicated the same way as real categories, so the adapter always gets
        // unique titles.
        adapterCategorias.updateList(dedupeCategoriesByTitle(examples));
        focusDefaultMenu();

    }

    
    private void showLoading(boolean show) {
        if (loadingView == null) return;
        
        // Both lists are disabled while loading, so D-pad input cannot act on lists that are about
        // to be replaced.
        Runnable updateUI = () -> {
            int targetVisibility = show ? View.VISIBLE : View.GONE;
            setTrackedVisibility(
                loadingView,
                targetVisibility,
                "catalog_loading",
                show ? "show_loading" : "hide_loading"
            );
            
            // Desabilitar interação com as listas quando loading está visível
            if (recyclerViewCategorias != null) {
                recyclerViewCategorias.setEnabled(!show);
            }
            if (recyclerViewCanais != null) {
                recyclerViewCanais.setEnabled(!show);
            }
        };
        
        // On the main thread the change is applied at once, so the order with following UI calls
        // is kept; from other threads it is posted. Without an activity nothing happens.
        if (getActivity() != null && Looper.myLooper() == Looper.getMainLooper()) {
            updateUI.run();
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(updateUI);
        }
    }
    
    private void showPlayerLoading(boolean show) {
        // Unlike showLoading, this always posts, even when already on the main thread.
        if (playerLoadingView == null || getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
            int targetVisibility = show ? View.VISIBLE : View.GONE;
            setTrackedVisibility(
                playerLoadingView,
                targetVisibility,
                "player_loading",
                show ? "show_player_loading" : "hide_player_loading"
            );
        });
    }

    
    @Override
    public View getInitialFocusView() {
        // Returns null while hidden or not resumed, so the host does not move focus into an
        // inactive screen.
        if (!isVisible() || !isResumed()) {
            return null;
        }

        // The priority is: channel list when playback or an external channel focus is pending,
        // then the last focused channel row, then categories, then channels.
        if (hasExternalChannelFocusPending() || currentPlaying != null) {
            if (isViewReadyForFocus(recyclerViewCanais)) {
                return recyclerViewCanais;
            }
        }

        // The remembered view is reused only if it is still inside the channel list and can take
        // focus, since recycled rows may have moved.
        if (lastFocusedView != null
            && isViewInsideRecyclerView(lastFocusedView, recyclerViewCanais)
            && isViewReadyForFocus(lastFocusedView)) {
            return lastFocusedView;
        }

        if (isViewReadyForFocus(recyclerViewCategorias)) {
            return recyclerViewCategorias;
        }

        if (isViewReadyForFocus(recyclerViewCanais)) {
            return recyclerViewCanais;
        }

        return null;
    }
}
