/*
 * Static helpers that switch a view tree between touch behaviour, where focus is stripped, and
 * D-pad control behaviour, where clickable and input views are made focusable, based on the
 * session mode held by InputModeManager. activateTouchMode and activateControlMode record an input
 * kind and then call applyCurrentMode, which picks prepareForControlMode or disableFocusForTouch
 * for the root. enableAutoDisable repeats the touch stripping on layout passes, throttled per root
 * through two weak maps that do not keep views alive. Device probes feed
 * shouldDisableFocusForTouch and the describe helpers used by logNavigationSnapshot. The catalog
 * poster container keeps its focus in both modes.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnero.fusion.R;

import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Utilitário para padronizar a preparação de views para navegação por touch ou control.
 *
 * <p>O modo é governado pelo input observado durante a sessão ({@link InputModeManager}).
 *
 * <p>Use {@link #disableFocusForTouch(View)} para desabilitar o foco das views no modo touch.
 * Use {@link #prepareForControlMode(View)} antes de mover foco por controle na mesma view.
 *
 * <p><b>Catálogo (cards):</b> o poster do catálogo é excluído em {@link #disableFocusRecursive(View)}.
 * Ver {@link CatalogNetflixFocusHelper}.
 */
public final class TouchFocusUtils {
    /**
     * Fingerprint prefix that isEmulator treats as an emulator by itself, before any fragment
     * search.
     */
    private static final String EMULATOR = "generic";
    /**
     * Minimum gap in uptime milliseconds between two automatic focus-stripping passes on the same
     * root.
     */
    private static final long THROTTLE_MS = 250L;
    /**
     * Uptime of the last automatic pass for each root. The weak keys let detached views be garbage
     * collected.
     */
    private static final WeakHashMap<View, Long> lastRun = new WeakHashMap<>();
    /**
     * Roots that already carry the layout listener, so enableAutoDisable adds at most one listener
     * per root.
     */
    private static final WeakHashMap<View, Boolean> autoAttached = new WeakHashMap<>();

    private TouchFocusUtils() {
    }

    public static void initializeInputMode(@Nullable Context context) {
        if (context == null) {
            return;
        }
        InputModeManager inputModeManager = InputModeManager.getInstance(context);
        inputModeManager.initialize();
    }

    public static void applyCurrentMode(@Nullable View root) {
        if (root == null) {
            return;
        }
        Context context = root.getContext();
        // When the context is null, control mode reports false, so the tree is treated as touch
        // and stripped of focus.
        if (context != null && isControlMode(context)) {
            prepareForControlMode(root);
            return;
        }
        disableFocusForTouch(root);
    }

    public static void activateTouchMode(@Nullable Context context, @Nullable View root) {
        if (context != null) {
            InputModeManager inputModeManager = InputModeManager.getInstance(context);
            // The touch input is recorded first, so that applyCurrentMode below reads the updated
            // session mode.
            inputModeManager.recordTouchInput();
        }
        if (root != null) {
            applyCurrentMode(root);
        }
    }

    public static void activateControlMode(@Nullable Context context, @Nullable View root) {
        if (context != null) {
            InputModeManager inputModeManager = InputModeManager.getInstance(context);
            inputModeManager.recordControlInput();
        } else {
            // With no context, getInstance cannot be called. The method instead switches an
            // already existing manager, and does nothing if none exists yet.
            enableForcedControlMode();
        }
        if (root != null) {
            applyCurrentMode(root);
        }
    }

    /**
     * Heurística para detectar se o aparelho é touch.
     * Retorna true na maioria dos smartphones e tablets.
     */
    public static boolean isTouchDevice(Context context) {
        try {
            // Any touchscreen value other than NOTOUCH counts as touch. A null context throws
            // inside the try block and also yields true.
            return context.getResources().getConfiguration().touchscreen
                    != android.content.res.Configuration.TOUCHSCREEN_NOTOUCH;
        } catch (Exception ignored) {
            return true; // Se não souber, assume touch
        }
    }

