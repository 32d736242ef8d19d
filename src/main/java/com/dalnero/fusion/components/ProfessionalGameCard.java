package com.dalnero.fusion.components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.R;
import com.dalnero.fusion.models.Jogo;
import com.dalnero.fusion.utils.SportsImageLoader;
import com.dalnero.fusion.utils.TouchFocusUtils;

/**
 * Componente profissional para card de jogo
 * As views internas não recebem clique nem foco; o clique do card é repassado ao listener
 */
public class ProfessionalGameCard extends LinearLayout {
    
    private static final String TAG = "ProfessionalGameCard";
    
    // Elementos do card
    private ImageView homeTeamLogo;
    private TextView homeTeamName;
    private ImageView imgVS; // ImageView do VS estilizado
    private ImageView awayTeamLogo;
    private TextView awayTeamName;
    private TextView gameStatus;

    // Dados
    private Jogo currentJogo;
    private OnGameCardClickListener clickListener;
    
    // Carregador de imagens
    private SportsImageLoader imageLoader;
    
    /**
     * Receives the same Jogo the card holds in currentJogo, so changes the listener makes to it
     * show up on the next updateGameStatus call.
     */
    public interface OnGameCardClickListener {
        void onGameCardClick(Jogo jogo, ProfessionalGameCard card);
    }
    
    public ProfessionalGameCard(Context context) {
        super(context);
        init(context);
    }
    
    public ProfessionalGameCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public ProfessionalGameCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    /**
     * Inflates with attachToRoot true, so the layout's views become direct children of this card
     * and findViewById on the card finds them.
     */
    private void init(Context context) {
        // Inflar layout
        LayoutInflater.from(context).inflate(R.layout.professional_game_card, this, true);
        
        // Inicializar views
        initializeViews();
        
        // Configurar comportamento
        setupBehavior();
        
        // Inicializar SportsImageLoader
        imageLoader = new SportsImageLoader(context);
        
    }
    
    /**
     * Every view is null-checked because the layout may omit an id; all the setup methods below
     * skip a view that was not found instead of failing.
     */
    private void initializeViews() {
        
        homeTeamLogo = findViewById(R.id.home_team_logo);
        homeTeamName = findViewById(R.id.home_team_name);
        imgVS = findViewById(R.id.imgvs); // ImageView do VS estilizado
        awayTeamLogo = findViewById(R.id.away_team_logo);
        awayTeamName = findViewById(R.id.away_team_name);
        gameStatus = findViewById(R.id.game_status);
        
        // Configurar views como não clicáveis
        if (homeTeamLogo != null) {
            homeTeamLogo.setClickable(false);
            homeTeamLogo.setFocusable(false);
        }
        if (homeTeamName != null) {
            homeTeamName.setClickable(false);
            homeTeamName.setFocusable(false);
        }
        if (awayTeamLogo != null) {
            awayTeamLogo.setClickable(false);
            awayTeamLogo.setFocusable(false);
        }
        if (awayTeamName != null) {
            awayTeamName.setClickable(false);
            awayTeamName.setFocusable(false);
        }
        if (imgVS != null) {
            imgVS.setClickable(false);
            imgVS.setFocusable(false);
        }
        if (gameStatus != null) {
            gameStatus.setClickable(false);
            gameStatus.setFocusable(false);
        }
    }
    
    private void setupBehavior() {
        // Configurar como clicável
        TouchFocusUtils.setupClickableFocus(this, getContext());
        // Keeps focus on the card itself, so on D-pad or remote navigation the card, not a child,
        // gets focus and the card's click listener is the one that fires.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Configurar listener de clique
        setOnClickListener(v -> {
            // The card holds the game reference, so the listener always gets the game currently
            // bound, even when the card is reused for another game.
            if (clickListener != null && currentJogo != null) {
                clickListener.onGameCardClick(currentJogo, this);
            }
        });
        
        // Aplicar estilos
        applyProfessionalStyling();
    }
    
