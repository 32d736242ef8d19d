package com.dalnero.fusion.fragments;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.adapters.ContentWithTitleAdapter;
import com.dalnero.fusion.adapters.TopCategoryAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.ui.ParentalControlDialog;
import com.dalnero.fusion.utils.ReflectionCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache class below is static and outlives this fragment, so anything it holds stays shared
 * across instances until cleared.
 */
public class FilmesFragment extends Fragment implements FocusableFragment {

    // Otimizações: cache de informações de dispositivo
    private ReflectionCache reflectionCache;

    // Cache estático de dados para sobreviver à destruição do Fragment
    private static class FragmentDataCache {
        private static Map<String, List<ContentItem>> cachedFilmesPorCategoria = null;
        private static List<ContentItem> cachedTodosFilmes = null;
        private static boolean cachedDataLoaded = false;
        private static String cachedCategoriaSelecionada = null;
        private static int cachedCurrentPage = 0;
        private static int cachedScrollPosition = -1;
        // ✅ CACHE MULTI-CONTA: chave da conta/servidor em que estes dados foram carregados.
        private static String cachedAccountKey = null;

        /**
         * Captures the fragment state into static fields; empty collections are stored as null so
         * that hasData() stays false for them.
         */
        static synchronized void save(FilmesFragment fragment) {
            cachedCategoriaSelecionada = fragment.categoriaSelecionada;
            cachedCurrentPage = fragment.currentPage;

            // O mapa é copiado; a lista de todos os filmes é guardada por referência
            cachedFilmesPorCategoria =
                    (fragment.filmesPorCategoria != null && !fragment.filmesPorCategoria.isEmpty())
                            ? new HashMap<>(fragment.filmesPorCategoria) // Cópia nova para evitar perda
                            : null;

            cachedTodosFilmes =
                    (fragment.todosFilmes != null && !fragment.todosFilmes.isEmpty())
                            ? fragment.todosFilmes // Referência direta (lista já existe)
                            : null;

            // Nunca marcar como carregado se os dados estão vazios
            cachedDataLoaded =
                    (cachedFilmesPorCategoria != null && !cachedFilmesPorCategoria.isEmpty())
                            && (cachedTodosFilmes != null && !cachedTodosFilmes.isEmpty());

            // Salvar posição do scroll
            if (fragment.recyclerViewFilmes != null && fragment.layoutManagerFilmes != null) {
                // Returns -1 when nothing is visible, the same value clear() uses for "no
                // position".
                cachedScrollPosition = fragment.layoutManagerFilmes.findFirstVisibleItemPosition();
            }

            // ✅ CACHE MULTI-CONTA: guarda a chave da conta/servidor atual
            Context ctx = fragment.getContext();
            if (ctx != null) {
                // Without a context the previous key is kept, so the saved data can end up paired
                // with an older account key.
                cachedAccountKey = fragment.resolveCacheAccountKey(ctx.getApplicationContext());
            }
        }

