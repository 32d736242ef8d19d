/*
 * Builds a vertical catalog in which each item is a category title above its own horizontal list
 * of ContentItem cards. Each row holder creates one ContentWithTitleAdapter and refills it on
 * every bind. Rows come from a LinkedHashMap whose iteration order sets the display order, and
 * null or empty categories are dropped. All inner lists share one view pool. Each category's first
 * visible card index is saved when its row is recycled and restored on rebind. In control mode,
 * cards get clickable focus setup on attach, after bind and after appends, and card click,
 * long-click and focus events are relayed to the listeners set on this adapter.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.CatalogNetflixFocusHelper;
import com.dalnero.fusion.utils.TouchFocusUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter principal do catálogo.
 * Cada item é uma linha de categoria, contendo um título e um RecyclerView horizontal
 * com os itens daquela categoria via ContentWithTitleAdapter.
 */
public class CategoryRowAdapter extends RecyclerView.Adapter<CategoryRowAdapter.CategoryRowViewHolder> {

    private final Context context;
    private final List<CategoryRow> rows = new ArrayList<>();
    /**
     * -1 means unset. Catalog D-pad navigation is wired into inner adapters only when
     * menuFocusLeftId holds a value at bind time, and searchUpFocusId is passed along with it.
     */
    private int menuFocusLeftId = -1;
    private int searchUpFocusId = -1;
    /**
     * The outer catalog list is used to post work after its layout and is handed to inner adapters
     * for row navigation. While it is null, those posted steps are skipped.
     */
    private RecyclerView verticalCatalogRv;

    // Pool compartilhado de ViewHolders entre todas as linhas internas.
    // Permite reciclar cards entre categorias, reduzindo inflações.
    private final RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();

    // Cache de posição de scroll por categoria (key = categoryName).
    // Sobrevive ao ciclo de vida do ViewHolder.
    private final Map<String, Integer> scrollPositionCache = new LinkedHashMap<>();

    /**
     * Pairs a category name with its items. A null item list becomes an empty list, and a non-null
     * list is stored by reference.
     */
    public static class CategoryRow {
        public final String categoryName;
        public final List<ContentItem> items;

        public CategoryRow(String categoryName, List<ContentItem> items) {
            this.categoryName = categoryName;
            this.items = items != null ? items : new ArrayList<>();
        }
    }

    public CategoryRowAdapter(Context context) {
        this.context = context;
        // Stable ids come from getItemId, so RecyclerView can keep row views matched to categories
        // across notifyDataSetChanged.
        setHasStableIds(true);

        // Maximo de views recicladas por tipo de view no pool.
        sharedPool.setMaxRecycledViews(0, 30);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions return NO_ID. Otherwise the id is the name's hashCode, so the
        // same name always yields the same id.
        if (position < 0 || position >= rows.size()) return RecyclerView.NO_ID;
        return rows.get(position).categoryName.hashCode();
    }

