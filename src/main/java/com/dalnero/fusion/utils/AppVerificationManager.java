/*
 * On reopen with a saved session, decides whether to let the user back in and reports that once,
 * on the main thread, through VerificationCallback. performStartupChecks reads the saved login
 * flags and arms a 25-second guard. For MAC logins it first reconciles the stored M3U URL with the
 * MAC panel; validateSessionLight then has XtreamAuthValidator check the resolved credentials. The
 * outcome becomes a StartupValidationStatus, and valid plain-Xtream outcomes are cross-checked
 * against the panel registry first. finishValidation latches validationResolved so the guard and
 * late replies cannot report twice, while separate counter-driven checks (expiration, panel, M3U)
 * close through checkIfAllChecksCompleted.
 */
package com.dalnero.fusion.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalnero.fusion.AppConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Valida a sessão salva na reabertura do app (credenciais Xtream e painel MAC).
 */
public class AppVerificationManager {

    private static final String TAG = "AppVerificationManager";
    /**
     * Per-request limit in milliseconds, used in three places: Volley's initial timeout for the
     * expiration call, the connect and read timeouts of the direct M3U request, and the local wait
     * in checkPanelSync.
     */
    private static final int REQUEST_TIMEOUT_MS = 15000;
    /**
     * Guard for the whole reopen validation: if finishValidation has not run within 25000 ms of
     * performStartupChecks, the posted runnable resolves the run as TRANSIENT_FAILURE.
     */
    private static final int OVERALL_TIMEOUT_MS = 25000;
    /**
     * 10 * 60 * 1000 = 600000 ms; checkM3UValidity skips its local revalidation when the last
     * success is younger than this.
     */
    private static final long M3U_LOCAL_VALIDATION_COOLDOWN_MS = 10 * 60 * 1000L;
    /**
     * Prefs key holding the System.currentTimeMillis() value of the last successful local M3U
     * validation; an absent value reads as 0, which means never validated.
     */
    private static final String PREF_LAST_M3U_LOCAL_VALIDATION_MS = "last_m3u_local_validation_ms";

    private Context context;
    /**
     * Replaced on each performStartupChecks call; every result, from either the reopen path or the
     * counter path, is posted to whatever callback is stored here at delivery time.
     */
    private VerificationCallback callback;
    private RequestQueue requestQueue;
    /**
     * Bound to the main looper, so callbacks and guard timers run on the UI thread even when the
     * network reply arrived on another thread.
     */
    private Handler mainHandler;
    /**
     * Kept in a field so finishValidation and checkIfAllChecksCompleted can cancel the same guard
     * that performStartupChecks posted.
     */
    private Runnable overallTimeoutRunnable;

    /**
     * Counter for the check methods: each check path increments it when it finishes, and
     * checkIfAllChecksCompleted compares it with totalChecks.
     */
    private int checksCompleted = 0;
    /**
     * Set in performStartupChecks to 2 for MAC sessions and 1 otherwise; finishValidation also
     * sets checksCompleted to this value so the counter path sees the run as complete.
     */
    private int totalChecks = 0;
    /**
     * Set by a check that has already called onCheckFailed, which stops checkIfAllChecksCompleted
     * from also reporting success for the same run.
     */
    private boolean hasFailedCheck = false;
    private boolean timeoutTriggered = false; // Flag para evitar múltiplos callbacks
    /**
     * Latch set once in finishValidation; later calls to finishValidation return early and the
     * guard runnable does nothing.
     */
    private boolean validationResolved = false;

    /**
     * Outcome categories of reopen validation. Only VALID_STRICT and VALID_COMPAT_MODE count as
     * allowed in shouldBlockReopen, while the default onValidationFinished fails only on
     * INVALID_CREDENTIALS, so the remaining statuses still lead to onAllChecksPassed unless a
     * receiver overrides it.
     */
    public enum StartupValidationStatus {
        VALID_STRICT,
        VALID_COMPAT_MODE,
        INVALID_CREDENTIALS,
        INCONCLUSIVE,
        TRANSIENT_FAILURE,
        MAC_SPECIAL_CASE
    }

    /**
     * Immutable outcome handed to onValidationFinished. In every result built in this class,
     * sessionPreserved is false only for INVALID_CREDENTIALS outcomes and cachePreserved is true.
     */
    public static class StartupValidationResult {
        public final StartupValidationStatus status;
        public final String checkName;
        public final String method;
        public final String source;
        public final String message;
        public final boolean sessionPreserved;
        public final boolean cachePreserved;
        public final boolean macLogin;

        public StartupValidationResult(StartupValidationStatus status,
                                       String checkName,
                                       String method,
                                       String source,
                                       String message,
                                       boolean sessionPreserved,
                                       boolean cachePreserved,
                                       boolean macLogin) {
            // Null text fields get fixed defaults so logging and callbacks never see null there;
            // the status itself is stored as given.
            this.status = status;
            this.checkName = checkName == null ? "startup_validation" : checkName;
            this.method = method == null ? "unknown" : method;
            this.source = source == null ? "unknown" : source;
            this.message = message == null ? "" : message;
            this.sessionPreserved = sessionPreserved;
            this.cachePreserved = cachePreserved;
            this.macLogin = macLogin;
        }
    }

    /**
     * Receivers must implement the two abstract methods; onValidationFinished is the one the
     * reopen path calls, and unless overridden it folds a result into them.
     */
    public interface VerificationCallback {
        void onAllChecksPassed();
        void onCheckFailed(String checkName, String errorMessage);

        /**
         * A null result and INVALID_CREDENTIALS become onCheckFailed; every other status,
         * including TRANSIENT_FAILURE, INCONCLUSIVE and MAC_SPECIAL_CASE, becomes
         * onAllChecksPassed. Override it to act on the finer status or on the preserved flags.
         */
        default void onValidationFinished(StartupValidationResult result) {
            if (result == null) {
                onCheckFailed("startup_validation", "Falha de validação de reopen");
                return;
            }
            if (result.status == StartupValidationStatus.INVALID_CREDENTIALS) {
                onCheckFailed(result.checkName, result.message);
                return;
            }
            onAllChecksPassed();
        }
    }

    /**
     * Keeps the application context rather than the caller's, so the manager holds no reference to
     * the caller's own context; the request queue comes from VolleyCacheManager and the handler
     * posts to the main thread.
     */
    public AppVerificationManager(Context context) {
        this.context = context.getApplicationContext();
        this.requestQueue = VolleyCacheManager.getRequestQueue(this.context); // Use VolleyCacheManager centralizado
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Executa a validação de inicialização da sessão.
     */
    public void performStartupChecks(VerificationCallback callback) {
        // Without a callback there is nowhere to report, so the run does not start and no guard
        // timer is armed.
        if (callback == null) {
            Log.e(TAG, "❌ ERRO: callback é null em performStartupChecks!");
            return;
        }
        // Each run resets the shared state and replaces the stored callback, so one instance can
        // be used again for a later reopen.
        this.callback = callback;
        this.checksCompleted = 0;
        this.hasFailedCheck = false;
        this.timeoutTriggered = false;
        this.validationResolved = false;

        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);
        boolean isMacSession = isMacLoginSession();
        boolean isConnected = NetworkUtils.isConnected(context);

        // MAC sessions count a panel check on top of the credential check, so the counter path
        // expects two completions; other logins expect one.
        this.totalChecks = isMacSession ? 2 : 1;

        MigrationFlags.log("REOPEN_GATE_START loggedIn=" + isLoggedIn + " mac=" + isMacSession + " network=" + isConnected);

        // Guard runnable: it reports only if nothing resolved the run first. It captures
        // isMacSession from this run, so the result's macLogin reflects the state at the start of
        // validation.
        overallTimeoutRunnable = () -> {
            if (!timeoutTriggered && !validationResolved) {
                timeoutTriggered = true;
                finishValidation(buildValidationResult(StartupValidationStatus.TRANSIENT_FAILURE,
                    "startup_remote_timeout",
                    "remote_timeout_guard",
                    "startup_validation",
                    "Timeout curto de validação remota no reopen",
                    true,
                    true,
                    isMacSession));
            }
        };
        // Posted before the early returns below; each of them ends in finishValidation, which
        // removes this runnable again.
        mainHandler.postDelayed(overallTimeoutRunnable, OVERALL_TIMEOUT_MS);

        // A cleared is_logged_in flag is the only local condition reported as INVALID_CREDENTIALS,
        // which the default callback turns into onCheckFailed.
        if (!isLoggedIn) {
            finishValidation(buildValidationResult(StartupValidationStatus.INVALID_CREDENTIALS,
                "login",
                "local_session_state",
                "prefs",
                "Sessão não está mais marcada como logada",
                false,
                true,
                isMacSession));
            return;
        }

        // Being offline counts as transient: the session is kept, and with the default callback
        // the user is let in without any remote check.
        if (!isConnected) {
            finishValidation(buildValidationResult(StartupValidationStatus.TRANSIENT_FAILURE,
                "network_precheck",
                "local_network_precheck",
                "connectivity_manager",
                "Sem conectividade antes da validação remota",
                true,
                true,
                isMacSession));
            return;
        }

        // For MAC logins the panel sync may rewrite the stored m3u_url, so credential resolution
        // waits until the sync result arrives.
        if (isMacSession) {
            synchronizeMacPanelForReopen(panelSyncResult -> validateSessionLight(panelSyncResult));
            return;
        }

        // Non-MAC sessions go straight to credential validation with no panel sync result, which
        // later logs as not_applicable.
        validateSessionLight(null);
    }

