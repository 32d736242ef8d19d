/*
 * Wires remote-control focus and key handling across two Leanback vertical grids (championships
 * and games) and a standalone button, and scales and raises whichever of them gains focus.
 * setupNavigation must be called first: it stores the three views, installs focus and key
 * listeners on each view and on every grid child as it attaches, then posts an initial focus
 * request. Key handlers send D-pad moves to the navigateTo methods, which post focus requests to
 * the main looper after a short delay. ENTER and CENTER go to OnNavigationListener, or to a click
 * on grid items. Focus listeners record the focused view in currentFocusedView, which canNavigate
 * reads, and cleanup drops pending posts, the animation and the callbacks.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Sistema de navegação para Android TV
 * Navegação com controle remoto entre campeonatos, jogos e o botão "Todos os Jogos"
 * Implementa animações de foco com escala e elevação
 */
public class ProfessionalRemoteNavigationManager {
    
    /**
     * Log tag shared by every message from this class.
     */
    private static final String TAG = "ProfessionalRemoteNav";
    /**
     * Duration in milliseconds, used by both the scale animation and the translationZ animation,
     * on focus gain and on focus loss.
     */
    private static final long FOCUS_ANIMATION_DURATION = 200;
    /**
     * Scales around the view's centre, so a 200 px wide item draws 210 px wide while focused,
     * growing 5 px on each side.
     */
    private static final float FOCUS_SCALE = 1.05f;
    private static final float NORMAL_SCALE = 1.0f;
    /**
     * Delay in milliseconds before a navigate method's focus request runs; the key handler returns
     * true at once and the focus change happens 50 ms later on the main looper.
     */
    private static final long NAVIGATION_DELAY = 50;
    
    private final Context context;
    /**
     * Bound to the main looper, so every posted focus request runs on the UI thread whichever
     * thread posted it.
     */
    private final Handler mainHandler;
    
    // Listas para navegação
    private VerticalGridView championshipGrid;
    /**
     * Any of the three views may be null; each setup and navigate method checks its own view and
     * skips it.
     */
    private VerticalGridView gamesGrid;
    private View todosJogosButton;
    
    // Estado de navegação
    private View currentFocusedView;
    /**
     * Set while a focus-gain scale animation runs and cleared in its onAnimationEnd; while it is
     * set, animateFocusGained returns at once, so a view focused within 200 ms of another gets no
     * gain animation.
     */
    private boolean isAnimating = false;
    /**
     * Holds only the latest gain animation; loss animations are never stored here.
     */
    private Animation currentAnimation;
    
    // Listeners e callbacks
    private OnFocusChangeListener focusChangeListener;
    /**
     * Stays null until setNavigationListener; the ENTER and CENTER keys on the grids and button
     * are still consumed when it is null.
     */
    private OnNavigationListener navigationListener;
    
    public interface OnFocusChangeListener {
        void onFocusChanged(View view, boolean hasFocus, String itemType);
    }
    
    public interface OnNavigationListener {
        void onChampionshipSelected(View championshipView);
        void onGameSelected(View gameView);
        void onTodosJogosSelected();
    }
    