    public void setData(LinkedHashMap<String, List<ContentItem>> data) {
        // Replaces every row, and a null map leaves the catalog empty. scrollPositionCache is
        // kept, so a category that returns under the same name restores its saved horizontal
        // position.
        rows.clear();
        if (data != null) {
            for (Map.Entry<String, List<ContentItem>> entry : data.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    rows.add(new CategoryRow(entry.getKey(), entry.getValue()));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends new categories that were not already present.
     * Uses notifyItemRangeInserted so only the new rows are rebound (not the entire list).
     */
    public void appendCategories(LinkedHashMap<String, List<ContentItem>> data) {
        if (data == null || data.isEmpty()) return;

        // Rows before startPos are untouched, so only the tail is announced. For example, 5
        // existing rows plus a map with two new names and one existing name gives inserted = 2 and
        // notifyItemRangeInserted(5, 2).
        int startPos = rows.size();

        for (Map.Entry<String, List<ContentItem>> entry : data.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) continue;
            boolean exists = false;
            // A linear scan per entry. A name already present is skipped, and its items are not
            // updated.
            for (CategoryRow existing : rows) {
                if (existing.categoryName.equals(entry.getKey())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                rows.add(new CategoryRow(entry.getKey(), entry.getValue()));
            }
        }

        int inserted = rows.size() - startPos;
        if (inserted > 0) {
            notifyItemRangeInserted(startPos, inserted);
            // Re-garantir que as linhas recém-inseridas pegam as otimizações de foco
            if (verticalCatalogRv != null) {
                // Posted so it runs after the outer list has laid out the new rows, whose views do
                // not exist before that.
                verticalCatalogRv.post(() -> applyFocusPolicyToRowRange(startPos, inserted));
            }
        }
    }

    private void applyFocusPolicyToRowRange(int startPos, int count) {
        if (verticalCatalogRv == null) return;
        if (!TouchFocusUtils.isControlMode(context)) return;
        // Outer child indices are treated as row positions, and the end is clamped to the attached
        // child count, so rows not attached now are skipped. Those rows get the same setup from
        // the attach listener and from bind.
        int end = Math.min(startPos + count, verticalCatalogRv.getChildCount());
        for (int i = startPos; i < end; i++) {
            View rowView = verticalCatalogRv.getChildAt(i);
            if (rowView == null) continue;
            View innerView = rowView.findViewById(R.id.rv_category_items);
            if (!(innerView instanceof RecyclerView)) continue;
            RecyclerView rv = (RecyclerView) innerView;
            // Garante que o RecyclerView interno não ganhe foco
            rv.setFocusable(false);
            rv.setFocusableInTouchMode(false);
            for (int j = 0; j < rv.getChildCount(); j++) {
                View card = CatalogNetflixFocusHelper.resolveCardFromItemView(rv.getChildAt(j));
                if (card != null) TouchFocusUtils.setupClickableFocus(card, context);
            }
        }
    }

    /**
     * Replaces the first row with that name and rebinds only that row, and a null or empty list
     * there leaves an empty row in place. An unknown name is appended only when it has items.
     */
    public void updateCategory(String categoryName, List<ContentItem> items) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).categoryName.equals(categoryName)) {
                rows.set(i, new CategoryRow(categoryName, items));
                notifyItemChanged(i);
                return;
            }
        }
        if (items != null && !items.isEmpty()) {
            rows.add(new CategoryRow(categoryName, items));
            notifyItemInserted(rows.size() - 1);
        }
    }

    public int getCategoryCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public CategoryRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_category_row, parent, false);
        CategoryRowViewHolder holder = new CategoryRowViewHolder(v);

        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        llm.setItemPrefetchEnabled(true);
        // When a row is about to enter the outer list, six of its cards are prefetched.
        llm.setInitialPrefetchItemCount(6);
        holder.rvItems.setLayoutManager(llm);
        // With one shared pool, a card scrolled out of one category can be reused in another,
        // which cuts inflation. The pool keeps up to 30 views of view type 0.
        holder.rvItems.setRecycledViewPool(sharedPool);

        // Otimizações globais para posters
        holder.rvItems.setHasFixedSize(false);
        holder.rvItems.setItemViewCacheSize(6);
        // With no item animator, updateList changes appear at once, without animation.
        holder.rvItems.setItemAnimator(null);
        holder.rvItems.setNestedScrollingEnabled(false);

        holder.rvItems.setFocusable(false);
        holder.rvItems.setFocusableInTouchMode(false);
        holder.rvItems.setDefaultFocusHighlightEnabled(false);
        // The inner list itself never takes focus. FOCUS_AFTER_DESCENDANTS offers focus to its
        // cards first.
        holder.rvItems.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Cria e anexa o adapter uma única vez por ViewHolder — nunca recria, nunca troca layout manager
        ContentWithTitleAdapter rowAdapter = new ContentWithTitleAdapter(new ArrayList<>(), context);
        rowAdapter.setDisableAutoNextFocusLeft(true);
        holder.rvItems.setAdapter(rowAdapter);

        // If the inner list still receives focus in control mode, focus is handed to the poster
        // that CatalogNetflixFocusHelper finds at index 0 of this row.
        holder.rvItems.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) return;
            if (!TouchFocusUtils.isControlMode(context)) return;

            View poster = CatalogNetflixFocusHelper.findPosterInCategoryRow(holder.itemView, 0);
            if (poster != null) poster.requestFocus();
        });

        // Aplica o foco clicável aos cards recém-attached
        holder.rvItems.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            // Runs for every card attached, including cards reused from the shared pool, so
            // control-mode focus setup follows a card into whichever row shows it.
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                if (!TouchFocusUtils.isControlMode(context)) return;
                View card = CatalogNetflixFocusHelper.resolveCardFromItemView(view);
                if (card != null) TouchFocusUtils.setupClickableFocus(card, context);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // Limpeza nao necessaria
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryRowViewHolder holder, int position) {
        CategoryRow row = rows.get(position);
        holder.tvTitle.setText(row.categoryName);

        // Re-applied on every bind, so the inner list stays non-focusable whatever was set on it
        // since creation.
        holder.rvItems.setFocusable(false);
        holder.rvItems.setFocusableInTouchMode(false);
        holder.rvItems.setDefaultFocusHighlightEnabled(false);

        ContentWithTitleAdapter rowAdapter = (ContentWithTitleAdapter) holder.rvItems.getAdapter();
        if (rowAdapter != null) {
            // Refills the adapter this holder already owns, so the layout manager and adapter are
            // never swapped.
            rowAdapter.updateList(row.items);

            // Inject cross-container navigation refs
            if (menuFocusLeftId != -1) {
                // The inner adapter receives the outer list, this row's bind-time position and
                // searchUpFocusId to route moves between rows.
                rowAdapter.setMenuFocusLeftId(menuFocusLeftId);
                rowAdapter.setEnableCatalogDpadNavigation(true);
                rowAdapter.setCatalogRowNavigation(verticalCatalogRv, position, searchUpFocusId);
            }

            // Listeners are set again on every bind and read this adapter's fields only when an
            // event fires, so listeners registered after binding still receive events.
            rowAdapter.setOnItemClickListener(item -> {
                if (itemClickListener != null) itemClickListener.onItemClick(item);
            });

            rowAdapter.setOnItemLongClickListener(item -> {
                if (itemLongClickListener != null) itemLongClickListener.onItemLongClick(item);
            });

            rowAdapter.setOnItemFocusChangeListener((item, hasFocus) -> {
                if (itemFocusChangeListener != null) itemFocusChangeListener.onItemFocusChange(item, hasFocus);
            });

            // Aplicar setupClickableFocus para os cards ja attached, agora e apos o proximo layout
            if (TouchFocusUtils.isControlMode(context)) {
                Runnable applyFocusableCards = () -> {
                    for (int i = 0; i < holder.rvItems.getChildCount(); i++) {
                        View card = CatalogNetflixFocusHelper.resolveCardFromItemView(holder.rvItems.getChildAt(i));
                        if (card != null) TouchFocusUtils.setupClickableFocus(card, context);
                    }
                };
                // Runs now for cards already attached, then again after the next layout for cards
                // that updateList causes to appear.
                applyFocusableCards.run();
                holder.rvItems.post(applyFocusableCards);
            }

            // First category: set up the first card for focus
            if (position == 0 && holder.rvItems.getChildCount() > 0) {
                View firstCard = CatalogNetflixFocusHelper.resolveCardFromItemView(holder.rvItems.getChildAt(0));
                if (firstCard != null) {
                    // Aguardar o layout do vertical catalog terminar
                    if (verticalCatalogRv != null) {
                        // Deferred until the outer list's pending layout has run. The context and
                        // control mode are checked again at that point.
                        verticalCatalogRv.post(() -> {
                            if (verticalCatalogRv.getContext() != null
                                    && TouchFocusUtils.isControlMode(verticalCatalogRv.getContext())) {
                                TouchFocusUtils.setupClickableFocus(firstCard, verticalCatalogRv.getContext());
                            }
                        });
                    }
                }
            }
        }

        // A missing or zero saved index falls through to scrollToPosition(0), so a reused holder
        // does not keep another category's scroll. For example, a saved 7 puts card 7 at the left
        // edge with offset 0.
        Integer savedPos = scrollPositionCache.get(row.categoryName);
        if (savedPos != null && savedPos > 0) {
            LinearLayoutManager llm = (LinearLayoutManager) holder.rvItems.getLayoutManager();
            if (llm != null) {
                llm.scrollToPositionWithOffset(savedPos, 0);
            }
        }
        else {
            holder.rvItems.scrollToPosition(0);
        }
    }

    @Override
    public void onViewRecycled(@NonNull CategoryRowViewHolder holder) {
        super.onViewRecycled(holder);

        // Stores the row's first visible card under its category name. An empty row can yield
        // NO_POSITION (-1), which bind treats as nothing saved because it is not above 0.
        int pos = holder.getAdapterPosition();
        // A holder whose position is already gone, such as after a removal, saves nothing.
        if (pos >= 0 && pos < rows.size()) {
            LinearLayoutManager llm = (LinearLayoutManager) holder.rvItems.getLayoutManager();
            if (llm != null) {
                int firstVisible = llm.findFirstVisibleItemPosition();
                scrollPositionCache.put(rows.get(pos).categoryName, firstVisible);
            }
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Returns the live list, not a copy. Changes made through it send no notify calls.
     */
    public List<CategoryRow> getRows() {
        return rows;
    }

    public void setMenuFocusLeftId(int id) {
        this.menuFocusLeftId = id;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemFocusChangeListener(OnItemFocusChangeListener listener) {
        this.itemFocusChangeListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setSearchUpFocusId(int id) {
        this.searchUpFocusId = id;
    }

    public void setVerticalCatalogRecycler(RecyclerView rv) {
        this.verticalCatalogRv = rv;
    }

    private OnItemClickListener itemClickListener;
    private OnItemFocusChangeListener itemFocusChangeListener;
    private OnItemLongClickListener itemLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(ContentItem item);
    }

    public interface OnItemFocusChangeListener {
        void onItemFocusChange(ContentItem item, boolean hasFocus);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(ContentItem item);
    }

    static class CategoryRowViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final RecyclerView rvItems;

        CategoryRowViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_category_title);
            // Both views must exist in item_category_row, because onCreateViewHolder configures
            // rvItems right after this constructor runs.
            rvItems = itemView.findViewById(R.id.rv_category_items);
        }
    }
}
