/*
 * Provides fallbacks for incomplete football schedule data and for Android views that show it.
 * Games, teams and championships are patched in place with default names, initials, colours and
 * status, then returned; whole lists are rebuilt without null entries. `handleGameWithoutChannels`
 * changes one game card's look and clickability depending on whether the game has channels, adding
 * a placeholder channel name when it has none. `setLoadingState` first hides a fixed set of five
 * state views inside a container, then shows those that match the requested state. The only shared
 * state is the `Context`, which is used to load colours and to create the overlay view.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.models.Campeonato;
import com.dalnero.fusion.models.Canal;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.models.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler profissional para edge cases no sistema de programação futebolística
 * Gerencia cenários especiais como jogos sem canais, dados incompletos, etc.
 */
public class ProfessionalEdgeCaseHandler {
    /**
     * Log tag used for every message in this class, so filtering on it shows all edge-case
     * handling.
     */
    private static final String TAG = "ProfessionalEdgeCase";
    
    // Valores padrão para edge cases
    private static final String DEFAULT_CHANNEL_NAME = "Canal Indisponível";
    /**
     * Fills a blank team name, and through the initials rule below it also produces the initials
     * `TIM`.
     */
    private static final String DEFAULT_TEAM_NAME = "Time";
    private static final String DEFAULT_CHAMPIONSHIP_NAME = "Campeonato";
    private static final String DEFAULT_LOGO_URL = "";
    
    // Estados de carregamento
    public enum LoadingState {
        /**
         * States handled by `setLoadingState`. `IDLE` has no case of its own and falls into the
         * default branch.
         */
        IDLE,
        LOADING,
        SUCCESS,
        ERROR,
        EMPTY,
        NO_CHANNELS,
        INCOMPLETE_DATA
    }
    
    /**
     * Used to resolve colour resources and to build the overlay view, so it must stay valid while
     * cards are being updated.
     */
    private final Context context;
    
    /**
     * Keeps the given context as is, without converting it or checking it for null.
     */
    public ProfessionalEdgeCaseHandler(Context context) {
        this.context = context;
    }
    
    /**
     * Trata jogos sem canais disponíveis
     */
    public void handleGameWithoutChannels(Jogo jogo, View gameCardView) {
        // A null game or card is logged and ignored, leaving the card exactly as it was.
        if (jogo == null || gameCardView == null) {
            Log.w(TAG, "Jogo ou view nulos para tratamento de canais");
            return;
        }
        
        // A game counts as having no channels when its list is null or empty, or when its only
        // entry is the placeholder added by an earlier call, so the check gives the same result
        // when run again on the same game.
        Log.d(TAG, "Tratando jogo sem canais: " + jogo.getId());
        
        // Verificar se o jogo tem canais
        if (jogo.getCanais() == null || jogo.getCanais().isEmpty()
                || (jogo.getCanais().size() == 1 && jogo.getCanaisDisponiveis().contains(DEFAULT_CHANNEL_NAME))) {
            // Adicionar indicador visual de "sem canais"
            addNoChannelsIndicator(gameCardView);
            
            // Desabilitar interações com o card
            gameCardView.setClickable(false);
            // Cards without channels can no longer be clicked or focused, so they can't be opened
            // or selected.
            gameCardView.setFocusable(false);
            
            // Adicionar canal padrão
            if (!jogo.getCanaisDisponiveis().contains(DEFAULT_CHANNEL_NAME)) {
                // The placeholder is added at most once, because the contains check stops
                // duplicates when this handler runs again on a recycled card.
                jogo.adicionarCanal(createDefaultChannel().getNome());
            }
            
            Log.d(TAG, "Canal padrão adicionado ao jogo: " + jogo.getId());
        } else {
            // Remover indicadores de "sem canais" se existirem
            removeNoChannelsIndicator(gameCardView);
            
            // Reabilitar interações
            gameCardView.setClickable(true);
            // The `else` branch undoes the no-channels styling, which matters when a card view is
            // reused for a game that has channels.
            gameCardView.setFocusable(true);
        }
    }
    
