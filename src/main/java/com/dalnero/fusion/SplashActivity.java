/*
 * Runs the app's startup path. It shows the installed version, starts the preloader, and clears
 * per-account caches when launched after an account switch. It then asks AppVerificationManager to
 * check the saved session. On success, carregarCatalogo records the active account and has
 * XtreamDataManager load all content. A load failure falls back to a server health check, which
 * either opens MainActivity anyway or shows ServerErrorDialog with retry and exit. A failed
 * session check ends the session and returns to LoginActivity.
 */
package com.dalnero.fusion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.databinding.ActivitySplashBinding;
import com.dalnero.fusion.dialogs.ServerErrorDialog;
import com.dalnero.fusion.utils.AccountSwitchCleanup;
import com.dalnero.fusion.utils.AccountSwitchTracker;
import com.dalnero.fusion.utils.AppUpdateManager;
import com.dalnero.fusion.utils.AppVerificationManager;
import com.dalnero.fusion.utils.PanelAccountIdentity;
import com.dalnero.fusion.utils.ServerHealthChecker;
import com.dalnero.fusion.utils.StartupPreloader;
import com.dalnero.fusion.utils.XtreamAuthValidator;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;

/**
 * Abertura: confere a sessão salva (AppVerificationManager), carrega o catálogo pelo
 * XtreamDataManager e abre a MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    private ActivitySplashBinding binding;
    /**
     * Read from the intent once in onCreate and read again on every carregarCatalogo call,
     * including retries from the error dialog. So a retry after an account switch still uses
     * forceReinitialize.
     */
    private boolean forceReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySplashBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        String versao = AppUpdateManager.getInstalledVersionName(this);
        // TextUtils.isEmpty also covers null, so a missing version leaves the layout's own text in
        // place.
        if (!TextUtils.isEmpty(versao)) {
            binding.tvVersion.setText("v" + versao);
        }
        StartupPreloader.start(this);

        // Troca de conta: o que foi carregado para a conta anterior é descartado antes de validar a nova
        forceReload = getIntent().getBooleanExtra("force_reload_after_account_switch", false);
        if (forceReload) {
            AccountSwitchCleanup.clearAllCachesForAccountSwitch(this);
        }

        binding.tvStatus.setText("Verificando conta...");
        new AppVerificationManager(this).performStartupChecks(new AppVerificationManager.VerificationCallback() {
            @Override
            public void onAllChecksPassed() {
                carregarCatalogo();
            }

            @Override
            public void onCheckFailed(String checkName, String errorMessage) {
                Log.w(TAG, "Verificação falhou: " + checkName + " " + errorMessage);
                voltarParaLogin(errorMessage);
            }
        });
    }

    private void carregarCatalogo() {
        binding.tvStatus.setText("Carregando conteúdo...");
        // An absent m3u_url yields an empty string, which is handed to the data manager as is.
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String m3uUrl = prefs.getString("m3u_url", "");
        // A conta que entra passa a ser a ativa para as sincronizações e caches por conta
        AccountScope.saveLastAccountKey(this, AccountScope.computeAccountKeyFromPrefs(prefs));
        XtreamDataManager dataManager = XtreamDataManager.getInstance(this);
        if (forceReload) {
            dataManager.forceReinitialize(m3uUrl);
        } else {
            dataManager.initialize(m3uUrl);
        }
        // Identidade do painel em segundo plano: não bloqueia a abertura
        new Thread(() -> PanelAccountIdentity.refreshFromPanel(getApplicationContext())).start();
        // Both results hop to runOnUiThread because they start an activity or show a dialog, which
        // must happen on the main thread.
        dataManager.loadAllContent(new XtreamDataManager.LoadCallback() {
            @Override
            public void onSuccess(XtreamDataManager.OrganizedContent content) {
                runOnUiThread(() -> abrirMain());
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "Falha ao carregar catálogo: " + error);
                runOnUiThread(() -> verificarServidor(error));
            }
        });
    }

    /**
     * Servidor fora do ar: diálogo de erro. Servidor no ar: segue, e cada tela carrega o seu domínio.
     */
    private void verificarServidor(String error) {
        // Without a service there is no server or credentials to probe, so the original load error
        // is shown directly.
        XtreamCodesService service = XtreamDataManager.getInstance(this).getXtreamService();
        if (service == null) {
            mostrarErroServidor(error);
            return;
        }
        // Probes with the service's own URL and credentials. ONLINE opens MainActivity despite the
        // failed catalog load; any other status shows the checker's message instead of the load
        // error.
        ServerHealthChecker.checkServerHealth(this, service.getServerUrl(), service.getUsername(),
                service.getPassword(), (status, message) -> runOnUiThread(() -> {
                    if (status == ServerHealthChecker.ServerStatus.ONLINE) {
                        abrirMain();
                    } else {
                        mostrarErroServidor(message);
                    }
                }));
    }

    private void mostrarErroServidor(String message) {
        // A callback arriving after the activity started finishing shows no dialog.
        if (isFinishing()) return;
        ServerErrorDialog dialog = new ServerErrorDialog(this);
        dialog.setMessageText(message);
        dialog.setOnActionListener(new ServerErrorDialog.OnActionListener() {
            @Override
            public void onRetry() {
                // Retry reruns the whole load, including saving the account key and choosing
                // initialize or forceReinitialize again.
                carregarCatalogo();
            }

            @Override
            public void onExit() {
                finishAffinity();
            }
        });
        dialog.show();
    }

    private void abrirMain() {
        // Returns early once finishing, so a repeated call after finish() does not start
        // MainActivity twice.
        if (isFinishing()) return;
        StartupPreloader.warmFromXtreamCacheIfAvailable(this);
        // Cleared on both ways out of the splash, here and in voltarParaLogin.
        AccountSwitchTracker.setInProgress(false);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Conta recusada (expirada, bloqueada ou removida do painel): a sessão termina e o login
     * mostra o formulário.
     */
    private void voltarParaLogin(String motivo) {
        AccountSwitchTracker.setInProgress(false);
        getSharedPreferences("AppPrefs", MODE_PRIVATE).edit().putBoolean("is_logged_in", false).apply();
        // The result is built by hand with INVALID_CREDENTIALS so the toast uses the validator's
        // user-facing wording, with the check's message as the reason.
        XtreamAuthValidator.ValidationResult resultado = new XtreamAuthValidator.ValidationResult();
        resultado.status = XtreamAuthValidator.AuthStatus.INVALID_CREDENTIALS;
        resultado.reason = motivo;
        Toast.makeText(this, XtreamAuthValidator.getUserFacingMessage(resultado), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from login cannot return to the
        // splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
