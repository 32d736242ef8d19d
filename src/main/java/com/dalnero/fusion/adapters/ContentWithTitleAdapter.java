/*
 * Shows a list of content cards, each with a poster, a title and a favorite marker, in a
 * RecyclerView. The list lives in an AsyncListDiffer, and every position lookup, stable ID, bind
 * and click reads the differ's current list. Binding picks a poster URL, loads it through Glide at
 * a decode size set by the layout, and applies a rounded clip. A favorites set is filled by a
 * background thread once per list or prefix and is read under its own lock while binding.
 * Listeners are wired once per holder for each owning adapter, and they read adapter fields when
 * an event fires. They handle D-pad moves between catalog rows, an adapter-wide click debounce and
 * selection state.
 */
package com.dalnero.fusion.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CatalogNavDebug;
import com.dalnero.fusion.utils.CatalogNetflixFocusHelper;
import com.dalnero.fusion.utils.FavoritesManager;
import com.dalnero.fusion.utils.TmdbImageGate;
import com.dalnero.fusion.utils.TouchFocusUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The layout resource also picks the mode: item_content_with_title is the poster grid, and
 * item_content_with_title_details is list mode, which gets no rounded clip.
 */
public class ContentWithTitleAdapter extends RecyclerView.Adapter<ContentWithTitleAdapter.ViewHolder> {

    /**
     * Used for inflation, Glide requests and resource lookups, and it is also handed to
     * FavoritesManager on the background loader thread.
     */
    private Context context;
    /**
     * An empty string means no prefix: buildFavoriteKey then passes null to FavoritesManager.
     */
    private String favoritePrefix = "";
    private int itemLayoutResId = R.layout.item_content_with_title;
    /**
     * Only consulted at bind, and only when catalog navigation has no menu target. It then clears
     * nextFocusLeft so the system picks the left neighbour.
     */
    private boolean disableAutoNextFocusLeft = false;
    /**
     * Focus target to the left of a card: it is set as nextFocusLeft at bind and is also used when
     * LEFT is pressed at the start of a row.
     */
    private int menuFocusLeftId = View.NO_ID;
    /** Navegação D-pad própria entre linhas do catálogo. */
    private boolean enableCatalogDpadNavigation = false;
    /**
     * Label passed to CatalogNavDebug for key and focus logs.
     */
    private String catalogNavScreen = "POSTER";
    /**
     * The outer list of catalog rows. Together with a row index of 0 or more, it turns on the
     * UP/DOWN jumps between rows in the key listener.
     */
    private RecyclerView verticalCatalogRv;
    /**
     * -1 means no row is set, so the row-jump branch is skipped.
     */
    private int catalogRowIndex = -1;
    /**
     * View ID that UP targets from row 0. NO_ID means UP on the first row is left to the later
     * fallbacks.
     */
    private int searchUpFocusId = View.NO_ID;
    /**
     * Holds the only list the adapter reads; submitList diffs off the main thread and then
     * dispatches the change notifications.
     */
    private final AsyncListDiffer<ContentItem> differ;
    // ID do item atualmente selecionado (baseado na continuidade do item)
    private String selectedItemId;
    
    // Último tamanho de decode usado nos pôsteres do grid
    private int lastPosterDecodeWidthPx = -1;
    /**
     * -1 until the first cache. onDisplayMetricsChanged compares fresh dimensions against these to
     * decide whether a full rebind is needed.
     */
    private int lastPosterDecodeHeightPx = -1;

    // Tamanho do poster usado no decode (RGB_565). Regra de qualidade: evitar downscale agressivo para não "serrilhar".
    private final int targetWidthPx;
    /**
     * Only used by non-grid layouts; grid binds resolve the card dimensions again on each bind.
     */
    private final int targetHeightPx;
    
    /**
     * Fired from a touch click or from the Enter/Center key, each time only after the debounce
     * check passes.
     */
    public interface OnItemClickListener {
        void onItemClick(ContentItem item);
    }

    // Interface para long press (menu avançado)
    public interface OnItemLongClickListener {
        void onItemLongClick(ContentItem item);
    }
    /**
     * Called only on focus gain, always with true; focus loss is not reported.
     */
    public interface OnItemFocusChangeListener {
        void onItemFocusChange(ContentItem item, boolean hasFocus);
    }

    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    private OnItemFocusChangeListener focusChangeListener;
    // Flag para permitir URLs TMDB
    private boolean allowTmdb = false;
    // Debounce local para evitar cliques duplos no adapter.
    private static final long CLICK_DEBOUNCE_MS = 450;
    /**
     * One timestamp shared by all holders, so a click on one card also blocks a click on any other
     * card for the debounce window.
     */
    private long lastClickHandledAtMs = 0L;

    // ✅ CACHE DE FAVORITOS para evitar consultas ao FavoritesManager a cada bind
    private final Set<String> favoritesCache = new HashSet<>();
    /**
     * Set to true when a load starts, not when it ends, so a burst of binds starts a single loader
     * thread. updateList and setFavoritePrefix reset it.
     */
    private boolean favoritesCacheLoaded = false;
    // Bumped under the cache's lock each time the cache is cleared; a load started earlier drops its keys.
    private int favoritesCacheGeneration = 0;

    /**
     * Same as the three-argument form with allowTmdb off.
     */
    public ContentWithTitleAdapter(List<ContentItem> items, Context context) {
        this(items, context, false);
    }

    /**
     * Uses the poster-grid layout, so decode size comes from the card dimensions.
     */
    public ContentWithTitleAdapter(List<ContentItem> items, Context context, boolean allowTmdb) {
        this(items, context, allowTmdb, R.layout.item_content_with_title);
    }