    /**
     * Detecta se existe D-Pad ou teclado.
     */
    public static boolean hasDpadOrKeyboard(Context context) {
        try {
            // Unlike hasHardwareNavigationInput, any device that reports a keyboard source counts
            // here, virtual ones included. Failures inside the loop end in false.
            int[] ids = android.view.InputDevice.getDeviceIds();
            if (ids == null) return false;
            for (int id : ids) {
                android.view.InputDevice dev = android.view.InputDevice.getDevice(id);
                if (dev == null) continue;
                int sources = dev.getSources();
                if ((sources & android.view.InputDevice.SOURCE_DPAD) != 0) return true;
                if ((sources & android.view.InputDevice.SOURCE_KEYBOARD) != 0) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Mais específico que {@link #hasDpadOrKeyboard(Context)}.
     * Ignora teclados virtuais (Android Q+), mas aceita D-pad, gamepad, joystick
     * e teclados de hardware.
     */
    public static boolean hasHardwareNavigationInput(Context context) {
        try {
            int[] ids = InputDevice.getDeviceIds();
            if (ids == null) return false;
            for (int id : ids) {
                InputDevice dev = InputDevice.getDevice(id);
                if (dev == null) continue;

                int sources = dev.getSources();
                if ((sources & InputDevice.SOURCE_DPAD) != 0) return true;
                if ((sources & InputDevice.SOURCE_GAMEPAD) != 0) return true;
                if ((sources & InputDevice.SOURCE_JOYSTICK) != 0) return true;

                if ((sources & InputDevice.SOURCE_KEYBOARD) != 0) {
                    // On Q and later, virtual keyboard devices are skipped and the loop moves on
                    // to the next device. Below Q, any keyboard source counts as hardware.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && dev.isVirtual()) {
                        continue;
                    }
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isTv(Context context) {
        try {
            // The mask keeps only the UI type bits, so night-mode bits do not affect the
            // comparison with TELEVISION.
            int mode = context.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_TYPE_MASK;
            return mode == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Detecção básica de emulador (Android Studio / outros).
     */
    public static boolean isEmulator() {
        String fp = safeLower(Build.FINGERPRINT);
        String model = safeLower(Build.MODEL);
        String manufacturer = safeLower(Build.MANUFACTURER);
        String brand = safeLower(Build.BRAND);
        String device = safeLower(Build.DEVICE);
        String product = safeLower(Build.PRODUCT);
        String hardware = safeLower(Build.HARDWARE);

        if (fp.startsWith(EMULATOR)) return true;

        // The fields are joined with spaces and searched as substrings, so each fragment below can
        // match anywhere inside any of the seven fields.
        String combined =
                fp + " " + model + " " + manufacturer + " " + brand + " " + device + " " + product + " " + hardware;

        String[] knownEmuFragments = {
                "emulator",
                "android sdk built for",
                "google_sdk",
                "sdk_gphone",
                "simulator",
                "genymotion",
                "goldfish",
                "ranchu",
                "vbox",
                "virtualbox",
                "bluestacks",
                "bst",
                "nox",
                "mumu",
                "nemu",
                "ldplayer",
                "leidian",
                "tencent",
                "ttvm",
                "netease"
        };
        for (String part : knownEmuFragments) {
            if (combined.contains(part)) return true;
        }

        return false;
    }

    private static String safeLower(String value) {
        // Null build fields become "", so the prefix and contains checks never throw. Lowercasing
        // uses Locale.ROOT so the result does not depend on the device language.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Registra input de controle no InputModeManager existente, se ainda não estiver em modo control.
     */
    public static void enableForcedControlMode() {
        InputModeManager inputModeManager = InputModeManager.peek();
        // Recording and logging happen only when an existing manager actually switches into
        // control mode.
        if (inputModeManager == null || inputModeManager.isControlMode()) return;
        DebugLogger.d("TouchFocusUtils", "enableForcedControlMode");
        inputModeManager.recordControlInput();
    }

    public static boolean isForcedControlMode() {
        InputModeManager inputModeManager = InputModeManager.peek();
        // Returns true whenever an existing manager is in control mode, however it got there. It
        // never creates a manager.
        return inputModeManager != null && inputModeManager.isControlMode();
    }

    /**
     * Indica se a navegação deve priorizar o D-pad (modo control).
     */
    public static boolean shouldPreferDpadNavigation(Context context) {
        if (context == null) return false;
        return isControlMode(context);
    }

    public static boolean isControlMode(@Nullable Context context) {
        if (context == null) return false;
        return InputModeManager.getInstance(context).isControlMode();
    }

    /** Em dispositivo touch fora do modo control, o foco deve ser desabilitado. */
    public static boolean shouldDisableFocusForTouch(@Nullable Context context) {
        // A null context makes isTouchDevice return true and isControlMode return false, so the
        // result is true.
        return isTouchDevice(context) && !isControlMode(context);
    }

    /**
     * Torna a View focável; focável em touch mode apenas quando o foco
     * não deve ser desabilitado para touch.
     */
    public static void setupFocus(@Nullable View view) {
        if (view == null) return;
        Context ctx = view.getContext();
        if (ctx == null) return;
        view.setFocusable(true);
        // In control mode, or on a non-touch device, the view is focusable in touch mode too.
        // Otherwise it only takes focus from key navigation.
        view.setFocusableInTouchMode(!shouldDisableFocusForTouch(ctx));
    }

    /**
     * Versão que recebe o Context explicitamente.
     */
    public static void setupFocus(@Nullable View view, @Nullable Context context) {
        if (view == null || context == null) return;
        view.setFocusable(true);
        view.setFocusableInTouchMode(!shouldDisableFocusForTouch(context));
    }

    /**
     * Para elementos clicáveis: mesma regra, garantindo também isClickable(true).
     */
    public static void setupClickableFocus(@Nullable View view, @Nullable Context context) {
        if (view == null || context == null) return;
        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(!shouldDisableFocusForTouch(context));
    }

    public static void disableFocusForTouch(@Nullable View root) {
        if (root == null) return;
        // During a control-mode session the tree is left as it is.
        if (isControlMode(root.getContext())) return;
        disableFocusRecursive(root);
    }

    public static boolean isCatalogPosterView(@Nullable View view) {
        // Poster cards are recognised only by the layout_card_container id.
        return view != null && view.getId() == R.id.layout_card_container;
    }

    public static void enableAutoDisable(@Nullable View root) {
        if (root == null) return;
        if (autoAttached.containsKey(root)) return;
        autoAttached.put(root, true);

        // The listener fires on every global layout of the tree and is never removed. Ticks at
        // 1000, 1200 and 1260 ms run, skip (200 is less than 250) and run again.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Reading the mode on each pass makes the listener do nothing after a switch to
            // control mode, without detaching it.
            if (isControlMode(root.getContext())) return;
            long now = SystemClock.uptimeMillis();
            Long last = lastRun.get(root);
            if (last != null && now - last < THROTTLE_MS) return;
            lastRun.put(root, now);
            disableFocusRecursive(root);
        });
    }

    /**
     * Prepara a árvore de views para navegação por D-pad.
     */
    public static void prepareForControlMode(@Nullable View root) {
        if (root == null) return;
        prepareForControlModeRecursive(root);
    }

    public static void logNavigationSnapshot(@NonNull String category,
                                             @Nullable Context context,
                                             @NonNull String reason,
                                             @Nullable View currentFocus) {
        DebugLogger.d(category,
                reason + " | mode={" + describeMode(context) + "} | focus={" + describeView(currentFocus) + "}");
    }

    @NonNull
    public static String describeMode(@Nullable Context context) {
        if (context == null) {
            // Without a context, only the emulator probe can be reported.
            return "context=null,emulator=" + isEmulator();
        }

        InputModeManager inputModeManager = InputModeManager.getInstance(context);
        return "touch=" + isTouchDevice(context)
                + ",dpad=" + hasDpadOrKeyboard(context)
                + ",tv=" + isTv(context)
                + ",emulator=" + isEmulator()
                + ",preference=" + inputModeManager.getPreference()
                + ",sessionMode=" + inputModeManager.getCurrentMode()
                + ",preferDpad=" + shouldPreferDpadNavigation(context)
                + ",control=" + isControlMode(context);
    }

    @NonNull
    public static String describeView(@Nullable View view) {
        if (view == null) return "null";

        String idName = "no-id";
        // Views without a resource entry name, such as generated ids, fall back to the numeric id.
        if (view.getId() != View.NO_ID) {
            try {
                idName = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
                idName = String.valueOf(view.getId());
            }
        }

        return view.getClass().getSimpleName()
                + "#" + idName
                + "[focus=" + view.hasFocus()
                + ",focusable=" + view.isFocusable()
                + ",enabled=" + view.isEnabled()
                + ",shown=" + view.isShown()
                + ",attached=" + view.isAttachedToWindow()
                + ",selected=" + view.isSelected()
                + "]";
    }

    @NonNull
    public static String describeKeyEvent(@Nullable KeyEvent event) {
        if (event == null) return "null";

        // The action is the raw KeyEvent constant, 0 for down and 1 for up. The repeat count is
        // above 0 only while a key is held.
        return KeyEvent.keyCodeToString(event.getKeyCode())
                + "/action=" + event.getAction()
                + "/repeat=" + event.getRepeatCount();
    }

    private static void prepareForControlModeRecursive(@Nullable View view) {
        if (view == null) return;

        // The poster becomes focusable, clickable and focusable in touch mode, and its children
        // are still walked. The return skips the container rule below for it.
        if (isCatalogPosterView(view)) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setClickable(true);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    prepareForControlModeRecursive(vg.getChildAt(i));
                }
            }
            return;
        }

        // Catalog container views give up focus and, on Android O and later, their default focus
        // highlight, so D-pad focus can land on the items inside them.
        if (CatalogNetflixFocusHelper.isCatalogContainerView(view)) {
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.setDefaultFocusHighlightEnabled(false);
            }
        } else if (view instanceof EditText
                || view instanceof RecyclerView
                || view.isClickable()
                || view.isLongClickable()) {
            // Views that match no rule keep their current flags, because this pass only ever
            // grants focus here.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                prepareForControlModeRecursive(vg.getChildAt(i));
            }
        }
    }

    private static void disableFocusRecursive(View view) {
        if (view == null) return;
        // The poster returns before its children are walked, so nothing inside a poster card loses
        // focus either.
        if (isCatalogPosterView(view)) {
            return;
        }
        // Não desabilitar se for EditText (campos de texto precisam de focus)
        if (!(view instanceof EditText)) {
            // Each flag is cleared only when it is set, so views that are already unfocusable are
            // not touched.
            if (view.isFocusable()) {
                view.setFocusable(false);
            }
            if (view.isFocusableInTouchMode()) {
                view.setFocusableInTouchMode(false);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                disableFocusRecursive(vg.getChildAt(i));
            }
        }
    }

    /**
     * Checagem de teclas de navegação em eventos brutos.
     */
    public static boolean isNavigationKey(int keyCode) {
        // Besides the four D-pad directions and CENTER, the checks also treat ENTER, TAB and BACK
        // as navigation keys.
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_TAB
                || keyCode == KeyEvent.KEYCODE_BACK;
    }
}