    /**
     * Adiciona indicador visual para jogos sem canais
     */
    private void addNoChannelsIndicator(View gameCardView) {
        // A card whose layout has no `game_status` view skips the text change but still gets the
        // overlay.
        TextView statusView = gameCardView.findViewById(R.id.game_status);
        if (statusView != null) {
            statusView.setText("Sem transmissão");
            statusView.setTextColor(context.getResources().getColor(R.color.professional_status_finished, null));
            statusView.setVisibility(View.VISIBLE);
        }
        
        // Adicionar overlay visual
        View overlayView = gameCardView.findViewById(R.id.no_channels_overlay);
        // The overlay is found by its id before a new one is built, so repeated calls reuse one
        // overlay instead of stacking several. A new overlay is attached full-size only when the
        // card is a `ViewGroup`.
        if (overlayView == null) {
            overlayView = new View(context);
            overlayView.setId(R.id.no_channels_overlay);
            overlayView.setBackgroundColor(context.getResources().getColor(R.color.professional_overlay_dark, null));
            
            // Adicionar overlay ao card
            if (gameCardView instanceof ViewGroup) {
                ((ViewGroup) gameCardView).addView(overlayView, 
                    new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ));
            }
        }
        // Runs for both a reused and a new overlay, because `removeNoChannelsIndicator` may have
        // set it to `GONE` earlier.
        overlayView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Remove indicador de "sem canais"
     */
    private void removeNoChannelsIndicator(View gameCardView) {
        // The overlay is hidden, not detached, so a later `addNoChannelsIndicator` finds it by id
        // and shows it again.
        View overlayView = gameCardView.findViewById(R.id.no_channels_overlay);
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        
        TextView statusView = gameCardView.findViewById(R.id.game_status);
        if (statusView != null) {
            // Only the text colour is reset here; the status text itself is left for other code to
            // set.
            statusView.setTextColor(context.getResources().getColor(R.color.professional_status_text, null));
        }
    }
    
    /**
     * Cria canal padrão para edge cases
     */
    private Canal createDefaultChannel() {
        // Placeholder `Canal` whose name is `DEFAULT_CHANNEL_NAME`, built with the id
        // `default_channel`, the default logo, a false flag and a zero number.
        return new Canal(
            "default_channel",
            DEFAULT_CHANNEL_NAME,
            DEFAULT_LOGO_URL,
            "",
            false,
            0
        );
    }
    
    /**
     * Trata dados incompletos de time
     */
    public Time handleIncompleteTeamData(Time time) {
        // A null team is replaced by a new default team, so callers must use the return value and
        // not the argument.
        if (time == null) {
            Log.w(TAG, "Time nulo, criando time padrão");
            return createDefaultTeam();
        }
        
        // Corrigir nome vazio
        if (time.getNome() == null || time.getNome().trim().isEmpty()) {
            time.setNome(DEFAULT_TEAM_NAME);
            Log.d(TAG, "Nome do time corrigido para: " + DEFAULT_TEAM_NAME);
        }
        
        // Corrigir sigla vazia
        if (time.getSigla() == null || time.getSigla().trim().isEmpty()) {
            // The name has already been filled in above, so it is never null or blank at this
            // point.
            String nome = time.getNome();
            // The initials are the first three characters in upper case. For example, `Flamengo`
            // gives `FLA`, and a blank name that became `Time` gives `TIM`. Names shorter than
            // three characters, such as `SP`, fall back to `TIM`.
            if (nome.length() >= 3) {
                time.setSigla(nome.substring(0, 3).toUpperCase());
            } else {
                time.setSigla("TIM");
            }
            Log.d(TAG, "Sigla do time corrigida para: " + time.getSigla());
        }
        
        // Corrigir logo URL vazia
        if (time.getLogoUrl() == null || time.getLogoUrl().trim().isEmpty()) {
            // A null or whitespace-only logo is replaced by `DEFAULT_LOGO_URL`, so later code does
            // not get a null from `getLogoUrl`.
            time.setLogoUrl(DEFAULT_LOGO_URL);
            Log.d(TAG, "Logo URL do time definida como padrão");
        }
        
        // Corrigir cor vazia
        if (time.getCor() == null || time.getCor().trim().isEmpty()) {
            time.setCor("#808080"); // Cinza padrão
            Log.d(TAG, "Cor do time definida como padrão");
        }
        
        return time;
    }
    
