package com.dalnero.fusion;

import android.content.Context;

import com.dalnero.fusion.stubs.StandIn;
import com.dalnero.fusion.utils.InputModeManager;
import com.dalnero.fusion.utils.SecurePrefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Test support: the stand-in server (stubs/) and an account of it saved as the Xtream sign-in of
 * LoginActivity saves it. Users of stubs/data.json: demo/demo123 (active), vencido/venc123 (expired).
 */
public final class TestSession {

    private TestSession() {
    }

    /** Root of the stand-in, without the trailing "/" (the app appends "/player_api.php"). */
    public static String server() {
        try {
            String url = StandIn.shared();
            return url.substring(0, url.length() - 1);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a signed-in Xtream account and the touch navigation mode, as LoginActivity does. */
    public static void signIn(String username, String password) {
        Context context = context();
        String server = server();
        InputModeManager.getInstance(context).setPreference(InputModeManager.Preference.TOUCH);
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true)
                .putString("login_method", "xtream")
                .putString("xtream_server", server)
                .putString("xtream_username", username)
                .putString("dns_url", server)
                .putString("m3u_url", server + "/get.php?username=" + username + "&password=" + password
                        + "&type=m3u_plus&output=ts")
                .commit();
        SecurePrefs.savePassword(context, "xtream_password", password);
    }

    /**
     * A device on which no navigation mode was chosen yet: InputModeManager keeps the choice of an
     * earlier test in a static, which its own resetForTests() forgets.
     */
    public static void newDevice() {
        try {
            java.lang.reflect.Method reset = InputModeManager.class.getDeclaredMethod("resetForTests");
            reset.setAccessible(true);
            reset.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (background threads post their results). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
