/*
 * Shows football championships as a one-column, TV-focusable list and tracks which one is
 * selected, with a null id meaning "all games". Every constructor runs init, which creates the
 * image loader, configures the grid, then builds the adapter that uses that loader. Adapter clicks
 * go through selectChampionship, which updates the adapter's highlight and then tells the
 * listener. The selection field, the adapter and the listener are kept in step by
 * selectChampionship and selectAllGames, and cleanup drops the adapter, loader and listener.
 */
package com.dalnero.fusion.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.leanback.widget.VerticalGridView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ChampionshipSidebarAdapter;
import com.dalnero.fusion.models.Campeonato;
import com.dalnero.fusion.utils.SportsImageLoader;

import java.util.List;

/**
 * Componente customizado para a sidebar de campeonatos
 * Gerencia a exibição e seleção de campeonatos de futebol
 */
public class ChampionshipSidebar extends VerticalGridView {
    private static final String TAG = "ChampionshipSidebar";
    
    private ChampionshipSidebarAdapter adapter;
    private SportsImageLoader imageLoader;
    
    private List<Campeonato> campeonatos;
    private String selectedChampionshipId;
    private OnChampionshipSelectedListener selectionListener;
    
    /**
     * Interface para notificar seleção de campeonato
     */
    public interface OnChampionshipSelectedListener {
        void onChampionshipSelected(String championshipId, Campeonato campeonato);
        void onAllGamesSelected();
    }
    
    public ChampionshipSidebar(Context context) {
        super(context);
        // Each constructor runs the same init, so the view is set up the same way whether it is
        // built in code or inflated from XML.
        init(context);
    }
    
    public ChampionshipSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public ChampionshipSidebar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    /**
     * Inicializa o componente
     */
    private void init(Context context) {
        // Inicializar componentes
        imageLoader = new SportsImageLoader(context);
        
        // Configurar GridView
        setupGridView();
        
        // Configurar adapter
        setupAdapter(context);
    }
    
    /**
     * Configura o GridView
     */
    private void setupGridView() {
        // Configurar para lista vertical
        setNumColumns(1);
        // Aligned focus scrolling keeps the focused row at a fixed position as the remote moves
        // focus through the list.
        setFocusScrollStrategy(FOCUS_SCROLL_ALIGNED);
        
        // Configurar focus para TV
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        // Configurar padding
        setClipToPadding(false);
        // Only top and bottom padding is set; with clipToPadding off, rows can scroll into the
        // padded area instead of being cut off at its edge.
        int padding = getResources().getDimensionPixelSize(R.dimen._5sdp);
        setPadding(0, padding, 0, padding);
    }
    
    /**
     * Configura o adapter
     */
    private void setupAdapter(Context context) {
        // The image loader has to exist before this point, which is why init creates it before
        // calling setupAdapter.
        adapter = new ChampionshipSidebarAdapter(context, imageLoader);
        adapter.setOnChampionshipClickListener(campeonato -> {
            // A null item from the adapter is ignored, so neither the selection nor the listener
            // changes.
            if (campeonato != null) {
                selectChampionship(campeonato.getId(), campeonato);
            }
        });
        
        setAdapter(adapter);
    }
    
    /**
     * Atualiza a lista de campeonatos
     */
    public void setCampeonatos(List<Campeonato> campeonatos) {
        this.campeonatos = campeonatos;
        
        if (adapter != null) {
            // The list reference is always stored, but after cleanup the adapter is null, so the
            // new list is kept and not shown.
            adapter.updateCampeonatos(campeonatos);
        }
    }
    
    /**
     * Seleciona um campeonato específico
     */
    public void selectChampionship(String championshipId, Campeonato campeonato) {
        this.selectedChampionshipId = championshipId;
        
        if (adapter != null) {
            adapter.setSelectedChampionshipId(championshipId);
        }
        
        // Notificar listener
        if (selectionListener != null && championshipId != null && campeonato != null) {
            selectionListener.onChampionshipSelected(championshipId, campeonato);
        }
    }
    
    /**
     * Seleciona "Todos os Jogos"
     */
    public void selectAllGames() {
        this.selectedChampionshipId = null;
        
        if (adapter != null) {
            adapter.setSelectedChampionshipId(null);
        }
        
        // Notificar listener
        if (selectionListener != null) {
            selectionListener.onAllGamesSelected();
        }
    }
    
    /**
     * Atualiza a seleção visual
     */
    public void refreshSelection() {
        if (adapter != null) {
            // Reapplies the stored id to the adapter without notifying the listener.
            adapter.setSelectedChampionshipId(selectedChampionshipId);
        }
    }
    
    /**
     * Limpa seleção
     */
    public void clearSelection() {
        // Clearing goes through selectAllGames, so the listener still receives onAllGamesSelected.
        selectAllGames();
    }
    
    /**
     * Limpa recursos
     */
    public void cleanup() {
        // After this, the adapter checks skip their work, while the selection methods still update
        // the stored id.
        selectionListener = null;
        if (adapter != null) {
            adapter.cleanup();
            adapter = null;
        }
        if (imageLoader != null) {
            imageLoader = null;
        }
        campeonatos = null;
    }
    
    // Getters
    public String getSelectedChampionshipId() { return selectedChampionshipId; }
    public ChampionshipSidebarAdapter getSidebarAdapter() { return adapter; }
    public boolean isAllGamesSelected() { return selectedChampionshipId == null; }
    
    // Setter para listener
    public void setOnChampionshipSelectedListener(OnChampionshipSelectedListener listener) {
        this.selectionListener = listener;
    }
}