    /**
     * Cria time padrão para edge cases
     */
    private Time createDefaultTeam() {
        // Fresh instance on every call, so callers such as `createDefaultGame` can rename it
        // without affecting other defaults.
        return new Time(
            "default_team",
            DEFAULT_TEAM_NAME,
            "TIM",
            DEFAULT_LOGO_URL,
            "#808080"
        );
    }
    
    /**
     * Trata dados incompletos de campeonato
     */
    public Campeonato handleIncompleteCampeonatoData(Campeonato campeonato) {
        // Same pattern as the team handler: null gives a new default, and any other value is
        // patched and returned as the same object.
        if (campeonato == null) {
            Log.w(TAG, "Campeonato nulo, criando campeonato padrão");
            return createDefaultCampeonato();
        }
        
        // Corrigir nome vazio
        if (campeonato.getNome() == null || campeonato.getNome().trim().isEmpty()) {
            campeonato.setNome(DEFAULT_CHAMPIONSHIP_NAME);
            Log.d(TAG, "Nome do campeonato corrigido para: " + DEFAULT_CHAMPIONSHIP_NAME);
        }
        
        // Corrigir logo URL vazia
        if (campeonato.getLogoUrl() == null || campeonato.getLogoUrl().trim().isEmpty()) {
            campeonato.setLogoUrl(DEFAULT_LOGO_URL);
            Log.d(TAG, "Logo URL do campeonato definida como padrão");
        }
        
        // Corrigir cor vazia
        if (campeonato.getCor() == null || campeonato.getCor().trim().isEmpty()) {
            // Only null or blank colours are replaced, and an existing colour is kept even when it
            // is not valid.
            campeonato.setCor("#009639"); // Verde padrão
            Log.d(TAG, "Cor do campeonato definida como padrão");
        }
        
        return campeonato;
    }
    
    /**
     * Cria campeonato padrão para edge cases
     */
    private Campeonato createDefaultCampeonato() {
        // Default championship with the id `default_championship`, which matches the championship
        // id used by `createDefaultGame`.
        return new Campeonato(
            "default_championship",
            DEFAULT_CHAMPIONSHIP_NAME,
            DEFAULT_LOGO_URL,
            "#009639",
            0,
            true
        );
    }
    
    /**
     * Trata dados incompletos de jogo
     */
    public Jogo handleIncompleteGameData(Jogo jogo) {
        // Non-null games are modified in place and the same instance is returned, so any other
        // code holding a reference to that game sees the patched values.
        if (jogo == null) {
            Log.w(TAG, "Jogo nulo, criando jogo padrão");
            return createDefaultGame();
        }
        
        // Corrigir times nulos
        if (jogo.getTimeCasa() == null) {
            // A missing team gets the generic default named `Time`, not the `Time Casa` and `Time
            // Visitante` names used for a fully default game.
            jogo.setTimeCasa(createDefaultTeam());
            Log.d(TAG, "Time da casa definido como padrão para jogo: " + jogo.getId());
        } else {
            // Teams that are present go through the team rules, filling in a blank name, initials,
            // logo and colour.
            jogo.setTimeCasa(handleIncompleteTeamData(jogo.getTimeCasa()));
        }
        
        if (jogo.getTimeVisitante() == null) {
            jogo.setTimeVisitante(createDefaultTeam());
            Log.d(TAG, "Time visitante definido como padrão para jogo: " + jogo.getId());
        } else {
            jogo.setTimeVisitante(handleIncompleteTeamData(jogo.getTimeVisitante()));
        }
        
        // Corrigir data/hora vazia
        if (jogo.getDataHora() == null || jogo.getDataHora().trim().isEmpty()) {
            // The placeholder text is stored in the same field as real dates, so code that parses
            // `getDataHora` must handle this value.
            jogo.setDataHora("Data a definir");
            Log.d(TAG, "Data/hora definida como padrão para jogo: " + jogo.getId());
        }
        
        // Corrigir status vazio
        if (jogo.getStatus() == null) {
            // A game without a status is treated as scheduled.
            jogo.setStatus(Jogo.Status.AGENDADO);
            Log.d(TAG, "Status definido como AGENDADO para jogo: " + jogo.getId());
        }
        
        // Verificar canais
        if (jogo.getCanais() == null || jogo.getCanais().isEmpty()) {
            // Here a missing channel list is only logged; the placeholder channel and the card
            // styling come from `handleGameWithoutChannels`.
            Log.d(TAG, "Jogo sem canais detectado: " + jogo.getId());
        }
        
        return jogo;
    }
    