    /**
     * Configura o card com dados do jogo
     * @param jogo Dados do jogo
     */
    public void setupGameCard(Jogo jogo) {
        // No null check here: setupHomeTeam and setupAwayTeam call methods on jogo right away, so
        // a null game throws before applyStatusStyling's null check is reached.
        this.currentJogo = jogo;
        
        // Limpar tags de imagem anteriores para evitar reutilização incorreta
        clearImageTags();
        
        // Garantir que o imageLoader está inicializado
        if (imageLoader == null && getContext() != null) {
            // The constructor already creates the loader, so this only runs if the field is null
            // again at this point.
            imageLoader = new SportsImageLoader(getContext());
        }
        
        // 1. Configurar time da casa
        setupHomeTeam(jogo);
        
        // 2. Configurar elemento VS
        setupVSElement(jogo);
        
        // 3. Configurar time visitante
        setupAwayTeam(jogo);
        
        // 4. Configurar status/horário
        setupGameStatus(jogo);
        
        // 5. Aplicar estilos baseados no status
        applyStatusStyling(jogo);
    }
    
    /**
     * Configura elementos do time da casa
     */
    private void setupHomeTeam(Jogo jogo) {
        // Without a home team, the name and logo keep whatever the card showed before, so a reused
        // card can still show the previous home team.
        if (jogo.getTimeCasa() == null) {
            return;
        }
        
        // Nome da equipe
        if (homeTeamName != null) {
            String nomeEquipe = jogo.getTimeCasa().getNome();
            // A blank name counts as missing: "   " falls back to getNomeExibicao just like null.
            if (nomeEquipe == null || nomeEquipe.trim().isEmpty()) {
                nomeEquipe = jogo.getTimeCasa().getNomeExibicao();
            }
            homeTeamName.setText(nomeEquipe);
            homeTeamName.setVisibility(VISIBLE);
        }
        
        // Logo da equipe
        if (homeTeamLogo != null && imageLoader != null) {
            String logoUrl = jogo.getTimeCasa().getLogoUrl();
            String teamName = jogo.getTimeCasa().getNome();
            
            if (logoUrl != null && !logoUrl.isEmpty()) {
                // Usar SportsImageLoader para carregar logo
                imageLoader.loadTeamLogo(logoUrl, homeTeamLogo);
            } else {
                // Log quando logo está vazio
                Log.w(TAG, "⚠️ Logo vazio para time casa: " + teamName);
                // Sets a fixed drawable so a reused card does not keep an empty or leftover logo
                // when there is no URL.
                homeTeamLogo.setImageResource(R.drawable.apifutebol);
            }
            
            // Configurar ScaleType
            homeTeamLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            // Resetar configurações
            homeTeamLogo.setBackground(null);
            // Restores alpha, padding and background on every bind, so changes made to these views
            // elsewhere do not carry over to the next game shown in the same card.
            homeTeamLogo.setAlpha(1.0f);
            homeTeamLogo.setPadding(0, 0, 0, 0);
            
            homeTeamLogo.setVisibility(VISIBLE);
        }
    }
    
    /**
     * Configura o elemento VS
     */
    private void setupVSElement(Jogo jogo) {
        if (imgVS != null) {
            // Apenas garantir que está visível
            imgVS.setVisibility(VISIBLE);
        }
    }
    
    /**
     * Configura elementos do time visitante
     */
    private void setupAwayTeam(Jogo jogo) {
        // Same rule as the home team: a missing away team leaves the name and logo views as they
        // were.
        if (jogo.getTimeVisitante() == null) {
            return;
        }
        
        // Nome da equipe
        if (awayTeamName != null) {
            String nomeEquipe = jogo.getTimeVisitante().getNome();
            if (nomeEquipe == null || nomeEquipe.trim().isEmpty()) {
                nomeEquipe = jogo.getTimeVisitante().getNomeExibicao();
            }
            awayTeamName.setText(nomeEquipe);
            awayTeamName.setVisibility(VISIBLE);
        }
        
        // Logo da equipe
        if (awayTeamLogo != null && imageLoader != null) {
            String logoUrl = jogo.getTimeVisitante().getLogoUrl();
            String teamName = jogo.getTimeVisitante().getNome();
            
            if (logoUrl != null && !logoUrl.isEmpty()) {
                // Usar SportsImageLoader para carregar logo
                imageLoader.loadTeamLogo(logoUrl, awayTeamLogo);
            } else {
                // Log quando logo está vazio
                Log.w(TAG, "⚠️ Logo vazio para time visitante: " + teamName);
                awayTeamLogo.setImageResource(R.drawable.apifutebol);
            }
            
            // Configurar ScaleType
            awayTeamLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            // Resetar configurações
            awayTeamLogo.setBackground(null);
            awayTeamLogo.setAlpha(1.0f);
            awayTeamLogo.setPadding(0, 0, 0, 0);
            
            awayTeamLogo.setVisibility(VISIBLE);
        }
    }
    
