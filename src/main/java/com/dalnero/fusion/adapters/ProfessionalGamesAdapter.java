package com.dalnero.fusion.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.components.ProfessionalGameCard;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.utils.SportsImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista de jogos em cards profissionais (ProfessionalGameCard); o card monta a si mesmo a partir
 * do jogo, e o adapter repassa clique e foco ao listener.
 */
public class ProfessionalGamesAdapter extends RecyclerView.Adapter<ProfessionalGamesAdapter.GameViewHolder> {

    // Payload de atualização parcial: apenas status e placar
    private static final Object PAYLOAD_LIVE_STATUS = new Object();

    private final Context context;
    private final SportsImageLoader imageLoader;
    private final List<Jogo> jogos = new ArrayList<>();
    private OnGameClickListener clickListener;

    /**
     * All options start off. The cache size and its switch are read only when the adapter is
     * attached to a RecyclerView, so set them before that.
     */
    private boolean lazyImageLoading = false;
    private boolean viewCacheEnabled = false;
    private int maxCacheSize = 0;
    private boolean optimizedBinding = false;

    public interface OnGameClickListener {
        void onGameClick(Jogo jogo, ProfessionalGameCard gameCard);
        void onGameFocused(Jogo jogo, ProfessionalGameCard gameCard);
    }

    public ProfessionalGamesAdapter(Context context, SportsImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Cards are built in code, full width and as tall as their content.
        ProfessionalGameCard card = new ProfessionalGameCard(context);
        card.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GameViewHolder(card);
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
        holder.card.setupGameCard(jogos.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position, @NonNull List<Object> payloads) {
        // RecyclerView may combine payloads. A bind with no payload, or without this marker, falls
        // back to the full bind.
        if (payloads.contains(PAYLOAD_LIVE_STATUS)) {
            // Só o texto de status/placar é refeito; logos e nomes ficam como estão
            holder.card.updateGameStatus(jogos.get(position).getStatus());
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // A size of 0 or less leaves the RecyclerView's default cache in place.
        if (viewCacheEnabled && maxCacheSize > 0) {
            recyclerView.setItemViewCacheSize(maxCacheSize);
        }
    }

    @Override
    public int getItemCount() {
        return jogos.size();
    }

    /**
     * Copia os jogos para a lista do adapter. Sem carregamento preguiçoso, os logos dos times são
     * pré-carregados de uma vez; com ele, cada card carrega os seus ao ser montado.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateJogos(List<Jogo> novosJogos) {
        // The games are copied, so later changes to the caller's list do not reach the adapter,
        // and null empties it.
        jogos.clear();
        if (novosJogos != null) {
            jogos.addAll(novosJogos);
        }
        notifyDataSetChanged();

        // Preloading needs a loader and at least one game. Null teams are skipped, but each logo
        // URL is added as returned.
        if (!lazyImageLoading && imageLoader != null && !jogos.isEmpty()) {
            List<String> logos = new ArrayList<>();
            for (Jogo jogo : jogos) {
                if (jogo.getTimeCasa() != null) logos.add(jogo.getTimeCasa().getLogoUrl());
                if (jogo.getTimeVisitante() != null) logos.add(jogo.getTimeVisitante().getLogoUrl());
            }
            imageLoader.preloadCriticalImages(logos);
        }
    }

    /**
     * Jogo na posição, ou null fora da lista.
     */
    public Jogo getJogo(int position) {
        if (position >= 0 && position < jogos.size()) {
            return jogos.get(position);
        }
        return null;
    }

    public boolean hasLiveGames() {
        for (Jogo jogo : jogos) {
            if (jogo.isAoVivo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Os jogos da lista foram atualizados no lugar (status e placar): refaz os cards. Com o
     * binding otimizado, só o status/placar de cada card.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void notifyLiveStatusScoreChanged() {
        if (optimizedBinding) {
            // The range covers the whole list, so every bound card gets the payload.
            notifyItemRangeChanged(0, jogos.size(), PAYLOAD_LIVE_STATUS);
        } else {
            notifyDataSetChanged();
        }
    }

    public void setOnGameClickListener(OnGameClickListener listener) {
        this.clickListener = listener;
    }

    public void setLazyImageLoading(boolean lazyImageLoading) {
        this.lazyImageLoading = lazyImageLoading;
    }

    public void setViewCacheEnabled(boolean viewCacheEnabled) {
        this.viewCacheEnabled = viewCacheEnabled;
    }

    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    public void setOptimizedBinding(boolean optimizedBinding) {
        this.optimizedBinding = optimizedBinding;
    }

    /**
     * Holder for one card. Its click and focus listeners are wired once, when the holder is
     * created, not on each bind.
     */
    class GameViewHolder extends RecyclerView.ViewHolder {
        final ProfessionalGameCard card;

        GameViewHolder(@NonNull ProfessionalGameCard card) {
            super(card);
            this.card = card;
            // O listener é lido no clique/foco, então vale também se for trocado depois
            card.setOnGameCardClickListener((jogo, gameCard) -> {
                if (clickListener != null) {
                    clickListener.onGameClick(jogo, gameCard);
                }
            });
            card.setOnFocusChangeListener((v, hasFocus) -> {
                // Focus is reported for the game the card shows now, and nothing is reported while
                // the card has no game.
                Jogo jogo = card.getCurrentJogo();
                if (hasFocus && clickListener != null && jogo != null) {
                    clickListener.onGameFocused(jogo, card);
                }
            });
        }
    }
}
