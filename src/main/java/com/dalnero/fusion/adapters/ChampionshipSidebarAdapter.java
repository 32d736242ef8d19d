/*
 * Shows a list of Campeonato entries as sidebar cards, each with a name and a logo, and passes
 * clicks to a single registered listener. The adapter owns both the list and the selected id.
 * updateCampeonatos and setSelectedChampionshipId each rebind every row, and bind compares each
 * item's id with the selected id to set the selected state, the alpha and the spoken description.
 * A focus change raises or lowers the card's elevation, and key presses on a card go to
 * FutebolFocusHelper. setPreloadCriticalImages reads only the items already loaded, so it has an
 * effect only after updateCampeonatos has filled the list.
 */
package com.dalnero.fusion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.models.Campeonato;
import com.dalnero.fusion.utils.FutebolFocusHelper;
import com.dalnero.fusion.utils.SportsImageLoader;
import com.dalnero.fusion.utils.TouchFocusUtils;

import java.util.ArrayList;
import java.util.List;

public class ChampionshipSidebarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ChampionshipSidebarAdapter";
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * The adapter owns this list. updateCampeonatos copies entries into it instead of keeping the
     * caller's list, so later changes to the caller's list never reach the adapter.
     */
    private List<Campeonato> campeonatos;
    private final SportsImageLoader imageLoader;

    private OnChampionshipClickListener clickListener;
    /**
     * bind compares this value with Campeonato.getId(). A null value marks no row as selected,
     * because equals(null) is false for any non-null id.
     */
    private String selectedChampionshipId;
    private boolean preloadCriticalImages = false;
    private boolean optimizedSelection = false;

    public interface OnChampionshipClickListener {
        void onChampionshipClick(Campeonato campeonato);
    }

    public ChampionshipSidebarAdapter(Context context, SportsImageLoader imageLoader) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.campeonatos = new ArrayList<>();
        this.imageLoader = imageLoader;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. The parent is passed
        // only so the layout params in the XML are resolved.
        View view = inflater.inflate(R.layout.item_campeonato_futebol, parent, false);
        return new ChampionshipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns a ChampionshipViewHolder for every
        // viewType.
        Campeonato campeonato = campeonatos.get(position);
        ((ChampionshipViewHolder) holder).bind(campeonato);
    }

    @Override
    public int getItemCount() {
        return campeonatos.size();
    }

    public void updateCampeonatos(List<Campeonato> newCampeonatos) {
        // The list is cleared and refilled in place, so the same list object is kept.
        // newCampeonatos must be non-null, because addAll throws NullPointerException on null.
        this.campeonatos.clear();
        this.campeonatos.addAll(newCampeonatos);
        notifyDataSetChanged();
    }

    public void setSelectedChampionshipId(String championshipId) {
        this.selectedChampionshipId = championshipId;
        // Every row is rebound so the previously selected card loses its selected look and the
        // newly selected card gains it.
        notifyDataSetChanged();
    }

    public void setSelectedCampeonatoId(String campeonatoId) {
        setSelectedChampionshipId(campeonatoId);
    }

    /**
     * Retorna o campeonato na posição especificada
     */
    public Campeonato getCampeonato(int position) {
        // An out-of-range position returns null instead of throwing, so callers must check the
        // result.
        if (position >= 0 && position < campeonatos.size()) {
            return campeonatos.get(position);
        }
        return null;
    }

    /**
     * Limpa todos os recursos utilizados pelo adaptador
     */
    public void cleanup() {
        // Clear references
        clickListener = null;
        
        // Limpar a lista
        if (campeonatos != null) {
            campeonatos.clear();
        }
    }

    /**
     * Ativa/desativa o préload de imagens críticas
     * @param preload true para preload habilitado
     */
    public void setPreloadCriticalImages(boolean preload) {
        this.preloadCriticalImages = preload;
        
        // Se preload estiver ativado, precarregar as primeiras 5 imagens
        if (preload && imageLoader != null && !campeonatos.isEmpty()) {
            List<String> criticalUrls = new ArrayList<>();
            // Only the first items are preloaded. With 8 items, criticalCount is min(5, 8) = 5 and
            // indices 0 to 4 are checked. With 3 items, only indices 0 to 2 are checked.
            int criticalCount = Math.min(5, campeonatos.size());
            
            for (int i = 0; i < criticalCount; i++) {
                Campeonato campeonato = campeonatos.get(i);
                // Entries with a null or empty logo URL are skipped, so criticalUrls can hold
                // fewer than criticalCount URLs, or none at all.
                if (campeonato.getLogoUrl() != null && !campeonato.getLogoUrl().isEmpty()) {
                    criticalUrls.add(campeonato.getLogoUrl());
                }
            }
            
            imageLoader.preloadCriticalImages(criticalUrls);
        }
    }
    
    /**
     * Verifica se a posição corresponde a "Todos os jogos"
     * @param position posição a verificar
     * @return sempre false
     */
    public boolean isAllGamesPosition(int position) {
        return false;
    }
    
    /**
     * Retorna se a seleção otimizada está ativa
     */
    public boolean isOptimizedSelection() {
        return optimizedSelection;
    }
    
    /**
     * Retorna se o preload de imagens críticas está ativo
     */
    public boolean isPreloadCriticalImages() {
        return preloadCriticalImages;
    }
    
    /**
     * Define o listener para cliques em campeonatos
     */
    public void setOnChampionshipClickListener(OnChampionshipClickListener listener) {
        this.clickListener = listener;
    }
    
    /**
     * Define se deve ser utilizada a seleção otimizada
     */
    public void setOptimizedSelection(boolean optimized) {
        this.optimizedSelection = optimized;
    }

    /**
     * This is an inner, non-static class, so it reads the enclosing adapter's clickListener,
     * context, imageLoader and selectedChampionshipId directly.
     */
    class ChampionshipViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout card;
        private final ImageView logo;
        private final TextView name;
        /**
         * This field is reset on every bind. The click listener is created once in the constructor
         * and reads it at click time, so a recycled holder reports whichever item it currently
         * shows.
         */
        private Campeonato currentCampeonato;

        public ChampionshipViewHolder(@NonNull View itemView) {
            super(itemView);
            // The root view of item_campeonato_futebol must be a LinearLayout, otherwise this cast
            // throws ClassCastException.
            card = (LinearLayout) itemView;
            logo = itemView.findViewById(R.id.CampLogo);
            name = itemView.findViewById(R.id.CampName);
            
            // Disable default focus highlight for Android O+
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // setDefaultFocusHighlightEnabled exists only from API 26 (O), hence the version
                // check.
                itemView.setDefaultFocusHighlightEnabled(false);
            }
            
            // Setup click listener
            setupClickListener();
        }
        
        private void setupClickListener() {
            itemView.setOnClickListener(v -> {
                // Both checks are needed: a click can arrive before the first bind, or while no
                // listener is set.
                if (clickListener != null && currentCampeonato != null) {
                    clickListener.onChampionshipClick(currentCampeonato);
                }
            });
            
            // Focus behavior
            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                applyFocusEffect(hasFocus);
            });
        }

        public void bind(Campeonato campeonato) {
            currentCampeonato = campeonato;
            TouchFocusUtils.setupClickableFocus(itemView, context);
            
            // Configurar texto
            name.setText(campeonato.getNome());
            
            // Limpar IDs de navegação explícitos
            itemView.setNextFocusUpId(-1);
            // -1 equals View.NO_ID. It removes any explicit focus neighbour left by an earlier
            // bind, so the focus search uses geometry unless the key listener consumes the key.
            itemView.setNextFocusDownId(-1);
            itemView.setNextFocusLeftId(-1);
            itemView.setNextFocusRightId(-1);
            // The key listener is replaced on each bind. Its boolean result decides whether the
            // key is consumed or continues to default focus handling.
            itemView.setOnKeyListener((v, keyCode, event) -> 
                FutebolFocusHelper.handleChampionshipItemKey(v, keyCode, event));
            
            // Carregar logo usando o SportsImageLoader se disponível
            if (imageLoader != null && campeonato.getLogoUrl() != null && !campeonato.getLogoUrl().isEmpty()) {
                // The else branch covers both a missing loader and a missing or empty URL, and it
                // also overwrites any logo left on a recycled view.
                imageLoader.loadCampeonatoLogo(campeonato.getLogoUrl(), logo);
            } else {
                // Fallback para imagem padrão
                logo.setImageResource(R.drawable.apifutebol);
            }
            
            // Configurar fundo transparente para a ImageView
            if (logo != null) {
                // Setting the transparent resource and then a null background leaves the logo with
                // no background. Padding is reset to zero on every bind.
                logo.setBackgroundResource(android.R.color.transparent);
                logo.setBackground(null);
                logo.setAlpha(1.0f);
                logo.setPadding(0, 0, 0, 0);
            }
            
            // Determinar estado de seleção
            boolean isSelected = campeonato.getId().equals(selectedChampionshipId);
            
            // Aplicar estado de seleção
            applySelectionState(isSelected);
            
            // Configurar descrição de acessibilidade
            itemView.setContentDescription(campeonato.getNome() + ", campeonato, " + 
                    (isSelected ? "selecionado" : "não selecionado"));
        }
        
        /**
         * Both states set the text to white, so only the alpha (1.0 for selected, 0.7 for
         * unselected) and the selected flag tell them apart.
         */
        private void applySelectionState(boolean isSelected) {
            // Configurar estado de seleção
            itemView.setSelected(isSelected);
            
            // Aplicar estilo baseado no estado
            if (isSelected) {
                // Estilo selecionado
                itemView.setAlpha(1.0f);
                name.setTextColor(context.getColor(android.R.color.white));
            } else {
                // Estilo não selecionado
                itemView.setAlpha(0.7f);
                name.setTextColor(context.getColor(android.R.color.white));
            }
        }
        
        private void applyFocusEffect(boolean hasFocus) {
            // The activated state mirrors focus for state-list drawables. Scale is forced back to
            // 1.0, and elevation switches between the _4sdp and _2sdp dimensions, converted to
            // pixels.
            itemView.setActivated(hasFocus);
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            itemView.setElevation(context.getResources().getDimensionPixelSize(
                hasFocus ? R.dimen._4sdp : R.dimen._2sdp));
        }
    }
}