    /**
     * Configura o status/horário do jogo
     */
    private void setupGameStatus(Jogo jogo) {
        // Without the status view there is nothing to write, and getFormattedStatus is not called.
        if (gameStatus == null) {
            return;
        }
        String statusText = getFormattedStatus(jogo);
        
        // Aplicar texto e cor
        gameStatus.setText(statusText);
        // applyStatusStyling sets the same color again; both places need changing to use another
        // color.
        gameStatus.setTextColor(0xFFFFFFFF); // Sempre branco
        
        gameStatus.setVisibility(VISIBLE);
    }
    
    /**
     * Obtém status formatado do jogo
     * Baseado no status original da API que contém o tempo ou status completo
     */
    private String getFormattedStatus(Jogo jogo) {
        // Obter placar se disponível
        String placarFormatado = null;
        if (jogo.getPlacar() != null) {
            placarFormatado = jogo.getPlacar().getPlacarFormatado();
        }
        
        // PRIORIDADE 1: Status original da API (contém tempo ou status completo)
        String statusOriginal = jogo.getStatusOriginal();
        
        if (statusOriginal != null && !statusOriginal.trim().isEmpty()) {
            // The text is upper-cased before matching, so "Fim" and "fim" are read the same way.
            String statusUpper = statusOriginal.toUpperCase().trim();
            
            // Se o status contém indicadores de finalizado, usar isso
            if (statusUpper.contains("FIM") || statusUpper.contains("FINALIZADO") || 
                statusUpper.contains("FINAL") || statusUpper.contains("TERMINADO") ||
                statusUpper.equals("FIM")) {
                
                if (placarFormatado != null) {
                    return "FINALIZADO" + "\n" + placarFormatado;
                } else {
                    return "FINALIZADO";
                }
            }
            
            // The \b in the regex is a word boundary, so "SET 2" matches but "SETUP" does not.
            // "SET" also matches inside longer phrases.
            if (statusUpper.contains("AO VIVO") || statusUpper.contains("AO_VIVO") || 
                statusUpper.contains("LIVE") || statusUpper.contains("EM ANDAMENTO") ||
                statusUpper.matches(".*\\b(P1|P2|P3|Q1|Q2|Q3|Q4|1º|2º|3º|4º|PERÍODO|QUARTO|SET|INTERVALO)\\b.*")) {
                
                String statusTexto = "AO VIVO";
                
                if (placarFormatado != null) {
                    return statusTexto + "\n" + placarFormatado;
                } else {
                    return statusTexto;
                }
            }
        }
        
        // PRIORIDADE 2: Verificar status já processado (fallback)
        if (jogo.isFinalizado()) {
            if (placarFormatado != null) {
                return "FINALIZADO" + "\n" + placarFormatado;
            } else {
                return "FINALIZADO";
            }
        }
        
        if (jogo.isAoVivo()) {
            if (placarFormatado != null) {
                return "AO VIVO" + "\n" + placarFormatado;
            } else {
                return "AO VIVO";
            }
        }
        
        // PRIORIDADE 3: Para jogos agendados, mostrar horário formatado
        try {
            String horaFormatada = jogo.getHoraFormatada();
            // "00:00" is taken as no time set, so a game scheduled for exactly midnight shows "Em
            // breve". Example: "16:30" is shown as "16:30H".
            if (horaFormatada != null && !horaFormatada.trim().isEmpty() && !horaFormatada.equals("00:00")) {
                return horaFormatada + "H";
            }
        } catch (Exception e) {
            // Erro ignorado: usa o texto padrão abaixo
        }
        
        return "Em breve";
    }
    