        /**
         * Must run with filmesPorCategoria non-null; the account check runs first so that no data
         * from another account reaches the fragment.
         */
        static synchronized void restore(FilmesFragment fragment) {
            // ✅ CACHE MULTI-CONTA: valida conta/servidor ANTES de restaurar qualquer item
            Context ctx = fragment.getContext();
            String currentKey =
                    (ctx != null) ? fragment.resolveCacheAccountKey(ctx.getApplicationContext()) : null;
            // A saved key that differs from the current one drops the whole cache; if either key
            // is null this check is skipped and the legacy-key branch below decides.
            if (cachedAccountKey != null && currentKey != null && !cachedAccountKey.equals(currentKey)) {
                Log.d("FilmesFragment", "FragmentDataCache: restore ignorado (conta/servidor diferente)");
                clear();
            } else if (hasData() && cachedAccountKey == null
                    && currentKey != null && !currentKey.isEmpty()) {
                // hasData() vê um cache LEGADO sem chave de conta. Como não há como provar
                // de qual conta ele veio, não reutilizamos: invalidamos.
                Log.d("FilmesFragment", "FragmentDataCache: cache legado sem chave \u2014 invalidando");
                // Data with no account key could belong to any account, so it is discarded
                // whenever the current key is known and non-empty.
                clear();
            }

            // Limpar dados ANTES de restaurar para evitar herança de catálogo
            fragment.filmesPorCategoria.clear();
            // The target map and render counters are emptied before copying, so a restore from an
            // empty or just-cleared cache leaves the fragment with no catalog rather than the
            // previous one.
            fragment.resetCatalogRenderState();

            // Restaurar filmesPorCategoria (somente se a chave já passou na validação acima)
            if (cachedFilmesPorCategoria != null && !cachedFilmesPorCategoria.isEmpty()) {
                // putAll copies entries into the fragment's own map; the lists inside are the same
                // instances held by the cache.
                fragment.filmesPorCategoria.putAll(cachedFilmesPorCategoria);
            }

            // Restaurar todosFilmes
            // Se cache for null, inicializar como lista vazia (não herdar do fragment anterior)
            fragment.todosFilmes = (cachedTodosFilmes != null) ? cachedTodosFilmes : new ArrayList<>();

            // Verificar se dados realmente existem antes de marcar como carregado
            fragment.dataLoaded =
                    cachedDataLoaded
                            && fragment.filmesPorCategoria != null
                            && !fragment.filmesPorCategoria.isEmpty()
                            && fragment.todosFilmes != null
                            && !fragment.todosFilmes.isEmpty();

            // Marcar todosFilmes como cacheado se não estiver vazio
            fragment.todosFilmesCacheado = (fragment.todosFilmes != null && !fragment.todosFilmes.isEmpty());

            // Restaurar outros estados
            fragment.categoriaSelecionada = cachedCategoriaSelecionada;
            // After clear() these fall back to null and 0, so a rejected cache also resets the
            // selected category and page.
            fragment.currentPage = cachedCurrentPage;
        }

        /** Limpa o cache estático, incluindo a chave da conta cacheada. */
        static synchronized void clear() {
            cachedFilmesPorCategoria = null;
            cachedTodosFilmes = null;
            cachedDataLoaded = false;
            cachedCategoriaSelecionada = null;
            cachedCurrentPage = 0;
            cachedScrollPosition = -1;
            // ✅ CACHE MULTI-CONTA: libera a identidade da conta cacheada
            cachedAccountKey = null;
            Log.d("FilmesFragment", "\u2705 Cache est\u00e1tico limpo");
        }

        /** Verifica se há dados cacheados válidos */
        static synchronized boolean hasData() {
            // True only when the flag and both collections are non-empty, matching the condition
            // used in save().
            return cachedDataLoaded
                    && cachedFilmesPorCategoria != null
                    && !cachedFilmesPorCategoria.isEmpty()
                    && cachedTodosFilmes != null
                    && !cachedTodosFilmes.isEmpty();
        }

        /** Retorna a posição de scroll salva */
        static synchronized int getScrollPosition() {
            return cachedScrollPosition;
        }
    }

    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewFilmes;
    private TopCategoryAdapter adapterCategorias;
    private ContentWithTitleAdapter adapterFilmes;

    // Dados cacheados localmente por categoria (para otimizar performance)
    private Map<String, List<ContentItem>> filmesPorCategoria =
            new ConcurrentHashMap<>();
    private List<ContentItem> todosFilmes = new ArrayList<>(); // Todos os filmes (sem filtro)
    private boolean todosFilmesCacheado =
            false; // Flag para verificar se todosFilmes está atualizado

    // Estado
    private String categoriaSelecionada = null;
    private GridLayoutManager layoutManagerFilmes;