    public ContentWithTitleAdapter(List<ContentItem> items, Context context, boolean allowTmdb, int layoutResId) {
        this.context = context;
        this.allowTmdb = allowTmdb;
        this.itemLayoutResId = layoutResId;
        // Stable IDs come from getItemId, which hashes type and ID, so equal keys keep their views
        // across updates.
        setHasStableIds(true);
        
        // Tamanho de decode: catálogo vertical usa o tamanho do card; outros layouts usam tamanho fixo.
        if (layoutResId == R.layout.item_content_with_title) {
            // The grid decodes at the card's own pixel size, taken from card_movie_width and
            // card_movie_height.
            this.targetWidthPx = resolvePosterTargetWidthPx();
            this.targetHeightPx = resolvePosterTargetHeightPx();
            // Seeds the baseline that onDisplayMetricsChanged compares against.
            cachePosterDecodeSize();
        } else {
            // Fixed dp size scaled by density: at density 2.0 this gives 264 x 396 px.
            float density = context.getResources().getDisplayMetrics().density;
            this.targetWidthPx = (int) (132f * density);
            this.targetHeightPx = (int) (density * 198f);
        }
        // Rules for how the differ matches old and new entries and decides which ones to rebind.
        this.differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<ContentItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull ContentItem oldItem, @NonNull ContentItem newItem) {
                String oldId = oldItem.getId();
                String newId = newItem.getId();
                // When both items have IDs, identity means equal ID and equal type, with a null
                // type read as an empty type. For example, movie 42 and series 42 are different
                // items.
                if (oldId != null && newId != null) {
                    return oldId.equals(newId) && safe(oldItem.getType()).equals(safe(newItem.getType()));
                }
                // If either ID is null, only titles are compared, and a null title is read as
                // empty.
                return safe(oldItem.getTitle()).equals(safe(newItem.getTitle()));
            }

            @Override
            public boolean areContentsTheSame(@NonNull ContentItem oldItem, @NonNull ContentItem newItem) {
                // Only title, poster URL and server poster URL are compared, so a change in other
                // fields does not cause the differ to rebind that row.
                String o1 = safe(oldItem.getTitle());
                String n1 = safe(newItem.getTitle());
                String p1 = safe(oldItem.getPosterUrl());
                String p2 = safe(newItem.getPosterUrl());
                // ✅ Usar server poster na comparação para detectar mudanças
                String sp1 = safe(oldItem.getServerPosterUrl());
                String sp2 = safe(newItem.getServerPosterUrl());
                return o1.equals(n1) && p1.equals(p2) && sp1.equals(sp2);
            }