    /**
     * Aplica estilos profissionais ao card
     */
    public void applyProfessionalStyling() {
        // Configurar orientação vertical
        setOrientation(VERTICAL);
        
        // Configurar como focável
        setFocusable(true);
        // The card can take focus from touch only in control mode; in touch mode a tap clicks it
        // without focusing it first.
        setFocusableInTouchMode(TouchFocusUtils.isControlMode(getContext()));
        setClickable(true);
        
        // Configurar foco (API 26+) - sem destaque padrão de foco
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Turns off the system's default focus highlight; any focus look has to come from the
            // card's own background.
            setDefaultFocusHighlightEnabled(false);
        }
    }
    
    /**
     * Aplica estilos baseados no status do jogo
     */
    private void applyStatusStyling(Jogo jogo) {
        if (jogo == null) {
            return;
        }
        
        // Cor branca fixa para todos os status
        if (gameStatus != null) {
            gameStatus.setTextColor(0xFFFFFFFF); // Branco para todos os status
        }
        
        // Alpha and elevation are set on each bind, but elevation is only ever raised: a reused
        // card that once showed a featured game keeps its elevation.
        setAlpha(1.0f);
        
        // Aplicar destaque se necessário
        if (jogo.isDestaque()) {
            setElevation(getResources().getDimensionPixelSize(R.dimen._4sdp));
        }
    }
    
    /**
     * Atualiza o status do jogo
     */
    public void updateGameStatus(Jogo.Status status) {
        if (currentJogo != null) {
            // This changes the shared Jogo in place, and the status text is then rebuilt with the
            // same rules as setupGameCard.
            currentJogo.setStatus(status);
            setupGameStatus(currentJogo);
            applyStatusStyling(currentJogo);
        }
    }
    
    /**
     * Verifica se todos os elementos necessários estão presentes
     */
    public boolean hasAllRequiredElements() {
        // "Present" means the view exists and is VISIBLE; the team names are not checked.
        return hasHomeTeamLogo() && hasAwayTeamLogo() && hasVSElement() && hasGameStatus();
    }
    
    /**
     * Verifica se o logo do time da casa está presente
     */
    public boolean hasHomeTeamLogo() {
        return homeTeamLogo != null && homeTeamLogo.getVisibility() == VISIBLE;
    }
    
    /**
     * Verifica se o logo do time visitante está presente
     */
    public boolean hasAwayTeamLogo() {
        return awayTeamLogo != null && awayTeamLogo.getVisibility() == VISIBLE;
    }
    
    /**
     * Verifica se o elemento VS está presente
     */
    public boolean hasVSElement() {
        return imgVS != null && imgVS.getVisibility() == VISIBLE;
    }
    
    /**
     * Verifica se o status do jogo está presente
     */
    public boolean hasGameStatus() {
        return gameStatus != null && gameStatus.getVisibility() == VISIBLE;
    }
    
    /**
     * Limpa tags de imagem para garantir que não haja conflito
     */
    public void clearImageTags() {
        if (homeTeamLogo != null) {
            // Clears the tag and drawable, and cancels any Glide request tied to the view, so a
            // load still in progress for the previous game cannot finish into this card after it
            // is bound to a new one.
            homeTeamLogo.setTag(null);
            // Limpar imagem atual para forçar recarregamento
            homeTeamLogo.setImageDrawable(null);
            // Limpar Glide
            if (imageLoader != null && getContext() != null) {
                Glide.with(getContext()).clear(homeTeamLogo);
            }
        }
        if (awayTeamLogo != null) {
            awayTeamLogo.setTag(null);
            // Limpar imagem atual para forçar recarregamento
            awayTeamLogo.setImageDrawable(null);
            // Limpar Glide
            if (imageLoader != null && getContext() != null) {
                Glide.with(getContext()).clear(awayTeamLogo);
            }
        }
    }
    
    /**
     * Limpa referências
     */
    public void cleanup() {
        // Limpar referências
        currentJogo = null;
    }
    
    /**
     * Define listener de clique
     */
    public void setOnGameCardClickListener(OnGameCardClickListener listener) {
        this.clickListener = listener;
    }
    
    /**
     * Obtém o jogo atual
     */
    public Jogo getCurrentJogo() {
        return currentJogo;
    }
    
}