    // Paginação: controla quantos filmes estão sendo exibidos
    private int currentPage = 0;
    private List<ContentItem> displayedMovies = new ArrayList<>();

    private boolean dataLoaded = false;

    // Estado de renderização do catálogo
    private long firstCategoryRowsPaintWaitMs = 0L;
    private int lastRenderedCategoryRowCount = -1;

    // ============ RESTORE CENTRALIZADO DE FOCO ============
    private long focusGeneration = 0L;
    private long pendingFocusRestoreGeneration = 0L;
    private String pendingFocusRestoreReason = null;
    private String pendingFocusRestoreStableKey = null;
    private int pendingFocusRestoreApproxPosition = -1;

    private Runnable pendingFocusRestoreRunnable = null;
    private ViewTreeObserver.OnGlobalLayoutListener pendingFocusRestoreLayoutListener = null;

    // ============ ESTADO DE CATEGORIAS ============
    private enum CategoryUiState {
        READY, COLD, LOADING_CATEGORY, EMPTY_CONFIRMED, ERROR
    }

    // ============ SISTEMA UNIFICADO DE RESTAURAÇÃO DE FOCO ============

    /**
     * FUNÇÃO CENTRAL: Agenda tentativa de restauração de foco nos filmes.
     * Descarta tentativas de gerações antigas e desiste após a terceira tentativa.
     */
    private void queueMovieFocusRestoreAttempt(long generation, int attempt, boolean waitForLayout) {
        // Each scheduled runnable captures the generation it was created for; a newer request
        // changes focusGeneration and turns older runnables stale.
        final long safeGeneration = generation;

        // Attempts are numbered from 0, so at most three runs (0, 1, 2) happen before the pending
        // restore is cancelled.
        if (attempt > 2) {
            debugMovieFocusLog("FOCUS_RESTORE_FAILED", safeGeneration, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            cancelPendingMovieFocusRestore("attempts_exhausted");
            return;
        }

        // A stale request returns without cancelling, because the pending state now belongs to the
        // newer generation.
        if (!isMovieFocusRestoreGenerationValid(safeGeneration)) {
            debugMovieFocusLog("FOCUS_RESTORE_STALE", safeGeneration, safeMovieFocusReason(), attempt,
                    pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);
            return;
        }

        // Limpa hooks anteriores se existirem
        clearPendingMovieFocusHooks();

        // The field is cleared before running, so a nested reschedule during the attempt can
        // install its own runnable without it being wiped afterwards.
        pendingFocusRestoreRunnable = () -> {
            pendingFocusRestoreRunnable = null;
            runMovieFocusRestoreAttempt(safeGeneration, attempt);
        };

        debugMovieFocusLog("FOCUS_RESTORE_SCHEDULED", safeGeneration, safeMovieFocusReason(), attempt,
                pendingFocusRestoreStableKey, pendingFocusRestoreApproxPosition);

        if (waitForLayout && recyclerViewFilmes != null) {
            // Aguarda o próximo layout da grade antes de executar
            pendingFocusRestoreLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The view can be destroyed between registration and the callback; only the
                    // listener reference is dropped then.
                    if (recyclerViewFilmes == null) {
                        pendingFocusRestoreLayoutListener = null;
                        return;
                    }
                    final ViewTreeObserver observer = recyclerViewFilmes.getViewTreeObserver();
                    // removeOnGlobalLayoutListener throws on a dead observer, hence the isAlive
                    // check.
                    if (observer.isAlive()) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                    pendingFocusRestoreLayoutListener = null;

                    // Executa logo após o layout
                    if (pendingFocusRestoreRunnable != null) {
                        // Posted rather than run inline so the attempt happens after the layout
                        // pass has finished, not during it.
                        recyclerViewFilmes.post(pendingFocusRestoreRunnable);
                    }
                }
            };

            final ViewTreeObserver observer = recyclerViewFilmes.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(pendingFocusRestoreLayoutListener);
                // With the listener installed the post below is skipped; if the observer is not
                // alive, execution falls through to a plain post.
                return;
            }
        }

        // Fallback: executa no próximo ciclo da fila de mensagens
        if (recyclerViewFilmes != null) {
            // If neither view exists, nothing is posted and the runnable stays in the field until
            // hooks are cleared.
            recyclerViewFilmes.post(pendingFocusRestoreRunnable);
        } else if (getView() != null) {
            getView().post(pendingFocusRestoreRunnable);
        }
    }

    /**
     * All of these must hold before focus can land on a real child; any pending layout means
     * positions may still move.
     */
    private boolean isMovieRecyclerReadyForRestore() {
        return recyclerViewFilmes != null
                && layoutManagerFilmes != null
                && adapterFilmes != null
                && recyclerViewFilmes.isAttachedToWindow()
                && recyclerViewFilmes.isShown()
                && recyclerViewFilmes.isLaidOut()
                && !recyclerViewFilmes.isLayoutRequested()
                && adapterFilmes.getItemCount() > 0;
    }

    /**
     * Priority: position found by stable key, then the approximate position when within range,
     * then 0. Returns -1 only when the adapter is missing or empty.
     */
    private int resolveMovieFocusRestorePosition() {
        if (adapterFilmes == null) {
            return -1;
        }

        final int itemCount = adapterFilmes.getItemCount();
        if (itemCount <= 0) {
            return -1;
        }

        if (pendingFocusRestoreStableKey != null && !pendingFocusRestoreStableKey.isEmpty()) {
            int resolvedByKey = findMoviePositionByStableKey(pendingFocusRestoreStableKey);
            if (resolvedByKey != -1) {
                return resolvedByKey;
            }
        }

        if (pendingFocusRestoreApproxPosition >= 0 && pendingFocusRestoreApproxPosition < itemCount) {
            return pendingFocusRestoreApproxPosition;
        }

        return 0;
    }

    private int findMoviePositionByStableKey(String stableKey) {
        if (stableKey == null || stableKey.isEmpty()) {
            return -1;
        }

        // Searches displayedMovies, so the result is only meaningful while that list matches the
        // adapter order.
        for (int i = 0; i < displayedMovies.size(); i++) {
            ContentItem item = displayedMovies.get(i);
            if (item == null) {
                continue;
            }
            String currentKey = buildStableItemKey(item);
            if (stableKey.equals(currentKey)) {
                return i;
            }
        }

        return -1;
    }

    private void ensureMovieRestorePositionVisible(int position) {
        if (recyclerViewFilmes == null || layoutManagerFilmes == null) {
            return;
        }

        int first = layoutManagerFilmes.findFirstVisibleItemPosition();
        int last = layoutManagerFilmes.findLastVisibleItemPosition();
        // findFirst/LastVisible return -1 when nothing is laid out; any position >= 0 is then
        // above last and triggers a scroll.
        if (position < first || position > last) {
            recyclerViewFilmes.scrollToPosition(position);
        }
    }

    private View findMovieRestoreTargetView(int position) {
        if (layoutManagerFilmes != null) {
            // The layout manager only knows attached children; the ViewHolder lookup is a second
            // try before giving up with null.
            View view = layoutManagerFilmes.findViewByPosition(position);
            if (view != null) {
                return view;
            }
        }

        if (recyclerViewFilmes != null) {
            RecyclerView.ViewHolder holder = recyclerViewFilmes.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                return holder.itemView;
            }
        }

        return null;
    }

    private boolean isMovieFocusRestoreGenerationValid(long expectedGeneration) {
        // Generation 0 is reserved for "no request", so it never counts as valid even if both
        // counters are still 0.
        return expectedGeneration != 0L
                && expectedGeneration == focusGeneration
                && expectedGeneration == pendingFocusRestoreGeneration;
    }

    private ContentItem resolveDisplayedMovieAt(int position) {
        if (position < 0 || position >= displayedMovies.size()) {
            return null;
        }

        return displayedMovies.get(position);
    }

    private boolean hasManagedFocusWithinFragment() {
        if (getView() == null) {
            return false;
        }

        View focused = getView().findFocus();
        if (focused == null) {
            return false;
        }

        // Only focus inside one of the two lists counts; focus on other views in the fragment
        // returns false.
        if (isViewInsideRecyclerView(focused, recyclerViewCategorias)) {
            return true;
        }

        return isViewInsideRecyclerView(focused, recyclerViewFilmes);
    }

    private boolean isViewInsideRecyclerView(View view, RecyclerView recyclerView) {
        if (view == null || recyclerView == null) {
            return false;
        }

        if (view == recyclerView) {
            return true;
        }

        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == recyclerView) {
                return true;
            }

            // The parent chain ends at a non-View root such as ViewRootImpl, which means the view
            // is not inside the list.
            if (!(parent instanceof View)) {
                return false;
            }

            parent = ((View) parent).getParent();
        }

        return false;
    }

    /**
     * Returns a category index clamped to [0, count-1], or -1 only when categories are not ready.
     * anchorPosition is accepted but not used.
     */
    private int resolveCategoryTargetFromAnchor(int anchorCenterY, int anchorPosition) {
        // Se as categorias não estão prontas, não decide nada
        if (recyclerViewCategorias == null
                || adapterCategorias == null
                || adapterCategorias.getItemCount() <= 0) {
            return -1;
        }

        int target = -1;

        if (recyclerViewCategorias.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewCategorias.getLayoutManager();
            int first = lm.findFirstVisibleItemPosition();
            int last = lm.findLastVisibleItemPosition();

            // 1) Procura a categoria visível cujo centro vertical esteja mais perto da âncora
            if (first != -1 && last != -1) {
                int bestDist = Integer.MAX_VALUE;
                int best = -1;

                for (int i = first; i <= last; i++) {
                    View child = lm.findViewByPosition(i);
                    if (child == null) continue;

                    int[] loc = new int[2];
                    child.getLocationOnScreen(loc);
                    // Screen coordinates are compared because the anchor comes from a different
                    // RecyclerView; e.g. top 300 and height 100 give center 350.
                    int centerY = loc[1] + child.getHeight() / 2;
                    int dist = Math.abs(centerY - anchorCenterY);
                    // Strict < keeps the first (topmost) category when two are at the same
                    // distance.
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = i;
                    }
                }
                target = best;
            }

            // Fallback: primeira visível
            if (target == -1) {
                // Can still be -1 if nothing is laid out, which leads to the adapter fallback.
                target = lm.findFirstVisibleItemPosition();
            }
        }

        // 2) Fallback adapter / categoria lógica
        if (target == -1) {
            int sel = adapterCategorias.getSelectedCategoryPosition();
            if (sel == -1 && categoriaSelecionada != null) {
                sel = findCategoryPosition(categoriaSelecionada);
            }
            target = sel;
        }

        // 3) Último fallback
        if (target == -1) {
            target = 0;
        }

        // Guards against a selected position left over from a longer category list.
        target = Math.max(0, target);
        target = Math.min(target, adapterCategorias.getItemCount() - 1);

        return target;
    }

    private void focusCategoryFromGridItemSafe(View gridChild, String reason) {

        if (gridChild == null) return;
        if (recyclerViewCategorias == null || adapterCategorias == null) return;
        if (adapterCategorias.getItemCount() <= 0) return;

        // Centro vertical do item da grade na tela
        int[] loc = new int[2];
        gridChild.getLocationOnScreen(loc);
        int gridCenterY = loc[1] + gridChild.getHeight() / 2;

        // Computed before the post so the position and coordinates reflect the grid as it was at
        // the time of the call.
        int anchorPosition = recyclerViewFilmes != null
                ? recyclerViewFilmes.getChildAdapterPosition(gridChild)
                : -1;

        recyclerViewCategorias.post(() -> {

            // The lambda runs later; the fragment may have been detached or hidden by then.
            if (!isAdded() || !isVisible() || !isResumed()) return;

            int targetCategory = resolveCategoryTargetFromAnchor(gridCenterY, anchorPosition);
            if (targetCategory == -1) return;

            // Atualiza seleção lógica
            String categoryId = adapterCategorias.getCategoryTitleAt(targetCategory);
            if (categoryId != null && !categoryId.isEmpty()) {
                adapterCategorias.setSelectedCategory(categoryId);
            }

            recyclerViewCategorias.scrollToPosition(targetCategory);
            // The last argument is passed through to requestFocusAtPosition; it is 4 here and 2 in
            // the selected-category path.
            requestFocusAtPosition(recyclerViewCategorias, targetCategory, 4);
        });
    }

    /** Foca a categoria atualmente selecionada. */
    private void focusSelectedCategorySafe(String reason) {

        if (recyclerViewCategorias == null
                || adapterCategorias == null
                || adapterCategorias.getItemCount() <= 0) {
            return;
        }

        recyclerViewCategorias.post(() -> {
            if (!isAdded() || !isVisible() || !isResumed()) return;

            int pos = adapterCategorias.getSelectedCategoryPosition();
            if (pos < 0 && categoriaSelecionada != null) {
                pos = findCategoryPosition(categoriaSelecionada);
            }

            if (pos < 0) return;

            // A selection beyond the current list is clamped to the last category instead of being
            // skipped.
            if (pos >= adapterCategorias.getItemCount()) {
                pos = adapterCategorias.getItemCount() - 1;
            }

            recyclerViewCategorias.scrollToPosition(pos);
            requestFocusAtPosition(recyclerViewCategorias, pos, 2);
        });
    }

    // ============ MÉTODOS AUXILIARES ============

    private boolean isLargeScreen() {
        if (reflectionCache != null) {
            // The cached helper takes precedence; the checks below run only when no cache object
            // is set.
            return reflectionCache.isLargeScreen(requireContext());
        }
        android.content.res.Configuration config = getResources().getConfiguration();
        // UI_MODE_TYPE_MASK selects the UI mode type (television, car, etc.), not the screen
        // layout size.
        int screenLayout = config.uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK;
        if (screenLayout == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        // Example: 1920 px at density 2.0 gives 960 dp, which counts as large.
        return widthDp >= 720;
    }

    /**
     * Verifica a senha parental antes de executar uma ação
     * @param onVerified Runnable a ser executado se a senha for validada
     */
    private void verificarSenhaParental(Runnable onVerified) {
        if (getContext() == null) return;

        ParentalControlDialog dialog =
                new ParentalControlDialog(
                        getContext(),
                        isValid -> {
                            // onVerified runs only on a valid password; a failed or cancelled
                            // check does nothing.
                            if (isValid && onVerified != null) {
                                onVerified.run();
                            }
                        });
        dialog.show();
    }

    /** Reseta estados de renderização que NÃO podem sobreviver entre navegações */
    private void resetCatalogRenderState() {
        // -1 means no rows have been rendered yet, so the next render is treated as the first one.
        lastRenderedCategoryRowCount = -1;
        firstCategoryRowsPaintWaitMs = 0L;
    }

    private void showPaginationLoading(boolean show) {

    }

    private String safeMovieFocusReason() {
        return pendingFocusRestoreReason != null ? pendingFocusRestoreReason : "none";
    }

    private void debugMovieFocusLog(String event, long generation, String reason, int attempt, String stableKey, int position) {
    }

    private void debugMovieTargetNotReady(long generation, int attempt, String reason, View target, int position) {
    }

    private void logMoviePagination(String event, String categoryId, int offset, int limit, int returned, int total, long elapsedMs, long generation) {
    }

}
