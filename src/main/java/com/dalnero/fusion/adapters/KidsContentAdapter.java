/*
 * Shows kids' content cards in a RecyclerView and keeps the rows in an AsyncListDiffer, so each
 * submitted list is diffed against the current one off the main thread and only changed rows are
 * notified. Binding fills the title, rating and favorite mark, then picks one poster URL by
 * priority. It loads that URL with Glide at a cached card size and keeps it in the image view's
 * tag to skip repeat loads. Rounded corners are clipped on the media container after layout and
 * cleared when a row is recycled. Package-visible helpers and fields are read by the TMDB callback
 * classes in this package.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.ContentItem;
import com.dalnero.fusion.utils.KidsFavoritesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KidsContentAdapter extends RecyclerView.Adapter<KidsContentAdapter.ViewHolder> {

    // Estado do feature flag: TMDB fallback desabilitado para Kids
    private static final boolean ENABLE_TMDB_FALLBACK = false;

    // AsyncListDiffer para substituir notifyDataSetChanged()
    private final AsyncListDiffer<ContentItem> differ;

    /**
     * Used for inflation, resource lookups and Glide requests, and read directly by the TMDB
     * callbacks in this package.
     */
    Context context;

    /**
     * -1 means not read yet; the first bind that loads an image fills both from the card
     * dimensions and every later load reuses them, while the TMDB callbacks use them only when
     * above zero.
     */
    int cachedTargetWidth = -1;
    int cachedTargetHeight = -1;
    /**
     * Both listeners are read when the click happens, not when the row is bound, so setting or
     * replacing one later also reaches rows already on screen; a null listener makes the click do
     * nothing.
     */
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;
    
    // CACHE OTIMIZADO: Cache de favoritos para evitar consultas desnecess√°rias
    private Set<String> favoritesCache = new java.util.HashSet<>();
    /**
     * Zero counts as expired, so the first favorite lookup always takes the refresh path; with the
     * 3000 ms TTL, a stamp at t=10000 stays fresh through t=13000 and expires at t=13001.
     */
    private long favoritesCacheTimestamp = 0;
    private static final long FAVORITES_CACHE_TTL_MS = 3000; // 3 segundos

    /**
     * A null or empty list submits nothing, leaving the differ's list empty; otherwise a copy is
     * submitted, so later changes to the caller's list don't reach the adapter until it is passed
     * in again.
     */
    public KidsContentAdapter(List<ContentItem> contentList, Context context) {
        this.context = context;

        // Habilitar IDs est√°veis para melhor performance
        setHasStableIds(true);

        // Items match by id when both ids are non-null and by title otherwise. Two null titles
        // on that path count as a match.
        this.differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<ContentItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull ContentItem oldItem, @NonNull ContentItem newItem) {
                String oldId = oldItem.getId();
                String newId = newItem.getId();
                if (oldId != null && newId != null) {
                    return oldId.equals(newId);
                }
                return java.util.Objects.equals(oldItem.getTitle(), newItem.getTitle());
            }

            // Null and empty title or poster count as equal, so null against "" is no change;
            // rating, backdrop, server poster and logo are not compared, so a new list where only
            // those differ gets no rebind from the differ.
            @Override
            public boolean areContentsTheSame(@NonNull ContentItem oldItem, @NonNull ContentItem newItem) {
                // Compare only UI-relevant fields to minimize invalidation cost
                String oldTitle = safe(oldItem.getTitle());
                String newTitle = safe(newItem.getTitle());
                String oldPoster = safe(oldItem.getPosterUrl());
                String newPoster = safe(newItem.getPosterUrl());
                return oldTitle.equals(newTitle) && oldPoster.equals(newPoster);
            }

            private String safe(String value) {
                return value == null ? "" : value;
            }
        });

        if (contentList != null && !contentList.isEmpty()) {
            differ.submitList(new ArrayList<>(contentList));
        }
    }

    /**
     * Retorna um ID est√°vel para cada item baseado no ID do conte√∫do
     */
    @Override
    public long getItemId(int position) {
        // A non-empty id's hash wins, then the title's hash, then the position itself, and an
        // out-of-range position gives NO_ID; an item with id "" and title "Rain" gets
        // "Rain".hashCode(), and one with neither gets whatever position it is asked for, so its
        // id moves with it.
        if (position >= 0 && position < differ.getCurrentList().size()) {
            ContentItem item = differ.getCurrentList().get(position);
            String id = item.getId();
            if (id != null && !id.isEmpty()) {
                return id.hashCode();
            }
            String title = item.getTitle();
            return title != null ? title.hashCode() : position;
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Null clears the list by submitting an empty one; the copy gives the differ its own snapshot,
     * and AsyncListDiffer drops a still-pending diff once a newer list arrives.
     */
    public void updateList(List<ContentItem> newList) {
        java.util.ArrayList<ContentItem> safe = new java.util.ArrayList<>();
        if (newList != null) {
            safe.addAll(newList);
        }
        differ.submitList(safe);
        // AsyncListDiffer cuida da notifica√ß√£o autom√°tica
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with false takes its layout params without attaching, since
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_content_kids, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A position no longer in the current list returns at once, and the holder keeps whatever
        // it showed before.
        if (position < 0 || position >= differ.getCurrentList().size()) return;

        ContentItem item = differ.getCurrentList().get(position);

        // T√≠tulo
        if (holder.textTitle != null) {
            holder.textTitle.setVisibility(View.VISIBLE);
            holder.textTitle.setText(item.getTitle());
        }

        // Rating
        if (holder.textRating != null) {
            String rating = item.getRating();
            // A rating that is blank after trimming, such as "  ", hides the view instead of
            // showing empty text.
            if (rating != null && !rating.trim().isEmpty()) {
                holder.textRating.setText(rating);
                holder.textRating.setVisibility(View.VISIBLE);
            } else {
                holder.textRating.setVisibility(View.GONE);
            }
        }

        // Favoritos (Kids)
        if (holder.favoriteIcon != null) {
            // The icon shows only for items with a non-null id that the cache or the favorites
            // manager reports as favorites.
            boolean isFavorite = isFavoriteCached(item);
            holder.favoriteIcon.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        }

        // ====== PRIORIDADE: servidor > poster > backdrop/logo n√£o-TMDB ======
        String serverPoster = item.getServerPosterUrl();
        // The order is server poster, then poster, then backdrop, then logo, and the last two are
        // skipped when they point at a TMDB host; each candidate must pass isValidUrl, so a server
        // URL that contains "null" falls through to the plain poster.
        String posterUrl = (serverPoster != null && isValidUrl(serverPoster)) ? serverPoster : null;

        if (posterUrl == null) {
            String raw = item.getPosterUrl();
            if (raw != null && isValidUrl(raw)) posterUrl = raw;
        }

        if (posterUrl == null) {
            String b = item.getBackdropUrl();
            if (b != null && isValidUrl(b) && !isTmdbUrl(b)) posterUrl = b;
            else {
                String l = item.getLogo();
                if (l != null && isValidUrl(l) && !isTmdbUrl(l)) posterUrl = l;
            }
        }

        // ====== CARREGAR AGORA (sem setTag antes do Glide) ======
        Object tag = (holder.imagePoster != null) ? holder.imagePoster.getTag() : null;
        // The tag holds the URL last handed to Glide for this view; a tag that isn't a String
        // counts as nothing loaded.
        String lastLoadedUrl = (tag instanceof String) ? (String) tag : null;

        if (isValidUrl(posterUrl) && holder.imagePoster != null) {
            // Se j√° est√° carregada a mesma URL e a imagem est√° no ImageView, n√£o refaz
            if (posterUrl.equals(lastLoadedUrl) && holder.imagePoster.getDrawable() != null) {
                applyKidsMediaRoundedClip(holder);
                return;
            }
            try {
                // Kids: uma imagem (original est√°vel); se o fetch falhar, usa o mesmo placeholder do poster.
                if (cachedTargetWidth < 0 || cachedTargetHeight < 0) {
                    cachedTargetWidth = context.getResources().getDimensionPixelSize(R.dimen.card_home_width);
                    cachedTargetHeight = context.getResources().getDimensionPixelSize(R.dimen.card_home_height);
                }
                final int targetWidth = cachedTargetWidth;
                final int targetHeight = cachedTargetHeight;

                // Sempre o mesmo placeholder no bind/reuso ‚Äî nunca um drawable ‚Äúmeio sumido‚Äù por transi√ß√£o.
                holder.imagePoster.setImageResource(R.drawable.placeholderfs);
                // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4; thumbnail(0.1f) first
                // shows a version at a tenth of the target size; override decodes straight at card
                // size; and DATA keeps the fetched source bytes on disk rather than the resized
                // result.
                Glide.with(context)
                        .load(com.dalnero.fusion.utils.TmdbImageGate.resolveLoadUrl(posterUrl))
                        .format(DecodeFormat.PREFER_RGB_565)
                        .thumbnail(0.1f)
                        .placeholder(R.drawable.placeholderfs)
                        .error(R.drawable.placeholderfs)
                        .override(targetWidth, targetHeight)
                        .centerCrop()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .skipMemoryCache(false)
                        .into(holder.imagePoster);
                
                // The tag is set after the request starts, so it marks the URL asked for, not one
                // that has finished loading.
                holder.imagePoster.setTag(posterUrl);
                applyKidsMediaRoundedClip(holder);

            } catch (Exception e) {
                // Fallback seguro
                if (holder.imagePoster != null) {
                    // Any exception while building the request resets the view to the placeholder
                    // and clears the tag, so the next bind tries the URL again.
                    holder.imagePoster.setImageResource(R.drawable.placeholderfs);
                    holder.imagePoster.setTag(null);
                    applyKidsMediaRoundedClip(holder);
                }
            }
        } else if (holder.imagePoster != null && posterUrl == null) {
            // Sem URL v√°lida, mostrar placeholder e (opcional) buscar TMDB
            holder.imagePoster.setImageResource(R.drawable.placeholderfs);
            // With no usable URL, the cleared tag keeps a later bind that does find a URL from
            // matching an old one and skipping the load.
            holder.imagePoster.setTag(null);
            applyKidsMediaRoundedClip(holder);
            buscarPosterDoTMDB(item, holder);
        } else if (holder.imagePoster != null) {
            // Carregar placeholder otimizado para inicializa√ß√£o
            holder.imagePoster.setImageResource(R.drawable.placeholderfs);
            holder.imagePoster.setTag(null);
            applyKidsMediaRoundedClip(holder);
        }

        // ===== Clique curto / longo no CARD INTEIRO =====
        // Preferimos o card_root (vem do item_content_kids.xml).
        // Fallback: itemView inteiro.
        View clickTarget = (holder.rootCard != null) ? holder.rootCard : holder.itemView;

        clickTarget.setOnClickListener(v -> {
            // The lambda captures this bind's item, and each full bind replaces both listeners, so
            // clicks report the item the row last bound in full.
            if (listener != null) listener.onItemClick(item);
        });

        clickTarget.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(item);
            }
            // Returning true consumes the long press even without a listener, so no short click
            // follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Clearing the drawable and the tag on recycle leaves the next bind with no last URL, so
        // it always starts a fresh load for the new item.
        super.onViewRecycled(holder);
        // Limpa o clip do container para a pr√≥xima aplica√ß√£o usar dimens√µes corretas
        clearKidsMediaRoundedClip(holder);
        if (holder.imagePoster != null) {
            holder.imagePoster.setImageDrawable(null);
            holder.imagePoster.setTag(null);
        }
    }

    // ---------- Helpers ----------
    final boolean isValidUrl(String url) {
        // Rejects null, empty and any string that contains "null" anywhere, then requires a
        // lowercase http or https prefix, so an uppercase scheme fails, and so does a URL whose
        // path merely contains those four letters.
        if (url == null || url.isEmpty() || url.contains("null")) return false;
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /** False once the holder has been recycled for another item. */
    final boolean isBoundTo(ViewHolder holder, ContentItem item) {
        // getBindingAdapterPosition gives NO_POSITION (-1) once the holder is unbound or its
        // position is pending; the item check is by identity, so an equal but separate object from
        // updateList counts as not bound.
        int position = holder.getBindingAdapterPosition();
        return position >= 0 && position < differ.getCurrentList().size() && differ.getCurrentList().get(position) == item;
    }

    private boolean isTmdbUrl(String url) {
        if (url == null) return false;
        // A plain substring test over the whole URL, so a query parameter that names either domain
        // also counts.
        return url.contains("tmdb.org") || url.contains("themoviedb.org");
    }

    // CACHE OTIMIZADO: Consulta de favoritos com cache para evitar chamadas desnecess√°rias
    private boolean isFavoriteCached(ContentItem item) {
        // Items without an id are never favorites, and any exception from the manager reads as not
        // a favorite.
        if (item == null || item.getId() == null) {
            return false;
        }
        
        String itemId = item.getId();
        long now = System.currentTimeMillis();

        // With stamp 0 and now 5000, 5000 > 3000 takes this path; the stamp moves forward only
        // when the background thread runs, so binds before then take it too.
        if (favoritesCache == null || (now - favoritesCacheTimestamp) > FAVORITES_CACHE_TTL_MS) {
            updateFavoritesCacheAsync();
            try {
                return KidsFavoritesManager.getInstance(context).isFavorite(itemId);
            } catch (Exception e) {
                return false;
            }
        }

        if (favoritesCache.contains(itemId)) {
            return true;
        }

        try {
            boolean isFav = KidsFavoritesManager.getInstance(context).isFavorite(itemId);
            // Only positive answers are cached, so a non-favorite is asked about again on every
            // bind within the window.
            if (isFav) {
                favoritesCache.add(itemId);
            }
            return isFav;
        } catch (Exception e) {
            return false;
        }
    }
    
    // CACHE OTIMIZADO: Atualiza√ß√£o ass√≠ncrona do cache de favoritos
    private void updateFavoritesCacheAsync() {
        // The thread swaps in a new empty set and restamps the time, dropping the ids cached so
        // far and starting a fresh 3000 ms window.
        new Thread(() -> {
            try {
                KidsFavoritesManager favoritesManager = KidsFavoritesManager.getInstance(context);
                // Por enquanto, limpar cache para for√ßar consulta individual
                favoritesCache = new java.util.HashSet<>();
                favoritesCacheTimestamp = System.currentTimeMillis();
            } catch (Exception e) {
                // Erro silencioso
            }
        }).start();
    }
    
    // Invalidar cache de favoritos quando necess√°rio
    public void invalidateFavoritesCache() {
        // A zero stamp sends the next lookup back onto the refresh path, and clearing the set
        // drops cached positives at once, so an unfavorited item loses its icon on its next bind.
        favoritesCacheTimestamp = 0;
        if (favoritesCache != null) {
            favoritesCache.clear();
        }
    }

    private void buscarPosterDoTMDB(ContentItem item, ViewHolder holder) {
        // TMDB fallback desabilitado para Kids
    }

    /**
     * Clipping is turned off on the poster so that only the container's outline rounds the
     * corners; the radius is read on each call, and the outline is set in a posted task so the
     * container has been laid out, with nothing applied on a call where it still has zero width or
     * height.
     */
    final void applyKidsMediaRoundedClip(ViewHolder holder) {
        // Card Kids: clip real s√≥ no container; imagePoster sem clip (evita doubling)
        if (holder.imagePoster != null) {
            holder.imagePoster.setClipToOutline(false);
            holder.imagePoster.setOutlineProvider(null);
        }
        if (holder.mediaContainer == null) return;

        final float radius = context.getResources()
                .getDimension(R.dimen.poster_grid_content_corner_radius);

        // Aguardar o layout antes de aplicar a m√°scara
        holder.mediaContainer.post(() -> {
            if (holder.mediaContainer.getWidth() <= 0 || holder.mediaContainer.getHeight() <= 0) return;

            holder.mediaContainer.setClipToOutline(true);
            holder.mediaContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline out) {
                    // The outline is computed from the view's current size each time it is
                    // requested, so it follows the container if it is resized later.
                    out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            holder.mediaContainer.invalidateOutline();
        });
    }

    /**
     * A null holder or a missing container does nothing; otherwise the next apply starts from an
     * unclipped container.
     */
    private void clearKidsMediaRoundedClip(ViewHolder holder) {
        if (holder == null || holder.mediaContainer == null) return;
        holder.mediaContainer.setClipToOutline(false);
        holder.mediaContainer.setOutlineProvider(null);
    }

    /* ====================== ViewHolder ====================== */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Any of these views is null when the inflated layout lacks that id, and the bind code
         * checks each one before use.
         */
        ImageView imagePoster;
        TextView textTitle;
        TextView textRating;
        ImageView favoriteIcon;
        View rootCard;
        View mediaContainer;   // container que recebe o clip

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imagePoster  = itemView.findViewById(R.id.kidsPoster);
            textTitle    = itemView.findViewById(R.id.kidsTitle);
            textRating   = itemView.findViewById(R.id.kidsRating);
            favoriteIcon = itemView.findViewById(R.id.kidsFav);
            rootCard     = itemView.findViewById(R.id.card_root);
            mediaContainer = itemView.findViewById(R.id.kids_card_media_container);

            // === üö´ Remover contorno padr√£o de foco (TV / longamente pressionado) ===
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                itemView.setDefaultFocusHighlightEnabled(false);
            }
            itemView.setBackgroundResource(android.R.color.transparent);

            // Foco tratado no card interno quando existir; senão no itemView
            View focusTarget = (rootCard != null) ? rootCard : itemView;
            // üö´ Evita contorno padr√£o do sistema no card interno tamb√©m
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusTarget.setDefaultFocusHighlightEnabled(false);
            }

            // Focus raises the card with translationZ 10 and drops it to 0 when focus leaves; the
            // scale animation always returns to 1, so focus never enlarges the card, selecting the
            // title lets it run a marquee if its layout sets one, and any error here is swallowed.
            focusTarget.setOnFocusChangeListener((v, hasFocus) -> {
                float elevation = hasFocus ? 10f : 0f;
                try {
                    View card = rootCard != null ? rootCard : v;
                    card.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    card.setTranslationZ(elevation);

                    if (textTitle != null) textTitle.setSelected(hasFocus);
                } catch (Throwable ignored) {}
            });
        }
    }

    /* ====================== Listeners ====================== */
    public interface OnItemClickListener { void onItemClick(ContentItem item); }
    public void setOnItemClickListener(OnItemClickListener listener) { this.listener = listener; }

    // LONG CLICK
    public interface OnItemLongClickListener { void onItemLongClick(ContentItem item); }
    public void setOnItemLongClickListener(OnItemLongClickListener listener) { this.longClickListener = listener; }
}
