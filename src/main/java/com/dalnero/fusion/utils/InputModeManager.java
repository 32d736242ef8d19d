/*
 * Keeps one process-wide choice between touch and remote-control navigation. It holds a persisted
 * Preference, read lazily from SharedPreferences, and a session Mode that starts from that
 * preference and then follows the last recorded input. ensureLoaded runs before most reads so the
 * stored value is in place. When the preference is AUTO or UNSET, the starting mode comes from the
 * device configuration.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gerencia o modo de interacao atual do app (touch x controle), persistindo a preferencia do usuario.
 */
public final class InputModeManager {
    public enum Mode {
        TOUCH,
        CONTROL
    }

    public enum Preference {
        UNSET,
        AUTO,
        TOUCH,
        CONTROL;

        /**
         * Trimmed and case-insensitive, so " Touch " reads as TOUCH. Null, blank or unknown text
         * maps to UNSET, the same as no stored choice.
         */
        static Preference fromStored(String stored) {
            if (stored == null || stored.trim().isEmpty()) return UNSET;
            String s = stored.trim().toLowerCase(Locale.US);
            if ("auto".equals(s)) return AUTO;
            if ("touch".equals(s)) return TOUCH;
            if ("control".equals(s)) return CONTROL;
            return UNSET;
        }

        /**
         * The lower-case enum name, which fromStored reads back to the same constant.
         */
        String toStoredValue() {
            return name().toLowerCase(Locale.US);
        }
    }

    private static final String PREFS_NAME = "AppPrefs";
    private static final String KEY_NAVIGATION_MODE_PREFERENCE = "navigation_mode_preference";

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile InputModeManager instance;

    private final Context appContext;
    private volatile Preference preference = Preference.UNSET;
    private volatile Mode sessionMode; // modo da sessao, atualizado conforme o input real
    private volatile boolean loaded;

    private InputModeManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The context is used only for the first creation. Later calls ignore it apart from the null
     * check.
     */
    public static InputModeManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (instance == null) {
            synchronized (InputModeManager.class) {
                if (instance == null) {
                    instance = new InputModeManager(context);
                }
            }
        }
        instance.ensureLoaded();
        return instance;
    }

    /**
     * Carrega a preferencia e define o modo inicial.
     */
    public synchronized void initialize() {
        ensureLoaded();
        // Keeps any mode already set by recorded input or an earlier call.
        if (sessionMode == null) {
            sessionMode = resolveInitialMode();
        }
    }

    public synchronized void setPreference(Preference pref) {
        // null becomes AUTO, not UNSET, so this call hides the mode selector unless UNSET is
        // passed explicitly.
        this.preference = (pref == null) ? Preference.AUTO : pref;
        // Recomputing here discards any mode learned from recorded input.
        this.sessionMode = resolveInitialMode();
        persistPreference();
    }

    public synchronized Preference getPreference() {
        ensureLoaded();
        return preference;
    }

    public synchronized boolean shouldShowModeSelector() {
        ensureLoaded();
        // True only while no valid choice is stored.
        return preference == Preference.UNSET;
    }

    public synchronized void recordTouchInput() {
        ensureLoaded();
        sessionMode = Mode.TOUCH;
    }

    public synchronized void recordControlInput() {
        ensureLoaded();
        sessionMode = Mode.CONTROL;
    }

    public synchronized Mode getCurrentMode() {
        ensureLoaded();
        // Lazy fallback for callers that never ran initialize.
        if (sessionMode == null) {
            sessionMode = resolveInitialMode();
        }
        return sessionMode;
    }

    public synchronized boolean isControlMode() {
        return getCurrentMode() == Mode.CONTROL;
    }

    /**
     * Clears only the static reference, so the next getInstance builds a new instance and reloads
     * from storage.
     */
    static synchronized void resetForTests() {
        instance = null;
    }

    /**
     * Double-checked on the volatile flag and runs once per instance, so later writes to the prefs
     * file by other code are not picked up.
     */
    private void ensureLoaded() {
        if (loaded) return;
        synchronized (this) {
            if (loaded) return;
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_NAVIGATION_MODE_PREFERENCE, null);
            preference = Preference.fromStored(stored);
            loaded = true;
        }
    }

    private void persistPreference() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preference == Preference.UNSET) {
            // UNSET removes the key, which reads back as null and therefore as UNSET. apply writes
            // to disk asynchronously.
            prefs.edit().remove(KEY_NAVIGATION_MODE_PREFERENCE).apply();
        } else {
            prefs.edit().putString(KEY_NAVIGATION_MODE_PREFERENCE, preference.toStoredValue()).apply();
        }
    }

    private Mode resolveInitialMode() {
        switch (preference) {
            case TOUCH:
                return Mode.TOUCH;
            case CONTROL:
                return Mode.CONTROL;
            case AUTO:
            case UNSET:
            default:
                return detectDefaultMode(appContext);
        }
    }

    private static Mode detectDefaultMode(Context context) {
        if (context == null) return Mode.TOUCH;
        boolean isTv = isTv(context);
        boolean touch = hasTouchscreen(context);
        // A TV with a touchscreen, or any device without a touchscreen, starts in CONTROL.
        if (!isTv && touch) {
            return Mode.TOUCH;
        }
        return Mode.CONTROL;
    }

    private static boolean hasTouchscreen(Context context) {
        try {
            return context.getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
        } catch (Exception ignore) {
            // A failed configuration read counts as touch-capable. Since isTv counts a failure as
            // not a TV, failures in both checks yield TOUCH.
            return true;
        }
    }

    private static boolean isTv(Context context) {
        try {
            Configuration cfg = context.getResources().getConfiguration();
            return (cfg.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception ignore) {
            return false;
        }
    }

    // Retorna a instancia existente, ou null se ainda nao foi criada
    public static InputModeManager peek() {
        // Neither creates nor loads anything, so callers must handle null until some getInstance
        // has run.
        return instance;
    }
}
