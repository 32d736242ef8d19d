package com.dalnero.fusion.utils;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gerencia cache de Fragments para navegação rápida entre telas
 * Evita recriação constante de Fragments (lazy loading)
 */
public class FragmentCacheManager {
    private static final String TAG = "FragmentCacheManager";
    private static FragmentCacheManager instance;
    /**
     * Fragments that are still attached are evicted last; the current tag is never evicted.
     */
    private static final int MAX_CACHE_SIZE = 6; // Limite de fragments mantidos no cache
    
    private final Map<String, Fragment> fragmentCache = new HashMap<>();
    private String currentFragmentTag;
    private FragmentManager fragmentManager;
    private WeakReference<FragmentActivity> hostActivityRef;
    private int containerId;
    
    public static synchronized FragmentCacheManager getInstance() {
        if (instance == null) {
            instance = new FragmentCacheManager();
        }
        return instance;
    }
    
    /**
     * Inicializa o gerenciador com FragmentManager e container
     * @param hostActivity Activity que hospeda o container
     * @param fragmentManager FragmentManager da activity
     * @param containerId ID do container onde os fragments serão carregados
     */
    public void initialize(FragmentActivity hostActivity, FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        // The activity is held weakly so this process-wide singleton does not keep a finished
        // activity alive.
        this.hostActivityRef = new WeakReference<>(hostActivity);
    }
    
    /**
     * Cria ou recupera um Fragment do cache (lazy loading)
     * @param tag Identificador único do fragment
     * @param fragmentFactory Factory para criar o fragment se não estiver em cache
     * @return Fragment (novo ou recuperado do cache)
     */
    public Fragment getOrCreateFragment(String tag, FragmentFactory fragmentFactory) {
        // Tenta recuperar do FragmentManager primeiro
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentCache.put(tag, fragment);
            return fragment;
        }
        
        // Tenta recuperar do cache local
        fragment = fragmentCache.get(tag);
        // A cached fragment that is already added but missing from the manager is not reused; a
        // new one is created instead.
        if (fragment != null && !fragment.isAdded()) {
            return fragment;
        }
        