    /**
     * The handler is created here, so posted work is tied to this instance and cleanup can remove
     * it.
     */
    public ProfessionalRemoteNavigationManager(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Configura a navegação profissional para as listas
     */
    public void setupNavigation(VerticalGridView championshipGrid, 
                               VerticalGridView gamesGrid, 
                               View todosJogosButton) {
        // The fields are set before the setup calls because each setup method reads its own field
        // and returns early when it is null.
        this.championshipGrid = championshipGrid;
        this.gamesGrid = gamesGrid;
        this.todosJogosButton = todosJogosButton;
        
        Log.d(TAG, "Configurando navegação profissional");
        
        // Configurar listeners para cada lista
        setupChampionshipNavigation();
        // Runs after the championship setup and before the button setup; setInitialFocus comes
        // last so its posted request finds every listener installed.
        setupGamesNavigation();
        setupTodosJogosNavigation();
        
        // Configurar foco inicial
        setInitialFocus();
    }
    
    /**
     * Configura navegação para a lista de campeonatos
     */
    private void setupChampionshipNavigation() {
        // A null grid gets no listeners, and navigateToChampionships returns false for it.
        if (championshipGrid == null) return;
        
        // Configurar listener de foco
        championshipGrid.setFocusable(true);
        // Focusable in touch mode as well, so requestFocus can succeed even while the device is in
        // touch mode.
        championshipGrid.setFocusableInTouchMode(true);
        
        // Replaces any focus listener already set on the grid; gaining focus records the grid,
        // animates it and reports it, while losing focus only runs the shrink animation.
        championshipGrid.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d(TAG, "Championship grid focus changed: " + hasFocus);
            if (hasFocus) {
                currentFocusedView = v;
                animateFocusGained(v);
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChanged(v, true, "championship_grid");
                }
            } else {
                animateFocusLost(v);
            }
        });
        
        // Configurar navegação por teclas
        championshipGrid.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled; ACTION_UP returns false and passes on, so each press
            // acts once.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleChampionshipKeyEvent(keyCode, event);
            }
            return false;
        });
        
        // Configurar listener para itens individuais
        championshipGrid.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            // Runs whenever the RecyclerView attaches a child, including recycled views being
            // reattached, so reused item views get their listeners set again; setting replaces the
            // earlier listeners rather than adding more.
            @Override
            public void onChildViewAttachedToWindow(View view) {
                setupChildNavigation(view, "championship");
            }
            
            // Nothing is undone on detach; the listeners stay on the view while it waits to be
            // reused.
            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }
    
    /**
     * Configura navegação para a lista de jogos
     */
    private void setupGamesNavigation() {
        // Same pattern as the championship grid, but this grid's key handler has no UP case.
        if (gamesGrid == null) return;
        
        // Configurar listener de foco
        gamesGrid.setFocusable(true);
        gamesGrid.setFocusableInTouchMode(true);
        
        // Replaces any focus listener already on the games grid; a gain records, animates and
        // reports "games_grid".
        gamesGrid.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d(TAG, "Games grid focus changed: " + hasFocus);
            if (hasFocus) {
                currentFocusedView = v;
                animateFocusGained(v);
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChanged(v, true, "games_grid");
                }
            } else {
                animateFocusLost(v);
            }
        });
        
        // Configurar navegação por teclas
        gamesGrid.setOnKeyListener((v, keyCode, event) -> {
            // ACTION_DOWN only, as with the championship grid.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleGamesKeyEvent(keyCode, event);
            }
            return false;
        });
        
        // Configurar listener para itens individuais
        gamesGrid.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Children of this grid are tagged "game", which decides how handleChildKeyEvent
                // treats UP and BACK.
                setupChildNavigation(view, "game");
            }
            
            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }
    
    /**
     * Configura navegação para o botão "Todos os Jogos"
     */
    private void setupTodosJogosNavigation() {
        // With no button, nothing is wired, and UP from the first championship cannot move focus.
        if (todosJogosButton == null) return;
        
        todosJogosButton.setFocusable(true);
        todosJogosButton.setFocusableInTouchMode(true);
        
        todosJogosButton.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d(TAG, "Todos jogos button focus changed: " + hasFocus);
            if (hasFocus) {
                currentFocusedView = v;
                animateFocusGained(v);
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChanged(v, true, "todos_jogos");
                }
            } else {
                animateFocusLost(v);
            }
        });
        
        // Down presses go to handleTodosJogosKeyEvent; any key it leaves unhandled returns false
        // and takes the default focus search.
        todosJogosButton.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleTodosJogosKeyEvent(keyCode, event);
            }
            return false;
        });
    }
    
    /**
     * Configura navegação para itens filhos
     */
    private void setupChildNavigation(View child, String type) {
        // type is "championship" or "game"; it is used in the log, in the itemType suffix and in
        // handleChildKeyEvent.
        if (child == null) return;
        
        child.setFocusable(true);
        child.setFocusableInTouchMode(true);
        
        // Replaces any focus listener the adapter may have set on the item view.
        child.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d(TAG, type + " item focus changed: " + hasFocus);
            if (hasFocus) {
                currentFocusedView = v;
                animateFocusGained(v);
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChanged(v, true, type + "_item");
                }
            } else {
                animateFocusLost(v);
            }
        });
        
        // Replaces any key listener the adapter may have set on the item view.
        child.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleChildKeyEvent(v, keyCode, event, type);
            }
            return false;
        });
    }
    
    /**
     * Manipula eventos de teclado para campeonatos
     */
    private boolean handleChampionshipKeyEvent(int keyCode, KeyEvent event) {
        // Keys that hit no case, and UP below the first position, return false so the grid's
        // default D-pad movement applies.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Navegar para jogos
                return navigateToGames();
                
            // UP leaves the grid only from adapter position 0; any other position breaks and
            // returns false.
            case KeyEvent.KEYCODE_DPAD_UP:
                // Navegar para "Todos os Jogos"
                if (championshipGrid != null
                        && championshipGrid.getChildAdapterPosition(championshipGrid.getFocusedChild()) == 0) {
                    return navigateToTodosJogos();
                }
                break;
                
            // Consumed even with no listener; getFocusedChild returns null when the grid itself
            // rather than an item holds focus.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Selecionar campeonato
                if (navigationListener != null) {
                    navigationListener.onChampionshipSelected(championshipGrid.getFocusedChild());
                }
                return true;
        }
        return false;
    }
    
    /**
     * Manipula eventos de teclado para jogos
     */
    private boolean handleGamesKeyEvent(int keyCode, KeyEvent event) {
        // UP, DOWN and RIGHT are not handled here and return false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Navegar para campeonatos
                return navigateToChampionships();
                
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Selecionar jogo
                if (navigationListener != null) {
                    navigationListener.onGameSelected(gamesGrid.getFocusedChild());
                }
                return true;
        }
        return false;
    }
    
    /**
     * Manipula eventos de teclado para "Todos os Jogos"
     */
    private boolean handleTodosJogosKeyEvent(int keyCode, KeyEvent event) {
        // DOWN goes to the championships and RIGHT to the games; LEFT and UP return false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Navegar para campeonatos
                return navigateToChampionships();
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Navegar para jogos
                return navigateToGames();
                
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Selecionar "Todos os Jogos"
                if (navigationListener != null) {
                    navigationListener.onTodosJogosSelected();
                }
                return true;
        }
        return false;
    }
    
    /**
     * Manipula eventos de teclado para itens filhos
     */
    private boolean handleChildKeyEvent(View child, int keyCode, KeyEvent event, String type) {
        // Keys other than ENTER, CENTER, UP and BACK return false and take the default focus
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Simular clique
                child.performClick();
                return true;
                
            // Only the first championship item (adapter position 0) jumps to the button; game
            // items and other positions break and return false.
            case KeyEvent.KEYCODE_DPAD_UP:
                // Navegar para "Todos os Jogos" a partir do primeiro campeonato
                if ("championship".equals(type) && championshipGrid != null
                        && championshipGrid.getChildAdapterPosition(child) == 0) {
                    return navigateToTodosJogos();
                }
                break;
                
            // BACK is not consumed: the grid hands focus back to the same item, so the key goes on
            // to the activity, which leaves the screen.
            case KeyEvent.KEYCODE_BACK:
                // Voltar para lista pai
                if ("championship".equals(type) && championshipGrid != null) {
                    championshipGrid.requestFocus();
                } else if ("game".equals(type) && gamesGrid != null) {
                    gamesGrid.requestFocus();
                }
                return false;
        }
        return false;
    }
    
    /**
     * Navega para a lista de campeonatos
     */
    private boolean navigateToChampionships() {
        // Returns true as soon as the grid exists; whether focus actually moves is decided later
        // in the posted runnable.
        if (championshipGrid == null) return false;
        
        Log.d(TAG, "Navegando para campeonatos");
        mainHandler.postDelayed(() -> {
            championshipGrid.requestFocus();
            // If the grid took focus itself without a focused child and has children, the first
            // attached child is focused; getChildAt(0) is the first laid-out view, which is not
            // adapter position 0 once the list has scrolled.
            if (championshipGrid.getFocusedChild() == null && championshipGrid.getChildCount() > 0) {
                View firstChild = championshipGrid.getChildAt(0);
                if (firstChild != null) {
                    firstChild.requestFocus();
                }
            }
        }, NAVIGATION_DELAY);
        
        return true;
    }
    
    /**
     * Navega para a lista de jogos
     */
    private boolean navigateToGames() {
        // Mirrors navigateToChampionships for the games grid, including the first-attached-child
        // fallback.
        if (gamesGrid == null) return false;
        
        Log.d(TAG, "Navegando para jogos");
        mainHandler.postDelayed(() -> {
            gamesGrid.requestFocus();
            if (gamesGrid.getFocusedChild() == null && gamesGrid.getChildCount() > 0) {
                View firstChild = gamesGrid.getChildAt(0);
                if (firstChild != null) {
                    firstChild.requestFocus();
                }
            }
        }, NAVIGATION_DELAY);
        
        return true;
    }
    
    /**
     * Navega para o botão "Todos os Jogos"
     */
    private boolean navigateToTodosJogos() {
        // Returns true once the button exists; the focus request itself runs 50 ms later.
        if (todosJogosButton == null) return false;
        
        Log.d(TAG, "Navegando para Todos Jogos");
        mainHandler.postDelayed(() -> {
            todosJogosButton.requestFocus();
        }, NAVIGATION_DELAY);
        
        return true;
    }
    
    /**
     * Define o foco inicial
     */
    private void setInitialFocus() {
        // Waits a fixed 100 ms, then focuses the first VISIBLE view in the order button,
        // championships, games; INVISIBLE or GONE views are skipped, and if none is visible
        // nothing is focused.
        Log.d(TAG, "Definindo foco inicial");
        mainHandler.postDelayed(() -> {
            if (todosJogosButton != null && todosJogosButton.getVisibility() == View.VISIBLE) {
                todosJogosButton.requestFocus();
            } else if (championshipGrid != null && championshipGrid.getVisibility() == View.VISIBLE) {
                championshipGrid.requestFocus();
            } else if (gamesGrid != null && gamesGrid.getVisibility() == View.VISIBLE) {
                gamesGrid.requestFocus();
            }
        }, 100);
    }
    
    /**
     * Anima quando um item ganha foco
     */
    private void animateFocusGained(View view) {
        // Also returns while a gain animation is still running, so the new view keeps its current
        // scale and gets no translationZ either.
        if (view == null || isAnimating) return;
        
        isAnimating = true;
        
        // Cancelar animação anterior se houver
        if (currentAnimation != null) {
            // Cancels the previous gain animation, which may be on a different view.
            currentAnimation.cancel();
        }
        
        // Criar animação de escala
        ScaleAnimation scaleAnimation = new ScaleAnimation(
            NORMAL_SCALE, FOCUS_SCALE,
            NORMAL_SCALE, FOCUS_SCALE,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        );
        
        // Both pivots are 0.5 relative to the view itself, so the centre stays fixed while the
        // view grows.
        scaleAnimation.setDuration(FOCUS_ANIMATION_DURATION);
        scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // fillAfter keeps the 1.05 scale after the animation ends until the loss animation
        // replaces it; a view animation changes only drawing, not layout bounds or touch area.
        scaleAnimation.setFillAfter(true);
        
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the flag here is what lets the next focus gain animate.
                isAnimating = false;
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                // Não usado
            }
        });
        
        currentAnimation = scaleAnimation;
        // Starts the scale animation on the view that just gained focus.
        view.startAnimation(scaleAnimation);
        
        // Adicionar efeito visual adicional
        view.animate()
            .translationZ(8)
            .setDuration(FOCUS_ANIMATION_DURATION)
            .start();
    }
    
    /**
     * Anima quando um item perde foco
     */
    private void animateFocusLost(View view) {
        // No isAnimating check here; the animation always starts from FOCUS_SCALE, whatever scale
        // the view was showing.
        if (view == null) return;
        
        // Criar animação de volta ao normal
        ScaleAnimation scaleAnimation = new ScaleAnimation(
            FOCUS_SCALE, NORMAL_SCALE,
            FOCUS_SCALE, NORMAL_SCALE,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
            ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        );
        
        scaleAnimation.setDuration(FOCUS_ANIMATION_DURATION);
        scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // fillAfter leaves the view at NORMAL_SCALE once the shrink finishes.
        scaleAnimation.setFillAfter(true);
        
        // startAnimation replaces any view animation still running on this view, including a gain
        // animation in progress.
        view.startAnimation(scaleAnimation);
        
        // Remover efeito visual adicional
        view.animate()
            .translationZ(0)
            .setDuration(FOCUS_ANIMATION_DURATION)
            .start();
    }
    
    /**
     * Força o foco em uma view específica
     */
    public void focusView(View view) {
        // Posted without delay, so the request runs on the UI thread after the current message
        // finishes.
        if (view == null) return;
        
        Log.d(TAG, "Forçando foco em view: " + view.getClass().getSimpleName());
        mainHandler.post(() -> {
            view.requestFocus();
        });
    }
    
    /**
     * Verifica se a navegação é possível em uma direção
     */
    public boolean canNavigate(String direction) {
        // currentFocusedView is replaced only when another tracked view gains focus and is never
        // cleared on loss, so it can name a view that no longer has focus.
        if (currentFocusedView == null) return false;
        
        // toLowerCase makes "UP" and "up" match; any other string returns false.
        switch (direction.toLowerCase()) {
            case "up":
                // True for every tracked view except the button, including the grids and their
                // items.
                return currentFocusedView != todosJogosButton;
            case "down":
                // True for the button or any descendant of either grid; a grid itself is not its
                // own child, so a focused grid gives false here.
                return currentFocusedView == todosJogosButton ||
                       (championshipGrid != null && isChildOf(currentFocusedView, championshipGrid)) ||
                       (gamesGrid != null && isChildOf(currentFocusedView, gamesGrid));
            case "left":
                // Only the games grid and its descendants report a move to the left.
                return currentFocusedView == gamesGrid || 
                       (gamesGrid != null && isChildOf(currentFocusedView, gamesGrid));
            case "right":
                // The championship grid, the button or any championship descendant report a move
                // to the right.
                return currentFocusedView == championshipGrid || 
                       currentFocusedView == todosJogosButton ||
                       (championshipGrid != null && isChildOf(currentFocusedView, championshipGrid));
            default:
                return false;
        }
    }
    
    /**
     * Verifica se uma view é filha de outra
     */
    private boolean isChildOf(View child, ViewGroup parent) {
        // Walks up the parent chain to the root; a view is never its own child, so isChildOf(grid,
        // grid) returns false.
        if (child == null || parent == null) return false;
        
        // ViewParent, pois o topo da hierarquia não é uma View
        ViewParent current = child.getParent();
        while (current != null) {
            if (current == parent) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }
    
    /**
     * Limpa recursos
     */
    public void cleanup() {
        // Removes every pending post on this handler, including navigation, initial focus and
        // focusView requests.
        mainHandler.removeCallbacksAndMessages(null);
        if (currentAnimation != null) {
            // Only the latest gain animation is cancelled; loss animations and translationZ
            // animations already running continue.
            currentAnimation.cancel();
            currentAnimation = null;
        }
        // The view references and the listeners installed on them are kept, so focus changes still
        // animate but call no callbacks.
        navigationListener = null;
        focusChangeListener = null;
        currentFocusedView = null;
    }
    
    /**
     * Obtém a view atual com foco
     */
    public View getCurrentFocusedView() {
        // May be null before the first focus gain or after cleanup.
        return currentFocusedView;
    }
    
    /**
     * Define o listener de mudança de foco
     */
    public void setFocusChangeListener(OnFocusChangeListener listener) {
        // Passing null turns off focus reporting.
        this.focusChangeListener = listener;
    }
    
    /**
     * Define o listener de navegação
     */
    public void setNavigationListener(OnNavigationListener listener) {
        // Passing null stops selection callbacks, though ENTER and CENTER are still consumed.
        this.navigationListener = listener;
    }
}
