package com.dalnero.fusion.fragments;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnero.fusion.R;
import com.dalnero.fusion.adapters.ChannelAdapter;
import com.dalnero.fusion.adapters.EpgAdapter;
import com.dalnero.fusion.utils.TouchFocusUtils;
import java.util.ArrayList;

public class CanaisFragment extends Fragment implements FocusableFragment {

    private RecyclerView recyclerViewCategorias;
    private RecyclerView recyclerViewCanais;
    private RecyclerView recyclerViewEpg;
    private PlayerView playerView;
    private FrameLayout playerContainer;
    private View fullscreenTouchOverlay;
    private View channelInfoBar;
    private ChannelAdapter adapterCategorias;
    private ChannelAdapter adapterCanais;
    private EditText etSearchCanais;
    private String categoriaSelecionada;
    private EpgAdapter epgAdapter;
    private LinearLayout epgContainer;
    private GridLayoutManager channelLayoutManager;
    private View.OnKeyListener channelKeyListener;
    private TextView tvChannelNumberOsd;
    private final StringBuilder channelNumberInput = new StringBuilder();
    private Runnable channelNumberTimeoutRunnable;
    
    
    private String queryBusca = "";
    private volatile boolean isLoadingMore = false;
    
    
    
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private boolean isChannelFullscreen = false;
    
    
    
    
    
    

    private void setupCategorias() {
        adapterCategorias = new ChannelAdapter(new ArrayList<>(), requireContext());
        adapterCategorias.setTabIconResId(R.drawable.iccanais);
        recyclerViewCategorias.setLayoutManager(
            new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        recyclerViewCategorias.setAdapter(adapterCategorias);
        recyclerViewCategorias.setHasFixedSize(true);
        recyclerViewCategorias.setItemViewCacheSize(8);
        recyclerViewCategorias.setItemAnimator(null);
        TouchFocusUtils.setupFocus(recyclerViewCategorias);

        
        adapterCategorias.setOnItemClickListener(category -> {
            // Items with no title are ignored, since the title is the category key.
            if (category == null || category.getTitle() == null) return;
            String selectedCategory = category.getTitle();

            // Clear an active search on any category tap
            if (etSearchCanais != null && queryBusca != null && !queryBusca.trim().isEmpty()) {
                etSearchCanais.setText("");
                queryBusca = "";
            }

            // Adult category: require the parental password first
            if (isAdultCategory(selectedCategory)) {
                verificarSenhaParental(() -> {
                    categoriaSelecionada = selectedCategory;
                    adapterCategorias.setSelectedCategory(selectedCategory);
                    updateChannelsPanelTitle(categoriaSelecionada);
                    mostrarCanaisDaCategoria(categoriaSelecionada);
                });
                return;
            }

            categoriaSelecionada = selectedCategory;
            adapterCategorias.setSelectedCategory(selectedCategory);
            updateChannelsPanelTitle(categoriaSelecionada);

            // "Favoritos" is matched by its title string and shows favorites instead of a category
            // listing.
            if ("Favoritos".equals(categoriaSelecionada)) {
                mostrarFavoritos();
            } else {
                mostrarCanaisDaCategoria(categoriaSelecionada);
            }
        });

        
        
        recyclerViewCategorias.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            
            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewCategorias.getLayoutManager();
            int firstVisible = lm != null ? lm.findFirstCompletelyVisibleItemPosition() : 0;
            
            
            // UP from the top category row goes to the search container, found by id in the
            // fragment view.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && firstVisible == 0) {
                
                android.view.View containerBuscar = getView().findViewById(R.id.linearbuscar);
                if (containerBuscar != null) {
                    containerBuscar.requestFocus();
                    return true;
                }
            }

            
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                focusFirstVisibleChannel();
                return true;
            }

            
            