    /**
     * Resolves credentials after any panel sync and has XtreamAuthValidator check them; the
     * classified result then goes through maybeConfirmXtreamPanelState, which ends in
     * finishValidation on each of its paths.
     */
    private void validateSessionLight(@Nullable PanelSyncResult panelSyncResult) {
        boolean isMacSession = isMacLoginSession();
        ValidationInput validationInput = resolveValidationInput();

        // An empty server, user or password leaves nothing to test remotely: MAC sessions get
        // MAC_SPECIAL_CASE and others INCONCLUSIVE, both keeping the session, with the source
        // taken from the panel sync when there was one.
        if (validationInput == null || TextUtils.isEmpty(validationInput.serverUrl)
            || TextUtils.isEmpty(validationInput.username) || TextUtils.isEmpty(validationInput.password)) {
            finishValidation(buildValidationResult(isMacSession ? StartupValidationStatus.MAC_SPECIAL_CASE : StartupValidationStatus.INCONCLUSIVE,
                "startup_remote_validation",
                "validation_input_resolution",
                panelSyncResult != null ? panelSyncResult.source : "prefs",
                "Não foi possível resolver credenciais válidas para o reopen",
                true,
                true,
                isMacSession));
            return;
        }

        MigrationFlags.log("STARTUP_VALIDATION_REMOTE_START method=xtream_auth_validator "
            + "source=player_api_with_m3u_fallback loginMethod=" + validationInput.loginMethod + " mac=" + isMacSession
            + " panelSync=" + summarizePanelSync(panelSyncResult));

        new XtreamAuthValidator(context).validateCredentials(
            validationInput.serverUrl,
            validationInput.username,
            validationInput.password,
            new XtreamAuthValidator.ValidationCallback() {
                @Override
                public void onResult(XtreamAuthValidator.ValidationResult result) {
                    // The validator result may be null or carry a null status; both are logged as
                    // UNKNOWN here and are treated as TEMPORARY_FAILURE by
                    // classifyRemoteValidationResult.
                    String status = result != null && result.status != null ? result.status.name() : "UNKNOWN";
                    String reason = sanitizeValidationMessage(result != null ? result.reason : null);
                    String source = result != null ? result.source : "unknown";
                    MigrationFlags.log("STARTUP_VALIDATION_REMOTE_RESULT method=xtream_auth_validator source=" + source
                        + " outcome=" + status + " loginMethod=" + validationInput.loginMethod + " reason=" + reason);
                    MigrationFlags.log("XTREAM_AUTH_REOPEN_DECISION status=" + status + " source=" + source + " reason=" + reason);

                    StartupValidationResult classified = classifyRemoteValidationResult(validationInput, panelSyncResult, result);
                    maybeConfirmXtreamPanelState(validationInput, classified, result);
                }
            }
        );
    }

    /**
     * Maps the validator's AuthStatus onto StartupValidationStatus. The source is the validator's
     * own if it named one, otherwise the panel sync's, otherwise a fixed default; a missing result
     * counts as TEMPORARY_FAILURE.
     */
    private StartupValidationResult classifyRemoteValidationResult(ValidationInput validationInput,
                                                                   @Nullable PanelSyncResult panelSyncResult,
                                                                   @Nullable XtreamAuthValidator.ValidationResult result) {
        String sanitizedReason = sanitizeValidationMessage(result != null ? result.reason : null);
        boolean macSession = validationInput != null && validationInput.macLogin;
        String source = result != null && !TextUtils.isEmpty(result.source)
            ? result.source
            : (panelSyncResult != null ? panelSyncResult.source : "player_api_with_m3u_fallback");
        XtreamAuthValidator.AuthStatus status = result != null
            ? result.status
            : XtreamAuthValidator.AuthStatus.TEMPORARY_FAILURE;

        // MAC sessions get a softer outcome for temporary failures that look like access denial or
        // an unsettled panel. Example: the reason 'HTTP 403 Forbidden' sanitizes to
        // http_403_or_forbidden, which contains 403, so the result is MAC_SPECIAL_CASE instead of
        // TRANSIENT_FAILURE.
        if (macSession && status == XtreamAuthValidator.AuthStatus.TEMPORARY_FAILURE
            && isMacSpecialCaseRemoteError(sanitizedReason, panelSyncResult)) {
            return buildValidationResult(StartupValidationStatus.MAC_SPECIAL_CASE,
                "startup_remote_validation",
                "xtream_auth_validator",
                source,
                sanitizedReason,
                true,
                true,
                true);
        }

        // One-to-one mapping in which only INVALID_CREDENTIALS drops the session (sessionPreserved
        // false); any status not listed falls through to TRANSIENT_FAILURE.
        switch (status) {
            case VALID_STRICT:
                return buildValidationResult(StartupValidationStatus.VALID_STRICT,
                    "startup_remote_validation",
                    "xtream_auth_validator",
                    source,
                    "Sessão remota confirmada por player_api",
                    true,
                    true,
                    macSession);
            case VALID_COMPAT_MODE:
                return buildValidationResult(StartupValidationStatus.VALID_COMPAT_MODE,
                    "startup_remote_validation",
                    "xtream_auth_validator",
                    source,
                    sanitizedReason,
                    true,
                    true,
                    macSession);
            case INVALID_CREDENTIALS:
                return buildValidationResult(StartupValidationStatus.INVALID_CREDENTIALS,
                    "startup_remote_validation",
                    "xtream_auth_validator",
                    source,
                    sanitizedReason,
                    false,
                    true,
                    macSession);
            case INCONCLUSIVE:
                return buildValidationResult(StartupValidationStatus.INCONCLUSIVE,
                    "startup_remote_validation",
                    "xtream_auth_validator",
                    source,
                    sanitizedReason,
                    true,
                    true,
                    macSession);
            case TEMPORARY_FAILURE:
            default:
                return buildValidationResult(StartupValidationStatus.TRANSIENT_FAILURE,
                    "startup_remote_validation",
                    "xtream_auth_validator",
                    source,
                    sanitizedReason,
                    true,
                    true,
                    macSession);
        }
    }

    /**
     * Matches the MAC panel's accounts against the stored m3u_url and, when it can, adopts the
     * panel's URL before credentials are resolved. The callback gets a PanelSyncResult from every
     * branch; a skipped sync, an empty list and an unmatched list are all marked ambiguous.
     */
    private void synchronizeMacPanelForReopen(@NonNull PanelSyncCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String macAddress = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
        String currentM3uUrl = prefs.getString("m3u_url", "");
        String lastAccountId = prefs.getString("last_account_id", "");

        // Without a MAC or a current URL there is nothing to match; ambiguous is set, which later
        // lets isMacSpecialCaseRemoteError turn any temporary auth failure into MAC_SPECIAL_CASE.
        if (TextUtils.isEmpty(macAddress) || TextUtils.isEmpty(currentM3uUrl)) {
            callback.onComplete(new PanelSyncResult(false, false, true, false,
                "panel_sync_skipped", "Dados insuficientes para sincronizar painel MAC"));
            return;
        }

        AuthService authService = new AuthService(context);
        authService.getAccountsFromPanel(macAddress, new AuthService.AccountsFromPanelCallback() {
            @Override
            public void onSuccess(List<AuthService.PanelAccount> panelAccounts) {
                if (panelAccounts == null || panelAccounts.isEmpty()) {
                    callback.onComplete(new PanelSyncResult(false, false, true, false,
                        "panel_sync_empty", "Painel MAC respondeu sem contas ativas"));
                    return;
                }

                // An exact URL match ends the search at once, while an id match with
                // last_account_id is only remembered as a fallback, and a later id match replaces
                // an earlier one. Example: [B by id, C by URL] gives C's URL; [B by id] alone
                // gives B's.
                String matchedM3uUrl = null;
                String uniqueFallbackM3uUrl = null;
                for (AuthService.PanelAccount account : panelAccounts) {
                    if (account.m3uUrl != null && account.m3uUrl.equals(currentM3uUrl)) {
                        matchedM3uUrl = account.m3uUrl;
                        break;
                    }
                    if (!TextUtils.isEmpty(lastAccountId) && !TextUtils.isEmpty(account.id)
                        && lastAccountId.equals(account.id) && account.m3uUrl != null && !account.m3uUrl.isEmpty()) {
                        uniqueFallbackM3uUrl = account.m3uUrl;
                    }
                }

                String targetM3u = matchedM3uUrl;
                if (TextUtils.isEmpty(targetM3u)) {
                    targetM3u = uniqueFallbackM3uUrl;
                }

                // Neither an exact URL nor an id match: the stored URL is kept rather than picking
                // one of several panel accounts.
                if (TextUtils.isEmpty(targetM3u)) {
                    callback.onComplete(new PanelSyncResult(false, false, true, false,
                        "panel_sync_ambiguous", "Painel MAC retornou múltiplas opções sem correspondência determinística"));
                    return;
                }

                // Only a fallback id match can change the URL. The new URL is saved first, then
                // the Xtream data and caches are rebuilt from it so resolveValidationInput sees
                // the new list; an exception there is logged and the sync still reports success.
                boolean updatedFromPanel = !targetM3u.equals(currentM3uUrl);
                if (updatedFromPanel) {
                    prefs.edit().putString("m3u_url", targetM3u).apply();
                    try {
                        XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(context);
                        xtreamDataManager.clearMemoryCache();
                        xtreamDataManager.forceReinitialize(targetM3u);
                        DataCacheManager.getInstance(context).clearAll();
                    } catch (Exception e) {
                        Log.e(TAG, "Erro ao alinhar dados após sync MAC no reopen", e);
                    }
                }

                callback.onComplete(new PanelSyncResult(true, updatedFromPanel, false, false,
                    updatedFromPanel ? "panel_sync_updated" : "panel_sync_match",
                    updatedFromPanel ? "Conta MAC reconciliada com painel" : "Conta MAC atual confirmada no painel"));
            }

            @Override
            public void onError(String error) {
                // A panel error marks the sync unavailable, which also feeds the MAC_SPECIAL_CASE
                // decision when the later auth check fails temporarily.
                callback.onComplete(new PanelSyncResult(false, false, false, true,
                    "panel_sync_error", sanitizeValidationMessage(error)));
            }
        });
    }

