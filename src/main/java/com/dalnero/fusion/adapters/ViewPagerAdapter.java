/*
 * Shows a list of content items as pager pages, each with a poster loaded through Glide, a rating
 * and a title. The list is held by reference, not copied, and updateList swaps it wholesale and
 * rebinds everything; a null list shows no pages. Poster URLs pass through TmdbImageGate before
 * loading, and recycled views have their Glide request cleared.
 */
package com.dalnero.fusion.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.TmdbImageGate;

import java.util.List;

public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {

    /**
     * Shared with the caller; changes made to it outside updateList are not signalled to the
     * RecyclerView.
     */
    private List<ContentItem> items;

    public ViewPagerAdapter(List<ContentItem> items){
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pager, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Verificação de segurança
        if (items == null || position >= items.size()) {
            return;
        }
        
        ContentItem item = items.get(position);
        
        // Carrega o poster
        if (item.getPosterUrl() != null && !item.getPosterUrl().isEmpty()) {
            String posterUrl = TmdbImageGate.resolveLoadUrl(item.getPosterUrl());
            Glide.with(holder.itemView.getContext())
                    .load(posterUrl)
                    .placeholder(R.drawable.placeholderfs)
                    .error(R.drawable.placeholderfs)
                    .into(holder.imageView);
        } else {
            // Setting the placeholder directly also replaces any image left on a reused view.
            holder.imageView.setImageResource(R.drawable.placeholderfs);
        }
        
        // Rating
        if (holder.ratingText != null) {
            // A missing rating shows a fixed default text instead of leaving the previous row's
            // value.
            holder.ratingText.setText(item.getRating() != null ? item.getRating() : "7.0");
        }
        
        // Nome do filme
        if (holder.nameText != null) {
            holder.nameText.setText(item.getTitle() != null ? item.getTitle() : "");
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.imageView != null) {
            // Clearing cancels any pending load, so a late result cannot land in a view that has
            // since been bound to another item.
            Glide.with(holder.imageView).clear(holder.imageView);
        }
    }

    public void updateList(List<ContentItem> newItems){
        this.items = newItems;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView ratingText;
        TextView nameText;

        ViewHolder(@NonNull View item) {
            super(item);
            imageView = item.findViewById(R.id.imgfilme2);
            ratingText = item.findViewById(R.id.rate2);
            nameText = item.findViewById(R.id.namefilme2);
        }
    }
}
