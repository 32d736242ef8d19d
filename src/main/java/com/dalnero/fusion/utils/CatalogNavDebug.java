/*
 * Formats key and focus events from the catalog screens into single Logcat lines under tag
 * CatalogNav. Each logging method first checks isEnabled and does nothing when it returns false.
 * Lines are pipe-separated and start with the screen name. Views are rendered through describe and
 * key codes through keyLabel. wrapFocusChange and trackFocus install a focus listener that feeds
 * focusChange, so unlike the others they change the view itself.
 */
package com.dalnero.fusion.utils;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * DEBUG DE NAVEGAÇÃO — Filmes / Séries.
 *
 * Tag Logcat:
 *   CatalogNav   — setas, foco
 */
public final class CatalogNavDebug {

    public static final String TAG = "CatalogNav";

    private CatalogNavDebug() { }

    /**
     * Gate for every method below. When it returns false, wrapFocusChange and trackFocus also
     * leave the view's listener untouched.
     */
    public static boolean isEnabled() {
        return false;
    }

    public static void state(@NonNull String screen, @NonNull String message) {
        if (!isEnabled()) {
            return;
        }
        Log.d(TAG, screen + " | STATE | " + message);
    }

    public static void action(
            @NonNull String screen,
            @NonNull String zone,
            @NonNull String action,
            @Nullable String detail) {
        if (!isEnabled()) {
            return;
        }
        String line = screen + " | " + zone + " | " + action;
        // A null or empty detail is dropped, so the line does not end with an empty field.
        if (detail != null && !detail.isEmpty()) {
            line = line + " | " + detail;
        }
        Log.d(TAG, line);
    }

    /**
     * success is logged as given; target goes through describe, so a null view prints null.
     */
    public static void focus(
            @NonNull String screen,
            @NonNull String zone,
            @NonNull String action,
            @Nullable View target,
            boolean success) {
        if (!isEnabled()) {
            return;
        }
        Log.d(
                TAG,
                screen + " | " + zone + " | " + action
                        + " | ok=" + success
                        + " | target=" + describe(target));
    }

    public static void focusChange(
            @NonNull String screen,
            @NonNull String role,
            @Nullable View view,
            boolean hasFocus) {
        if (!isEnabled()) {
            return;
        }
        Log.d(
                TAG,
                screen + " | FOCUS_CHANGE | role=" + role
                        + " | hasFocus=" + hasFocus
                        + " | view=" + describe(view));
    }

    /**
     * Logs the zone, a readable key name, the handled flag and the origin view. The optional
     * detail is appended only when it is non-empty.
     */
    public static void key(
            @NonNull String screen,
            @NonNull String zone,
            @Nullable View from,
            int keyCode,
            boolean handled,
            @Nullable String detail) {
        if (!isEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(screen)
                .append(" | KEY")
                .append(" | zone=").append(zone)
                .append(" | key=").append(keyLabel(keyCode))
                .append(" | handled=").append(handled)
                .append(" | from=").append(describe(from));
        if (detail != null && !detail.isEmpty()) {
            sb.append(" | ").append(detail);
        }
        Log.d(TAG, sb.toString());
    }

    /**
     * Like key, but logs the view passed as focusAfter instead of the origin, and takes no detail.
     */
    public static void keyResult(
            @NonNull String screen,
            @NonNull String zone,
            int keyCode,
            boolean handled,
            @Nullable View focusAfter) {
        if (!isEnabled()) {
            return;
        }
        Log.d(
                TAG,
                screen + " | KEY_RESULT | zone=" + zone
                        + " | key=" + keyLabel(keyCode)
                        + " | handled=" + handled
                        + " | focusAfter=" + describe(focusAfter));
    }

    /**
     * Liga log de foco encadeando o OnFocusChangeListener atual da view.
     */
    public static void wrapFocusChange(
            @NonNull String screen,
            @NonNull String role,
            @Nullable View view,
            @Nullable View.OnFocusChangeListener existing) {
        if (!isEnabled() || view == null) {
            return;
        }
        // Replaces the view's listener with one that logs first and then delegates to existing.
        // The caller must pass the listener currently set, or that listener stops being called.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            focusChange(screen, role, v, hasFocus);
            if (existing != null) {
                existing.onFocusChange(v, hasFocus);
            }
        });
    }

    public static void trackFocus(
            @NonNull String screen,
            @NonNull String role,
            @NonNull View view) {
        // With no listener to chain, any listener already on the view is replaced while the gate
        // is on.
        wrapFocusChange(screen, role, view, null);
    }

    @NonNull
    public static String describe(@Nullable View view) {
        // Null is handled here, so describeView is only called with a real view.
        if (view == null) {
            return "null";
        }
        return TouchFocusUtils.describeView(view);
    }

    @NonNull
    public static String keyLabel(int keyCode) {
        // Common navigation keys get short names. Every other code falls back to
        // KeyEvent.keyCodeToString, which gives the KEYCODE_ form, for example KEYCODE_BACK.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "DPAD_LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "DPAD_RIGHT";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "DPAD_UP";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "DPAD_DOWN";
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return "DPAD_CENTER";
            case KeyEvent.KEYCODE_ENTER:
                return "ENTER";
            case KeyEvent.KEYCODE_BUTTON_A:
                return "BUTTON_A";
            default:
                return KeyEvent.keyCodeToString(keyCode);
        }
    }
}