    /**
     * Cria jogo padrão para edge cases
     */
    private Jogo createDefaultGame() {
        // Each side starts from a separate default team and gets its own name and initials, so
        // home and away can be told apart.
        Time timeCasa = createDefaultTeam();
        timeCasa.setNome("Time Casa");
        timeCasa.setSigla("TCA");
        
        Time timeVisitante = createDefaultTeam();
        timeVisitante.setNome("Time Visitante");
        timeVisitante.setSigla("TVI");
        
        // The championship id `default_championship` matches the id of `createDefaultCampeonato`,
        // which keeps the two default objects linked.
        return new Jogo(
            "default_game",
            "default_championship",
            timeCasa,
            timeVisitante,
            "Data a definir",
            Jogo.Status.AGENDADO
        );
    }
    
    /**
     * Trata estados de carregamento
     */
    public void setLoadingState(View containerView, LoadingState state, String message) {
        // Without a container nothing is changed. The state must not be null, because a `switch`
        // on a null enum throws `NullPointerException`.
        if (containerView == null) {
            Log.w(TAG, "Container view nulo para estado de carregamento");
            return;
        }
        
        // `message` may be null, and each state then uses its own fallback text.
        Log.d(TAG, "Configurando estado de carregamento: " + state + " - " + message);
        
        // Encontrar componentes de estado
        ProgressBar loadingIndicator = containerView.findViewById(R.id.loading_indicator);
        // Each lookup may return null when the layout lacks that id, and every later step skips
        // null views.
        TextView loadingMessage = containerView.findViewById(R.id.loading_message);
        View contentView = containerView.findViewById(R.id.content_view);
        View errorView = containerView.findViewById(R.id.error_view);
        View emptyView = containerView.findViewById(R.id.empty_view);
        
        // Ocultar todos os estados
        hideAllStates(loadingIndicator, loadingMessage, contentView, errorView, emptyView);
        
        // Mostrar estado apropriado
        switch (state) {
            // All five views are hidden before this switch, so only the views for the chosen state
            // end up visible. For example, going from `LOADING` to `SUCCESS` hides the spinner and
            // the message, then shows only the content.
            case LOADING:
                showLoadingState(loadingIndicator, loadingMessage, message);
                break;
                
            case SUCCESS:
                showSuccessState(contentView);
                break;
                
            case ERROR:
                showErrorState(errorView, loadingMessage, message);
                break;
                
            case EMPTY:
                showEmptyState(emptyView, loadingMessage, message);
                break;
                
            case NO_CHANNELS:
                showNoChannelsState(emptyView, loadingMessage, message);
                break;
                
            case INCOMPLETE_DATA:
                showIncompleteDataState(contentView, loadingMessage, message);
                break;
                
            // Reached by `IDLE`, which shows the content the same way as `SUCCESS`.
            default:
                if (contentView != null) {
                    contentView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
    
    /**
     * Oculta todos os estados
     */
    private void hideAllStates(View... views) {
        // Setting the views to `GONE` also removes them from layout, so hidden state views take up
        // no space.
        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Mostra estado de carregamento
     */
    private void showLoadingState(ProgressBar loadingIndicator, TextView loadingMessage, String message) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        if (loadingMessage != null) {
            // The same `loading_message` view carries the text for loading, error, empty,
            // no-channels and incomplete-data states; only the fallback wording differs.
            loadingMessage.setText(message != null ? message : "Carregando...");
            loadingMessage.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Mostra estado de sucesso
     */
    private void showSuccessState(View contentView) {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Mostra estado de erro
     */
    private void showErrorState(View errorView, TextView loadingMessage, String message) {
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        if (loadingMessage != null) {
            // An error shows `error_view` together with the shared message view rather than its
            // own text.
            loadingMessage.setText(message != null ? message : "Erro ao carregar dados");
            loadingMessage.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Mostra estado vazio
     */
    private void showEmptyState(View emptyView, TextView loadingMessage, String message) {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (loadingMessage != null) {
            loadingMessage.setText(message != null ? message : "Nenhum dado disponível");
            loadingMessage.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Mostra estado sem canais
     */
    private void showNoChannelsState(View emptyView, TextView loadingMessage, String message) {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (loadingMessage != null) {
            // No-channels reuses `empty_view`, so it looks like the empty state with different
            // fallback text.
            loadingMessage.setText(message != null ? message : "Nenhum canal disponível para transmissão");
            loadingMessage.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Mostra estado de dados incompletos
     */
    private void showIncompleteDataState(View contentView, TextView loadingMessage, String message) {
        // Incomplete data still shows the content, with a warning message next to it instead of in
        // place of it.
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
        if (loadingMessage != null) {
            loadingMessage.setText(message != null ? message : "Alguns dados podem estar incompletos");
            loadingMessage.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Valida e corrige lista de jogos
     */
    public List<Jogo> validateAndFixGamesList(List<Jogo> jogos) {
        // A null list yields a new empty list, so callers can iterate the result without checking
        // for null.
        if (jogos == null) {
            Log.w(TAG, "Lista de jogos nula, criando lista vazia");
            return new ArrayList<>();
        }
        
        // The result is a new list, and the input list keeps its size and order. The games inside
        // it are the same objects, patched in place.
        List<Jogo> validatedJogos = new ArrayList<>();
        
        for (Jogo jogo : jogos) {
            if (jogo != null) {
                Jogo validatedJogo = handleIncompleteGameData(jogo);
                validatedJogos.add(validatedJogo);
            } else {
                Log.w(TAG, "Jogo nulo encontrado na lista, pulando");
            }
        }
        
        // For example, three entries with one null log `2 ... de 3` and return two games, in their
        // original order.
        Log.d(TAG, "Lista de jogos validada: " + validatedJogos.size() + " jogos válidos de " + jogos.size() + " originais");
        return validatedJogos;
    }
    
    /**
     * Valida e corrige lista de campeonatos
     */
    public List<Campeonato> validateAndFixCampeonatosList(List<Campeonato> campeonatos) {
        // Works like the games list: a null list gives an empty result, null entries are dropped,
        // and the rest are patched in place.
        if (campeonatos == null) {
            Log.w(TAG, "Lista de campeonatos nula, criando lista vazia");
            return new ArrayList<>();
        }
        
        List<Campeonato> validatedCampeonatos = new ArrayList<>();
        
        for (Campeonato campeonato : campeonatos) {
            if (campeonato != null) {
                Campeonato validatedCampeonato = handleIncompleteCampeonatoData(campeonato);
                validatedCampeonatos.add(validatedCampeonato);
            } else {
                Log.w(TAG, "Campeonato nulo encontrado na lista, pulando");
            }
        }
        
        Log.d(TAG, "Lista de campeonatos validada: " + validatedCampeonatos.size() + " campeonatos válidos de " + campeonatos.size() + " originais");
        return validatedCampeonatos;
    }
    
    /**
     * Verifica se um jogo tem dados suficientes para exibição
     */
    public boolean isGameDataValid(Jogo jogo) {
        // Checks the game id and both team names, rejecting null or whitespace-only values;
        // channels, date and status are not checked.
        if (jogo == null) return false;
        
        // The `&&` chain stops at the first failure, so the team null checks run before `getNome`
        // is called on them.
        return jogo.getId() != null && !jogo.getId().trim().isEmpty() &&
               jogo.getTimeCasa() != null && 
               jogo.getTimeVisitante() != null &&
               jogo.getTimeCasa().getNome() != null && !jogo.getTimeCasa().getNome().trim().isEmpty() &&
               jogo.getTimeVisitante().getNome() != null && !jogo.getTimeVisitante().getNome().trim().isEmpty();
    }
    
    /**
     * Verifica se um campeonato tem dados suficientes para exibição
     */
    public boolean isCampeonatoDataValid(Campeonato campeonato) {
        // A championship passes only with a non-blank id and a non-blank name. The id is never
        // filled in by `handleIncompleteCampeonatoData`, so a patched championship can still fail
        // this check.
        if (campeonato == null) return false;
        
        return campeonato.getId() != null && !campeonato.getId().trim().isEmpty() &&
               campeonato.getNome() != null && !campeonato.getNome().trim().isEmpty();
    }
}
