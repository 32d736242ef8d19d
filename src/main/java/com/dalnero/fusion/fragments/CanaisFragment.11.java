package com.dalnero.fusion.fragments;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.SearchDebouncer;
import com.dalnero.fusion.utils.XtreamDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragmento de canais com categorias, favoritos e pesquisa.
 */
public class CanaisFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewCategorias;
    private ChannelAdapter adapterCategorias;
    private ChannelAdapter adapterCanais;
    private TextView tvQualityUHD, tvQualityFHD, tvQualityHD, tvQualitySD;

    private final Map<String, List<ContentItem>> canaisPorCategoria = new ConcurrentHashMap<>();
    private final List<ContentItem> todosCanais = new ArrayList<>();
    private final List<ContentItem> recentesCanais = new ArrayList<>();

    private String categoriaSelecionada;
    private boolean dataLoaded = false;
    private EditText etSearchCanais; // Campo de pesquisa
    private boolean todosCanaisCacheado = false;
    private List<ContentItem> cachedTodosCanaisFiltrados = null; // Cache para evitar reconstrução
    private List<ContentItem> cachedTodosCanaisFonteRef = null;
    private int cachedTodosCanaisFonteSize = -1;

    // Lista principal exibida
    private final List<ContentItem> displayedChannels = new ArrayList<>();

    private ContentItem currentPlaying;

    private String queryBusca = "";
    private SearchDebouncer searchDebouncer;

    // Flag para evitar múltiplas cargas paralelas
    private volatile boolean isLoadingMore = false;

    // Lista de canais da categoria atual
    private List<ContentItem> currentCategoryChannels = new ArrayList<>();

    // Flag para carregamento de página em andamento
    private boolean isLoadingChannelPage = false;

    private volatile boolean isHydratingChannels = false;

    /**
     * Atualiza a visibilidade dos botões de qualidade (UHD, FHD, HD, SD) com base no canal atual.
     * Check if current channel has variants in each quality and show/hide buttons.
     */
    private void updateQualityButtonsVisibility() {
        // With nothing playing, no channels, or an empty base name, the buttons keep their
        // previous visibility and are not hidden.
        if (currentPlaying == null) return;
        List<ContentItem> channels = getCurrentCategoryChannels();
        if (channels.isEmpty()) return;

        // Variants are found by normalized base title within the current category only. Quality
        // levels 4, 3, 2 and 1 map to the UHD, FHD, HD and SD buttons. Any other level shows no
        // button.
        String currentBaseName = normalizeBaseChannelName(currentPlaying.getTitle());
        if (currentBaseName.isEmpty()) return;

        boolean hasUhd = false;
        boolean hasFhd = false;
        boolean hasHd = false;
        boolean hasSd = false;

        // Search in current category list for variants of the same base name
        for (ContentItem ch : channels) {
            if (ch == null || ch.getTitle() == null) continue;
            String base = normalizeBaseChannelName(ch.getTitle());
            if (!currentBaseName.equals(base)) continue;

            int qLevel = detectQualityFromTitle(ch.getTitle());
            if (qLevel == 4) hasUhd = true;
            else if (qLevel == 3) hasFhd = true;
            else if (qLevel == 2) hasHd = true;
            else if (qLevel == 1) hasSd = true;
        }

        if (tvQualityUHD != null) tvQualityUHD.setVisibility(hasUhd ? View.VISIBLE : View.GONE);
        if (tvQualityFHD != null) tvQualityFHD.setVisibility(hasFhd ? View.VISIBLE : View.GONE);
        if (tvQualityHD != null) tvQualityHD.setVisibility(hasHd ? View.VISIBLE : View.GONE);
        if (tvQualitySD != null) tvQualitySD.setVisibility(hasSd ? View.VISIBLE : View.GONE);
    }

    private void setupPesquisa() {
        View v = getView();
        if (v == null) return;

        etSearchCanais = v.findViewById(R.id.et_search_canais);
        if (etSearchCanais == null) return;

        searchDebouncer = new SearchDebouncer(300L);

        etSearchCanais.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().trim();
                queryBusca = query;

                // Focus is taken back right away and again after the debounce, because list
                // updates during search can move D-pad focus away from the field.
                if (etSearchCanais != null && !etSearchCanais.hasFocus()) {
                    etSearchCanais.requestFocus();
                }
                // Typing any query forces the All Channels selection, so search always runs over
                // the whole catalog, not only the current category.
                if (!query.isEmpty() && !isAllChannelsCategory(categoriaSelecionada)) {
                    categoriaSelecionada = getAllChannelsSelectedCategory();
                    if (adapterCategorias != null) {
                        adapterCategorias.setSelectedCategory(getAllChannelsSelectedCategory());
                    }
                }

                searchDebouncer.debounce(() -> {
                    if (etSearchCanais != null && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> {
                            if (etSearchCanais != null && !etSearchCanais.hasFocus()) {
                                etSearchCanais.requestFocus();
                            }
                        });
                    }
                    // The query captured at keystroke time is passed on. With a 300 ms debounce,
                    // only the last of a fast burst of keystrokes is expected to filter.
                    filtrarCanais(query);
                });
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // On key down, D-pad down goes to the category list and D-pad right goes to the first
        // channel. Both are consumed, and other keys keep their default handling.
        etSearchCanais.setOnKeyListener((v2, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (recyclerViewCategorias != null) {
                        recyclerViewCategorias.requestFocus();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusFirstVisibleChannel();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Mostra os canais favoritos na lista central.
     */
    private void mostrarFavoritos() {
        categoriaSelecionada = "Favoritos";
        updateChannelsPanelTitle(categoriaSelecionada);
        adapterCategorias.setSelectedCategory(categoriaSelecionada);

        // Se já temos dados, mostrar favoritos imediatamente (sem loading)
        if (dataLoaded && todosCanais != null && !todosCanais.isEmpty()) {
            FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
            List<ContentItem> favoritos = favoritesManager.getFavoritesByType(todosCanais, "channel");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    adapterCanais.updateList(favoritos);
                    scheduleFocusFirstChannel();
                });
            }
        } else {
            // Se não temos dados ainda, mostrar loading e aguardar
            showLoading(true);
        }
    }

    /** Ordena as categorias pela ordem da API; categorias prioritárias vão para o topo. */
    private List<ContentItem> orderCategoriesByApiOrder(
            List<ContentItem> normalCategories,
            List<ContentItem> adultCategories,
            List<String> categoryOrder) {

        // Without an API order, both groups are sorted case-insensitively by title. Adult
        // categories always follow normal ones before the priority pass.
        if (categoryOrder == null || categoryOrder.isEmpty()) {
            Collections.sort(normalCategories, (a, b) -> {
                String titleA = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                String titleB = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                return titleA.compareTo(titleB);
            });
            Collections.sort(adultCategories, (a, b) -> {
                String titleA = a.getTitle() != null ? a.getTitle().toLowerCase() : "";
                String titleB = b.getTitle() != null ? b.getTitle().toLowerCase() : "";
                return titleA.compareTo(titleB);
            });
            List<ContentItem> fallbackOrdered = new ArrayList<>();
            fallbackOrdered.addAll(normalCategories);
            fallbackOrdered.addAll(adultCategories);
            // Priority-first reorder
            List<ContentItem> pTop = new ArrayList<>();
            List<ContentItem> pRest = new ArrayList<>();
            for (ContentItem ci : fallbackOrdered) {
                if (ci != null && XtreamDataManager.isPriorityCategory(ci.getTitle())) {
                    pTop.add(ci);
                } else {
                    pRest.add(ci);
                }
            }
            pTop.addAll(pRest);
            return pTop;
        }

        Map<String, ContentItem> normalByTitle = new HashMap<>();
        for (ContentItem item : normalCategories) {
            // Titles map one item each, so two categories with the same title (or two null titles,
            // both keyed "") leave only the last one.
            normalByTitle.put(item.getTitle() != null ? item.getTitle() : "", item);
        }
        Map<String, ContentItem> adultByTitle = new HashMap<>();
        for (ContentItem item : adultCategories) {
            adultByTitle.put(item.getTitle() != null ? item.getTitle() : "", item);
        }

        List<ContentItem> orderedNormal = new ArrayList<>();
        // The API order is matched by exact title. An entry is removed on match, so a duplicate
        // name in categoryOrder places its category only once. Adult titles named in the API order
        // join the ordered block at that position.
        for (String categoryName : categoryOrder) {
            ContentItem item = normalByTitle.remove(categoryName);
            if (item != null) {
                orderedNormal.add(item);
            } else {
                item = adultByTitle.remove(categoryName);
                if (item != null) {
                    orderedNormal.add(item);
                }
            }
        }

        // Categories the API did not list keep the same normal-then-adult split and are sorted
        // alphabetically after the ordered ones.
        List<ContentItem> remainingNormal = new ArrayList<>(normalByTitle.values());
        List<ContentItem> remainingAdult = new ArrayList<>(adultByTitle.values());
        Collections.sort(remainingNormal, (a, b) -> {
            String titleA = a.getTitle() != null ? a.getTitle() : "";
            String titleB = b.getTitle() != null ? b.getTitle() : "";
            return titleA.compareToIgnoreCase(titleB);
        });
        Collections.sort(remainingAdult, (a, b) -> {
            String titleA = a.getTitle() != null ? a.getTitle() : "";
            String titleB = b.getTitle() != null ? b.getTitle() : "";
            return titleA.compareToIgnoreCase(titleB);
        });
        orderedNormal.addAll(remainingNormal);
        orderedNormal.addAll(remainingAdult);
        // Priority categories first, remaining preserved
        List<ContentItem> pTop = new ArrayList<>();
        List<ContentItem> pRest = new ArrayList<>();
        for (ContentItem ci : orderedNormal) {
            if (ci != null && XtreamDataManager.isPriorityCategory(ci.getTitle())) {
                pTop.add(ci);
            } else {
                pRest.add(ci);
            }
        }
        pTop.addAll(pRest);
        return pTop;
    }

    private void refreshCategoriasAfterFavoritesChange() {
        if (adapterCategorias == null || canaisPorCategoria.isEmpty() || getActivity() == null) {
            return;
        }

        FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
        List<ContentItem> favoritos = favoritesManager.getFavoritesByType(todosCanais, "channel");

        List<ContentItem> categoriasComCount = new ArrayList<>();
        List<ContentItem> categoriasNormais = new ArrayList<>();
        List<ContentItem> categoriasAdultas = new ArrayList<>();

        for (Map.Entry<String, List<ContentItem>> entry : canaisPorCategoria.entrySet()) {
            String categoryName = entry.getKey();
            if (isFixedChannelsCategory(categoryName) || isLegacyAllChannelsCategoryLabel(categoryName)) {
                continue;
            }

            ContentItem category = new ContentItem();
            category.setTitle(categoryName);
            category.setType("category");
            // The channel count is carried in the description field for the category row to
            // display.
            category.setDescription(String.valueOf(entry.getValue().size()));
            if (isAdultCategory(categoryName)) {
                categoriasAdultas.add(category);
            } else {
                categoriasNormais.add(category);
            }
        }

        // Obter ordem das APIs
        List<String> apiCategoryOrder = null;
        if (getContext() != null) {
            XtreamDataManager dataManager = XtreamDataManager.getInstance(getContext());
            if (dataManager != null) {
                apiCategoryOrder = dataManager.getLiveCategoryOrder();
            }
        }

        List<ContentItem> categoriasOrdenadas = orderCategoriesByApiOrder(
                categoriasNormais, categoriasAdultas, apiCategoryOrder);

        for (ContentItem category : categoriasOrdenadas) {
            if (category == null || category.getTitle() == null) {
                continue;
            }
            List<ContentItem> lista = canaisPorCategoria.get(category.getTitle());
            if (lista != null) {
                lista.size();
            }
        }

        ContentItem recentesCategoria = new ContentItem();
        recentesCategoria.setTitle("Recentes");
        recentesCategoria.setType("category");
        recentesCategoria.setDescription(String.valueOf(recentesCanais.size()));
        recentesCategoria.setCategoryRowIconRes(R.drawable.ic_recent_outline);
        categoriasComCount.add(recentesCategoria);

        categoriasComCount.addAll(categoriasOrdenadas);

        getActivity().runOnUiThread(() -> {
            adapterCategorias.updateList(dedupeCategoriesByTitle(categoriasComCount));

            // If Favoritos was selected and the last favorite was removed, the selection falls
            // back to All Channels so the panel is not left empty.
            if ("Favoritos".equals(categoriaSelecionada) && favoritos.isEmpty()) {
                categoriaSelecionada = getAllChannelsSelectedCategory();
                adapterCategorias.setSelectedCategory(categoriaSelecionada);
                mostrarTodosCanais();
            } else if (categoriaSelecionada != null) {
                adapterCategorias.setSelectedCategory(categoriaSelecionada);
            }
        });
    }

    /**
     * Mostra todos os canais na lista da direita.
     */
    private void mostrarTodosCanais() {
        // Returns early only when All Channels is already shown with rows and no page load is
        // running. This avoids resetting scroll and focus when the same category is chosen again.
        if (isAllChannelsCategory(categoriaSelecionada) && !displayedChannels.isEmpty() && !isLoadingMore
                && adapterCanais != null && adapterCanais.getItemCount() > 0) {
            return;
        }
        categoriaSelecionada = getAllChannelsSelectedCategory();
        updateChannelsPanelTitle(categoriaSelecionada);
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }
        refreshAllChannelsBucketFromCategories();
        List<ContentItem> allChannels = canaisPorCategoria.get("Todos Canais");
        if (allChannels != null && !allChannels.isEmpty()) {
            displayedChannels.clear();
            loadMoreChannelsForCategory(allChannels);
        } else {
            // Mantém a lista atual enquanto ainda há carregamento em andamento
            if (!displayedChannels.isEmpty() && (isHydratingChannels || isLoadingMore || isLoadingChannelPage)) {
                return;
            }
            displayedChannels.clear();
            adapterCanais.updateList(new ArrayList<>());
        }
    }

    /**
     * Mostra os canais recentes na lista da direita.
     */
    private void mostrarRecentesCanais() {
        categoriaSelecionada = getRecentChannelsSelectedCategory();
        updateChannelsPanelTitle(categoriaSelecionada);
        if (adapterCategorias != null) {
            adapterCategorias.setSelectedCategory(categoriaSelecionada);
        }
        updateRecentChannelsFromCurrentCatalog(todosCanais);
        List<ContentItem> recentes = canaisPorCategoria.get("Recentes");
        if (recentes == null) {
            recentes = new ArrayList<>();
        }
        displayedChannels.clear();
        loadMoreChannelsForCategory(recentes);
    }

    private void refreshAllChannelsBucketFromCategories() {
        List<ContentItem> mergedAll = new ArrayList<>();
        Set<String> seenKeys = new HashSet<>();

        for (ContentItem channel : new ArrayList<>(todosCanais)) {
            appendChannelToAllAggregate(mergedAll, seenKeys, channel);
        }

        // Fixed and legacy "all" buckets are skipped so the aggregate never re-ingests itself or
        // Recentes/Favoritos.
        for (Map.Entry<String, List<ContentItem>> entry : new ArrayList<>(canaisPorCategoria.entrySet())) {
            String categoryName = entry.getKey();
            if (categoryName == null
                    || isFixedChannelsCategory(categoryName)
                    || isLegacyAllChannelsCategoryLabel(categoryName)) {
                continue;
            }
            List<ContentItem> categoryChannels = entry.getValue();
            if (categoryChannels == null || categoryChannels.isEmpty()) {
                continue;
            }
            for (ContentItem channel : new ArrayList<>(categoryChannels)) {
                appendChannelToAllAggregate(mergedAll, seenKeys, channel);
            }
        }

        todosCanais.clear();
        todosCanais.addAll(mergedAll);
        canaisPorCategoria.put("Todos Canais", todosCanais);
        updateRecentChannelsFromCurrentCatalog(todosCanais);
        // Recentes is rebuilt from the freshly merged catalog and re-registered under its fixed
        // key, so mostrarRecentesCanais and the category counts see the same list object that was
        // just updated.
        canaisPorCategoria.put("Recentes", recentesCanais);
        todosCanaisCacheado = !todosCanais.isEmpty();
        cachedTodosCanaisFiltrados = todosCanais;
        cachedTodosCanaisFonteRef = todosCanais;
        // The cache is keyed on list identity plus size. A later in-place edit that keeps the size
        // (e.g. replacing one channel) will not invalidate it; only a size change or a different
        // list reference does.
        cachedTodosCanaisFonteSize = todosCanais.size();
    }

    private void appendChannelToAllAggregate(List<ContentItem> target, Set<String> seenKeys, ContentItem channel) {
        if (channel == null || isAdultContent(channel)) {
            return;
        }
        // Set.add returns false for a key already seen, so only the first channel per dedupe key
        // is kept and the original order is preserved.
        if (seenKeys.add(buildAllChannelsDedupeKey(channel))) {
            target.add(channel);
        }
    }

    /**
     * Keys are tried from most to least specific: stable identity, then id, then url, then title
     * plus group. Prefixes keep an id and a url with equal text from colliding. Example: id " 42 "
     * becomes "id:42".
     */
    private String buildAllChannelsDedupeKey(ContentItem channel) {
        if (channel == null) {
            return "null";
        }
        String identity = getChannelStableIdentity(channel);
        if (identity != null && !identity.trim().isEmpty()) {
            return identity.trim();
        }
        String channelId = channel.getId();
        if (channelId != null && !channelId.trim().isEmpty()) {
            return "id:" + channelId.trim();
        }
        String channelUrl = channel.getUrl();
        if (channelUrl != null && !channelUrl.trim().isEmpty()) {
            return "url:" + channelUrl.trim();
        }
        String title = channel.getTitle() != null ? channel.getTitle().trim() : "";
        String group = channel.getGroup() != null ? channel.getGroup().trim() : "";
        // Two untitled, ungrouped channels both get "fallback:|" and collapse into one entry.
        return "fallback:" + title + "|" + group;
    }

    /**
     * Reutiliza a lista filtrada (sem conteúdo adulto) enquanto a fonte for a mesma
     * e o tamanho não mudar.
     */
    private List<ContentItem> getTodosCanaisFiltradosCached(List<ContentItem> fonte) {
        // A null or empty source resets the cache to a new empty list. It records size 0 even when
        // fonte is null, so a later null source still rebuilds instead of matching.
        if (fonte == null || fonte.isEmpty()) {
            cachedTodosCanaisFiltrados = new ArrayList<>();
            cachedTodosCanaisFonteRef = fonte;
            cachedTodosCanaisFonteSize = 0;
            return cachedTodosCanaisFiltrados;
        }
        int sz = fonte.size();
        // A hit needs the same list reference and the same size. Equal contents in a different
        // list object always rebuild.
        if (cachedTodosCanaisFiltrados != null
                && cachedTodosCanaisFonteRef == fonte
                && cachedTodosCanaisFonteSize == sz) {
            return cachedTodosCanaisFiltrados;
        }
        List<ContentItem> o = new ArrayList<>(sz);
        for (ContentItem c : fonte) {
            if (!isAdultContent(c)) {
                o.add(c);
            }
        }
        cachedTodosCanaisFiltrados = o;
        cachedTodosCanaisFonteRef = fonte;
        cachedTodosCanaisFonteSize = sz;
        return cachedTodosCanaisFiltrados;
    }

}
