/*
 * Persists which navigation style the user picked, remote control or touch, by storing the enum's
 * short string under one key in a private preferences file. getInitialMode returns the stored
 * choice when a recognised one exists. Otherwise it falls back to detectSuggestedMode, which
 * inspects the device configuration without saving anything. Only save writes the key, so the
 * suggestion is recomputed on each call until a choice is saved.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gerencia qual experiência do aplicativo o usuário escolheu para uso diário.
 *
 * O usuário escolhe uma vez como quer navegar e o app abre sempre nessa versão.
 */
public final class NavigationModeStore {
    private static final String PREFS_NAME = "NavigationModePrefs";
    private static final String KEY_SELECTED_MODE = "selected_mode";

    public enum NavigationMode {
        CONTROL("control"),
        TOUCH("touch");

        private final String persistedValue;

        NavigationMode(String persistedValue) {
            this.persistedValue = persistedValue;
        }

        /**
         * equals is called on the constant's own value, so a null or unrecognised argument matches
         * nothing and the method returns null.
         */
        static NavigationMode fromPersistedValue(String value) {
            for (NavigationMode candidate : values()) {
                if (candidate.persistedValue.equals(value)) {
                    return candidate;
                }
            }
            return null;
        }

        String persistedValue() {
            return persistedValue;
        }
    }

    private NavigationModeStore() {
    }

    /**
     * The result is true only when the stored string maps to a known mode; an unrecognised stored
     * value counts as no selection.
     */
    public static boolean hasSelection(Context context) {
        return getSelectedMode(context) != null;
    }

    @Nullable
    public static NavigationMode getSelectedMode(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences prefs = context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return NavigationMode.fromPersistedValue(prefs.getString(KEY_SELECTED_MODE, null));
    }

    @NonNull
    public static NavigationMode getInitialMode(Context context) {
        NavigationMode selected = getSelectedMode(context);
        return selected != null ? selected : detectSuggestedMode(context);
    }

    @NonNull
    public static NavigationMode detectSuggestedMode(Context context) {
        if (context == null) {
            return NavigationMode.TOUCH;
        }

        try {
            Configuration configuration = context.getResources().getConfiguration();
            // CONTROL is suggested when the UI mode type is television or when the configuration
            // reports no touchscreen. For example, a phone with a touchscreen reports neither and
            // gets TOUCH.
            boolean hasFormalTvUiMode = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
            boolean hasPrimaryControlFriendlyInput = configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;

            if (hasFormalTvUiMode || hasPrimaryControlFriendlyInput) {
                return NavigationMode.CONTROL;
            }
        } catch (Exception ignored) {
            // Fallback silencioso: qualquer ambiguidade continua em touch.
        }

        return NavigationMode.TOUCH;
    }

    public static void save(Context context, NavigationMode mode) {
        if (context == null || mode == null) {
            return;
        }

        SharedPreferences prefs = context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getSelectedMode in the same process sees the new mode immediately.
        prefs.edit()
            .putString(KEY_SELECTED_MODE, mode.persistedValue())
            .apply();
    }
}