            // Only UP and DOWN fall through to the selection update below, and the key still
            // returns false so the list moves focus itself.
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                return false;
            }

            // After the focus moves, mark the newly focused category as selected
            recyclerViewCategorias.postDelayed(() -> {
                View focusedView = recyclerViewCategorias.findFocus();
                if (focusedView == null) return;

                RecyclerView.ViewHolder holder = recyclerViewCategorias.findContainingViewHolder(focusedView);
                if (holder == null) return;
                
                
                View itemView = holder.itemView;
                if (itemView != null) {
                    itemView.refreshDrawableState();
                }

                int position = holder.getBindingAdapterPosition();
                // A row being rebound has no position, so the update is skipped.
                if (position == RecyclerView.NO_POSITION) return;

                if (adapterCategorias != null) {
                    String category = adapterCategorias.getCategoryTitleAt(position);
                    if (category != null) {
                        categoriaSelecionada = category;
                        adapterCategorias.setSelectedCategory(category);
                    }
                }
                
            }, 50);
            
            return false;
        });
    }

    
    
    
    
    
    private void setupCanais() {
        adapterCanais = new ChannelAdapter(new ArrayList<>(), requireContext());
        channelLayoutManager = new GridLayoutManager(getContext(), 1);
        
        
        channelLayoutManager.setItemPrefetchEnabled(true);
        channelLayoutManager.setInitialPrefetchItemCount(2);
        
        
        recyclerViewCanais.setLayoutManager(channelLayoutManager);
        recyclerViewCanais.setAdapter(adapterCanais);

        
        
        
        // The RecyclerView takes focus only when no channel item can, so D-pad focus lands on an
        // item rather than on the list itself.
        recyclerViewCanais.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        
        recyclerViewCanais.setHasFixedSize(true);
        
        
        recyclerViewCanais.setItemViewCacheSize(12); 
        
        
        
        

        recyclerViewCanais.addOnScrollListener(new RecyclerView.OnScrollListener() {
            
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                
                
                // While a search query is active the list shows search results, so paging is
                // skipped.
                if (queryBusca != null && !queryBusca.trim().isEmpty()) return;

                int visibleItemCount = channelLayoutManager.getChildCount();
                int totalItemCount = channelLayoutManager.getItemCount();
                int firstVisibleItemPosition = channelLayoutManager.findFirstVisibleItemPosition();

                if (!isLoadingMore) {
                    
                    // Load the next page when within 20 items of the end
                    if ((visibleItemCount + firstVisibleItemPosition) >= (totalItemCount - 20)) {
                        loadMoreChannels();
                    }
                }
            }
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                
                // Once scrolling stops, focus is restored only when it was lost entirely. Focus
                // held by the categories, the EPG list or the search field is left where it is.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (recyclerViewCanais == null || channelLayoutManager == null || adapterCanais == null) {
                        return;
                    }
                    
                    
                    
                    // An empty list has no item to focus.
                    if (adapterCanais.getItemCount() == 0) {
                        return;
                    }
                    
                    
                    if (recyclerViewCanais.findFocus() != null) {
                        return;
                    }
                    
                    
                    View currentFocus = getView() != null ? getView().findFocus() : null;
                    if (currentFocus != null) {
                        
                        if (recyclerViewCategorias != null && isViewInsideRecyclerView(currentFocus, recyclerViewCategorias)) {
                            return; 
                        }
                        
                        if (recyclerViewEpg != null && isViewInsideRecyclerView(currentFocus, recyclerViewEpg)) {
                            return; 
                        }
                        
                        if (currentFocus == etSearchCanais) {
                            return; 
                        }
                    }
                    
                    
                    // Focus was lost while scrolling: move it to the last visible channel
                    int lastVisiblePosition = channelLayoutManager.findLastVisibleItemPosition();
                    
                    
                    if (lastVisiblePosition >= 0) {
                        
                        // Posted so the layout settles before the view holder for that position is
                        // looked up. The layout manager lookup is the fallback when the holder is
                        // missing or detached.
                        recyclerViewCanais.post(() -> {
                            
                            RecyclerView.ViewHolder viewHolder = recyclerViewCanais.findViewHolderForAdapterPosition(lastVisiblePosition);
                            if (viewHolder != null && viewHolder.itemView != null && viewHolder.itemView.isAttachedToWindow()) {
                                viewHolder.itemView.requestFocus();
                            } else {
                                
                                View lastVisibleView = channelLayoutManager.findViewByPosition(lastVisiblePosition);
                                if (lastVisibleView != null && lastVisibleView.isAttachedToWindow()) {
                                    lastVisibleView.requestFocus();
                                }
                            }
                        });
                    }
                }
            }
        });

        adapterCanais.setOnItemClickListener(this::handleChannelSelection);
        adapterCanais.setOnItemLongClickListener(this::handleChannelLongClick);
        
        
        adapterCanais.setOnItemFocusListener(canal -> {
            
            saveFocusedChannel();
        });
        
        
        channelKeyListener = (v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            
            
            // UP from the first item, or from any item while position 0 is on screen, leaves the
            // list. It goes to the search field when visible, otherwise to the categories. The
            // move is posted so the key event finishes first.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                
                
                
                
                View focusedChild = recyclerViewCanais.getFocusedChild();
                if (focusedChild != null) {
                    int adapterPosition = recyclerViewCanais.getChildAdapterPosition(focusedChild);
                    // A focused child with no adapter position is mid-change, so the default
                    // handling is left to run.
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return false; 
                    }
                    
                    
                    boolean isFirstVisibleItem = false;
                    if (adapterPosition == 0) {
                        
                        isFirstVisibleItem = true;
                    } else if (channelLayoutManager != null) {
                        
                        int firstScreenPosition = channelLayoutManager.findFirstVisibleItemPosition();
                        if (firstScreenPosition == 0) {
                            
                            isFirstVisibleItem = true;
                        }
                    }
                    
                    
                    if (isFirstVisibleItem) {
                        recyclerViewCanais.post(() -> {
                            if (etSearchCanais != null && etSearchCanais.getVisibility() == View.VISIBLE) {
                                etSearchCanais.requestFocus();
                            } else if (recyclerViewCategorias != null && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                                
                                recyclerViewCategorias.requestFocus();
                            }
                        });
                        return true;
                    }
                    
                    
                    
                }
                
                
                
                
                
                // In all other cases UP stays with the framework, except when the next focus
                // target lies outside the channel, category and search views. Returning true
                // swallows that key, so focus cannot jump to an unrelated view above.
                View nextView = recyclerViewCanais.focusSearch(View.FOCUS_UP);
                
                
                if (nextView == null || 
                    isViewInsideRecyclerView(nextView, recyclerViewCanais) ||
                    isViewInsideRecyclerView(nextView, recyclerViewCategorias)) {
                    return false;
                }
                
                
                if (nextView == etSearchCanais) {
                    return false;
                }
                return true;
            }
            
            
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (recyclerViewCategorias != null && adapterCategorias != null && adapterCategorias.getItemCount() > 0) {
                    
                    // Focus setup is applied again before the categories take focus. Without it
                    // the list may not accept D-pad focus after touch use.
                    TouchFocusUtils.setupFocus(recyclerViewCategorias);
                    
                    
                    recyclerViewCategorias.requestFocus();
                    
                    
                    // The category to focus is resolved after focus moves. The selected category
                    // comes first, then the first visible row, then row 0. The 150 ms delay gives
                    // smoothScrollToPosition time to bring the row on screen before
                    // findViewByPosition runs.
                    recyclerViewCategorias.post(() -> {
                        int targetPosition = -1;
                        
                        
                        if (categoriaSelecionada != null) {
                            targetPosition = findCategoryPosition(categoriaSelecionada);
                        }
                        
                        
                        if (targetPosition < 0) {
                            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewCategorias.getLayoutManager();
                            if (lm != null) {
                                int firstVisible = lm.findFirstVisibleItemPosition();
                                targetPosition = firstVisible != RecyclerView.NO_POSITION ? firstVisible : 0;
                            } else {
                                targetPosition = 0;
                            }
                        }
                        
                        
                        // Positions outside the adapter range are ignored, so an empty category
                        // list moves nothing.
                        if (targetPosition >= 0 && targetPosition < adapterCategorias.getItemCount()) {
                            recyclerViewCategorias.smoothScrollToPosition(targetPosition);
                            final int finalTarget = targetPosition;
                            
                            recyclerViewCategorias.postDelayed(() -> {
                                LinearLayoutManager lm = (LinearLayoutManager) recyclerViewCategorias.getLayoutManager();
                                if (lm != null) {
                                    View targetView = lm.findViewByPosition(finalTarget);
                                    if (targetView != null) {
                                        
                                        TouchFocusUtils.setupFocus(targetView);
                                        targetView.requestFocus();
                                    } else {
                                        
                                        RecyclerView.ViewHolder holder = recyclerViewCategorias.findViewHolderForAdapterPosition(finalTarget);
                                        if (holder != null && holder.itemView != null) {
                                            
                                            TouchFocusUtils.setupFocus(holder.itemView);
                                            holder.itemView.requestFocus();
                                        }
                                    }
                                }
                            }, 150);
                        }
                    });
                    
                    return true;
                }
            }
            
            
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                
                // RIGHT enters the EPG only while its panel is shown and has entries. Otherwise
                // the key falls through and returns false.
                if (epgContainer != null && epgContainer.getVisibility() == View.VISIBLE) {
                    if (recyclerViewEpg != null && epgAdapter != null && epgAdapter.getItemCount() > 0) {
                        
                        recyclerViewEpg.requestFocus();
                        
                        
                        recyclerViewEpg.post(() -> {
                            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewEpg.getLayoutManager();
                            if (lm != null) {
                                View firstItem = lm.findViewByPosition(0);
                                if (firstItem != null) {
                                    firstItem.requestFocus();
                                } else {
                                    
                                    // The first EPG row is not laid out yet, so the list scrolls
                                    // to it and retries after 150 ms. If the row is still absent,
                                    // focus stays on the list.
                                    recyclerViewEpg.smoothScrollToPosition(0);
                                    recyclerViewEpg.postDelayed(() -> {
                                        View item = lm.findViewByPosition(0);
                                        if (item != null) {
                                            item.requestFocus();
                                        }
                                    }, 150);
                                }
                            }
                        });
                        return true;
                    }
                }
            }
            
            return false;
        };
        
        recyclerViewCanais.setOnKeyListener(channelKeyListener);
    }

    /**
     * Sets channelKeyListener on the channel list again. This is needed whenever other code has
     * replaced the list's key listener.
     */
    private void reattachChannelKeyListener() {
        if (recyclerViewCanais != null && channelKeyListener != null) {
            recyclerViewCanais.setOnKeyListener(channelKeyListener);
        }
    }

    private void setupEpg() {
        if (recyclerViewEpg == null || epgContainer == null) return;
        
        epgAdapter = new EpgAdapter();
        recyclerViewEpg.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        recyclerViewEpg.setAdapter(epgAdapter);
        
        recyclerViewEpg.setHasFixedSize(true);
        
        
        TouchFocusUtils.setupFocus(recyclerViewEpg);
        
        
        recyclerViewEpg.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            
            LinearLayoutManager lm = (LinearLayoutManager) recyclerViewEpg.getLayoutManager();
            if (lm == null || epgAdapter == null) return false;
            
            
            View focusedView = recyclerViewEpg.findFocus();
            int currentPosition = -1;
            
            
            if (focusedView != null) {
                // Walk up to the direct child of the list that holds the focused view
                View itemView = focusedView;
                while (itemView != null && itemView.getParent() != recyclerViewEpg) {
                    ViewParent parent = itemView.getParent();
                    if (parent instanceof View) {
                        itemView = (View) parent;
                    } else {
                        break;
                    }
                }
                if (itemView != null && itemView.getParent() == recyclerViewEpg) {
                    currentPosition = recyclerViewEpg.getChildAdapterPosition(itemView);
                }
            }
            
            
            // With no focused row, the first visible row, or else 0, is taken as the current
            // position.
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = lm.findFirstVisibleItemPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    currentPosition = 0;
                }
            }
            
            
            // UP and DOWN move one row at a time and refocus after a 150 ms wait for the smooth
            // scroll. At the first or last row the key is not consumed, so the default search can
            // leave the list.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (currentPosition > 0) {
                    
                    final int targetPosition = currentPosition - 1;
                    recyclerViewEpg.smoothScrollToPosition(targetPosition);
                    
                    
                    recyclerViewEpg.postDelayed(() -> {
                        View targetView = lm.findViewByPosition(targetPosition);
                        if (targetView != null) {
                            targetView.requestFocus();
                        } else {
                            
                            RecyclerView.ViewHolder holder = recyclerViewEpg.findViewHolderForAdapterPosition(targetPosition);
                            if (holder != null && holder.itemView != null) {
                                holder.itemView.requestFocus();
                            }
                        }
                    }, 150);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (currentPosition < epgAdapter.getItemCount() - 1) {
                    
                    final int targetPosition = currentPosition + 1;
                    recyclerViewEpg.smoothScrollToPosition(targetPosition);
                    
                    
                    recyclerViewEpg.postDelayed(() -> {
                        View targetView = lm.findViewByPosition(targetPosition);
                        if (targetView != null) {
                            targetView.requestFocus();
                        } else {
                            
                            RecyclerView.ViewHolder holder = recyclerViewEpg.findViewHolderForAdapterPosition(targetPosition);
                            if (holder != null && holder.itemView != null) {
                                holder.itemView.requestFocus();
                            }
                        }
                    }, 150);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                
                if (recyclerViewCanais != null) {
                    recyclerViewCanais.requestFocus();
                    return true;
                }
            }
            
            return false;
        });
        
        
        // The EPG panel starts hidden. The channel RIGHT handler checks its visibility before
        // entering it.
        epgContainer.setVisibility(View.GONE);
    }

    private void setupFullscreenChannelKeyControls() {
        // The container takes precedence over the PlayerView as the key target. The same choice is
        // made in requestFullscreenKeyFocus, so both act on one view.
        View target = playerContainer != null ? playerContainer : playerView;
        if (target == null) return;

        target.setFocusable(true);
        TouchFocusUtils.setupFocus(target);
        target.setOnKeyListener((v, keyCode, event) -> {
            // Outside fullscreen every key passes through untouched.
            if (!isChannelFullscreen) return false;
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                updateChannelInfoBar(true, "fullscreen_key");
                requestQualityFocus();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // UP steps to the previous channel and DOWN to the next. The key is consumed only
                // when changeChannelInFullscreen reports true.
                return changeChannelInFullscreen(-1);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return changeChannelInFullscreen(1);
            }

            // BACK first closes the info bar. It reaches other handlers only while the bar is
            // hidden.
            if (keyCode == KeyEvent.KEYCODE_BACK && channelInfoBar != null && channelInfoBar.getVisibility() == View.VISIBLE) {
                channelInfoBar.setVisibility(View.GONE);
                return true;
            }

            int digit = -1;
            // Top-row and numeric keypad digits both map to 0 through 9 by offset from their zero
            // key.
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                digit = keyCode - KeyEvent.KEYCODE_0;
            } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
            }

            if (digit >= 0) {
                handleChannelNumberDigit(digit);
                return true;
            }

            return false;
        });
    }

    private void requestFullscreenKeyFocus() {
        if (!isAdded() || !isChannelFullscreen) return;
        // Key focus is requested only in control mode, so touch use does not leave the player
        // focused.
        if (getContext() == null || !TouchFocusUtils.isControlMode(getContext())) return;

        View target = playerContainer != null ? playerContainer : playerView;
        if (target == null) return;

        target.post(() -> {
            try {
                target.requestFocus();
            } catch (Exception ignored) {
            }
        });
    }

    private void setupFullscreenTouchToShowInfoBar() {
        if (fullscreenTouchOverlay == null) return;
        fullscreenTouchOverlay.setOnTouchListener((v, e) -> {
            // Only the finger lift shows the bar. DOWN and MOVE return false.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                updateChannelInfoBar(true, "fullscreen_touch");
                return true;
            }
            return false;
        });
    }

    // Collects up to 4 digits; jumps at once on the 4th, otherwise after 2 seconds
    private void handleChannelNumberDigit(int digit) {
        if (channelNumberTimeoutRunnable != null) {
            mainHandler.removeCallbacks(channelNumberTimeoutRunnable);
        }

        // A fifth digit starts a new number. Without this reset the buffer would keep growing past
        // the four-slot display.
        if (channelNumberInput.length() >= 4) {
            channelNumberInput.setLength(0);
        }

        channelNumberInput.append(digit);
        String currentNumber = channelNumberInput.toString();

        if (tvChannelNumberOsd != null) {
            // The OSD pads with underscores to four slots, so typing "12" shows "12__".
            StringBuilder display = new StringBuilder(currentNumber);
            while (display.length() < 4) {
                display.append("_");
            }
            tvChannelNumberOsd.setText(display.toString());
            tvChannelNumberOsd.setVisibility(View.VISIBLE);
        }

        // A fourth digit jumps at once. Shorter input waits for the timeout, which reads the
        // buffer as it stands when it fires.
        if (channelNumberInput.length() >= 4) {
            goToChannelByNumber(currentNumber);
        } else {
            // The runnable reads channelNumberInput when it runs rather than capturing
            // currentNumber, so it always uses the latest buffer. An empty buffer makes no jump.
            channelNumberTimeoutRunnable = () -> {
                String numberToJump = channelNumberInput.toString();
                if (!numberToJump.isEmpty()) {
                    goToChannelByNumber(numberToJump);
                }
            };
            mainHandler.postDelayed(channelNumberTimeoutRunnable, 2000);
        }
    }

}