    @Nullable
    private ValidationInput resolveValidationInput() {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String loginMethod = prefs.getString("login_method", "");
        String m3uUrl = prefs.getString("m3u_url", "");

        if ("xtream".equalsIgnoreCase(loginMethod)) {
            return new ValidationInput(loginMethod,
                prefs.getString("xtream_server", ""),
                prefs.getString("xtream_username", ""),
                SecurePrefs.getPassword(context, "xtream_password", ""),
                isMacLoginSession());
        }

        try {
            XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(context);
            // The service of the current list, not of the account before a switch on the same server
            xtreamDataManager.initialize(m3uUrl);
            XtreamCodesService service = xtreamDataManager.getXtreamService();
            String serviceServer = service != null ? service.getServerUrl() : "";
            // A service that is missing, has no server, or whose server text does not occur inside
            // m3u_url is rebuilt from the URL. Example: a cached service for 'hostA' with a stored
            // URL that only contains 'hostB' forces forceReinitialize.
            if (service == null || TextUtils.isEmpty(serviceServer) || !m3uUrl.contains(serviceServer)) {
                xtreamDataManager.forceReinitialize(m3uUrl);
                service = xtreamDataManager.getXtreamService();
            }
            if (service != null) {
                return new ValidationInput(loginMethod,
                    service.getServerUrl(),
                    service.getUsername(),
                    service.getPassword(),
                    isMacLoginSession());
            }
        } catch (Exception e) {
            Log.w(TAG, "Falha ao resolver credenciais para validação de reopen", e);
        }
        return new ValidationInput(loginMethod, "", "", "", isMacLoginSession());
    }

    /**
     * True when the error mentions 403, forbidden, access denial or a failed validation, or when
     * the panel sync was ambiguous or unavailable. Matching is case-sensitive, which fits because
     * the caller passes the lowercased sanitized text; a confirmed panel sync never qualifies on
     * its own.
     */
    private boolean isMacSpecialCaseRemoteError(String error, @Nullable PanelSyncResult panelSyncResult) {
        if (TextUtils.isEmpty(error)) {
            return panelSyncResult != null && (panelSyncResult.ambiguous || panelSyncResult.unavailable);
        }
        return error.contains("403")
            || error.contains("forbidden")
            || error.contains("acesso negado")
            || error.contains("não foi possível validar")
            || error.contains("nao foi possível validar")
            || (panelSyncResult != null && (panelSyncResult.ambiguous || panelSyncResult.unavailable));
    }

    /**
     * Every result built here passes its message through sanitizeValidationMessage, so callbacks
     * and logs see only a short token or a lowercased message carrying a known code.
     */
    private StartupValidationResult buildValidationResult(StartupValidationStatus status,
                                                          String checkName,
                                                          String method,
                                                          String source,
                                                          String message,
                                                          boolean sessionPreserved,
                                                          boolean cachePreserved,
                                                          boolean macLogin) {
        return new StartupValidationResult(status, checkName, method, source, sanitizeValidationMessage(message),
            sessionPreserved, cachePreserved, macLogin);
    }

