package com.dalnero.fusion.fragments;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CatalogDpadNavigation;
import com.dalnero.fusion.utils.CatalogNavDebug;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SeriesFragment extends Fragment implements FocusableFragment {
    private RecyclerView recyclerViewCategorias, recyclerViewSeries;
    private View loadingView;
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterSeries;
    private GridLayoutManager layoutManagerSeries;

    // ✅ OTIMIZADO: ConcurrentHashMap para acesso thread-safe sem lock (leituras concorrentes)
    // Importante para suportar processamento em background + UI thread simultâneos
    private final Map<String, List<ContentItem>> seriesPorCategoria = 
        new ConcurrentHashMap<>();

    private String currentCategoryLabelSnapshot;

    private String currentAccountKeySnapshot;

    // ✅ REFATORADO: Paginação de séries com sincronização aprimorada
    private volatile String categoriaSelecionada = null;
    private volatile boolean isLoadingMore = false;
    private volatile boolean isLoadingPage = false;
    private boolean hasMoreItems = true;
    private String currentSearch = "";
    private final Object loadMoreLock = new Object();

    // ✅ Cache invalidável por mudança na lista fonte (evita cache obsoleto)
    private List<ContentItem> cachedTodasSeriesFiltradas = null;
    private List<ContentItem> cachedTodasSeriesFonteRef = null;
    private int cachedTodasSeriesFonteSize = -1;

    private List<ContentItem> displayedSeries = new ArrayList<>();
    
    // ✅ LOADING STATE: Rastrear se dados já foram carregados para evitar recarregar desnecessariamente
    private boolean dataLoaded = false;

    private long clickTraceSequence = 0L;
    private boolean focusRetryPending = false;
    private int focusRetryAttempts = 0;
    private Runnable pendingUpdateRunnable = null;
    private volatile boolean categoryTransitionInProgress = false;
    
    // ✅ DPAD: Rastrear última posição focada para restaurar após voltar
    private String lastFocusedStableKey = null;
    private int lastFocusedPosition = -1;
    private boolean shouldRestoreFocus = false;
    private boolean focusFirstGridOnNextContentReady = false;

    /**
     * Builds a sort key where larger means newer. Order of sources: added timestamp, then release
     * date, then year, then the numeric id alone. Null item sorts as 0.
     */
    private long extractDateSortable(ContentItem item) {
        if (item == null) return 0L;
        long ts = item.getAddedTimestamp();
        if (ts > 0) return ts;
        long sort = extractNumericId(item);
        String rd = null;
        try { rd = item.getReleaseDate(); } catch (Exception ignored) {}
        Integer y = parseYear(rd);
        if (y != null) {
            int m = 1; int d = 1;
            try { if (rd != null && rd.length() >= 7) m = Integer.parseInt(rd.substring(5,7)); } catch (Exception ignored) {
                // Mês inválido: o dia não é mais lido
                return (((long) y * 10000L) + (long) m * 100L + (long) d) * 1000000000L + (sort % 1000000000L);
            }
            try { if (rd != null && rd.length() >= 10) d = Integer.parseInt(rd.substring(8,10)); } catch (Exception ignored) {}
            // Date key is yyyymmdd times 1e9 plus the last 9 digits of the id, so items from the
            // same day break ties by id. Example: release "2021-03-15", id "12345" gives 20210315
            // * 1e9 + 12345 = 20210315000012345.
            return (((long) y * 10000L) + (long) m * 100L + (long) d) * 1000000000L + (sort % 1000000000L);
        }
        try {
            Integer yy = parseYear(item.getYear());
            // Year alone is scaled by 1e13, the same magnitude as a full date key with month and
            // day zero, so "2021" sorts before any dated 2021 item such as 20210101...
            if (yy != null) return ((long) yy * 10000000000000L) + (sort % 1000000000L);
        } catch (Exception ignored) {}
        // With no timestamp, date or year, the id decides. Ids with no digits give 0 and sort
        // last.
        return sort;
    }

    /**
     * Returns 0 for null, blank or digit-free ids. A pure digit id that overflows long also yields
     * 0, since the parse exception is swallowed.
     */
    private long extractNumericId(ContentItem item) {
        if (item == null) return 0L;
        String id = null;
        try { id = item.getId(); } catch (Exception ignored) {}
        if (id == null) return 0L;
        String cleaned = id.trim();
        if (cleaned.isEmpty()) return 0L;
        boolean inNum = false;
        long val = 0L;
        int digitsAdded = 0;
        int i = 0;
        while (i < cleaned.length()) {
            char c = cleaned.charAt(i);
            if (c < '0' || c > '9') break;
            i++;
        }
        // Id só com dígitos: converte direto
        if (i == cleaned.length()) {
            try { val = Long.parseLong(cleaned); } catch (Exception ignored) {}
            return val;
        }
        // Caso contrário, usa o primeiro bloco de dígitos (até 18)
        for (int j = 0; j < cleaned.length(); j++) {
            char c = cleaned.charAt(j);
            if (c >= '0' && c <= '9') {
                if (digitsAdded < 18) {
                    val = (val * 10L) + (c - '0');
                    digitsAdded++;
                }
                inNum = true;
            } else if (inNum) {
                break;
            }
        }
        return val;
    }

    /**
     * Reads only the first four characters. "2021-05-01" gives 2021, and "abcd" or "99" give null.
     */
    private Integer parseYear(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.length() >= 4) {
            String y = t.substring(0, 4);
            try { return Integer.parseInt(y); } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Cache hit needs the same list instance and the same size. A list changed in place with equal
     * size still returns the stale result.
     */
    private List<ContentItem> getTodasSeriesFiltradasCached(List<ContentItem> origem) {
        // Empty or null source resets the cache to a new empty list, so a later non-empty source
        // is always refiltered.
        if (origem == null || origem.isEmpty()) {
            cachedTodasSeriesFiltradas = new ArrayList<>();
            cachedTodasSeriesFonteRef = origem;
            cachedTodasSeriesFonteSize = 0;
            return cachedTodasSeriesFiltradas;
        }
        final List<ContentItem> origemFinal = origem;
        final int origemSizeFinal = origem.size();
        
        if (cachedTodasSeriesFiltradas != null
            && cachedTodasSeriesFonteRef == origemFinal
            && cachedTodasSeriesFonteSize == origemSizeFinal) {
            return cachedTodasSeriesFiltradas;
        }

        List<ContentItem> filtradas = new ArrayList<>(origemSizeFinal);
        boolean hasAdult = false;
        
        // ✅ Filtrar conteúdo adulto
        for (ContentItem item : origemFinal) {
            if (!isAdultContent(item)) {
                filtradas.add(item);
            } else {
                hasAdult = true;
            }
        }
        
        // ✅ Se nenhum conteúdo foi bloqueado, retorna a mesma referência (economiza memória)
        List<ContentItem> result = hasAdult ? filtradas : origemFinal;
        cachedTodasSeriesFiltradas = result;
        cachedTodasSeriesFonteRef = origemFinal;
        cachedTodasSeriesFonteSize = origemSizeFinal;
        return result;
    }
    
    private void showLoading(boolean show) {
        if (loadingView != null && getActivity() != null) {
            // While a category change is running, hide requests are ignored. Only
            // finishCategoryTransition clears the flag first, so the spinner stays up until the
            // new grid is applied.
            if (!show && categoryTransitionInProgress) {
                return;
            }
            boolean hasVisibleItems = adapterSeries != null && adapterSeries.getItemCount() > 0;
            // ✅ Desativar as listas apenas se o loading for pedido e ainda não houver itens
            boolean shouldShowLoading = show && !hasVisibleItems;
            
            // ✅ Aplica o estado na UI thread
            Runnable applyLoadingState = () -> {
                loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
                // ✅ DESABILITAR/HABILITAR RECYCLERVIEWS também com o loading
                if (recyclerViewCategorias != null) recyclerViewCategorias.setEnabled(!shouldShowLoading);
                if (recyclerViewSeries != null) recyclerViewSeries.setEnabled(!shouldShowLoading);

                if (!shouldShowLoading && getView() != null && isAdded()) {
                    // Double post plus 80 ms lets the RecyclerView lay out its children before
                    // focus is placed.
                    getView().post(() -> getView().postDelayed(this::requestFocusWhenContentReady, 80));
                }
            };

            // showLoading may be called from background loads; the views are only touched on the
            // main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                applyLoadingState.run();
            } else {
                getActivity().runOnUiThread(applyLoadingState);
            }
        }
    }

    private void beginCategoryTransition() {
        categoryTransitionInProgress = true;
        showLoading(true);
    }

    private void finishCategoryTransition() {
        categoryTransitionInProgress = false;
        showLoading(false);
    }
    
    /**
     * Only ACTION_DOWN is consumed, so key repeats act and key-up passes through.
     */
    private boolean handleCatalogToolbarDpadKey(View focusedView, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        String sourceLabel = focusedView != null ? TouchFocusUtils.describeView(focusedView) : "toolbar";
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Focus is cleared before moving down so a failed grid focus does not leave the
            // toolbar highlighted. The fallbacks run in order: grid poster, flat catalog poster,
            // content area.
            if (focusedView != null) focusedView.clearFocus();
            handled = focusSeriesGridPosterFromToolbar(0);
            if (!handled && getActivity() != null) {
                handled = CatalogDpadNavigation.focusFlatCatalogPosterBelow(getActivity(), 0, this::prepareCatalogPostersForDpad);
            }
            if (!handled) {
                handled = requestContentAreaFocus();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && focusedView != null
                && focusedView.getId() == R.id.et_search_series) {
            View sidebarFavorites = getView() != null
                    ? getView().findViewById(R.id.btn_sidebar_favoritos)
                    : null;
            if (sidebarFavorites != null) {
                handled = sidebarFavorites.requestFocus();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                && focusedView != null
                && focusedView.getId() == R.id.btn_sidebar_favoritos) {
            if (adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                focusSelectedCategorySafe("toolbar_favorites_right_to_categories");
                handled = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            handled = CatalogDpadNavigation.requestTopNavMenuFocus(getActivity(), R.id.ly_series);
        }

        CatalogNavDebug.key("SERIES", sourceLabel, focusedView, keyCode, handled,
                "posterFocused=" + isCatalogPosterFocused() + " chipFocused=" + isCatalogCategoryChipFocused());
        return handled;
    }

    /**
     * Synchronized so ids stay unique and increasing when clicks are traced from several threads.
     */
    private synchronized long nextClickTraceId() {
        clickTraceSequence++;
        return clickTraceSequence;
    }

    // ✅ Chave estável por conta+tipo+id para restauração de foco entre troca de aba/perfil
    private String buildStableItemKey(ContentItem item) {
        if (item == null) return null;
        String accountKey = currentAccountKeySnapshot != null ? currentAccountKeySnapshot : "";
        String type = item.getType() != null ? item.getType() : "";

        String rawId = item.getId() != null ? item.getId().trim() : "";
        String numericOnly = rawId.replaceAll("[^0-9]", "");
        if (!numericOnly.isEmpty()) {
            return accountKey + "|SERIES|" + type + "|" + numericOnly;
        }
        if (!rawId.isEmpty()) {
            return accountKey + "|SERIES|" + type + "|id:" + rawId;
        }

        if (item.getTitle() != null) {
            return accountKey + "|SERIES|" + type + "|t:" + item.getTitle();
        }
        return null;
    }

    // ✅ DPAD: Solicita foco de forma segura quando o conteúdo estiver pronto
    private void requestFocusWhenContentReady() {
        // Runs from delayed posts, so the fragment may already be detached, hidden or paused.
        if (!isAdded() || getView() == null || !isVisible() || !isResumed()) {
            return;
        }
        // Cleared before the early returns so a new retry can be scheduled later.
        focusRetryPending = false;
        // Não rouba o foco se ele já estiver dentro do Fragment
        if (hasManagedFocusWithinFragment()) {
            focusRetryAttempts = 0;
            MigrationFlags.log("FOCUS_RESTORE_SKIPPED screen=SERIES reason=already_owned category=" + getSeriesCategoryUiKey(categoriaSelecionada));
            return;
        }

        Context context = getContext();
        if (context == null || !TouchFocusUtils.isControlMode(context)) {
            cancelPendingSeriesFocusRestore("content_ready_touch_mode");
            return;
        }

        // ✅ Ao mudar de categoria, sempre entregar foco ao primeiro pôster focusable
        if (focusFirstGridOnNextContentReady) {
            focusFirstGridOnNextContentReady = false;
            scheduleSeriesFocusRestore("content_ready_category_change", null, 0, true);
            return;
        } else if (shouldRestoreFocus) {
            // Restaura foco no último pôster pressionado
            scheduleSeriesFocusRestore("content_ready", lastFocusedStableKey, lastFocusedPosition, true);
        } else {
            // Na primeira vez que a tela abre, o foco não vai para o grid
            scheduleSeriesFocusRestore("content_initial", null, 0, false);
        }
    }

    // ========================================
    // LAZY LOADING
    // ========================================

    private void checkAndLoadMore() {
        // ✅ REFATORADO: Proteção com lock para thread-safety
        synchronized (loadMoreLock) {
            // The lock and these flags make sure only one page request starts at a time. Favorites
            // are not paginated.
            if (isLoadingMore || isLoadingPage || !hasMoreItems || categoriaSelecionada == null || layoutManagerSeries == null) return;
            if ("Favoritos".equals(categoriaSelecionada)) return;

            int totalItemCount = layoutManagerSeries.getItemCount();
            if (totalItemCount == 0) return;
            
            int lastVisibleItemPosition = layoutManagerSeries.findLastVisibleItemPosition();
            if (lastVisibleItemPosition < 0) return;

            // Prefetch begins when the last visible item is within 6 of the end. With 40 items,
            // reaching position 34 triggers it.
            int threshold = Math.max(0, totalItemCount - 6);
            if (lastVisibleItemPosition >= threshold) {
                loadMoreSeries();
            }
        }
    }

    private void loadMoreSeriesForCategory(String categoria) {
        if (categoria == null) return;
        // ✅ REFATORADO: Sincronizar toda operação de carregamento
        synchronized (loadMoreLock) {
            // Pagination state is reset only when the label changes. Scrolling in the same
            // category keeps the current page and appends to it.
            boolean labelMudou = !safeSeriesStringEquals(currentCategoryLabelSnapshot, categoria);
            if (labelMudou) {
                String newCategoryIdSnapshot = "Todos".equals(categoria) ? null : resolveSeriesCategoryId(categoria);
                resetSeriesPaginationState(categoria, newCategoryIdSnapshot, currentSearch);
            }
        }
        requestSeriesPage();
    }

    // ✅ OTIMIZADO: Atualizar adapter de forma segura preservando posição E FOCO
    private void updateAdapterSafely() {
        // The category is captured here so the posted runnable can detect a switch made before it
        // runs.
        final String safeCategoria = categoriaSelecionada;
        // ✅ PROTEÇÃO 1: Validar estado global antes de iniciar
        if (safeCategoria == null) {
            isLoadingMore = false;
            finishCategoryTransition();
            return;
        }
        
        if ("Favoritos".equals(safeCategoria)) {
            isLoadingMore = false;
            finishCategoryTransition();
            return;
        }
        
        // ✅ PROTEÇÃO 2: Cancelar runnable anterior se existir
        if (pendingUpdateRunnable != null && recyclerViewSeries != null) {
            recyclerViewSeries.removeCallbacks(pendingUpdateRunnable);
            pendingUpdateRunnable = null;
        }
        
        if (getActivity() == null) {
            isLoadingMore = false;
            return;
        }
        
        if (adapterSeries == null) {
            adapterSeries = new ContentWithTitleAdapter(new java.util.ArrayList<>(), requireContext());
        }
        
        // ✅ PROTEÇÃO 3: Cópia segura da lista atual (não null-unsafe)
        List<ContentItem> currentList = new ArrayList<>(displayedSeries);
        final List<ContentItem> finalCurrentList = currentList;
        
        // ✅ NOVO: Salvar posição E ITEM SELECIONADO ANTES de atualizar
        int savedPosition = -1;
        String savedItemKey = null;
        if (recyclerViewSeries != null) {
            View focusedView = recyclerViewSeries.getFocusedChild();
            if (focusedView != null) {
                savedPosition = recyclerViewSeries.getChildAdapterPosition(focusedView);
                // ✅ NOVO: Salvar a chave/id do item focado
                if (savedPosition >= 0 && savedPosition < currentList.size()) {
                    try {
                        ContentItem focusedItem = currentList.get(savedPosition);
                        if (focusedItem != null) {
                            savedItemKey = buildStableItemKey(focusedItem);
                        }
                    } catch (Exception e) {
                        android.util.Log.w("SeriesFragment", "Erro ao obter item focado: " + e.getMessage());
                    }
                }
            }
        }
        
        // ✅ Reset ANTES da UI thread
        isLoadingMore = false;
        
        // ✅ PROTEÇÃO 4: Criar runnable segura com validação de estado
        final int finalSavedPosition = savedPosition;
        final String finalSavedItemKey = savedItemKey;
        pendingUpdateRunnable = () -> {
            // ✅ VALIDAÇÃO FINAL: verificar se a categoria não mudou enquanto aguardava
            if (!safeCategoria.equals(categoriaSelecionada)) {
                android.util.Log.w("SeriesFragment", "⚠️ Update cancelado: categoria mudou de '" + safeCategoria + "' para '" + categoriaSelecionada + "'");
                finishCategoryTransition();
                pendingUpdateRunnable = null;
                return;
            }
            
            if (adapterSeries != null && getActivity() != null) {
                // ✅ Aplicar atualização na main thread apenas se todas as validações passarem
                List<ContentItem> safeList = new ArrayList<>(finalCurrentList);
                adapterSeries.updateList(safeList);
                
                // ✅ Restaurar foco após atualização com validação, usando ITEM ID
                if (finalSavedItemKey != null && safeList.size() > 0) {
                    scheduleSeriesFocusRestore("adapter_update", finalSavedItemKey, finalSavedPosition, true);
                } else if (shouldRestoreFocus && safeList.size() > 0) {
                    scheduleSeriesFocusRestore("adapter_restore", lastFocusedStableKey, lastFocusedPosition, true);
                }
            }
            // Runs on every path so the loading overlay is always released after the update.
            finishCategoryTransition();
            pendingUpdateRunnable = null;
        };
        
        // Posta o runnable de forma segura
        if (recyclerViewSeries != null) {
            recyclerViewSeries.post(pendingUpdateRunnable);
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(pendingUpdateRunnable);
        }
    }

    // ========================================
    // CARREGAMENTO DE DADOS
    // ========================================

    private void loadMoreSeries() {
        // Quick check outside the lock to avoid lock contention while scrolling; checkAndLoadMore
        // checks again under the lock.
        if (isLoadingMore || categoriaSelecionada == null || "Favoritos".equals(categoriaSelecionada)) return;
        loadMoreSeriesForCategory(categoriaSelecionada);
    }

    public void loadSeries() {
        if (getContext() != null) {
            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
            if (dataManager != null) {
                warmSeriesCategoryIdMap(dataManager.getXtreamService());
            }
        }
        
        // ✅ LOADING STATE: Se dados já foram carregados, apenas restaurar estado
        if (dataLoaded && !seriesPorCategoria.isEmpty() && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
            Log.d("SeriesFragment", "✅ Dados já carregados - restaurando estado sem recarregar");
            showLoading(false);
            // Restaurar categoria selecionada e séries exibidas
            if (categoriaSelecionada != null && !categoriaSelecionada.isEmpty()) {
                // Posted so the grid is laid out before the category's series are rebound.
                recyclerViewSeries.post(() -> mostrarSeriesDaCategoria(categoriaSelecionada));
            }
            return; // Não recarregar dados já em memória
        }
        
        // Mostrar loading apenas se for primeira vez (não tem dados carregados)
        showLoading(true);
        MigrationFlags.log("NO_LEGACY_FALLBACK screen=Series");
        loadSeriesFromCache();
    }

}
