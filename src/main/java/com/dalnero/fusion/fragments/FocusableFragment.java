package com.dalnero.fusion.fragments;

import android.view.View;

/**
 * Interfaz para fragmentos que pueden recibir foco en su contenido principal
 */
public interface FocusableFragment {
    /**
     * Devuelve la vista inicial del fragmento que debe recibir foco (generalmente el primer item)
     * @return la vista inicial, o null si no hay ninguna
     */
    View getInitialFocusView();
    
    /**
     * Solicita foco en el contenido principal del fragmento
     * Por defecto usa getInitialFocusView(), pero puede ser sobrescrito
     * @return true si se pudo solicitar foco, false si no
     */
    default boolean requestContentAreaFocus() {
        // Returns false when there is no initial view or when the view refuses focus.
        View initialView = getInitialFocusView();
        return initialView != null && initialView.requestFocus();
    }

    /**
     * Solicita foco en un póster al navegar con DPAD desde el toolbar.
     * Por defecto no hace nada y devuelve false.
     */
    default boolean requestPosterFocusFromToolbarDpad() {
        // Implementations that handle DPAD from the toolbar override this and return true once a
        // poster has focus.
        return false;
    }

    /**
     * Llamado cuando se activa el modo control forzado.
     */
    default void onForcedControlModeActivated() {
    }
}