    private void finishValidation(@NonNull StartupValidationResult result) {
        StartupValidationResult finalResult = result;
        if (finalResult == null) {
            finalResult = buildValidationResult(StartupValidationStatus.TRANSIENT_FAILURE,
                "startup_validation",
                "internal_fallback",
                "unknown",
                "Resultado nulo de validação de reopen",
                true,
                true,
                isMacLoginSession());
        }

        // The check and the set happen under one lock, so two threads finishing at the same moment
        // cannot both get past it.
        synchronized (this) {
            if (validationResolved) {
                return;
            }
            validationResolved = true;
            timeoutTriggered = false;
            checksCompleted = totalChecks;
        }

        // Cancels the guard so it cannot fire after a real result; had it already run, it would
        // see validationResolved and do nothing.
        if (overallTimeoutRunnable != null) {
            mainHandler.removeCallbacks(overallTimeoutRunnable);
        }

        MigrationFlags.log("REOPEN_GATE_STATUS status=" + finalResult.status.name()
            + " method=" + finalResult.method + " source=" + finalResult.source);
        MigrationFlags.log("REOPEN_GATE_REASON status=" + finalResult.status.name()
            + " reason=" + finalResult.message);

        // blocked only chooses which log lines are written; the callback below receives the same
        // result either way, and the receiver decides what it means.
        boolean blocked = shouldBlockReopen(finalResult);
        if (blocked) {
            MigrationFlags.log("REOPEN_GATE_BLOCK status=" + finalResult.status.name()
                + " method=" + finalResult.method
                + " source=" + finalResult.source
                + " confirmedInvalid=true");
            MigrationFlags.log("STARTUP_VALIDATION_DEFINITIVE_REASON method=" + finalResult.method
                + " source=" + finalResult.source
                + " reason=" + finalResult.message
                + " mac=" + finalResult.macLogin);
        } else {
            MigrationFlags.log("REOPEN_GATE_ALLOW status=" + finalResult.status.name()
                + " method=" + finalResult.method
                + " source=" + finalResult.source
                + " sessionPreserved=" + finalResult.sessionPreserved
                + " cachePreserved=" + finalResult.cachePreserved);
            if (isIboModeAllow(finalResult.status)) {
                MigrationFlags.log("REOPEN_GATE_IBMODE_ALLOW status=" + finalResult.status.name()
                    + " method=" + finalResult.method
                    + " source=" + finalResult.source);
            }
        }

        MigrationFlags.log("STARTUP_VALIDATION_CLASSIFIED status=" + finalResult.status.name()
            + " method=" + finalResult.method
            + " source=" + finalResult.source
            + " sessionPreserved=" + finalResult.sessionPreserved
            + " cachePreserved=" + finalResult.cachePreserved
            + " mac=" + finalResult.macLogin);

        // Posted to the main thread so navigation in the receiver runs there; the callback field
        // is read at delivery, so a newer run's callback would receive it.
        final StartupValidationResult callbackResult = finalResult;
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onValidationFinished(callbackResult);
            }
        });
    }

    /**
     * Only plain Xtream logins that validated remotely are cross-checked against the panel;
     * everything else finishes with the classified result. The panel is asked by MAC first, and by
     * credentials when the MAC is missing or its account list has no match; a panel error on the
     * MAC lookup keeps the remote verdict.
     */
    private void maybeConfirmXtreamPanelState(@Nullable ValidationInput validationInput,
                                              @NonNull StartupValidationResult classifiedResult,
                                              @Nullable XtreamAuthValidator.ValidationResult authResult) {
        if (!shouldConfirmXtreamPanelState(validationInput, classifiedResult, authResult)) {
            finishValidation(classifiedResult);
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String macAddress = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
        String currentM3uUrl = prefs.getString("m3u_url", "");
        String lastAccountId = prefs.getString("last_account_id", "");

        MigrationFlags.log("REOPEN_GATE_PANEL_START macPresent=" + !TextUtils.isEmpty(macAddress)
            + " accountIdPresent=" + !TextUtils.isEmpty(lastAccountId)
            + " m3uPresent=" + !TextUtils.isEmpty(currentM3uUrl));

        // With no stored MAC there is no account list to fetch, so the lookup goes straight to the
        // search by credentials.
        if (TextUtils.isEmpty(macAddress)) {
            MigrationFlags.log("REOPEN_GATE_PANEL_MAC_SKIP reason=missing_mac_fallback_to_credentials");
            confirmXtreamPanelStateByCredentials(validationInput, classifiedResult, currentM3uUrl, lastAccountId);
            return;
        }

        AuthService authService = new AuthService(context);
        authService.getAccountsFromPanel(macAddress, new AuthService.AccountsFromPanelCallback() {
            @Override
            public void onSuccess(List<AuthService.PanelAccount> panelAccounts) {
                // A match also writes the matched account's id and URL back to prefs, so the next
                // reopen finds the same account directly.
                if (maybePersistXtreamFromPanelAccounts(panelAccounts, validationInput, currentM3uUrl, lastAccountId)) {
                    MigrationFlags.log("REOPEN_GATE_PANEL_CONFIRMED source=panel_account_registry");
                    finishValidation(classifiedResult);
                    return;
                }

                MigrationFlags.log("REOPEN_GATE_PANEL_MISSING source=panel_account_registry");
                confirmXtreamPanelStateByCredentials(validationInput, classifiedResult, currentM3uUrl, lastAccountId);
            }

            @Override
            public void onError(String error) {
                MigrationFlags.log("REOPEN_GATE_PANEL_INCONCLUSIVE source=panel_account_registry reason="
                    + sanitizeValidationMessage(error));
                finishValidation(classifiedResult);
            }
        });
    }

    /**
     * Asks the panel which account owns these credentials. A matching account keeps the remote
     * verdict; a different account or a definitive not-found answer turns it into
     * INVALID_CREDENTIALS with account_removed_from_panel_confirmed; any other error keeps the
     * remote verdict.
     */
    private void confirmXtreamPanelStateByCredentials(@Nullable ValidationInput validationInput,
                                                      @NonNull StartupValidationResult classifiedResult,
                                                      String currentM3uUrl,
                                                      String lastAccountId) {
        // Without both user and password there is nothing to look up, so the remote verdict
        // stands.
        if (validationInput == null || TextUtils.isEmpty(validationInput.username)
            || TextUtils.isEmpty(validationInput.password)) {
            MigrationFlags.log("REOPEN_GATE_PANEL_CREDENTIALS_SKIP reason=missing_credentials");
            finishValidation(classifiedResult);
            return;
        }

        MigrationFlags.log("REOPEN_GATE_PANEL_CREDENTIALS_START source=panel_credentials_lookup");
        AuthService authService = new AuthService(context);
        authService.resolveXtreamAccountByCredentials(validationInput.username, validationInput.password,
            new AuthService.CredentialAccountCallback() {
                @Override
                public void onSuccess(AuthService.PanelAccount account) {
                    // Agreement on any one of id, URL, or credentials on the same server counts as
                    // the same account; that account's id and URL are then saved.
                    if (matchesResolvedXtreamPanelAccount(account, validationInput, currentM3uUrl, lastAccountId)) {
                        persistResolvedXtreamPanelAccount(account, lastAccountId, currentM3uUrl);
                        MigrationFlags.log("REOPEN_GATE_PANEL_CREDENTIALS_CONFIRMED source=panel_credentials_lookup");
                        finishValidation(classifiedResult);
                        return;
                    }

                    MigrationFlags.log("REOPEN_GATE_PANEL_CREDENTIALS_MISMATCH source=panel_credentials_lookup");
                    // macLogin is false here because this path is reached only for non-MAC Xtream
                    // logins, as shouldConfirmXtreamPanelState requires.
                    finishValidation(buildValidationResult(StartupValidationStatus.INVALID_CREDENTIALS,
                        "startup_remote_validation",
                        "panel_credentials_lookup",
                        "panel_credentials_lookup",
                        "account_removed_from_panel_confirmed",
                        false,
                        true,
                        false));
                }

                @Override
                public void onError(String error) {
                    String safeError = sanitizeValidationMessage(error);
                    // The raw error is tested rather than the sanitized one, since sanitizing
                    // would replace the phrases being looked for with generic tokens.
                    if (isDefinitiveXtreamPanelCredentialMiss(error)) {
                        MigrationFlags.log("REOPEN_GATE_PANEL_CREDENTIALS_BLOCK source=panel_credentials_lookup reason="
                            + safeError);
                        finishValidation(buildValidationResult(StartupValidationStatus.INVALID_CREDENTIALS,
                            "startup_remote_validation",
                            "panel_credentials_lookup",
                            "panel_credentials_lookup",
                            "account_removed_from_panel_confirmed",
                            false,
                            true,
                            false));
                        return;
                    }

                    MigrationFlags.log("REOPEN_GATE_PANEL_CREDENTIALS_INCONCLUSIVE source=panel_credentials_lookup reason="
                        + safeError);
                    finishValidation(classifiedResult);
                }
            });
    }

    /**
     * Gate for the panel cross-check: all three inputs present, not a MAC login, login_method
     * xtream, a VALID_STRICT or VALID_COMPAT_MODE verdict, and non-empty user and password. A
     * failed or inconclusive verdict is therefore never upgraded by the panel.
     */
    private boolean shouldConfirmXtreamPanelState(@Nullable ValidationInput validationInput,
                                                  @Nullable StartupValidationResult classifiedResult,
                                                  @Nullable XtreamAuthValidator.ValidationResult authResult) {
        if (validationInput == null || classifiedResult == null || authResult == null) {
            return false;
        }
        if (validationInput.macLogin || !"xtream".equalsIgnoreCase(validationInput.loginMethod)) {
            return false;
        }
        if (classifiedResult.status != StartupValidationStatus.VALID_STRICT
            && classifiedResult.status != StartupValidationStatus.VALID_COMPAT_MODE) {
            return false;
        }
        return !TextUtils.isEmpty(validationInput.username) && !TextUtils.isEmpty(validationInput.password);
    }

    /**
     * Finds the panel account for the current session and saves its id and URL. A credentials
     * match wins and stops the scan; otherwise the last account matching by id or URL is kept.
     * Example: [A by id, B by credentials] picks B, [A by credentials, B by id] picks A, [A by id,
     * B by URL] picks B. Credentials here are compared without the server.
     */
    private boolean maybePersistXtreamFromPanelAccounts(@Nullable List<AuthService.PanelAccount> panelAccounts,
                                                        @Nullable ValidationInput validationInput,
                                                        String currentM3uUrl,
                                                        String lastAccountId) {
        if (panelAccounts == null || panelAccounts.isEmpty() || validationInput == null) {
            return false;
        }

        AuthService.PanelAccount matchedAccount = null;
        for (AuthService.PanelAccount account : panelAccounts) {
            if (account == null) {
                continue;
            }

            boolean sameCredentials = !TextUtils.isEmpty(validationInput.username)
                && !TextUtils.isEmpty(validationInput.password)
                && validationInput.username.equals(account.username)
                && validationInput.password.equals(account.password);
            boolean sameAccountId = !TextUtils.isEmpty(lastAccountId)
                && !TextUtils.isEmpty(account.id)
                && lastAccountId.equals(account.id);
            boolean sameM3uUrl = !TextUtils.isEmpty(currentM3uUrl)
                && !TextUtils.isEmpty(account.m3uUrl)
                && currentM3uUrl.equals(account.m3uUrl);

            if (sameCredentials || sameAccountId || sameM3uUrl) {
                matchedAccount = account;
                if (sameCredentials) {
                    break;
                }
            }
        }

        if (matchedAccount == null) {
            return false;
        }

        persistResolvedXtreamPanelAccount(matchedAccount, lastAccountId, currentM3uUrl);
        return true;
    }

    /**
     * Read-only form of the same tests: returns true at the first account matching by id, by URL,
     * or by credentials on the same server according to sameServer, and writes nothing.
     */
    private boolean matchesCurrentXtreamPanelAccount(@Nullable List<AuthService.PanelAccount> panelAccounts,
                                                     @NonNull ValidationInput validationInput,
                                                     String currentM3uUrl,
                                                     String lastAccountId) {
        if (panelAccounts == null || panelAccounts.isEmpty()) {
            return false;
        }

        for (AuthService.PanelAccount account : panelAccounts) {
            if (account == null) {
                continue;
            }
            boolean sameAccountId = !TextUtils.isEmpty(lastAccountId)
                && !TextUtils.isEmpty(account.id)
                && lastAccountId.equals(account.id);
            boolean sameM3uUrl = !TextUtils.isEmpty(currentM3uUrl)
                && !TextUtils.isEmpty(account.m3uUrl)
                && currentM3uUrl.equals(account.m3uUrl);
            boolean sameCredentials = !TextUtils.isEmpty(validationInput.username)
                && !TextUtils.isEmpty(validationInput.password)
                && validationInput.username.equals(account.username)
                && validationInput.password.equals(account.password)
                && sameServer(account.serverUrl, validationInput.serverUrl);
            if (sameAccountId || sameM3uUrl || sameCredentials) {
                return true;
            }
        }
        return false;
    }

    /**
     * Single-account form of the same tests; credentials count only when sameServer also agrees,
     * so equal logins on another host do not match.
     */
    private boolean matchesResolvedXtreamPanelAccount(@Nullable AuthService.PanelAccount account,
                                                      @NonNull ValidationInput validationInput,
                                                      String currentM3uUrl,
                                                      String lastAccountId) {
        if (account == null) {
            return false;
        }
        boolean sameAccountId = !TextUtils.isEmpty(lastAccountId)
            && !TextUtils.isEmpty(account.id)
            && lastAccountId.equals(account.id);
        boolean sameM3uUrl = !TextUtils.isEmpty(currentM3uUrl)
            && !TextUtils.isEmpty(account.m3uUrl)
            && currentM3uUrl.equals(account.m3uUrl);
        boolean sameCredentials = !TextUtils.isEmpty(validationInput.username)
            && !TextUtils.isEmpty(validationInput.password)
            && validationInput.username.equals(account.username)
            && validationInput.password.equals(account.password)
            && sameServer(account.serverUrl, validationInput.serverUrl);
        return sameAccountId || sameM3uUrl || sameCredentials;
    }

    /**
     * Writes only values that differ from those stored and applies the editor only if something
     * changed; an empty id or URL from the panel never clears a stored value.
     */
    private void persistResolvedXtreamPanelAccount(@Nullable AuthService.PanelAccount account,
                                                   String lastAccountId,
                                                   String currentM3uUrl) {
        if (account == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        if (!TextUtils.isEmpty(account.id) && !account.id.equals(lastAccountId)) {
            editor.putString("last_account_id", account.id);
            changed = true;
        }
        if (!TextUtils.isEmpty(account.m3uUrl) && !account.m3uUrl.equals(currentM3uUrl)) {
            editor.putString("m3u_url", account.m3uUrl);
            changed = true;
        }
        if (changed) {
            editor.apply();
        }
    }

    /**
     * Lowercases with Locale.US and looks for the not-found and credential-mismatch phrases, with
     * and without accents, or an explicit 'http 401' or 'http 403'. A bare 401 without the 'http '
     * prefix does not count, and an empty error is never definitive.
     */
    private boolean isDefinitiveXtreamPanelCredentialMiss(String error) {
        if (TextUtils.isEmpty(error)) {
            return false;
        }
        String normalized = error.toLowerCase(Locale.US);
        return normalized.contains("nenhuma conta encontrada")
            || normalized.contains("credenciais não correspondem")
            || normalized.contains("credenciais nao correspondem")
            || normalized.contains("credenciais inválidas")
            || normalized.contains("credenciais invalidas")
            || normalized.contains("http 401")
            || normalized.contains("http 403");
    }

    /**
     * Compares after trimming, dropping one trailing slash and ignoring case. Example: '
     * Host:8080/ ' and 'host:8080' are equal, while 'host//' becomes 'host/' and does not equal
     * 'host'; an empty value on either side never matches.
     */
    private boolean sameServer(String left, String right) {
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) {
            return false;
        }
        String normalizedLeft = left.trim();
        String normalizedRight = right.trim();
        if (normalizedLeft.endsWith("/")) {
            normalizedLeft = normalizedLeft.substring(0, normalizedLeft.length() - 1);
        }
        if (normalizedRight.endsWith("/")) {
            normalizedRight = normalizedRight.substring(0, normalizedRight.length() - 1);
        }
        return normalizedLeft.equalsIgnoreCase(normalizedRight);
    }

    /**
     * Everything except VALID_STRICT and VALID_COMPAT_MODE counts as blocked, including
     * TRANSIENT_FAILURE, INCONCLUSIVE and MAC_SPECIAL_CASE; a null result counts as blocked too.
     */
    private boolean shouldBlockReopen(@NonNull StartupValidationResult result) {
        if (result == null) {
            return true;
        }
        return result.status != StartupValidationStatus.VALID_STRICT
            && result.status != StartupValidationStatus.VALID_COMPAT_MODE;
    }

    /**
     * Exactly the complement of shouldBlockReopen, so for any non-null result one and only one of
     * the two holds.
     */
    private boolean isIboModeAllow(@NonNull StartupValidationStatus status) {
        return status == StartupValidationStatus.VALID_STRICT
            || status == StartupValidationStatus.VALID_COMPAT_MODE;
    }

    /**
     * Reduces free text to a short token for logs and results. Known machine codes pass through
     * lowercased; otherwise the first matching rule wins, so order matters. Examples: 'Connection
     * timeout' gives timeout rather than network_error, 'Conta expirada' gives account_expired
     * before the 'conta ' rule, 'Conta bloqueada' gives account_status_invalid, and empty text
     * gives sem_detalhes.
     */
    private String sanitizeValidationMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return "sem_detalhes";
        }
        String normalized = message.toLowerCase(Locale.US);
        if (normalized.contains("compat_mode")) {
            return normalized;
        }
        if (normalized.contains("invalid_credentials")) {
            return normalized;
        }
        if (normalized.contains("temporary_failure")) {
            return normalized;
        }
        if (normalized.contains("inconclusive")) {
            return normalized;
        }
        if (normalized.contains("account_expired")) {
            return normalized;
        }
        if (normalized.contains("account_status_invalid")) {
            return normalized;
        }
        if (normalized.contains("player_api_auth_confirmed")) {
            return normalized;
        }
        if (normalized.contains("account_removed_from_panel_confirmed")) {
            return normalized;
        }
        // From here on the text is replaced by a fixed token; 401 is tested before 403 and 404, so
        // a message containing both 401 and 404 reports the 401 token.
        if (normalized.contains("timeout")) {
            return "timeout";
        }
        if (normalized.contains("401") || normalized.contains("unauthorized")) {
            return "http_401_or_unauthorized";
        }
        if (normalized.contains("403") || normalized.contains("forbidden") || normalized.contains("acesso negado")) {
            return "http_403_or_forbidden";
        }
        if (normalized.contains("404") || normalized.contains("not found") || normalized.contains("endpoint m3u não encontrado")) {
            return "http_404_or_not_found";
        }
        if (normalized.contains("expirada") || normalized.contains("expired")) {
            return "account_expired";
        }
        if (normalized.contains("usuário ou senha incorretos") || normalized.contains("usuario ou senha incorretos")) {
            return "invalid_credentials";
        }
        if (normalized.contains("internet") || normalized.contains("conex") || normalized.contains("host desconhecido")) {
            return "network_error";
        }
        if (normalized.contains("não foi possível validar") || normalized.contains("nao foi possível validar")) {
            return "validation_inconclusive";
        }
        // Messages built as 'Conta ' plus a status, as fetchExpirationFromAPI reports a non-active
        // account, land here when no earlier rule matched.
        if (normalized.startsWith("conta ")) {
            return "account_status_invalid";
        }
        return "generic_error";
    }

    /**
     * Log label with a fixed precedence: updated beats confirmed, then ambiguous, then
     * unavailable; a null result, as for non-MAC sessions, gives not_applicable.
     */
    private String summarizePanelSync(@Nullable PanelSyncResult panelSyncResult) {
        if (panelSyncResult == null) {
            return "not_applicable";
        }
        if (panelSyncResult.updatedFromPanel) {
            return "updated_from_panel";
        }
        if (panelSyncResult.activeAccountConfirmed) {
            return "confirmed";
        }
        if (panelSyncResult.ambiguous) {
            return "ambiguous";
        }
        if (panelSyncResult.unavailable) {
            return "unavailable";
        }
        return "unknown";
    }

    /**
     * Reads login_method on every call instead of caching it, so a change made during a run is
     * seen, and reports false if prefs cannot be read.
     */
    private boolean isMacLoginSession() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            String loginMethod = prefs.getString("login_method", "");
            return "mac".equalsIgnoreCase(loginMethod);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Credentials chosen for the reopen check; null parts become empty strings, so callers only
     * need TextUtils.isEmpty to test them.
     */
    private static class ValidationInput {
        final String loginMethod;
        final String serverUrl;
        final String username;
        final String password;
        final boolean macLogin;

        ValidationInput(String loginMethod, String serverUrl, String username, String password, boolean macLogin) {
            this.loginMethod = loginMethod == null ? "" : loginMethod;
            this.serverUrl = serverUrl == null ? "" : serverUrl;
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.macLogin = macLogin;
        }
    }

    /**
     * Outcome of the MAC panel reconciliation. On success activeAccountConfirmed is set and
     * updatedFromPanel tells whether m3u_url was rewritten; otherwise exactly one of ambiguous
     * (nothing to match, or no deterministic match) or unavailable (panel error) is set.
     */
    private static class PanelSyncResult {
        final boolean activeAccountConfirmed;
        final boolean updatedFromPanel;
        final boolean ambiguous;
        final boolean unavailable;
        final String source;
        final String message;

        PanelSyncResult(boolean activeAccountConfirmed,
                        boolean updatedFromPanel,
                        boolean ambiguous,
                        boolean unavailable,
                        String source,
                        String message) {
            this.activeAccountConfirmed = activeAccountConfirmed;
            this.updatedFromPanel = updatedFromPanel;
            this.ambiguous = ambiguous;
            this.unavailable = unavailable;
            this.source = source;
            this.message = message;
        }
    }

    /**
     * Lets synchronizeMacPanelForReopen hand its result to validateSessionLight once the panel
     * reply has arrived.
     */
    private interface PanelSyncCallback {
        void onComplete(@NonNull PanelSyncResult result);
    }

    /**
     * Verifica a data de expiração da conta.
     * Usa o valor salvo localmente e recorre à API quando não há valor válido.
     */
    private void checkAccountExpiration() {
        updateProgress("Verificando conta...");

        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // The stored value may be epoch seconds or a 'yyyy-MM-dd HH:mm:ss' string; an empty value
        // is fetched from the API instead.
        String expiration = prefs.getString(AppConfig.PREF_EXPIRATION, "");

        // Sem valor local, tenta buscar da API
        if (TextUtils.isEmpty(expiration)) {
            fetchExpirationFromAPI();
            return;
        }

        // Tenta parsear como timestamp numérico primeiro
        try {
            // Now is taken from ServerTimeUtils.nowMs, the same source the API path updates from
            // server_info before it compares dates.
            Date currentDate = new Date(ServerTimeUtils.nowMs(context));
            Date expirationDate = null;

            // Tenta parsear como número (timestamp)
            try {
                // Numeric values are seconds since the epoch, hence * 1000L: 1000 becomes 1000000
                // ms. Non-numeric text is parsed with the default locale, and a ParseException
                // lands in the outer catch and falls back to the API.
                long timestamp = Long.parseLong(expiration.trim());
                expirationDate = new Date(timestamp * 1000L);
            } catch (NumberFormatException e) {
                // Se falhar, tenta parsear como string de data
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                expirationDate = dateFormat.parse(expiration);
            }

            if (expirationDate != null) {
                // An expired date reports onCheckFailed directly without calling
                // checkIfAllChecksCompleted; hasFailedCheck is what keeps a later completion from
                // also reporting success.
                if (currentDate.after(expirationDate)) {
                    Log.e(TAG, "❌ Conta expirada! Data de expiração: " + expiration);
                    synchronized (this) {
                        checksCompleted++;
                        hasFailedCheck = true;
                    }
                    if (callback != null) {
                        mainHandler.post(() -> callback.onCheckFailed("expiration", "Sua conta expirou em " + expiration));
                    }
                    return;
                }
                // Está válida
                checksCompleted++;
                checkIfAllChecksCompleted();
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "Erro ao parsear data de expiração: " + e.getMessage());
        }

        // Se não conseguiu parsear, tenta API como fallback
        fetchExpirationFromAPI();
    }

    /**
     * Busca status e data de expiração da conta via player_api.php.
     * Usado quando não há data de expiração local válida.
     */
    private void fetchExpirationFromAPI() {
        try {
            XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(context);
            XtreamCodesService xtreamService = xtreamDataManager.getXtreamService();
            SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            String m3uUrl = prefs.getString("m3u_url", "");

            // The current service is reused only if its server occurs inside m3u_url; otherwise it
            // is rebuilt, and initialize is the last attempt if the rebuild still yields nothing.
            if (!TextUtils.isEmpty(m3uUrl)) {
                String serviceServer = xtreamService != null ? xtreamService.getServerUrl() : "";
                if (xtreamService == null || TextUtils.isEmpty(serviceServer) || !m3uUrl.contains(serviceServer)) {
                    xtreamDataManager.forceReinitialize(m3uUrl);
                    xtreamService = xtreamDataManager.getXtreamService();
                }
            }

            if (xtreamService == null && !TextUtils.isEmpty(m3uUrl)) {
                xtreamDataManager.initialize(m3uUrl);
                xtreamService = xtreamDataManager.getXtreamService();
            }

            // Sem XtreamService disponível, permite a entrada sem verificar
            if (xtreamService == null) {
                // A missing service or incomplete credentials count as a passed check, so this
                // check cannot block entry merely because it cannot run.
                Log.w(TAG, "⚠️ XtreamService não disponível - pulando verificação de expiração");
                checksCompleted++;
                checkIfAllChecksCompleted();
                return;
            }

            String serverUrl = xtreamService.getServerUrl();
            String username = xtreamService.getUsername();
            String password = xtreamService.getPassword();

            if (serverUrl == null || username == null || password == null) {
                Log.w(TAG, "⚠️ Credenciais incompletas - pulando verificação de expiração");
                checksCompleted++;
                checkIfAllChecksCompleted();
                return;
            }

            // User and password are encoded with Uri.encode so characters such as & or = in them
            // do not break the query string.
            String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username) + "&password="
                    + Uri.encode(password);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    apiUrl,
                    null,
                    response -> {
                        try {
                            // Sincroniza a referência de horário do servidor
                            JSONObject serverInfo = response != null ? response.optJSONObject("server_info") : null;
                            // server_info, when present, updates the time reference first, so the
                            // exp_date comparison below uses it.
                            if (serverInfo != null) {
                                ServerTimeUtils.updateFromServerInfo(context, serverInfo);
                            }
                            if (response.has("user_info")) {
                                JSONObject userInfo = response.getJSONObject("user_info");
                                JSONObject authInfo = response.optJSONObject("auth_info");

                                // Verifica status primeiro
                                String status = "";
                                // auth_info.status takes precedence over user_info.status;
                                // is_trial likewise prefers auth_info but is only written to the
                                // log.
                                if (authInfo != null) {
                                    status = authInfo.optString("status", "");
                                }
                                if (TextUtils.isEmpty(status)) {
                                    status = userInfo.optString("status", "");
                                }

                                // Verifica is_trial
                                int isTrial = userInfo.optInt("is_trial", 0);
                                if (authInfo != null && authInfo.has("is_trial")) {
                                    isTrial = authInfo.optInt("is_trial", isTrial);
                                }

                                // Any non-empty status other than Active, ignoring case, fails the
                                // check with 'Conta ' plus the status; an empty status passes.
                                if (!TextUtils.isEmpty(status) && !"Active".equalsIgnoreCase(status)) {
                                    Log.e(TAG, "❌ Conta inválida (status: " + status + ")");
                                    synchronized (this) {
                                        checksCompleted++;
                                        hasFailedCheck = true;
                                    }
                                    if (callback != null) {
                                        String finalStatus = status;
                                        mainHandler.post(
                                                () -> callback.onCheckFailed("expiration", "Conta " + finalStatus));
                                    }
                                    return;
                                }

                                // Verifica data de expiração
                                String expDate = userInfo.optString("exp_date", "");
                                // A non-empty exp_date is cached in PREF_EXPIRATION before the
                                // comparison, so the next run can decide locally without the API.
                                if (!TextUtils.isEmpty(expDate)) {
                                    // Salva no cache
                                    prefs.edit().putString(AppConfig.PREF_EXPIRATION, expDate).apply();

                                    // Verifica se expirou
                                    try {
                                        Date currentDate = new Date(ServerTimeUtils.nowMs(context));
                                        Date expirationDate = null;

                                        // Tenta parsear como número (timestamp) primeiro
                                        try {
                                            long timestamp = Long.parseLong(expDate.trim());
                                            expirationDate = new Date(timestamp * 1000L);
                                        } catch (NumberFormatException e) {
                                            // Se falhar, tenta parsear como string de data
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                    Locale.getDefault());
                                            expirationDate = dateFormat.parse(expDate);
                                        }

                                        // Only a date strictly before now fails the account; a
                                        // parse failure here is logged and the account still
                                        // passes.
                                        if (expirationDate != null && currentDate.after(expirationDate)) {
                                            Log.e(TAG, "❌ Conta expirada! Data de expiração: " + expDate
                                                    + ", is_trial: " + isTrial);
                                            synchronized (this) {
                                                checksCompleted++;
                                                hasFailedCheck = true;
                                            }
                                            if (callback != null) {
                                                mainHandler.post(
                                                        () -> callback.onCheckFailed("expiration", "Sua conta expirou em "
                                                                + expDate));
                                            }
                                            return;
                                        }
                                    } catch (Exception e) {
                                        Log.w(TAG, "Erro ao parsear data de expiração da API: " + e.getMessage());
                                    }
                                }
                            }

                            // Conta válida
                            checksCompleted++;
                            checkIfAllChecksCompleted();
                        } catch (Exception e) {
                            // An exception while reading the reply lets the user in rather than
                            // failing the check.
                            Log.e(TAG, "Erro ao processar user_info", e);
                            // Em caso de erro, permite entrada
                            checksCompleted++;
                            checkIfAllChecksCompleted();
                        }
                    },
                    error -> {
                        // -1 means the error carried no HTTP response at all, which takes the
                        // transient branch below.
                        int httpStatus = error != null && error.networkResponse != null
                                ? error.networkResponse.statusCode : -1;
                        Log.w(TAG, "⚠️ Erro ao buscar expiração da API: " + error.getMessage()
                                + " (HTTP=" + httpStatus + ")");

                        // Só bloqueia em HTTP 401/403/404; demais falhas permitem a entrada.
                        if (httpStatus == 401 || httpStatus == 403 || httpStatus == 404) {
                            synchronized (this) {
                                checksCompleted++;
                                hasFailedCheck = true;
                            }
                            if (callback != null) {
                                String errorMessage = "Não foi possível verificar a conta (HTTP " + httpStatus + ").";
                                mainHandler.post(() -> callback.onCheckFailed("expiration_check", errorMessage));
                            }
                        } else {
                            Log.w(TAG, "⚠️ Erro transitório na API de expiração (HTTP=" + httpStatus
                                    + ") - permitindo entrada (estilo Newone)");
                            synchronized (this) {
                                checksCompleted++;
                            }
                            checkIfAllChecksCompleted();
                        }
                    });

            // 15000 ms initial timeout with a 1.5 backoff multiplier; Volley grows the timeout by
            // that factor on each retry.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    REQUEST_TIMEOUT_MS,
                    2, // 2 tentativas
                    1.5f));

            requestQueue.add(request);

        } catch (Exception e) {
            // Exceptions raised before the request is queued also count as a passed check.
            Log.e(TAG, "Erro ao buscar expiração", e);
            checksCompleted++;
            checkIfAllChecksCompleted();
        }
    }

    /**
     * Verifica se os dados da conta batem com a URL m3u no painel.
     * Trata timeout e continua com cache se a API falhar.
     */
    private void checkPanelSync() {
        updateProgress("Verificando lista...");

        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String macAddress = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
        String currentM3uUrl = prefs.getString("m3u_url", "");
        String loginMethod = prefs.getString("login_method", "");
        String lastAccountId = prefs.getString("last_account_id", "");

        // Só faz verificação de painel para login MAC
        if (!"mac".equalsIgnoreCase(loginMethod)) {
            // Only MAC logins are checked against the panel; other methods, and a missing MAC or
            // URL, complete the check at once as passed.
            checksCompleted++;
            checkIfAllChecksCompleted();
            return;
        }

        if (macAddress.isEmpty()) {
            Log.w(TAG, "⚠️ MAC Address não encontrado - pulando verificação de painel");
            checksCompleted++;
            checkIfAllChecksCompleted();
            return;
        }

        if (currentM3uUrl.isEmpty()) {
            Log.w(TAG, "⚠️ M3U URL não encontrada - pulando verificação de painel");
            checksCompleted++;
            checkIfAllChecksCompleted();
            return;
        }

        // Cria um handler para timeout de 15s
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        // Local guard of REQUEST_TIMEOUT_MS: if the panel has not answered and the counter is
        // still short of totalChecks, the check is counted as passed and the cached list is kept.
        Runnable timeoutRunnable = () -> {
            if (checksCompleted < totalChecks) {
                Log.w(TAG, "⚠️ Timeout na verificação de painel - continuando com cache");
                synchronized (this) {
                    checksCompleted++;
                    checkIfAllChecksCompleted();
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, REQUEST_TIMEOUT_MS);

        // Usa o AuthService para buscar contas do painel
        AuthService authService = new AuthService(context);
        authService.getAccountsFromPanel(macAddress, new AuthService.AccountsFromPanelCallback() {
            @Override
            public void onSuccess(List<AuthService.PanelAccount> panelAccounts) {
                // Cancels the local guard as soon as the panel answers, so a reply that arrives in
                // time is counted only once.
                timeoutHandler.removeCallbacks(timeoutRunnable);

                if (panelAccounts != null && !panelAccounts.isEmpty()) {
                    // Procura a conta correspondente
                    boolean found = false;
                    String matchedM3uUrl = null;
                    String uniqueFallbackM3uUrl = null;

                    // Same matching as synchronizeMacPanelForReopen: an exact URL match leaves
                    // everything as it is, otherwise the last account whose id equals
                    // last_account_id supplies the new URL.
                    for (AuthService.PanelAccount account : panelAccounts) {
                        if (account.m3uUrl != null && account.m3uUrl.equals(currentM3uUrl)) {
                            found = true;
                            matchedM3uUrl = account.m3uUrl;
                            break;
                        }
                        if (!TextUtils.isEmpty(lastAccountId)
                                && !TextUtils.isEmpty(account.id)
                                && lastAccountId.equals(account.id)
                                && account.m3uUrl != null
                                && !account.m3uUrl.isEmpty()) {
                            uniqueFallbackM3uUrl = account.m3uUrl;
                        }
                    }

                    if (!found) {
                        if (!TextUtils.isEmpty(uniqueFallbackM3uUrl)) {
                            // Saves the new URL, rebuilds the Xtream data from it and clears
                            // caches, then replaces every stored account for this MAC with the
                            // panel's full list.
                            matchedM3uUrl = uniqueFallbackM3uUrl;

                            // Atualiza m3u_url com a conta ativa encontrada pelo id
                            prefs.edit()
                                    .putString("m3u_url", matchedM3uUrl)
                                    .apply();

                            // Se a lista mudou, refletir em runtime (selectedServer no Xtream)
                            try {
                                XtreamDataManager manager = XtreamDataManager.getInstance(context);
                                manager.clearMemoryCache();
                                manager.forceReinitialize(matchedM3uUrl);
                                DataCacheManager.getInstance(context).clearAll();
                            } catch (Exception e) {
                                Log.e(TAG, "Erro ao limpar cache", e);
                            }

                            // Sincroniza contas do painel para o AccountManager
                            try {
                                AccountManager accountManager = new AccountManager(context);

                                // Remove contas antigas com o mesmo MAC para evitar duplicatas em cache
                                java.util.List<AccountManager.Account> existingAccounts = accountManager
                                        .getAccountsByMac(macAddress);
                                for (AccountManager.Account oldAccount : existingAccounts) {
                                    accountManager.removeAccount(oldAccount.getId());
                                }

                                // Each panel account is stored as a MAC login with avatar 1; a
                                // null or empty name becomes 'Acesso MAC'.
                                for (AuthService.PanelAccount pa : panelAccounts) {
                                    AccountManager.Account newAccount = new AccountManager.Account();
                                    newAccount.setName((pa.name != null && !pa.name.isEmpty()) ? pa.name : "Acesso MAC");
                                    newAccount.setLoginMethod("mac");
                                    newAccount.setMacAddress(macAddress);
                                    newAccount.setM3uUrl(pa.m3uUrl);
                                    newAccount.setUsername(pa.username);
                                    newAccount.setPassword(pa.password);
                                    newAccount.setServerUrl(pa.serverUrl);
                                    newAccount.setAvatarId(1);
                                    accountManager.saveAccount(newAccount);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Erro ao sincronizar contas", e);
                            }
                        } else {
                            Log.w(TAG,
                                    "⚠️ Múltiplas contas no painel sem correspondência da conta ativa; mantendo m3u_url atual para evitar troca de DNS indevida");
                        }
                    }
                } else {
                    Log.w(TAG, "⚠️ Nenhuma conta encontrada no painel - continuando com cache");
                }

                // Every success branch, matched or not, counts as a passed check; neither a reply
                // nor an error from the panel fails this check.
                synchronized (AppVerificationManager.this) {
                    checksCompleted++;
                    checkIfAllChecksCompleted();
                }
            }

            @Override
            public void onError(String error) {
                // Errors also count as passed and keep the cached list, after the local guard is
                // cancelled.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                Log.w(TAG, "⚠️ Erro ao verificar painel: " + error + " - continuando com cache");
                synchronized (AppVerificationManager.this) {
                    checksCompleted++;
                    checkIfAllChecksCompleted();
                }
            }
        });
    }

    /**
     * Valida localmente a URL da M3U e as credenciais extraídas dela.
     */
    private void checkM3UValidity() {
        updateProgress("Verificando lista...");

        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String m3uUrl = prefs.getString("m3u_url", "");

        // An empty m3u_url is a hard failure, reported directly through onCheckFailed.
        if (m3uUrl.isEmpty()) {
            Log.e(TAG, "❌ M3U URL não encontrada");
            synchronized (this) {
                checksCompleted++;
                hasFailedCheck = true;
                mainHandler.post(() -> callback.onCheckFailed("m3u", "Lista M3U não encontrada"));
            }
            return;
        }

        // Pula a revalidação se a lista foi validada localmente há pouco tempo
        long nowMs = System.currentTimeMillis();
        long lastLocalValidationMs = prefs.getLong(PREF_LAST_M3U_LOCAL_VALIDATION_MS, 0L);
        // Cooldown example: last success 300000 ms ago gives 300000 < 600000, so the check passes
        // without touching the service; at 600000 ms or more, or with no stored value (0), it runs
        // in full.
        if (lastLocalValidationMs > 0L && (nowMs - lastLocalValidationMs) < M3U_LOCAL_VALIDATION_COOLDOWN_MS) {
            synchronized (this) {
                checksCompleted++;
                checkIfAllChecksCompleted();
            }
            return;
        }

        try {
            XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(context);

            // Tenta obter XtreamService primeiro
            XtreamCodesService xtreamService = xtreamDataManager.getXtreamService();
            String serviceServer = xtreamService != null ? xtreamService.getServerUrl() : "";
            // Rebuilds when the cached service belongs to another list, with the same containment
            // test as resolveValidationInput.
            if (xtreamService == null || TextUtils.isEmpty(serviceServer) || !m3uUrl.contains(serviceServer)) {
                xtreamDataManager.forceReinitialize(m3uUrl);
                xtreamService = xtreamDataManager.getXtreamService();
            }

            // Se não conseguiu, tenta inicializar com a URL M3U
            if (xtreamService == null || xtreamService.getServerUrl() == null) {
                // If the rebuild left no usable server, initialize is tried next, and a false
                // return fails the check.
                boolean initialized = xtreamDataManager.initialize(m3uUrl);
                if (!initialized) {
                    Log.e(TAG, "❌ Erro ao inicializar XtreamService com URL: "
                            + com.dalnero.fusion.utils.DebugLogger.sanitizeUrl(m3uUrl));
                    synchronized (this) {
                        checksCompleted++;
                        hasFailedCheck = true;
                        mainHandler.post(() -> callback.onCheckFailed("m3u", "Erro ao processar lista M3U"));
                    }
                    return;
                }
                xtreamService = xtreamDataManager.getXtreamService();
            }

            if (xtreamService == null) {
                Log.e(TAG, "❌ XtreamService não disponível");
                synchronized (this) {
                    checksCompleted++;
                    hasFailedCheck = true;
                    mainHandler.post(() -> callback.onCheckFailed("m3u", "Erro ao processar lista M3U"));
                }
                return;
            }

            String serverUrl = xtreamService.getServerUrl();
            String parsedUsername = xtreamService.getUsername();
            String parsedPassword = xtreamService.getPassword();

            // The service must expose server, user and password; any null among them fails the
            // check.
            if (serverUrl == null || parsedUsername == null || parsedPassword == null) {
                Log.e(TAG, "❌ Credenciais incompletas extraídas da URL M3U");
                synchronized (this) {
                    checksCompleted++;
                    hasFailedCheck = true;
                    mainHandler.post(() -> callback.onCheckFailed("m3u", "Credenciais incompletas na lista M3U"));
                }
                return;
            }

            // Tested on the raw URL text, independent of what the service parsed; only after this
            // passes is the cooldown timestamp written, so a failing list is checked again on the
            // next run.
            if (!m3uUrl.contains("username=") || !m3uUrl.contains("password=")) {
                Log.e(TAG, "❌ URL M3U sem credenciais esperadas (username/password)");
                synchronized (this) {
                    checksCompleted++;
                    hasFailedCheck = true;
                    mainHandler.post(() -> callback.onCheckFailed("m3u", "Credenciais incompletas na URL"));
                }
                return;
            }

            // Marca cooldown local para evitar revalidações agressivas em reopen rápido.
            prefs.edit().putLong(PREF_LAST_M3U_LOCAL_VALIDATION_MS, nowMs).apply();

            synchronized (this) {
                checksCompleted++;
                checkIfAllChecksCompleted();
            }

        } catch (Exception e) {
            // Any exception fails the check, and its message is appended to the failure text.
            Log.e(TAG, "❌ Erro ao validar M3U: " + e.getMessage(), e);
            synchronized (this) {
                checksCompleted++;
                hasFailedCheck = true;
                mainHandler.post(() -> callback.onCheckFailed("m3u", "Erro ao processar lista M3U: " + e.getMessage()));
            }
        }
    }

    /**
     * Valida a M3U com um request leve direto à URL da lista.
     */
    private void validateM3uUrlDirect(String m3uUrl) {
        // Runs the blocking HttpURLConnection call on a new thread and posts the verdict back to
        // the main thread.
        new Thread(() -> {
            int statusCode = 0;
            boolean ok = false;

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(m3uUrl).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(REQUEST_TIMEOUT_MS);
                conn.setReadTimeout(REQUEST_TIMEOUT_MS);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setRequestProperty("Accept", "*/*");
                // Solicita apenas o início do conteúdo para reduzir tráfego
                conn.setRequestProperty("Range", "bytes=0-1024");

                // The Range header asks for bytes 0 to 1024, that is 1025 bytes; a server that
                // honours it answers 206, one that ignores it answers 200 with the full body, and
                // both are accepted below.
                statusCode = conn.getResponseCode();

                // Lê um pequeno trecho apenas para validar conteúdo (#EXTM3U ou #EXTINF)
                InputStream is = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String snippet = "";
                // Error responses are read from the error stream; a single read of at most 1024
                // bytes is decoded as UTF-8, so markers that start later in the body are not seen.
                if (is != null) {
                    byte[] buf = new byte[1024];
                    int read = is.read(buf);
                    if (read > 0) {
                        snippet = new String(buf, 0, read, StandardCharsets.UTF_8);
                    }
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
                conn.disconnect();

                // Aceita status 200/206 e conteúdo típico de M3U
                if ((statusCode == 200 || statusCode == 206)) {
                    // Accepted only for 200 or 206 with a snippet that starts with #EXTM3U after
                    // trimming or contains #EXTINF anywhere in it.
                    String trimmed = snippet.trim();
                    if (trimmed.startsWith("#EXTM3U") || trimmed.contains("#EXTINF")) {
                        ok = true;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "⚠️ Falha ao validar M3U direto: " + e.getMessage());
            }

            // Copies into final locals for the lambda; statusCode stays 0 when the connection
            // failed before any response.
            boolean finalOk = ok;
            int finalStatusCode = statusCode;
            mainHandler.post(() -> {
                if (finalOk) {
                    synchronized (AppVerificationManager.this) {
                        checksCompleted++;
                        checkIfAllChecksCompleted();
                    }
                } else {
                    Log.e(TAG, "❌ M3U inválida via get.php (fallback). HTTP " + finalStatusCode);
                    // 401, 403 and 404 get specific messages and anything else, including 0, a
                    // generic one; the 403, 404 and generic texts contain phrases that
                    // sanitizeValidationMessage maps to its tokens.
                    String errorMessage = finalStatusCode == 401 ? "Credenciais inválidas"
                            : finalStatusCode == 403 ? "Acesso negado pelo servidor (403). Verifique CDN/firewall."
                                    : finalStatusCode == 404 ? "Endpoint M3U não encontrado (404)."
                                            : "Não foi possível validar esta conta. Tente novamente.";
                    synchronized (AppVerificationManager.this) {
                        checksCompleted++;
                        hasFailedCheck = true;
                        mainHandler.post(() -> callback.onCheckFailed("m3u", errorMessage));
                    }
                }
            });
        }).start();
    }

    /**
     * Closes the counter-driven path: once checksCompleted reaches totalChecks it cancels the
     * guard and, if no check failed, posts onAllChecksPassed. Failing checks have already reported
     * through onCheckFailed, so nothing more is posted for them, and once the guard has fired
     * timeoutTriggered stops any further report.
     */
    private void checkIfAllChecksCompleted() {
        synchronized (this) {
            // Evita múltiplos callbacks se timeout já foi acionado
            if (timeoutTriggered) {
                return;
            }

            if (checksCompleted >= totalChecks) {
                if (overallTimeoutRunnable != null) {
                    mainHandler.removeCallbacks(overallTimeoutRunnable);
                }
                if (!hasFailedCheck) {
                    if (callback != null) {
                        // Executa callback na main thread para garantir que a navegação funcione
                        mainHandler.post(() -> {
                            try {
                                // Checked again at delivery, since the guard may fire between
                                // posting and running.
                                if (callback != null && !timeoutTriggered) {
                                    callback.onAllChecksPassed();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "❌ ERRO ao chamar callback.onAllChecksPassed(): " + e.getMessage(), e);
                            }
                        });
                    } else {
                        Log.e(TAG, "❌ ERRO: callback é null!");
                    }
                }
                // Se tiver falha, o callback.onCheckFailed já foi chamado quando a falha
                // ocorreu
            }
        }
    }

    private void updateProgress(String message) {
    }
}