        // Cria novo fragment
        fragment = fragmentFactory.create();
        fragmentCache.put(tag, fragment);
        pruneCacheIfNeeded();
        return fragment;
    }
    
    /**
     * Exibe um fragment no container (oculta o atual e mostra o solicitado)
     * Implementa lazy loading: cria o fragment se ainda não existir
     * @param tag Tag do fragment a ser exibido
     * @param fragmentFactory Factory para criar o fragment se necessário
     */
    public void showFragment(String tag, FragmentFactory fragmentFactory) {
        if (fragmentManager == null) {
            Log.e(TAG, "FragmentManager não inicializado");
            return;
        }
        
        if (!isContainerAvailable()) {
            Log.e(TAG, "Container inválido");
            return;
        }

        // The commit runs on the main thread. Each time, it hides every added fragment and then
        // shows or adds only the target, so just one stays visible and focusable.
        Runnable commitRunnable = () -> {
            try {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                for (Fragment frag : fragmentManager.getFragments()) {
                    if (frag != null && frag.isAdded()) {
                        transaction.hide(frag);
                        blockFocusOnFragment(frag);
                    }
                }

                Fragment fragmentToShow = fragmentManager.findFragmentByTag(tag);
                if (fragmentToShow != null) {
                    transaction.show(fragmentToShow);
                    restoreFocusOnFragment(fragmentToShow);
                    fragmentCache.put(tag, fragmentToShow);
                } else {
                    // getOrCreateFragment looks in the manager by tag again, so this only creates
                    // or reuses from the cache.
                    fragmentToShow = getOrCreateFragment(tag, fragmentFactory);
                    transaction.add(containerId, fragmentToShow, tag);
                    restoreFocusOnFragment(fragmentToShow);
                }

                currentFragmentTag = tag;
                pruneCacheIfNeeded();
                // Allowing state loss lets the switch happen after onSaveInstanceState without
                // throwing, but the change may be lost if the state is restored.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Erro commit fragment", e);
            }
        };

        // Na main thread executa direto; de outra thread, posta na decorView da activity.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            commitRunnable.run();
            return;
        }

        FragmentActivity host = hostActivityRef != null ? hostActivityRef.get() : null;
        if (host != null) {
            host.getWindow().getDecorView().post(commitRunnable);
        } else {
            // Without a live host, the commit runs on the current thread instead of being dropped.
            commitRunnable.run();
        }
    }
    
    /**
     * Limpa o cache de fragments
     */
    public void clearCache() {
        if (fragmentManager != null) {
            for (Fragment fragment : fragmentCache.values()) {
                if (fragment != null && fragment.isAdded()) {
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        }
        fragmentCache.clear();
        currentFragmentTag = null;
    }

    // Mantém o cache limitado para evitar acúmulo de fragments detachados/fantasmas.
    private void pruneCacheIfNeeded() {
        // First pass: evict only fragments that are not added, in HashMap order. Second pass: if
        // still over the limit, evict any entry except the current one. This second pass only
        // drops the reference; it does not remove the fragment from the manager.
        if (fragmentCache.size() <= MAX_CACHE_SIZE) return;
        java.util.ArrayList<java.util.Map.Entry<String, Fragment>> entries = new java.util.ArrayList<>(fragmentCache.entrySet());
        for (java.util.Map.Entry<String, Fragment> entry : entries) {
            String tag = entry.getKey();
            if (tag != null && tag.equals(currentFragmentTag)) {
                continue;
            }
            Fragment fragment = entry.getValue();
            if (fragment != null && fragment.isAdded()) {
                continue;
            }
            fragmentCache.remove(tag);
            if (fragmentCache.size() <= MAX_CACHE_SIZE) {
                return;
            }
        }
        if (fragmentCache.size() > MAX_CACHE_SIZE) {
            for (String tag : new java.util.ArrayList<>(fragmentCache.keySet())) {
                if (tag != null && tag.equals(currentFragmentTag)) {
                    continue;
                }
                fragmentCache.remove(tag);
                if (fragmentCache.size() <= MAX_CACHE_SIZE) {
                    return;
                }
            }
        }
    }

    // Reseta referências (usado ao trocar de conta para evitar fragmentos antigos).
    public void resetForAccountSwitch() {
        fragmentCache.clear();
        currentFragmentTag = null;
        // After this, showFragment does nothing until initialize is called again.
        fragmentManager = null;
        hostActivityRef = null;
        containerId = 0;
    }
    
    /**
     * Remove um fragment específico do cache
     * @param tag Tag do fragment
     */
    public void removeFragment(String tag) {
        Fragment fragment = fragmentCache.remove(tag);
        if (fragment != null && fragmentManager != null && fragment.isAdded()) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // A null tag throws here, after the cache removal.
        if (tag.equals(currentFragmentTag)) {
            currentFragmentTag = null;
        }
    }
    
    /**
     * Limpa o backstack do FragmentManager
     */
    public void clearBackStack() {
        if (fragmentManager != null) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    
    /**
     * Verifica se o container está disponível
     * @return true se o container é válido
     */
    private boolean isContainerAvailable() {
        FragmentActivity host = hostActivityRef != null ? hostActivityRef.get() : null;
        if (host == null) return false;
        android.view.View container = host.findViewById(containerId);
        return container != null;
    }
    
    /**
     * Interface para criar fragments sob demanda (lazy loading)
     */
    public interface FragmentFactory {
        Fragment create();
    }
    
    /**
     * Retorna o fragment atual em exibição
     * @return Fragment atual ou null
     */
    public Fragment getCurrentFragment() {
        // A tag is tried in the cache first. On a miss it is looked up in the manager and cached
        // again if found.
        if (currentFragmentTag == null) return null;
        Fragment frag = fragmentCache.get(currentFragmentTag);
        if (frag != null) return frag;
        
        // Tenta recuperar do FragmentManager
        try {
            FragmentManager fm = fragmentManager;
            if (fm != null) {
                frag = fm.findFragmentByTag(currentFragmentTag);
                if (frag != null) {
                    fragmentCache.put(currentFragmentTag, frag);
                    return frag;
                }
            }
        } catch (Exception ignored) {}
        
        return null;
    }
    
    /**
     * Define a tag do fragment atual (útil para restaurar estado após recriação da activity)
     * @param tag Tag do fragment
     */
    public void setCurrentFragmentTag(String tag) {
        this.currentFragmentTag = tag;
        // Tenta recuperar o fragment do FragmentManager ao definir a tag
        if (fragmentManager != null && tag != null) {
            Fragment frag = fragmentManager.findFragmentByTag(tag);
            if (frag != null) {
                fragmentCache.put(tag, frag);
            }
        }
    }
    
    /**
     * Bloqueia foco em um Fragment que está sendo ocultado
     */
    private void blockFocusOnFragment(Fragment fragment) {
        try {
            View fragView = fragment.getView();
            if (fragView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) fragView;
                // Bloquear foco em descendentes
                vg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                fragView.setFocusable(false);
                fragView.setFocusableInTouchMode(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "blockFocusOnFragment: " + e.getMessage());
        }
    }
    
    /**
     * Restaura foco em um Fragment que está sendo exibido
     */
    private void restoreFocusOnFragment(Fragment fragment) {
        try {
            View fragView = fragment.getView();
            if (fragView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) fragView;
                vg.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                fragView.setFocusable(true);
                Context c = fragView.getContext();
                // Focus in touch mode comes back only in control mode; otherwise touch does not
                // put focus on the root view.
                fragView.setFocusableInTouchMode(
                        c != null && TouchFocusUtils.isControlMode(c));
            }
        } catch (Exception e) {
            Log.w(TAG, "restoreFocusOnFragment: " + e.getMessage());
        }
    }
    
    /**
     * Retorna a tag do fragment atual
     * @return Tag do fragment atual ou null
     */
    public String getCurrentFragmentTag() {
        return currentFragmentTag;
    }
}