            private String safe(String v) {
                return v == null ? "" : v;
            }
        });
        // A null or empty list is not submitted, so the adapter starts with zero items.
        if (items != null && !items.isEmpty()) {
            // Submitting a copy to avoid external mutation of the original list causing diff issues
            differ.submitList(new ArrayList<>(items));
        }
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give NO_ID instead of throwing.
        if (position < 0 || position >= differ.getCurrentList().size()) return RecyclerView.NO_ID;
        ContentItem item = differ.getCurrentList().get(position);
        if (item == null) return RecyclerView.NO_ID;
        String id = item.getId();
        if (id != null) {
            String type = item.getType() != null ? item.getType() : "";
            // Same identity rule as the differ: type "movie" with ID "42" hashes the string
            // "movie|42".
            return (type + "|" + id).hashCode();
        }
        String title = item.getTitle() != null ? item.getTitle() : "";
        // Items without an ID fall back to the hash of their title.
        return title.hashCode();
    }

    /**
     * The key is an item's ID, or its title when the ID is null, the same key that bind stores in
     * boundItemId.
     */
    public void setSelectedItem(String itemId) {
        String previousSelectedItemId = this.selectedItemId;
        this.selectedItemId = itemId;

        int previousPosition = findPositionBySelectionKey(previousSelectedItemId);
        int currentPosition = findPositionBySelectionKey(itemId);

        // If neither the old nor the new key is in the list, for example when both are null, every
        // row is refreshed.
        if (previousPosition == RecyclerView.NO_POSITION && currentPosition == RecyclerView.NO_POSITION) {
            notifyDataSetChanged();
            return;
        }

        // Old key at 3 and new key at 7 refresh rows 3 and 7; if both keys resolve to the same
        // row, it is refreshed once.
        if (previousPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(previousPosition);
        }
        if (currentPosition != RecyclerView.NO_POSITION && currentPosition != previousPosition) {
            notifyItemChanged(currentPosition);
        }
    }

    /**
     * Returns the first item whose ID, or title when its ID is null, equals the key; a null or
     * empty key gives NO_POSITION.
     */
    private int findPositionBySelectionKey(String selectionKey) {
        if (selectionKey == null || selectionKey.isEmpty()) return RecyclerView.NO_POSITION;
        List<ContentItem> currentList = differ.getCurrentList();
        if (currentList == null || currentList.isEmpty()) return RecyclerView.NO_POSITION;

        for (int i = 0; i < currentList.size(); i++) {
            ContentItem item = currentList.get(i);
            if (item == null) continue;
            String itemKey = item.getId() != null ? item.getId() : item.getTitle();
            if (selectionKey.equals(itemKey)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
    
    /**
     * Clearing the cache bumps its generation, so a loader still running for the old prefix drops
     * its results. The next bind that shows a favorite icon starts a fresh load.
     */
    public void setFavoritePrefix(String prefix) {
        this.favoritePrefix = (prefix == null) ? "" : prefix;
        // Invalida o cache para recarregar favoritos com o novo prefixo
        this.favoritesCacheLoaded = false;
        clearFavoritesCache();
    }

    // ✅ ATUALIZADO: Suporte para AsyncListDiffer (passar cópia defensiva)
    public void updateList(List<ContentItem> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            // A fresh empty list is submitted instead of null, so the current list is never null.
            differ.submitList(new ArrayList<>());
            // Invalida o cache de favoritos quando a lista é limpa
            clearFavoritesCache();
            this.favoritesCacheLoaded = false;
        } else {
            // The copy keeps later changes to the caller's list out of the differ's diff.
            List<ContentItem> defensive = new ArrayList<>(newItems);
            // Força invalidação do cache de favoritos ao atualizar a lista
            clearFavoritesCache();
            this.favoritesCacheLoaded = false;
            differ.submitList(defensive);
        }
    }

    /**
     * First scans the whole list for an ID match, then scans again for a title match. Unlike the
     * selection key, the title pass also matches items that have an ID.
     */
    public int findPositionByIdOrTitle(String id, String title) {
        List<ContentItem> list = differ.getCurrentList();
        if (list == null || list.isEmpty()) {
            return RecyclerView.NO_POSITION;
        }

        if (id != null && !id.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                ContentItem current = list.get(i);
                if (current != null && id.equals(current.getId())) {
                    return i;
                }
            }
        }

        if (title != null && !title.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                ContentItem current = list.get(i);
                if (current != null && title.equals(current.getTitle())) {
                    return i;
                }
            }
        }

        return RecyclerView.NO_POSITION;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item itself.
        View view = LayoutInflater.from(context).inflate(itemLayoutResId, parent, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }

        // The grid card draws its own focus look, while other layouts use the focused_home
        // drawable as the item background.
        if (itemLayoutResId == R.layout.item_content_with_title) {
            view.setBackgroundResource(android.R.color.transparent);
        } else {
            view.setBackgroundResource(R.drawable.focused_home);
        }

        ViewHolder holder = new ViewHolder(view);
        // interactionView must be chosen here, before setupViewHolderListeners attaches listeners
        // to it on first bind.
        if (isPosterGridLayout() && holder.cardContainer != null) {
            // No grid, o foco fica no card container; a raiz do item não é focável para não roubar o foco dos pôsteres.
            holder.interactionView = holder.cardContainer;

            // Making the root unfocusable and unclickable leaves the card container as the only
            // focus and click target in the item.
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.setClickable(false);
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.cardContainer.setDefaultFocusHighlightEnabled(false);
            }
            if (holder.imagePoster != null) {
                holder.imagePoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imagePoster.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Guards against a stale position.
        if (position < 0 || position >= differ.getCurrentList().size()) return;
        // Filmes and Séries share one pool: a holder that another adapter made takes this one's listeners
        if (holder.owner != this) {
            // The listeners read this adapter's fields at event time, so wiring them once per
            // owner is enough.
            holder.owner = this;
            setupViewHolderListeners(holder);
        }
        
        // IMPORTANTE: Obter o item da lista atual ANTES de qualquer operação
        ContentItem item = differ.getCurrentList().get(position);
        // The same key that setSelectedItem and findPositionBySelectionKey use: the ID, or the
        // title when the ID is null.
        String currentItemId = item.getId() != null ? item.getId() : item.getTitle();
        
        // INICIALIZAÇÃO: Verifica se este item deve estar selecionado
        boolean shouldHaveFocus = (selectedItemId != null && currentItemId != null && selectedItemId.equals(currentItemId));

        View ivMovieLong = holder.interactionView;
        boolean interactionFocused = ivMovieLong.hasFocus();
        // Manter estado ativo/selecionado sincronizado com o foco real do Android.
        boolean displayFocus = interactionFocused || shouldHaveFocus;
        // Activated follows only real focus, while selected also covers the stored selection. An
        // unfocused but selected card ends up activated=false and selected=true.
        ivMovieLong.setActivated(interactionFocused);
        ivMovieLong.setSelected(displayFocus);
        if (holder.cardContainer != null) {
            holder.cardContainer.setActivated(interactionFocused);
            holder.cardContainer.setSelected(displayFocus);
        }
        
        // SETUP INICIAL: Texto
        if (holder.textTitle != null) {
            holder.textTitle.setVisibility(View.VISIBLE);
            // The marquee only scrolls while the TextView is selected; it starts off here and the
            // focus listener turns it on.
            holder.textTitle.setText(item.getTitle());
            holder.textTitle.setSingleLine(true);
            holder.textTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            holder.textTitle.setMarqueeRepeatLimit(-1);
            holder.textTitle.setSelected(false);
        }
        
        // SETUP INICIAL: Favoritos - OTIMIZADO com cache
        if (holder.favoriteIcon != null) {
            // Carrega o cache uma vez se ainda não foi carregado
            if (!favoritesCacheLoaded) {
                // Starts the background load on the first bind after an invalidation. Icons bound
                // before it finishes show the cache as it stands and are rebound when the loader
                // posts its refresh.
                loadFavoritesCacheAsync();
            }
            
            // The key must be built with the current prefix so it matches the keys the loader
            // stored.
            String favoriteKey = buildFavoriteKey(item);
            boolean isFav;
            synchronized (favoritesCache) {
                isFav = favoriteKey != null && favoritesCache.contains(favoriteKey);
            }
            holder.favoriteIcon.setVisibility(isFav ? View.VISIBLE : View.GONE);
        }

        // IMAGEM: download da Glide
        String imageUrlCandidate = resolvePosterUrl(item);
        // The tag holds the URL last requested for this ImageView and is compared to skip a
        // reload.
        Object currentTag = holder.imagePoster.getTag();
        String currentTagStr = (currentTag instanceof String) ? (String) currentTag : null;

        // Garantir que os itens sejam clicáveis e focáveis
        if (enableCatalogDpadNavigation) {
            // Catalog navigation sets the focus flags directly; the other layouts go through
            // TouchFocusUtils.
            holder.interactionView.setClickable(true);
            holder.interactionView.setFocusable(true);
            holder.interactionView.setFocusableInTouchMode(true);
        } else {
            TouchFocusUtils.setupClickableFocus(holder.interactionView, context);
        }
        
        // Define o foco à esquerda (menu) para navegação D-Pad
        if (enableCatalogDpadNavigation && menuFocusLeftId != View.NO_ID) {
            holder.interactionView.setNextFocusLeftId(menuFocusLeftId);
        } else if (disableAutoNextFocusLeft) {
            holder.interactionView.setNextFocusLeftId(View.NO_ID);
        }
        
        // List mode never gets a rounded clip; each branch below turns clipping off on the poster
        // instead.
        boolean isListMode = itemLayoutResId == R.layout.item_content_with_title_details;
        // The grid re-reads the card dimensions on each bind, so after a display change the new
        // size is used without recreating the adapter.
        int decodeWidth = isPosterGridLayout() ? resolvePosterTargetWidthPx() : targetWidthPx;
        int decodeHeight = isPosterGridLayout() ? resolvePosterTargetHeightPx() : targetHeightPx;
        int phfs = R.drawable.placeholderfs;

        // ✅ OTIMIZAÇÃO: Se a URL é a mesma que já está na tag e já tem uma imagem, não recarregar
        if (isValidUrl(imageUrlCandidate) && imageUrlCandidate.equals(currentTagStr) && holder.imagePoster.getDrawable() != null) {
            if (!isListMode) {
                applyRoundedOutlineIfNeeded(holder);
            } else {
                holder.imagePoster.setClipToOutline(false);
            }
            return;
        }

        // ✅ OTIMIZAÇÃO: Se URL mudou ou drawable está vazio, carregar nova imagem
        if (isValidUrl(imageUrlCandidate)) {
            // Evita baixar placeholder remoto se resolvePosterUrl ainda caiu em mock (raro com guarda em isValidUrl)
            if (imageUrlCandidate.contains("via.placeholder.com")) {
                holder.imagePoster.setImageResource(phfs);
                if (!isListMode) {
                    applyRoundedOutlineIfNeeded(holder);
                } else {
                    holder.imagePoster.setClipToOutline(false);
                }
                return;
            }

            try {
                // Decode em RGB_565 no tamanho do card
                final String urlForTag = imageUrlCandidate;
                // Decodes straight to the card size in RGB_565 with no crossfade, and lets Glide
                // pick the disk cache strategy while keeping the memory cache.
                RequestOptions ro = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(decodeWidth, decodeHeight)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false);
                // centerCrop fills the grid card edge to edge, while fitCenter keeps the whole
                // image inside the frame for other layouts.
                ro = isPosterGridLayout() ? ro.centerCrop() : ro.fitCenter();

                // The request URL goes through TmdbImageGate, but the tag stores the candidate
                // URL, so the next bind compares against resolvePosterUrl's output.
                Glide.with(context)
                    .load(TmdbImageGate.resolveLoadUrl(imageUrlCandidate))
                    .apply(ro)
                    .placeholder(phfs)
                    .error(phfs)
                    .into(holder.imagePoster);
                
                // Guardar a URL na tag logo após iniciar o carregamento (Glide carrega de forma assíncrona)
                holder.imagePoster.setTag(urlForTag);
                
                // Se não for item da lista, aplica outline rounded
                if (!isListMode) {
                    applyRoundedOutlineIfNeeded(holder);
                } else {
                    holder.imagePoster.setClipToOutline(false);
                }
            } catch (Exception e) {
                // Any exception while building the request falls back to the local placeholder.
                Log.e("ContentWithTitleAdapter", "Erro ao carregar imagem: " + item.getTitle(), e);
                holder.imagePoster.setImageResource(phfs);
                if (!isListMode) {
                    applyRoundedOutlineIfNeeded(holder);
                } else {
                    holder.imagePoster.setClipToOutline(false);
                }
            }
        } else {
            // URL inválida - limpar TUDO e mostrar placeholder
            // 1. Cancelar qualquer job Glide em andamento (limpa requests antigos)
            try {
                // Clearing cancels any earlier request for this view, so a late result cannot
                // replace the placeholder set below.
                Glide.with(context).clear(holder.imagePoster);
            } catch (Exception e) {
                // Ignora
            }
            // 2. Limpar tag
            holder.imagePoster.setTag(null);
            // 3. Resetar para placeholder
            holder.imagePoster.setImageResource(phfs);
            if (!isListMode) {
                applyRoundedOutlineIfNeeded(holder);
            } else {
                holder.imagePoster.setClipToOutline(false);
            }
        }

        // Armazena dados no holder para eventos de click/long-click serem confiáveis
        // Não fazemos consultas de favoritos aqui para manter o scroll fluido.
        holder.boundItem = item;
        holder.boundItemId = currentItemId;
    }

    /**
     * Runs once per holder for each owning adapter. Every handler looks up the item at event time
     * through the holder's binding position instead of capturing it.
     */
    private void setupViewHolderListeners(ViewHolder holder) {
        // Atribui um listener de clique para o item
        holder.interactionView.setOnClickListener(v -> {
            int adapterPos = holder.getBindingAdapterPosition();
            boolean hasFocus = holder.interactionView.hasFocus();
            Log.d("ContentWithTitleAdapter", "CLICK_DEBUG source=onClick adapterPos=" + adapterPos + " hasFocus=" + hasFocus + " selectedItemId=" + selectedItemId + " listSize=" + differ.getCurrentList().size());
            // Null when the holder is not bound to a valid position, for example during a pending
            // update.
            ContentItem currentItem = getCurrentItemForHolder(holder);
            if (currentItem == null || listener == null) {
                Log.d("ContentWithTitleAdapter", "CLICK_DROP reason=item_or_listener_null adapterPos=" + adapterPos + " hasItem=" + (currentItem != null) + " hasListener=" + (listener != null));
                return;
            }
            // The debounce is checked after the null checks, so a dropped click does not use up
            // the timestamp.
            if (!canHandleClickNow()) {
                return;
            }
            // Selection is updated before the listener runs, so the refreshed rows already show
            // the new selection.
            setSelectedItem(holder.boundItemId);
            listener.onItemClick(currentItem);
        });

        // Atribui um OnKeyListener para lidar com o pressionamento das teclas de navegação
        holder.interactionView.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is acted on; key-up returns false so other handlers still see it.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

            boolean handled = false;

            if (enableCatalogDpadNavigation && verticalCatalogRv != null && catalogRowIndex >= 0) {
                // The card's adapter position in its own row, used to land on the same column in
                // the row above or below.
                int col = resolveColIndexForCard(v);
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // On the first row, UP goes to the search view only if it is shown and accepts
                    // focus; otherwise the key falls through.
                    if (catalogRowIndex == 0) {
                        if (searchUpFocusId != View.NO_ID) {
                            Activity act = findActivity(v);
                            if (act != null) {
                                View search = act.findViewById(searchUpFocusId);
                                if (search != null && search.isShown() && search.requestFocus()) {
                                    handled = true;
                                }
                            }
                        }
                    } else {
                        // The helper's result becomes handled, so a failed move falls through to
                        // the later fallbacks.
                        handled = CatalogNetflixFocusHelper.focusPosterAt(verticalCatalogRv, catalogRowIndex - 1, col);
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // On the last row DOWN is left unhandled, since there is no row below.
                    int rowTotal = verticalCatalogRv.getAdapter() != null ? verticalCatalogRv.getAdapter().getItemCount() : 0;
                    if (catalogRowIndex < rowTotal - 1) {
                        handled = CatalogNetflixFocusHelper.focusPosterAt(verticalCatalogRv, catalogRowIndex + 1, col);
                    }
                }
            }

            if (!handled && enableCatalogDpadNavigation
                    && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                // Standard focus search first; the card's own view does not count as a move.
                View next = v.focusSearch(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
                if (next != null && next != v && next.requestFocus()) {
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    int pos = holder.getBindingAdapterPosition();
                    RecyclerView row = findAncestorRecyclerView(v);
                    // A card counts as the first in its row at binding position 0. It also counts
                    // when that position is unknown but the row reports it as child position 0.
                    boolean atRowStart = pos == 0
                            || (row != null && pos == RecyclerView.NO_POSITION
                            && row.getChildAdapterPosition(v) == 0);
                    boolean rowCanScrollLeft = row != null && row.canScrollHorizontally(-1);
                    // Focus goes to the menu only at the row start and when the row cannot scroll
                    // further left; a partly scrolled row keeps the key for default handling.
                    if (atRowStart && !rowCanScrollLeft) {
                        handled = CatalogNetflixFocusHelper.requestMenuFocus(v, menuFocusLeftId);
                    }
                }
            }

            // Grid de pôsteres: busca de foco padrão na direção da tecla.
            if (!handled && isPosterGridLayout()
                    && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                // Maps the four D-pad keys to focus directions; only those keys reach this branch.
                int direction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        ? View.FOCUS_RIGHT
                        : keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        ? View.FOCUS_LEFT
                        : keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        ? View.FOCUS_DOWN
                        : View.FOCUS_UP;
                View nextPoster = v.focusSearch(direction);
                if (nextPoster != null && nextPoster != v) {
                    handled = nextPoster.requestFocus();
                }
            }
            
            // Verifica se a tecla pressionada é OK/Enter (DPAD_CENTER ou ENTER)
            if (!handled && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                ContentItem currentItem = getCurrentItemForHolder(holder);
                if (currentItem == null || listener == null) {
                    Log.d("ContentWithTitleAdapter", "CLICK_DROP reason=item_or_listener_null_key keyCode=" + keyCode + " adapterPos=" + holder.getBindingAdapterPosition());
                    // Returning false lets the system handle the key when there is no item or
                    // listener.
                    return false;
                }
                if (!canHandleClickNow()) {
                    // A debounced Enter is still consumed even though no click is sent.
                    return true;
                }
                Log.d("ContentWithTitleAdapter", "CLICK_DEBUG source=onKeyEnter keyCode=" + keyCode + " adapterPos=" + holder.getBindingAdapterPosition() + " itemId=" + currentItem.getId() + " itemType=" + currentItem.getType());

                // Define o item como selecionado
                setSelectedItem(holder.boundItemId);

                // Notifica o listener do clique
                listener.onItemClick(currentItem);
                handled = true;
            }

            // Key logging only for the grid or catalog navigation.
            if ((isPosterGridLayout() || enableCatalogDpadNavigation)) {
                int pos = holder.getBindingAdapterPosition();
                ContentItem item = getCurrentItemForHolder(holder);
                String title = item != null ? item.getTitle() : "?";
                CatalogNavDebug.key(catalogNavScreen, "poster pos=" + pos + " '" + title + "'", v, keyCode, handled,
                        "row=" + catalogRowIndex);
            }
            return handled;
        });

        // Atribui um listener de long-click para o item
        holder.interactionView.setOnLongClickListener(v -> {
            // The icon is read from the cache as it stands once the long-click listener has
            // returned, so it changes only if updateFavoritesCache was called by then.
            ContentItem currentItem = getCurrentItemForHolder(holder);
            if (currentItem != null && longClickListener != null) {
                longClickListener.onItemLongClick(currentItem);

                // Atualiza o ícone de favorito usando o cache (otimizado)
                if (holder.favoriteIcon != null) {
                    String favoriteKey = buildFavoriteKey(currentItem);
                    boolean isFav;
                    synchronized (favoritesCache) {
                        isFav = favoriteKey != null && favoritesCache.contains(favoriteKey);
                    }
                    holder.favoriteIcon.setVisibility(isFav ? View.VISIBLE : View.GONE);
                }
                return true; // Consumimos o evento
            }
            // Not consumed when there is no item or listener, so the system does no long-press
            // feedback.
            return false;
        });

        // Atribui um OnFocusChangeListener para mudanças no foco
        holder.interactionView.setOnFocusChangeListener((v, hasFocus) -> {
            
            if (isPosterGridLayout()) {
                int pos = holder.getBindingAdapterPosition();
                ContentItem item = getCurrentItemForHolder(holder);
                String title = item != null ? item.getTitle() : "?";
                CatalogNavDebug.focusChange(catalogNavScreen, "poster pos=" + pos + " '" + title + "'", v, hasFocus);
            }

            // Same selected and activated rule as at bind, so focus changes and rebinds agree.
            boolean isSelected = selectedItemId != null && holder.boundItemId != null
                    && selectedItemId.equals(holder.boundItemId);
            boolean displayFocus = hasFocus || isSelected;
            v.setSelected(displayFocus);
            v.setActivated(hasFocus);
            if (holder.cardContainer != null) {
                holder.cardContainer.setSelected(displayFocus);
                holder.cardContainer.setActivated(hasFocus);
            }

            // The grid grows by 4% and other layouts by 6%; Z of 12 raises the focused card above
            // its neighbours while it is scaled.
            float focusScale = isPosterGridLayout() ? 1.04f : 1.06f;
            float scale = hasFocus ? focusScale : 1.0f;
            float z = hasFocus ? 12f : 0f;
            View zoomTarget = isPosterGridLayout() && holder.cardContainer != null ? holder.cardContainer : v;
            // With the pivot at top center, the grid card grows down and to both sides, never
            // upward.
            if (isPosterGridLayout()) {
                zoomTarget.setPivotX(zoomTarget.getWidth() * 0.5f);
                zoomTarget.setPivotY(0f);
            }
            // Scale is animated over 140 ms, while Z changes at once.
            zoomTarget.animate().scaleX(scale).scaleY(scale).setDuration(140).start();
            zoomTarget.setTranslationZ(z);
            
            if (holder.textTitle != null) {
                // Focus starts or stops the title marquee.
                holder.textTitle.setSelected(hasFocus);
            }
            if (hasFocus) {
                if (focusChangeListener != null) {
                    ContentItem item = getCurrentItemForHolder(holder);
                    if (item != null) {
                        focusChangeListener.onItemFocusChange(item, true);
                    }
                }
            }
        });
    }

    /**
     * Accepts a click only if 450 ms have passed since the last accepted one. With a last click at
     * 1000 ms, a click at 1300 ms has delta 300 and is dropped without updating the time. A click
     * at 1500 ms has delta 500, is accepted, and the time becomes 1500.
     */
    private boolean canHandleClickNow() {
        long now = SystemClock.elapsedRealtime();
        long deltaMs = now - lastClickHandledAtMs;
        if (deltaMs < CLICK_DEBOUNCE_MS) {
            Log.d("ContentWithTitleAdapter", "CLICK_DROP reason=debounce deltaMs=" + deltaMs + " thresholdMs=" + CLICK_DEBOUNCE_MS);
            return false;
        }
        lastClickHandledAtMs = now;
        return true;
    }

    /**
     * Reads the differ's current list at the holder's binding position; NO_POSITION or out of
     * range gives null.
     */
    private ContentItem getCurrentItemForHolder(ViewHolder holder) {
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || pos < 0 || pos >= differ.getCurrentList().size()) {
            return null;
        }
        return differ.getCurrentList().get(pos);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Reset so the next bind applies the clip again.
        holder.outlineApplied = false;
        if (isPosterGridLayout()) {
            // Drops the grid clip providers so the reused view starts with no outline.
            clearPosterGridRoundedClip(holder);
        }
        // Cancela requests Glide pendentes ao reciclar
        if (holder.imagePoster != null && context != null) {
            // Cancels any pending Glide load so it cannot land on the view after it is rebound to
            // another item.
            try { Glide.with(context).clear(holder.imagePoster); } catch (Exception ignored) {}
        }
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    private boolean isValidUrl(String url) {
        // ✅ Validação robusta: verificar se é URL válida
        boolean basicValid = url != null && !url.isEmpty() && !url.contains("null");
        if (!basicValid) return false;
        // Bloquear URLs de placeholder para não baixar
        if (url.contains("via.placeholder.com")) {
            Log.d("ContentWithTitleAdapter", "⚠️ URL de placeholder inválida ignorada: " + url);
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private boolean isTmdbUrl(String url) {
        return url != null && (url.contains("tmdb.org") || url.contains("themoviedb.org"));
    }

    /**
     * Order: server poster, then poster, then, only with allowTmdb, backdrop and then logo. The
     * first one that passes isValidUrl wins after normalizing.
     */
    private String resolvePosterUrl(ContentItem item) {
        // ✅ PRIORIDADE: poster do servidor (API)
        String serverPoster = item.getServerPosterUrl();
        if (isValidUrl(serverPoster)) return normalizeImageUrl(serverPoster);

        // ✅ MOCK/DATA READY: usar posterUrl já resolvida quando disponível
        String poster = item.getPosterUrl();
        if (isValidUrl(poster)) return normalizeImageUrl(poster);

        // ✅ Flag allowTmdb: usar backdrop ou logo como fallback
        if (allowTmdb) {
            if (isValidUrl(item.getBackdropUrl())) return normalizeImageUrl(item.getBackdropUrl());
            if (isValidUrl(item.getLogo())) return normalizeImageUrl(item.getLogo());
        }

        return null;
    }

    // Corrige URLs TMDB problemáticas (barras duplicadas após o tamanho)
    private String normalizeImageUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        // A blank URL is returned as an empty string, not null.
        if (u.isEmpty()) return u;

        if (u.contains("image.tmdb.org")) {
            // Normalizar protocolo: garantir apenas HTTPS
            if (u.startsWith("http://")) {
                u = "https://" + u.substring(7);
            }
            
            // Padrões conhecidos com problema
            u = u.replace("/t/p/w600_and_h900_bestv2//", "/t/p/w600_and_h900_bestv2/");
            u = u.replace("/t/p/w500//", "/t/p/w500/");
            u = u.replace("/t/p/original//", "/t/p/original/");
        }
        return u;
    }

    /**
     * The layout that uses card container focus, top-pivot zoom, centerCrop and the wrapper clip.
     */
    private boolean isPosterGridLayout() {
        return itemLayoutResId == R.layout.item_content_with_title;
    }

    private int resolvePosterTargetWidthPx() {
        return context.getResources().getDimensionPixelSize(R.dimen.card_movie_width);
    }

    private int resolvePosterTargetHeightPx() {
        return context.getResources().getDimensionPixelSize(R.dimen.card_movie_height);
    }

    private void cachePosterDecodeSize() {
        lastPosterDecodeWidthPx = resolvePosterTargetWidthPx();
        lastPosterDecodeHeightPx = resolvePosterTargetHeightPx();
    }

    /**
     * Chamado quando métricas ou configuração do Display mudam.
     * Se o tamanho do card mudou, rebinda os itens para decodificar os pôsteres no novo tamanho.
     */
    public void onDisplayMetricsChanged() {
        if (!isPosterGridLayout()) return;
        int newW = resolvePosterTargetWidthPx();
        int newH = resolvePosterTargetHeightPx();
        if (newW == lastPosterDecodeWidthPx && newH == lastPosterDecodeHeightPx) {
            return;
        }
        cachePosterDecodeSize();
        notifyDataSetChanged();
    }

    /**
     * Applies the clip right away when the view has a size. Otherwise it posts the work and adds a
     * one-shot layout listener, and both run it only once the width and height are positive.
     * Running it twice just sets the same clip again.
     */
    private void applyRoundedOutlineToView(View target, float radiusPx) {
        if (target == null) return;
        Runnable applyRunnable = () -> {
            if (target.getWidth() > 0 && target.getHeight() > 0) {
                target.setClipToOutline(true);
                target.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The outline is built from the view's current size each time it is asked,
                        // so it follows later resizes.
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
                    }
                });
                target.invalidateOutline();
            }
        };

        if (target.getWidth() > 0 && target.getHeight() > 0) {
            applyRunnable.run();
        } else {
            target.post(applyRunnable);
            target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.getWidth() > 0 && v.getHeight() > 0) {
                        v.removeOnLayoutChangeListener(this);
                        applyRunnable.run();
                    }
                }
            });
        }
    }

    private float getCatalogPosterClipCornerRadiusPx() {
        // Raio do clip arredondado do poster do catálogo.
        return context.getResources().getDimension(R.dimen.catalog_poster_outer_corner_radius);
    }

    /**
     * The clip goes on the poster wrapper, whose background is removed, and the ImageView's own
     * outline is turned off so the corners are clipped only once.
     */
    private void applyPosterGridRoundedClip(ViewHolder holder) {
        float radiusPx = getCatalogPosterClipCornerRadiusPx();

        // Clip no wrapper do poster; a imagem não duplica outline.
        if (holder.cardImageContainer != null) {
            holder.cardImageContainer.setBackground(null);
            applyRoundedOutlineToView(holder.cardImageContainer, radiusPx);
        }

        // Não aplicar outline rounded na ImageView.
        if (holder.imagePoster != null) {
            holder.imagePoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imagePoster.setClipToOutline(false);
            holder.imagePoster.setOutlineProvider(null);
        }
    }

    private void clearPosterGridRoundedClip(ViewHolder holder) {
        if (holder.cardImageContainer != null) {
            holder.cardImageContainer.setClipToOutline(false);
            holder.cardImageContainer.setOutlineProvider(null);
        }
        if (holder.imagePoster != null) {
            holder.imagePoster.setClipToOutline(false);
            holder.imagePoster.setOutlineProvider(null);
        }
    }

    /**
     * The grid applies its wrapper clip on every call. Other layouts apply it once per holder
     * until onViewRecycled resets outlineApplied.
     */
    private void applyRoundedOutlineIfNeeded(ViewHolder holder) {
        if (holder.imagePoster == null) return;
        if (isPosterGridLayout()) {
            applyPosterGridRoundedClip(holder);
            holder.outlineApplied = true;
            return;
        }
        if (holder.outlineApplied) return;
        applyRoundedOutlineToView(holder.imagePoster, getCatalogPosterClipCornerRadiusPx());
        holder.outlineApplied = true;
    }

    /**
     * Carrega e cacheia favoritos lendo do FavoritesManager em thread de background.
     * Evita I/O em loop de binding.
     */
    private void loadFavoritesCacheAsync() {
        // Marks the cache as loaded before the thread starts, so binds that happen meanwhile start
        // no second load.
        if (favoritesCacheLoaded) return;
        favoritesCacheLoaded = true;
        // The generation is captured now; clearFavoritesCache bumps it, and results from a stale
        // run are then thrown away.
        final int generation = favoritesCacheGeneration;
        new Thread(() -> {
            try {
                FavoritesManager fav = FavoritesManager.getInstance(context);
                // The list is read when the thread runs, which may already be newer than the list
                // the triggering bind saw.
                List<ContentItem> snapshot = differ.getCurrentList();
                if (snapshot != null && !snapshot.isEmpty()) {
                    List<String> found = new ArrayList<>();
                    for (ContentItem it : snapshot) {
                        if (it == null) continue;
                        // Each key is checked against FavoritesManager off the main thread, and
                        // only the matching keys are added to the set.
                        String key = buildFavoriteKey(it);
                        if (key.isEmpty()) continue;
                        if (fav.isFavorite(key)) {
                            found.add(key);
                        }
                    }
                    // Every read and write of the set takes the cache's lock. Keys found for a
                    // list or prefix that was cleared meanwhile are dropped.
                    synchronized (favoritesCache) {
                        if (generation == favoritesCacheGeneration) {
                            favoritesCache.addAll(found);
                        }
                    }
                }
            } catch (Exception e) {
                // Ignora
            }
            try {
                // The refresh is posted whether or not the keys were kept. The range is capped at
                // the item count on the main thread, since the list may have shrunk by then.
                int size = differ.getCurrentList().size();
                if (size > 0) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try { notifyItemRangeChanged(0, Math.min(size, getItemCount())); } catch (Exception ignored) {}
                    });
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Atualiza o cache de favoritos. Deve ser chamado pela Activity/Fragment ao adicionar ou remover um favorito.
     */
    public void updateFavoritesCache(String itemKey, boolean isFavorite) {
        if (itemKey == null) return;
        synchronized (favoritesCache) {
            if (isFavorite) {
                favoritesCache.add(itemKey);
            } else {
                favoritesCache.remove(itemKey);
            }
        }
    }

    /**
     * Clearing and the generation bump happen under the same lock the loader uses, so a loader
     * cannot add keys between them.
     */
    private void clearFavoritesCache() {
        synchronized (favoritesCache) {
            favoritesCache.clear();
            favoritesCacheGeneration++;
        }
    }

    /**
     * An empty prefix is sent as null.
     */
    private String buildFavoriteKey(ContentItem item) {
        return FavoritesManager.buildFavoriteStringKey(item, favoritePrefix.isEmpty() ? null : favoritePrefix);
    }

    /** Identificador lógico da tela para logs. */
    public void setCatalogNavScreen(String screen) {
        this.catalogNavScreen = screen != null ? screen : "POSTER";
    }

    /**
     * A row index of 0 or more, together with enableCatalogDpadNavigation, turns on UP/DOWN moves
     * between rows in the key listener.
     */
    public void setCatalogRowNavigation(RecyclerView verticalCatalogRv, int rowIndex, int searchUpFocusId) {
        this.verticalCatalogRv = verticalCatalogRv;
        this.catalogRowIndex = rowIndex;
        this.searchUpFocusId = searchUpFocusId;
    }

    /**
     * Climbs from the card to the direct child of its nearest RecyclerView ancestor, then returns
     * that child's adapter position. It returns 0 when there is no ancestor or the position is
     * unknown.
     */
    private static int resolveColIndexForCard(@NonNull View cardView) {
        RecyclerView list = findAncestorRecyclerView(cardView);
        if (list == null) return 0;
        View itemRoot = cardView;
        // In the grid the focus target is the card container inside the item root, so the walk has
        // to reach the row's direct child first.
        while (itemRoot != null && itemRoot.getParent() != list) {
            ViewParent p = itemRoot.getParent();
            itemRoot = p instanceof View ? (View) p : null;
        }
        if (itemRoot != null) {
            int pos = list.getChildAdapterPosition(itemRoot);
            if (pos != RecyclerView.NO_POSITION) return pos;
        }
        return 0;
    }

    /**
     * Returns the nearest RecyclerView above the view, or null if there is none.
     */
    private static RecyclerView findAncestorRecyclerView(View view) {
        if (view == null) return null;
        ViewParent p = view.getParent();
        while (p != null) {
            if (p instanceof RecyclerView) {
                return (RecyclerView) p;
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity; null when the chain holds none.
     */
    private static Activity findActivity(@NonNull View v) {
        Context ctx = v.getContext();
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    public void setDisableAutoNextFocusLeft(boolean disable) {
        this.disableAutoNextFocusLeft = disable;
    }

    /**
     * Read at bind for the focus flags and left target, and at key time for the navigation
     * branches, so already bound cards pick up a change after a rebind.
     */
    public void setEnableCatalogDpadNavigation(boolean enable) {
        this.enableCatalogDpadNavigation = enable;
    }

    public void setMenuFocusLeftId(int nextFocusLeftId) {
        this.menuFocusLeftId = nextFocusLeftId;
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemFocusChangeListener(OnItemFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }
    
    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Views are looked up by ID and are null when the layout lacks them. Bind checks each one
     * except imagePoster, which it uses directly.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View interactionView; // A view que será focável (pode ser o card container para layouts de grade)
        View cardContainer; // O container do card (item_content_with_title)
        View cardImageContainer; // Wrapper do frame do poster (card_image_container)
        ImageView imagePoster;
        TextView textTitle;
        ImageView favoriteIcon;
        ProgressBar seekBar; // Declaração da ProgressBar
        /**
         * True once the non-grid rounded clip is set for the current binding.
         */
        boolean outlineApplied;
        ContentItem boundItem; // Item associado ao holder (atualizado em onBindViewHolder)
        /**
         * Key used for selection when this holder is clicked.
         */
        String boundItemId; // ID/chave do item associado para consistência
        ContentWithTitleAdapter owner; // Adapter whose listeners the holder carries

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.interactionView = itemView;
            this.cardContainer = itemView.findViewById(R.id.layout_card_container);
            this.cardImageContainer = itemView.findViewById(R.id.card_image_container);
            this.imagePoster = itemView.findViewById(R.id.iv_movie);
            this.textTitle = itemView.findViewById(R.id.tv_movie_title);
            this.favoriteIcon = itemView.findViewById(R.id.image_fav);
            this.seekBar = itemView.findViewById(R.id.seekBar); // Inicialização da ProgressBar
            this.outlineApplied = false;
            this.boundItem = null;
            this.boundItemId = null;

            // Turns off the platform's default focus highlight for the item root, since the focus
            // look is drawn by the item's own views.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                itemView.setDefaultFocusHighlightEnabled(false);
            }
        }
    }

    private static class ContentDiffCallback extends DiffUtil.Callback {
        private final List<ContentItem> oldList;
        private final List<ContentItem> newList;
        ContentDiffCallback(List<ContentItem> oldList, List<ContentItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }
        @Override public int getOldListSize() { return oldList != null ? oldList.size() : 0; }
        @Override public int getNewListSize() { return newList != null ? newList.size() : 0; }
        @Override public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            ContentItem oldItem = oldList.get(oldItemPosition);
            ContentItem newItem = newList.get(newItemPosition);
            // Comparação por ID (preferência), título (fallback)
            if (oldItem.getId() != null && newItem.getId() != null) {
                String oldType = oldItem.getType() != null ? oldItem.getType() : "";
                String newType = newItem.getType() != null ? newItem.getType() : "";
                return oldItem.getId().equals(newItem.getId()) && oldType.equals(newType);
            }
            return oldItem.getTitle() != null && oldItem.getTitle().equals(newItem.getTitle());
        }
        @Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            ContentItem oldItem = oldList.get(oldItemPosition);
            ContentItem newItem = newList.get(newItemPosition);
            // Verificação de mudanças no conteúdo
            return (oldItem.getTitle() != null ? oldItem.getTitle().equals(newItem.getTitle()) : newItem.getTitle() == null) &&
                   (oldItem.getPosterUrl() != null ? oldItem.getPosterUrl().equals(newItem.getPosterUrl()) : newItem.getPosterUrl() == null);
        }
    }
}
