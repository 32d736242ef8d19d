/*
 * Binds a list of category items to focusable tiles in a RecyclerView, each showing a title plus
 * two indicator lines: one marks the selected category, the other marks the tile that holds focus.
 * Selection is tracked by title string rather than by position, so every lookup and every redraw
 * compares selectedCategoryTitle with item titles. Callers push state in through
 * setSelectedCategory, setCategoryCounts and updateList, which issue the matching notify calls.
 * updateAllFocusLines walks the attached children directly and only works after setRecyclerView,
 * while clicks go to the single registered OnItemClickListener.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KidsCategoryAdapter extends RecyclerView.Adapter<KidsCategoryAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, and may be null, so each reader checks for null before use.
     */
    private List<ContentItem> categories;
    private Context context;
    /**
     * Null means no category is selected. Because matching uses equals, two items with the same
     * title both show as selected.
     */
    private String selectedCategoryTitle;
    /**
     * Never null after construction, since setCategoryCounts swaps a null argument for an empty
     * map.
     */
    private Map<String, Integer> categoryCounts;

    /**
     * Stays null until setRecyclerView is called, and while null updateAllFocusLines returns
     * without doing anything.
     */
    private RecyclerView recyclerView;

    /**
     * Linear scan that returns the first index whose title equals name, skipping null items. For
     * example, titles [A, (null item), B] with name "B" give 2, and a missing name gives -1.
     */
    public int getCategoryPosition(String name) {
        if (name == null || categories == null) return -1;

        for (int i = 0; i < categories.size(); i++) {
            ContentItem item = categories.get(i);
            if (item == null) continue;

            if (name.equals(item.getTitle())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same scan as getCategoryPosition but keyed on the stored selection, so it returns -1
     * whenever nothing is selected.
     */
    public int getSelectedCategoryPosition() {
        if (selectedCategoryTitle == null || categories == null) return -1;

        for (int i = 0; i < categories.size(); i++) {
            ContentItem item = categories.get(i);
            if (item == null) continue;

            if (selectedCategoryTitle.equals(item.getTitle())) {
                return i;
            }
        }

        return -1;
    }

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(ContentItem item);
    }

    public KidsCategoryAdapter(List<ContentItem> categories, Context context) {
        this.categories = categories;
        this.context = context;
        this.categoryCounts = new HashMap<>();
    }

    /**
     * The new title is stored before notifying, so rebinding rows already see it. Only rows titled
     * with the old or new value are refreshed: moving from "A" to "B" in [A, B, C] calls
     * notifyItemChanged(0) and (1) only.
     */
    public void setSelectedCategory(String category) {
        String oldCategory = this.selectedCategoryTitle;
        this.selectedCategoryTitle = category;

        // 🔧 Só atualiza se realmente mudou algo
        if (oldCategory == null || !oldCategory.equals(category)) {
            if (categories != null) {
                for (int i = 0; i < categories.size(); i++) {
                    ContentItem item = categories.get(i);

                    // 🔧 PROTEÇÃO CONTRA NULL
                    if (item == null) continue;

                    String title = item.getTitle();

                    // 🔧 PROTEÇÃO CONTRA NULL TAMBÉM
                    if (title == null) continue;

                    if (title.equals(oldCategory) || title.equals(category)) {
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    /**
     * Rebinds every row one by one instead of calling notifyDataSetChanged, and no row structure
     * changes.
     */
    public void setCategoryCounts(Map<String, Integer> counts) {
        this.categoryCounts = counts != null ? counts : new HashMap<>();
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Picks the cheapest notification it can prove correct. Going from 0 to 5 items inserts range
     * (0, 5), going from 5 to 0 removes range (0, 5), and going from 5 to 7 falls back to a full
     * refresh because rows are not diffed. An empty-to-empty update notifies an insert of zero
     * items.
     */
    public void updateList(List<ContentItem> newList) {
        if (newList == null) {
            newList = new ArrayList<>();
        }

        int oldSize = categories != null ? categories.size() : 0;
        int newSize = newList.size();
        this.categories = newList;

        if (oldSize == 0) {
            notifyItemRangeInserted(0, newSize);
        } else if (newSize == 0) {
            notifyItemRangeRemoved(0, oldSize);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Refreshes both lines on the children currently attached without rebinding them, reading
     * focus straight from each child view.
     */
    public void updateAllFocusLines() {
        if (recyclerView == null) return;

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);

            if (holder instanceof ViewHolder) {
                ViewHolder vh = (ViewHolder) holder;
                // Returns -1 for a holder whose position is pending or removed, which the bounds
                // check below filters out.
                int position = holder.getAdapterPosition();

                if (position >= 0 && position < categories.size()) {
                    ContentItem item = categories.get(position);

                    // 🔧 PROTEÇÃO CONTRA NULL NO getTitle()
                    if (item == null) continue;

                    String categoryTitle = item.getTitle();

                    // Verificar estados atuais
                    boolean isSelected = selectedCategoryTitle != null && selectedCategoryTitle.equals(categoryTitle);
                    boolean isFocused = child.isFocused();

                    // Atualizar linhas
                    if (vh.selectedLine != null) {
                        vh.selectedLine.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                    }
                    if (vh.focusedLine != null) {
                        vh.focusedLine.setVisibility(isFocused ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with false gives the view the parent's layout params while leaving
        // attachment to RecyclerView.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_category_cloud, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (categories == null || position >= categories.size()) return;

        ContentItem c = categories.get(position);
        if (c == null) return;

        String title = c.getTitle();

        // Proteção contra títulos nulos
        if (title == null || title.isEmpty()) {
            // The substituted title is also what the selection check below compares against, so a
            // blank-titled item counts as selected only when "Geral" is the selected title.
            title = "Geral";
        }

        // Configuração do nome do canal
        if (holder.nomeCanal != null) {
            holder.nomeCanal.setText(title);
            holder.nomeCanal.setTextColor(Color.WHITE);

            // Para dispositivos small (~320dp)
            if (isSw320Device(context)) {
                final String finalTitle = title; // Variável final para uso em lambda

                // A View holds one focus listener, so each bind replaces the one left by a
                // recycled holder's previous item. Besides the lines, this branch toggles the
                // TextView's selected state, which is what lets a marquee-ellipsized TextView
                // scroll.
                holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    // Posting defers the check until after the focus change settles. Selection and
                    // focus are read when the runnable runs, not at bind time, so a later
                    // setSelectedCategory is reflected.
                    v.post(() -> {
                        boolean isSelected = selectedCategoryTitle != null &&
                                selectedCategoryTitle.equals(finalTitle);
                        boolean isFocused = v.isFocused();

                        // Marquee só quando em foco
                        if (holder.nomeCanal != null) {
                            holder.nomeCanal.setSelected(hasFocus);
                        }

                        // Linhas
                        if (holder.focusedLine != null) {
                            holder.focusedLine.setVisibility(isFocused ? View.VISIBLE : View.GONE);
                        }
                        if (holder.selectedLine != null) {
                            holder.selectedLine.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                        }
                    });
                });

                // Inicializa marquee apenas se estiver em foco
                holder.itemView.post(() -> {
                    if (holder.itemView.hasFocus() && holder.nomeCanal != null) {
                        holder.nomeCanal.setSelected(true);
                    }
                });
            }
        }

        // Ocultar contador sempre
        if (holder.tvCategoryCount != null) {
            holder.tvCategoryCount.setVisibility(View.GONE);
        }

        // Marcar como selecionado
        boolean isSelected = selectedCategoryTitle != null &&
                selectedCategoryTitle.equals(title);
        // The itemView's own selected state is set too, so selector drawables in the layout can
        // react to it.
        holder.itemView.setSelected(isSelected);

        // Linha selecionada
        if (holder.selectedLine != null) {
            holder.selectedLine.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        // Listener de foco para os demais dispositivos
        if (!isSw320Device(context)) {
            final String finalTitle = title; // Variável final para uso em lambda

            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                v.post(() -> {
                    boolean selected = selectedCategoryTitle != null &&
                            selectedCategoryTitle.equals(finalTitle);
                    boolean focused = v.isFocused();

                    if (holder.focusedLine != null) {
                        holder.focusedLine.setVisibility(focused ? View.VISIBLE : View.GONE);
                    }
                    if (holder.selectedLine != null) {
                        holder.selectedLine.setVisibility(selected ? View.VISIBLE : View.GONE);
                    }
                });
            });
        }

        // Posted so focus is read after the view is attached, which clears a focused line left
        // visible on a recycled holder.
        holder.itemView.post(() -> {
            boolean focused = holder.itemView.isFocused();
            if (holder.focusedLine != null) {
                holder.focusedLine.setVisibility(focused ? View.VISIBLE : View.GONE);
            }
        });

        // Captures the item bound at this moment, but the listener field is read at click time, so
        // replacing the listener affects rows already bound.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(c);
            }
        });
    }

    /**
     * Takes selection from the argument but reads focus from the view at call time.
     */
    private void updateFocusLines(ViewHolder holder, boolean isSelected) {
        boolean hasFocus = holder.itemView.isFocused();

        // Linha de seleção
        if (holder.selectedLine != null) {
            holder.selectedLine.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        // Linha de foco
        if (holder.focusedLine != null) {
            holder.focusedLine.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows while the list is null.
        return categories != null ? categories.size() : 0;
    }

    /**
     * Derives the smallest screen side in dp, truncating each division. For example, 480x800 px at
     * density 1.5 gives 320x533 dp, min 320, so true, while 720x1280 px at density 2.0 gives min
     * 360, so false. Only the range [320, 360) matches.
     */
    private boolean isSw320Device(Context context) {
        if (context == null) return false;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int screenWidthDp = (int)(metrics.widthPixels / density);
        int screenHeightDp = (int)(metrics.heightPixels / density);
        int smallestScreenWidthDp = Math.min(screenWidthDp, screenHeightDp);

        return smallestScreenWidthDp >= 320 && smallestScreenWidthDp < 360;
    }

    /**
     * Caches the views looked up once per inflated tile. Any of them is null if the layout lacks
     * that id, which is why every use is null-checked.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCloudBg;
        TextView nomeCanal;
        TextView tvCategoryCount;
        View selectedLine;
        View focusedLine;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCloudBg = itemView.findViewById(R.id.iv_cloud_bg);
            nomeCanal = itemView.findViewById(R.id.nomeCanal);
            tvCategoryCount = itemView.findViewById(R.id.tv_category_count_label);
            selectedLine = itemView.findViewById(R.id.v_selected_line);
            focusedLine = itemView.findViewById(R.id.v_focused_line);
        }


    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before updateAllFocusLines can update anything.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
