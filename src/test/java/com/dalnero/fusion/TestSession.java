package com.dalnero.fusion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dalnero.fusion.data.sync.CatalogSyncManager;
import com.dalnero.fusion.stubs.StandIn;
import com.dalnero.fusion.utils.InputModeManager;
import com.dalnero.fusion.utils.SecurePrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
            // shared() returns the root with a trailing "/"; exactly one character is cut, so a
            // URL without the slash would lose its last character instead.
            String url = StandIn.shared();
            return url.substring(0, url.length() - 1);
        } catch (java.io.IOException e) {
            // Wrapped unchecked so callers, and lambdas, need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static Context context() {
        // Robolectric makes a new application for each test, so this context and its preferences
        // start empty per test.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Saves a signed-in Xtream account and the touch navigation mode, as LoginActivity does, on a
     * device as the app finds it: a clock that has run since boot and only goes forward, also from
     * one test to the next (the app's debounces count from 0, its statics keep times across tests),
     * a validated network (the catalog sync's constraint) and a WorkManager of this test's
     * application (Robolectric runs no androidx.startup initializer).
     */
    public static void signIn(String username, String password) {
        // The target is JVM uptime plus 60 s: never below 60 s, and larger in each later test. For
        // example, with the JVM up 5 s and the clock at 0, the clock moves on 65 000 ms. Math.max
        // keeps it from being asked to go back when it is already past the target.
        long uptime = 60_000 + ManagementFactory.getRuntimeMXBean().getUptime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, uptime - SystemClock.uptimeMillis())));
        Context context = context();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only the active network gets the validated capability, which the catalog sync's
        // constraint asks for.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Configuration config = new Configuration.Builder().build();
        // After setDelegate, WorkManager's getInstance returns this instance, bound to this test's
        // application.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
        // This is fetched before writing, so the saved server equals what the tests compare with.
        String server = server();
        InputModeManager.getInstance(context).setPreference(InputModeManager.Preference.TOUCH);
        // commit, not apply, so the values are written before any activity reads them.
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true)
                .putString("login_method", "xtream")
                .putString("xtream_server", server)
                .putString("xtream_username", username)
                .putString("dns_url", server)
                .putString("m3u_url", server + "/get.php?username=" + username + "&password=" + password
                        + "&type=m3u_plus&output=ts")
                .commit();
        // This is the same key that StartupFlowTest reads back through SecurePrefs.getPassword.
        SecurePrefs.savePassword(context, "xtream_password", password);
    }

    /**
     * A device on which no navigation mode was chosen yet: InputModeManager keeps the choice of an
     * earlier test in a static, which its own resetForTests() forgets.
     */
    public static void newDevice() {
        try {
            // resetForTests is not public, hence getDeclaredMethod and setAccessible. invoke(null)
            // works because it is static. A rename fails here with IllegalStateException.
            java.lang.reflect.Method reset = InputModeManager.class.getDeclaredMethod("resetForTests");
            reset.setAccessible(true);
            reset.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the app as LoginActivity hands a saved session on (after signIn): SplashActivity checks
     * the account and loads the catalog, then starts MainActivity.
     */
    public static MainActivity startMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peek leaves the intent in place; getNextStartedActivity below then takes it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Both INVISIBLE and GONE views are skipped with all their children. Unlike
        // StartScreen.collect, empty texts are kept.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Clicks, as a user taps the text, the nearest clickable view that holds a TextView with it. */
    public static void clickText(View view, String text) {
        View hit = find(view, text);
        while (hit != null && !hit.hasOnClickListeners()) hit = hit.getParent() instanceof View ? (View) hit.getParent() : null;
        if (hit == null) throw new AssertionError("nothing to click shows " + text + " in " + texts(view));
        hit.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The match is exact and case-sensitive; contentEquals compares the characters of any
        // CharSequence, styled or not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View hit = find(((ViewGroup) view).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * A catalog sync update for the domain, sent as CatalogSyncManager sends it, past the screens'
     * 2 s throttle and with more items than they last showed, and received.
     */
    public static void syncUpdate(String domain) {
        // 3 s is past the screens' 2 s throttle; 1000 items exceeds what they last showed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent(CatalogSyncManager.ACTION_DOMAIN_SYNC_COMPLETE)
                .putExtra(CatalogSyncManager.EXTRA_DOMAIN, domain).putExtra(CatalogSyncManager.EXTRA_ITEMS_COUNT, 1000));
        // Local broadcasts are delivered through the main looper, so it is idled here.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the app for the time, as waitFor does: what it set off is shown after. */
    public static void idle(long ms) {
        long until = SystemClock.uptimeMillis() + ms;
        // Each waitFor round moves the clock 20 ms and sleeps 20 ms of real time plus overhead.
        // Ten times ms of wall time leaves slack: idle(200) needs about 10 rounds and may take 2
        // s.
        waitFor(() -> SystemClock.uptimeMillis() >= until, ms * 10);
    }

    /**
     * Runs the main looper until the condition holds (background threads post their results); its
     * clock moves on with the time waited, so the app's delayed tasks run as they would.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in wall-clock time, because this loop itself moves the shadowed
        // SystemClock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            // Runs the main-looper tasks due within the next 20 ms, then sleeps so background
            // threads can post their results.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller, and the wait ends whether or not
                // the condition holds.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
