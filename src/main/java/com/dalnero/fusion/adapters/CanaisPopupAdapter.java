/*
 * Lists Canal channels in a popup, each row showing the display name, a logo and a live indicator
 * image, and forwards taps to an optional listener. bind resets each image view before loading, so
 * a reused row never shows the previous channel's logo, and onViewRecycled clears the Glide
 * request and the indicator drawable when a row is recycled. Unavailable channels are dimmed and
 * disabled. A focused row is enlarged by 5%, and the row at the bind-time position 0 gets a fully
 * opaque root while every other row gets 0.8.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.Canal;
import com.dalnero.fusion.utils.SportsImageLoader;

import java.util.List;

public class CanaisPopupAdapter extends RecyclerView.Adapter<CanaisPopupAdapter.CanalViewHolder> {

    private final Context context;
    private final List<Canal> canais;
    private OnCanalClickListener listener;
    private final SportsImageLoader imageLoader;

    public interface OnCanalClickListener {
        void onCanalClick(Canal canal);
    }

    public CanaisPopupAdapter(Context context, List<Canal> canais, SportsImageLoader imageLoader) {
        this.context = context;
        this.canais = canais;
        this.imageLoader = imageLoader;
    }

    @NonNull
    @Override
    public CanalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_canal_popup, parent, false);
        return new CanalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CanalViewHolder holder, int position) {
        Canal canal = canais.get(position);
        holder.bind(canal);
    }

    @Override
    public int getItemCount() {
        return canais.size();
    }

    @Override
    public void onViewRecycled(@NonNull CanalViewHolder holder) {
        super.onViewRecycled(holder);
        // Clear the Glide request for the logo and the live indicator image.
        if (holder.logoCanal != null) {
            // Cancels any pending load into this view, so a request for the old channel cannot
            // finish into the reused holder.
            Glide.with(holder.logoCanal).clear(holder.logoCanal);
        }
        if (holder.gifCanal != null) {
            holder.gifCanal.setImageDrawable(null);
        }
    }

    public void setOnCanalClickListener(OnCanalClickListener listener) {
        this.listener = listener;
    }

    class CanalViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout root;
        private final ImageView logoCanal;
        private final TextView nomeCanal;
        private final ImageView gifCanal;

        public CanalViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            logoCanal = itemView.findViewById(R.id.logoCanal);
            nomeCanal = itemView.findViewById(R.id.nomeCanal);
            gifCanal = itemView.findViewById(R.id.gifCanal);

            itemView.setOnClickListener(v -> {
                // NO_POSITION is checked before indexing the list, so a tap during removal or
                // before layout does nothing.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    Canal canal = canais.get(getAdapterPosition());
                    listener.onCanalClick(canal);
                }
            });

            // Scale is a draw-time transform on itemView, so a focused row grows to 105% without
            // pushing its neighbours, and it returns to 100% when focus leaves.
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    itemView.setScaleX(1.05f);
                    itemView.setScaleY(1.05f);
                } else {
                    itemView.setScaleX(1.0f);
                    itemView.setScaleY(1.0f);
                }
            });
        }

        public void bind(Canal canal) {
            if (nomeCanal != null) {
                nomeCanal.setText(canal.getNomeExibicao());
            }

            // Aqui limpamos padding e background.
            if (logoCanal != null && imageLoader != null) {
                // Both the logo view and the loader must be present. Without a loader, none of
                // this reset or loading runs.
                logoCanal.setBackgroundResource(android.R.color.transparent);
                logoCanal.setBackground(null);
                logoCanal.setAlpha(1.0f);
                logoCanal.setPadding(0, 0, 0, 0);

                // Evita mostrar logo antiga enquanto a nova carrega (scroll/fling).
                logoCanal.setImageDrawable(null);

                String logoUrl = canal.getLogoUrl();

                if (logoUrl == null || logoUrl.isEmpty()) {
                    canal.getNome();
                }

                // The URL is trimmed before both the check and the load, so a whitespace-only
                // value such as "  " falls back to the placeholder drawable.
                if (logoUrl != null && !logoUrl.trim().isEmpty()) {
                    imageLoader.loadCanalLogo(logoUrl.trim(), logoCanal);
                } else {
                    logoCanal.setImageResource(R.drawable.live_free_placeholder);
                }
            }

            if (gifCanal != null) {
                gifCanal.setBackgroundResource(android.R.color.transparent);
                gifCanal.setBackground(null);
                gifCanal.setAlpha(1.0f);
                gifCanal.setPadding(0, 0, 0, 0);

                // Every bound row gets the same live indicator drawable and is made visible,
                // whatever the channel.
                gifCanal.setImageResource(R.drawable.aovivo);
                gifCanal.setVisibility(View.VISIBLE);
            }

            // For example, isDisponivel() false gives itemView an alpha of 0.6 and
            // setEnabled(false). An available channel stays at 1.0 and enabled.
            float alpha = canal.isDisponivel() ? 1.0f : 0.6f;
            itemView.setAlpha(alpha);
            itemView.setEnabled(canal.isDisponivel());

            // Destaque visual baseado na posição (primeira posição em destaque)
            applyHighlight(getAdapterPosition());
        }

        /**
         * Uses the position captured when bind ran. Row 0 gets root alpha 1.0 and every other row
         * 0.8, and the name text is set to white in both cases.
         */
        private void applyHighlight(int position) {
            if (root == null) return;
            if (position == 0) {
                root.setAlpha(1.0f);
                if (nomeCanal != null) nomeCanal.setTextColor(context.getColor(android.R.color.white));
            } else {
                root.setAlpha(0.8f);
                if (nomeCanal != null) nomeCanal.setTextColor(context.getColor(android.R.color.white));
            }
        }
    }
}
