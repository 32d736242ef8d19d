/*
 * Runs the app's entry screen. On first run it shows a navigation-mode picker. After that it
 * either resumes a saved session or shows a form with three ways in: username and password, panel
 * verification of the device MAC, and an automatic trial. Each successful path writes session keys
 * to the "AppPrefs" SharedPreferences and the password to SecurePrefs, clears in-memory data
 * caches, and then hands off to SplashActivity, or to AccountSelectionActivity when the panel
 * returns several accounts. Network steps go through AuthService and XtreamAuthValidator
 * callbacks, and multi-step attempts chain by calling themselves again from inside each callback
 * with the next index.
 */
package com.dalnero.fusion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.databinding.ActivityNavigationModeSelectorBinding;
import com.dalnero.fusion.ui.InputModeAwareActivity;
import com.dalnero.fusion.utils.AccountManager;
import com.dalnero.fusion.utils.AppThemeManager;
import com.dalnero.fusion.utils.AuthService;
import com.dalnero.fusion.utils.DataCacheManager;
import com.dalnero.fusion.utils.DeviceUtils;
import com.dalnero.fusion.utils.InputModeManager;
import com.dalnero.fusion.utils.NavigationModeStore;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamAuthValidator;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The view fields are filled only by initViews after the full layout is inflated, so they stay
 * null while the mode picker or a session-restore path is running. Every listener and UI update
 * therefore null-checks them before use.
 */
public class LoginActivity extends InputModeAwareActivity {
    
    private static final String TAG = "LoginActivity";
    
    // Views - Usuário/Senha
    private LinearLayout cardUserLogin;
    /**
     * These user/password views back the login form; setupUserLogin, the focus chain and the error
     * helpers all read them.
     */
    private EditText etUsername;
    private EditText etPassword;
    private Button btnLogin;
    private TextView textLoginError;
    
    // Views - MAC
    private TextView textMacAddress;
    /**
     * Serves both as the MAC verification trigger and as the progress display: its label and
     * enabled state are rewritten by verification, the trial flow and resetAutoTrialButtons.
     */
    private android.widget.Button btnVerifyMac;
    private android.widget.Button btnAutoTrial;
    private android.widget.ImageView ivTogglePassword;
    /**
     * Mirrors whether the password is currently shown in clear text; flipped on every tap of the
     * eye icon.
     */
    private boolean isPasswordVisible = false;
    /**
     * Time, on the elapsedRealtime clock, of the last "wait for MAC" toast. Starting at 0 lets the
     * first warning show, since uptime is past 1800 ms by then.
     */
    private long lastMacWarningAtMs = 0L;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before any setContentView, including the one in the mode picker.
        super.onCreate(savedInstanceState);
        
        // A single catch covers both the picker and session restore, so any failure still lands on
        // the plain login form.
        try {
            // O modo de navegação é escolhido uma vez, antes do login
            if (InputModeManager.getInstance(this).shouldShowModeSelector()) {
                // Returns right after showing the picker; the rest of startup runs only after the
                // choice is confirmed and the activity is recreated.
                mostrarSeletorModoNavegacao();
                return;
            }

            // IMPORTANTE: Carregar MAC/Device Info primeiro (operação assíncrona)
            loadDeviceInfoAsync();
            
            // Verificar se veio com flag para pular validação
            boolean skipValidation = getIntent().getBooleanExtra("skip_auto_validation", false);
            
            // The "skip_auto_validation" extra lets a caller force the form even when a saved
            // session exists.
            if (skipValidation) {
                // Mostrar tela de login diretamente
                mostrarTelaLogin();
            } else {
                // Verificar se já existe uma conta válida salva
                verificarContaValida();
            }
        } catch (Exception e) {
            // Second-level fallback: mostrarTelaLogin rethrows its own failures as
            // RuntimeException, so if even the form cannot be built the app shows a toast and
            // closes instead of staying on a blank screen.
            Log.e(TAG, "❌ ERRO CRÍTICO no onCreate(): " + e.getMessage(), e);
            // Em caso de erro crítico, mostrar tela de login básica
            try {
                mostrarTelaLogin();
            } catch (Exception e2) {
                Log.e(TAG, "❌ ERRO ao mostrar tela de login: " + e2.getMessage(), e2);
                // Último recurso: mostrar mensagem de erro
                Toast.makeText(this, "Erro ao iniciar aplicativo. Reinicie o app.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
    
    /**
     * Seletor do modo de navegação (automático, controle ou toque); a sugestão do aparelho vem
     * marcada. Ao confirmar, a escolha é salva e a tela recomeça pelo fluxo normal do login.
     */
    private void mostrarSeletorModoNavegacao() {
        // The picker uses view binding and its own layout. None of the login fields are inflated
        // here, so they remain null until the form is shown.
        ActivityNavigationModeSelectorBinding seletor = ActivityNavigationModeSelectorBinding.inflate(getLayoutInflater());
        setContentView(seletor.getRoot());
        // The three parallel arrays share the same index: 0 is automatic, 1 is control and 2 is
        // touch. An option, its indicator and its preference are matched by that index.
        View[] opcoes = {seletor.optionAuto, seletor.optionControl, seletor.optionTouch};
        View[] indicadores = {seletor.optionAutoIndicator, seletor.optionControlIndicator, seletor.optionTouchIndicator};
        InputModeManager.Preference[] preferencias = {InputModeManager.Preference.AUTO,
                InputModeManager.Preference.CONTROL, InputModeManager.Preference.TOUCH};
        // One-element array so the click lambdas can change the selection. The preselection is 1
        // when the stored initial mode is CONTROL and 2 otherwise, so the automatic option is
        // never preselected.
        int[] escolhida = {NavigationModeStore.getInitialMode(this) == NavigationModeStore.NavigationMode.CONTROL ? 1 : 2};
        // Redraws the whole group at once: only the chosen option is selected, and its indicator
        // is VISIBLE while the others are INVISIBLE, which keeps them taking up layout space.
        Runnable marcar = () -> {
            for (int i = 0; i < opcoes.length; i++) {
                opcoes[i].setSelected(i == escolhida[0]);
                indicadores[i].setVisibility(i == escolhida[0] ? View.VISIBLE : View.INVISIBLE);
            }
        };
        for (int i = 0; i < opcoes.length; i++) {
            final int indice = i;
            opcoes[i].setOnClickListener(v -> {
                escolhida[0] = indice;
                marcar.run();
            });
        }
        // Applies the initial highlight before any click so the suggested mode appears marked.
        marcar.run();
        seletor.btnConfirmNavigationMode.setOnClickListener(v -> {
            InputModeManager.Preference escolha = preferencias[escolhida[0]];
            InputModeManager.getInstance(this).setPreference(escolha);
            // The automatic choice stores only the InputModeManager preference; control and touch
            // are also written to NavigationModeStore as the matching fixed mode.
            if (escolha != InputModeManager.Preference.AUTO) {
                NavigationModeStore.save(this, escolha == InputModeManager.Preference.CONTROL
                        ? NavigationModeStore.NavigationMode.CONTROL : NavigationModeStore.NavigationMode.TOUCH);
            }
            // recreate() runs onCreate again, which re-checks shouldShowModeSelector before
            // continuing into session restore.
            recreate();
        });
        // Gives D-pad users focus on the preselected option so they can confirm without moving.
        opcoes[escolhida[0]].requestFocus();
    }

    /**
     * Verifica se existe uma conta válida salva e tenta fazer login automaticamente
     */
    private void verificarContaValida() {
        try {
                // Order of checks: xtream, then dns, then mac. Only a matching method combined
                // with is_logged_in=true resumes a session; anything else falls through to the
                // form.
                SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            String loginMethod = prefs.getString("login_method", "");
            boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);
            
            // Se já está logado e tem conta Xtream, validar acesso antes de entrar
            if ("xtream".equals(loginMethod) && isLoggedIn) {
                String serverUrl = prefs.getString("xtream_server", "");
                String username = prefs.getString("xtream_username", "");
                
                // Verificar se credenciais essenciais existem (senha carregada async)
                if (serverUrl.isEmpty() || username.isEmpty()) {
                    Log.w(TAG, "Login Xtream salvo mas credenciais incompletas, mostrando tela de login");
                    // Wipes the partial xtream keys so the next start does not hit the same
                    // incomplete session again.
                    limparDadosLogin("xtream");
                    mostrarTelaLogin();
                    return;
                }
                
                // Carregar senha de forma segura em background
                new Thread(() -> {
                    // SecurePrefs is read off the main thread; the result is handed back to the UI
                    // thread before any view or validator work.
                    String password = com.dalnero.fusion.utils.SecurePrefs.getPassword(this, "xtream_password", "");
                    
                    runOnUiThread(() -> {
                        if (!password.isEmpty()) {
                            validarCredenciaisXtream(serverUrl, username, password);
                        } else {
                            Log.w(TAG, "Login Xtream salvo mas senha vazia");
                            limparDadosLogin("xtream");
                            mostrarTelaLogin();
                        }
                    });
                }).start();
                // Returns immediately; the UI decision is made later inside the runOnUiThread
                // block.
                return;
            }
            
            // Se está logado via DNS, ir para Splash
            if ("dns".equals(loginMethod) && isLoggedIn) {
                // A DNS session is resumed only from a stored m3u_url, without contacting any
                // server here.
                String m3uUrl = prefs.getString("m3u_url", "");
                if (!m3uUrl.isEmpty()) {
                    irParaSplash();
                    return;
                }
                Log.w(TAG, "Login DNS salvo mas m3u_url ausente, mostrando tela de login");
                limparDadosLogin("dns");
                mostrarTelaLogin();
                return;
            }
            
            // Se está logado via MAC, verificar se ainda é válido
            if ("mac".equals(loginMethod) && isLoggedIn) {
                String savedMac = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
                String m3uUrl = prefs.getString("m3u_url", "");
                
                // A stored m3u_url is enough to resume a MAC session directly; the panel is only
                // asked when it is missing.
                if (!m3uUrl.isEmpty()) {
                    irParaSplash();
                    return;
                }
                
                // Re-verificar MAC no painel
                if (!savedMac.isEmpty()) {
                    // Passing false means a panel failure shows the form and only sets
                    // is_logged_in=false, keeping login_method. This differs from the button path,
                    // which clears the MAC login keys.
                    verificarMacNoPainel(savedMac, false);
                    return;
                }
            }
            
            // Nenhuma conta válida, mostrar tela de login
            mostrarTelaLogin();
        } catch (Exception e) {
            // Unlike onCreate, a failure to show the form here is only logged, leaving whatever
            // screen is current.
            Log.e(TAG, "❌ ERRO em verificarContaValida(): " + e.getMessage(), e);
            try {
                mostrarTelaLogin();
            } catch (Exception e2) {
                Log.e(TAG, "❌ ERRO ao mostrar tela de login após erro: " + e2.getMessage(), e2);
            }
        }
    }
    
    /**
     * Tenta fazer login automático tentando cada conta até uma funcionar
     */
    private void tentarLoginAutomatico(List<AccountManager.Account> accounts, int currentIndex) {
        // Walks the account list one account at a time. Each rejection or incomplete entry calls
        // the method again with index+1 from inside the async callback. An empty list or an
        // exhausted list ends on the login form.
        if (currentIndex >= accounts.size()) {
            // Nenhuma conta funcionou, mostrar tela de login
            mostrarTelaLogin();
            return;
        }
        
        AccountManager.Account account = accounts.get(currentIndex);
        
        if ("xtream".equals(account.getLoginMethod())) {
            // The server comes from serverUrl or, if that is blank, from the m3u URL. An account
            // with neither gives "" and is skipped as incomplete.
            String serverUrl = deriveServerUrl(account.getServerUrl(), account.getM3uUrl());
            // Only nullness is checked for username and password, so empty strings still reach the
            // validator.
            if (!serverUrl.isEmpty()
                    && account.getUsername() != null
                    && account.getPassword() != null) {
                
                XtreamAuthValidator validator = new XtreamAuthValidator(this);
                validator.validateCredentials(
                    serverUrl,
                    account.getUsername(),
                    account.getPassword(),
                    true,
                    new XtreamAuthValidator.ValidationCallback() {
                        @Override
                        public void onResult(XtreamAuthValidator.ValidationResult result) {
                            logXtreamLoginDecision("auto_saved_account", result);
                            if (result != null && result.isAccepted()) {
                                SharedPreferences prefsValidate = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                                prefsValidate.edit()
                                    .putBoolean("is_logged_in", true)
                                    .putString("login_method", "xtream")
                                    .putString("xtream_server", (result.serverUrl != null && !result.serverUrl.isEmpty()) ? result.serverUrl : serverUrl)
                                    .putString("xtream_username", account.getUsername())
                                    .putString("m3u_url", result.m3uUrl)
                                    .apply();
                                // The password is kept out of AppPrefs and goes to SecurePrefs.
                                com.dalnero.fusion.utils.SecurePrefs.savePassword(LoginActivity.this, "xtream_password", account.getPassword());
                                
                                AccountManager accountManager = new AccountManager(LoginActivity.this);
                                accountManager.updateLastUsed(account.getId());
                                
                                // Memory caches are dropped before SplashActivity so it cannot
                                // serve data from a previous account.
                                limparCacheApenasDados();
                                irParaSplash();
                            } else {
                                Log.w(TAG, "❌ Conta " + account.getName() + " rejeitada no Xtream: " + (result != null ? result.reason : "unknown"));
                                // The failure is logged and the next account is tried; no message
                                // is shown to the user until the list is exhausted.
                                tentarLoginAutomatico(accounts, currentIndex + 1);
                            }
                        }
                    }
                );
                return;
            }
        } else if ("mac".equals(account.getLoginMethod())) {
            String macAddress = account.getMacAddress();
            if (macAddress != null && !macAddress.isEmpty()) {
                // Verificar dispositivo no painel primeiro para confirmar se ainda tem acesso válido
                verificarMacNoPainelComFallback(macAddress, accounts, currentIndex);
                return;
            }
        }
        
        // Conta inválida, tentar próxima
        Log.w(TAG, "⚠️ Conta " + account.getName() + " com dados incompletos, tentando próxima");
        tentarLoginAutomatico(accounts, currentIndex + 1);
    }
    
    /**
     * Verifica MAC no painel antes de tentar conta com fallback
     */
    private void verificarMacNoPainelComFallback(String macAddress, List<AccountManager.Account> accounts, int currentIndex) {
        AuthService authService = new AuthService(this);
        authService.getAccountsFromPanel(macAddress, new AuthService.AccountsFromPanelCallback() {
                @Override
                    public void onSuccess(List<AuthService.PanelAccount> panelAccounts) {
                        if (panelAccounts == null || panelAccounts.isEmpty()) {
                            Log.w(TAG, "❌ Nenhuma conta encontrada para o dispositivo informado; tentando próxima conta");
                            tentarLoginAutomatico(accounts, currentIndex + 1);
                            return;
                        }

                        // The local account is read again by index because this runs later, inside
                        // the callback.
                        AccountManager.Account account = accounts.get(currentIndex);
                        // Only the first panel entry sets the session's m3u_url, even when the
                        // panel returns several accounts.
                        AuthService.PanelAccount panelAccount = panelAccounts.get(0);

                        // Substituir as contas locais deste MAC pelo retorno do painel.
                        AccountManager accountManager = new AccountManager(LoginActivity.this);
                        List<AccountManager.Account> existingMacAccounts = accountManager.getAccountsByMac(macAddress);
                        // Removes every stored account for this MAC before saving the panel's
                        // list, so the panel's entries replace the local ones for this MAC instead
                        // of being added next to them.
                        for (AccountManager.Account existing : existingMacAccounts) {
                            accountManager.removeAccount(existing.getId());
                        }
                        for (AuthService.PanelAccount item : panelAccounts) {
                            AccountManager.Account saved = new AccountManager.Account();
                            // Entries without a name are stored as "Acesso MAC".
                            saved.setName((item.name != null && !item.name.isEmpty()) ? item.name : "Acesso MAC");
                            saved.setLoginMethod("mac");
                            saved.setMacAddress(macAddress);
                            saved.setM3uUrl(item.m3uUrl);
                            saved.setUsername(item.username);
                            saved.setPassword(item.password);
                            saved.setServerUrl(item.serverUrl);
                            // Panel-sourced accounts always get avatar 1.
                            saved.setAvatarId(1);
                            accountManager.saveAccount(saved);
                        }
                        // Uses the id of the local account that started this attempt, read before
                        // the replacement above.
                        accountManager.updateLastUsed(account.getId());

                        SharedPreferences prefsValidate = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                        prefsValidate.edit()
                                .putBoolean("is_logged_in", true)
                                .putString("login_method", "mac")
                                .putString("m3u_url", panelAccount.m3uUrl)
                                .apply();

                        limparCacheApenasDados();
                        irParaSplash();
                    }

                    @Override
                    public void onError(String error) {
                        Log.w(TAG, "❌ Erro ao verificar dispositivo no painel; tentando próxima conta: " + error);
                        tentarLoginAutomatico(accounts, currentIndex + 1);
                    }
                });
    }
    
    /**
     * Valida credenciais Xtream e entra
     */
    private void validarCredenciaisXtream(String serverUrl, String username, String password) {
        XtreamAuthValidator validator = new XtreamAuthValidator(this);
        validator.validateCredentials(
            serverUrl,
            username,
            password,
            true,
            new XtreamAuthValidator.ValidationCallback() {
            @Override
            public void onResult(XtreamAuthValidator.ValidationResult result) {
                logXtreamLoginDecision("manual_xtream_login", result);
                if (result != null && result.isAccepted()) {
                    SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
                    if (result.m3uUrl != null && !result.m3uUrl.isEmpty()) {
                        editor.putString("m3u_url", result.m3uUrl);
                    }
                    editor.putBoolean("is_logged_in", true)
                            .putString("login_method", "xtream")
                            .putString("xtream_server", result.serverUrl)
                            .putString("xtream_username", username)
                            .apply();
                    com.dalnero.fusion.utils.SecurePrefs.savePassword(LoginActivity.this, "xtream_password", password);
                    
                    limparCacheApenasDados();
                    irParaSplash();
                } else {
                    Log.w(TAG, "❌ Credenciais Xtream rejeitadas: " + (result != null ? result.reason : "unknown"));
                    Toast.makeText(LoginActivity.this, mapXtreamValidationResultToUserMessage(result), Toast.LENGTH_LONG).show();
                    limparDadosLogin("xtream");
                    mostrarTelaLogin();
                }
            }
        });
    }
    
    /**
     * Verifica MAC no painel e faz primeiro login automaticamente se válido
     * Remove as contas existentes deste MAC antes de salvar as do painel
     */
    private void verificarMacNoPainel(String macAddress, boolean limparTudoSeFalhar) {
        // The boolean picks the failure handling. true is the button path: the form is already
        // shown, so the MAC login keys are cleared. false is the startup path: the form is shown
        // and is_logged_in is set to false. Success is the same for both: store the panel accounts
        // and log in with the first.
        AuthService authService = new AuthService(this);
        authService.getAccountsFromPanel(macAddress, new AuthService.AccountsFromPanelCallback() {
            @Override
            public void onSuccess(List<AuthService.PanelAccount> panelAccounts) {
                if (panelAccounts == null || panelAccounts.isEmpty()) {
                    // Views and toasts are touched only inside runOnUiThread, because the callback
                    // thread is not assumed to be the main thread.
                    runOnUiThread(() -> {
                        if (!limparTudoSeFalhar) {
                            mostrarTelaLogin();
                        }
                        if (btnVerifyMac != null) {
                        // The button is re-enabled with the "RECARREGAR" label so the user can ask
                        // the panel again.
                        btnVerifyMac.setEnabled(true);
                            btnVerifyMac.setText("RECARREGAR");
                        }
                        Toast.makeText(LoginActivity.this,
                                "MAC não cadastrado. Aguarde liberação ou entre em contato.",
                                Toast.LENGTH_LONG).show();
                    });
                    if (limparTudoSeFalhar) {
                        // Runs outside the UI block; it edits only prefs and memory caches.
                        limparDadosLogin("mac");
                    }
                    return;
                }

                AccountManager accountManager = new AccountManager(LoginActivity.this);

                // Same replace-by-MAC step as the startup fallback: the stored accounts for this
                // MAC are deleted, then one account per panel entry is saved with the login method
                // "mac".
                List<AccountManager.Account> existingAccounts = accountManager.getAccountsByMac(macAddress);
                for (AccountManager.Account account : existingAccounts) {
                    accountManager.removeAccount(account.getId());
                }

                for (AuthService.PanelAccount item : panelAccounts) {
                    AccountManager.Account account = new AccountManager.Account();
                    account.setName((item.name != null && !item.name.isEmpty()) ? item.name : "Acesso MAC");
                    account.setLoginMethod("mac");
                    account.setMacAddress(macAddress);
                    account.setM3uUrl(item.m3uUrl);
                    account.setUsername(item.username);
                    account.setPassword(item.password);
                    account.setServerUrl(item.serverUrl);
                    account.setAvatarId(1);
                    accountManager.saveAccount(account);
                }

                // The first panel entry supplies the m3u_url written to the session below.
                AuthService.PanelAccount firstAccount = panelAccounts.get(0);
                runOnUiThread(() -> {
                    if (btnVerifyMac != null) {
                        btnVerifyMac.setEnabled(true);
                        btnVerifyMac.setText("Acesso liberado");
                    }
                });

                SharedPreferences prefsValidate = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                prefsValidate.edit()
                    .putBoolean("is_logged_in", true)
                    .putString("login_method", "mac")
                    .putString("m3u_url", firstAccount.m3uUrl)
                    .apply();

                limparCacheApenasDados();

                // With several panel accounts the user picks one on AccountSelectionActivity; with
                // exactly one the app goes straight to the splash screen. finish() keeps the login
                // screen out of the back stack in both cases.
                if (panelAccounts.size() > 1) {
                    Intent intent = new Intent(LoginActivity.this, AccountSelectionActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                irParaSplash();
                }
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    if (!limparTudoSeFalhar) {
                        mostrarTelaLogin();
                    }
                    if (btnVerifyMac != null) {
                        btnVerifyMac.setEnabled(true);
                        btnVerifyMac.setText("RECARREGAR");
                    }

                    // Errors and an empty panel answer show the same "not registered" toast, so
                    // the user cannot tell a network failure from an unknown MAC.
                    Toast.makeText(LoginActivity.this,
                            "MAC não cadastrado. Aguarde liberação ou entre em contato.",
                            Toast.LENGTH_LONG).show();
                });

                if (limparTudoSeFalhar) {
                    limparDadosLogin("mac");
                } else {
                    // Keeps login_method and m3u_url but drops is_logged_in, so
                    // verificarContaValida will not resume this session on the next start.
                    SharedPreferences prefsValidate = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                    prefsValidate.edit()
                            .putBoolean("is_logged_in", false)
                            .apply();
                }
            }
        });
    }
    
    /**
     * Limpa dados de login para um método específico ou todos
     */
    private void limparDadosLogin(String loginMethod) {
        // Removes only the keys owned by the given method. "all" removes the union of the three
        // sets. Any other value removes nothing but still clears the memory caches below.
        // PREF_MAC_ADDRESS is left alone in every branch, so the device MAC survives a logout.
        SharedPreferences.Editor editor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();
        
        if ("xtream".equals(loginMethod)) {
            editor.remove("login_method")
                  .remove("xtream_server")
                  .remove("xtream_username")
                  .remove("xtream_password")
                  .remove("is_logged_in");
        } else if ("dns".equals(loginMethod)) {
            editor.remove("login_method")
                  .remove("dns_url")
                  .remove("m3u_url")
                  .remove("is_logged_in");
        } else if ("mac".equals(loginMethod)) {
            editor.remove("login_method")
                  .remove("m3u_url")
                  .remove("is_logged_in");
        } else if ("all".equals(loginMethod)) {
            editor.remove("login_method")
                  .remove("xtream_server")
                  .remove("xtream_username")
                  .remove("xtream_password")
                  .remove("dns_url")
                  .remove("m3u_url")
                  .remove("is_logged_in");
        }
        
        // apply() writes asynchronously; the in-memory SharedPreferences already reflect the
        // removals for later reads in this process.
        editor.apply();
        
        // Limpar senha de forma segura
        if ("xtream".equals(loginMethod) || "all".equals(loginMethod)) {
            // The password also lives in SecurePrefs, so the xtream and all branches clear it
            // there as well as in AppPrefs.
            com.dalnero.fusion.utils.SecurePrefs.removePassword(LoginActivity.this, "xtream_password");
        }
        
        // Limpar cache de memória apenas
        limparCacheApenasDados();
    }
    
    /**
     * Limpa cache de memória sem deletar arquivos
     */
    private void limparCacheApenasDados() {
        // Clears both in-memory caches together and leaves files on disk. Any exception is logged
        // and swallowed so a cache problem never blocks a login or navigation step.
        try {
            // Limpar cache de memória do XtreamDataManager
            XtreamDataManager.getInstance(this).clearMemoryCache();
            // Limpar cache do DataCacheManager
            DataCacheManager.getInstance(this).clearAll();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao limpar cache", e);
        }
    }
    
    /**
     * Vai para Splash Activity
     */
    private void irParaSplash() {
        // finish() after startActivity keeps the login screen out of the back stack, so Back on
        // the splash screen does not return here.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Mostra a tela de login
     */
    private void mostrarTelaLogin() {
        try {
            // The layout must be inflated first: the theme, initViews and every setup call find
            // their views in it.
            setContentView(R.layout.activity_login_full);
            
            // Aplicar tema/background da aplicação na tela de login
            setupThemeForLoginScreens();
        
            // Inicializar views
        initViews();
            // Runs after initViews because it relies on the MAC views having been looked up.
            ensureMacPanelVisible();
        
            // Configurar listeners
        setupUserLogin();
        setupMacLogin();
            setupAutoTrial();
            setupPasswordToggle();
            // Focus is requested last, once listeners and visibility are in place.
            requestInitialDpadFocus();
            
            // IMPORTANTE: Carregar MAC após a view ser inflada e estar pronta
            // Usar post para garantir que o layout foi inflado
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                loadDeviceInfoAsync();
            }, 100);
        } catch (Exception e) {
            Log.e(TAG, "❌ ERRO ao mostrar tela de login: " + e.getMessage(), e);
            // Rethrown so the caller's catch block picks the next fallback, such as the toast and
            // finish() in onCreate.
            throw new RuntimeException("Erro ao inicializar tela de login", e);
        }
    }
    
    /**
     * Configura o tema da aplicação em todas as telas de login
     */
    private void setupThemeForLoginScreens() {
        // Theme failures are swallowed so a missing theme never stops the form from showing.
        try {
            // Garantir que o tema foi carregado
            TMDBService.forceRefreshAppConfig(getApplicationContext());
            
            // Configurar listener para atualizações do tema
            AppThemeManager themeManager = AppThemeManager.getInstance(this);
            // The listener re-applies the theme on the UI thread whenever AppThemeManager reports
            // a new theme name or image URL.
            themeManager.setThemeUpdateListener((themeName, themeImageUrl) -> {
                runOnUiThread(() -> {
                    applyThemeToLoginViews();
                });
            });
            
            // Aplicar tema imediatamente na tela atual
            applyThemeToLoginViews();
            
        } catch (Exception e) {
            // Silencioso - tema não disponível
        }
    }
    
    /**
     * Aplica o tema em todas as views de login
     */
    private void applyThemeToLoginViews() {
        try {
            AppThemeManager themeManager = AppThemeManager.getInstance(this);
            
            // Aplicar background
            android.widget.ImageView rootBackgroundView = findViewById(R.id.iv_login_background);
            if (rootBackgroundView != null) {
                // Background source order: a cached file that exists on disk, then the remote URL
                // with the bundled image as placeholder and error, then the bundled image alone.
                File cachedBg = themeManager.getBestCachedBackgroundFile();
                String url = themeManager.getBackgroundUrl();
                boolean loadedBg = false;
                
                if (cachedBg != null && cachedBg.exists()) {
                    // The signature is keyed on glideCacheKey so that when the key changes Glide
                    // decodes the image again instead of reusing its previous cached result.
                    // override caps the decode size at 3840x2160.
                    com.bumptech.glide.Glide.with(this)
                            .load(cachedBg)
                            .signature(new com.bumptech.glide.signature.ObjectKey(themeManager.glideCacheKey()))
                            .override(3840, 2160)
                            .dontAnimate()
                            .into(rootBackgroundView);
                    loadedBg = true;
                } else if (url != null && !url.isEmpty()) {
                    com.bumptech.glide.Glide.with(this)
                            .load(url)
                            .signature(new com.bumptech.glide.signature.ObjectKey(themeManager.glideCacheKey()))
                            .override(3840, 2160)
                            .dontAnimate()
                            .placeholder(R.drawable.fundoimp)
                            .error(R.drawable.fundoimp)
                            .into(rootBackgroundView);
                    loadedBg = true;
                }
                // Reached only when there is neither a usable cached file nor a URL; the bundled
                // background is set directly without Glide.
                if (!loadedBg) {
                    rootBackgroundView.setImageResource(R.drawable.fundoimp);
                }
            }
            
            // Aplicar logo
            android.widget.ImageView ivLogo = findViewById(R.id.iv_login_logo);
            if (ivLogo != null) {
                // The logo follows the same cached file, then URL, then bundled order, decoded at
                // no more than 512x512.
                File cachedLogo = themeManager.getBestCachedLogoFile();
                String logoUrl = themeManager.getLogoUrl();
                
                if (cachedLogo != null && cachedLogo.exists()) {
                    com.bumptech.glide.Glide.with(this)
                            .load(cachedLogo)
                            .signature(new com.bumptech.glide.signature.ObjectKey(themeManager.glideCacheKey()))
                            .override(512, 512)
                            .dontAnimate()
                            .placeholder(R.drawable.logo)
                            .error(R.drawable.logo)
                            .into(ivLogo);
                    
                } else if (logoUrl != null && !logoUrl.isEmpty()) {
                    com.bumptech.glide.Glide.with(this)
                            .load(logoUrl)
                            .signature(new com.bumptech.glide.signature.ObjectKey(themeManager.glideCacheKey()))
                            .override(512, 512)
                            .dontAnimate()
                            .placeholder(R.drawable.logo)
                            .error(R.drawable.logo)
                            .into(ivLogo);
                } else {
                    // No signature here, since the bundled resource is not tied to a theme
                    // version.
                    com.bumptech.glide.Glide.with(this)
                            .load(R.drawable.logo)
                            .override(512, 512)
                            .dontAnimate()
                            .into(ivLogo);
                }
            }
            
        } catch (Exception e) {
            // Silencioso
        }
    }
    
    /**
     * Configura o toggle de visualização de senha
     */
    private void setupPasswordToggle() {
        if (ivTogglePassword != null && etPassword != null) {
            // Each tap flips isPasswordVisible and switches the input type, icon and tint
            // together. 0xFFE53935 and 0xFFAAAAAA are opaque ARGB colours.
            ivTogglePassword.setOnClickListener(v -> {
                isPasswordVisible = !isPasswordVisible;
                if (isPasswordVisible) {
                    // Mostrar senha
                    etPassword.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivTogglePassword.setImageResource(R.drawable.ic_visibility_off);
                    ivTogglePassword.setColorFilter(0xFFE53935); // Vermelho
                } else {
                    // Ocultar senha
                    etPassword.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivTogglePassword.setImageResource(R.drawable.ic_visibility);
                    ivTogglePassword.setColorFilter(0xFFAAAAAA); // Cinza
                }
                // Manter cursor no final
                etPassword.setSelection(etPassword.getText() != null ? etPassword.getText().length() : 0);
            });
        }
    }
    
    /**
     * Looks up every form view. Missing views are logged but left null, because each caller checks
     * for null. It also forces the MAC views visible and seeds the MAC label.
     */
    private void initViews() {
        // Usuário/Senha
        cardUserLogin = findViewById(R.id.card_user_login);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        textLoginError = findViewById(R.id.text_login_error);
        
        // MAC
        textMacAddress = findViewById(R.id.text_mac_address);
        btnVerifyMac = findViewById(R.id.btn_verify_mac);
        btnAutoTrial = findViewById(R.id.btn_auto_trial);
        ivTogglePassword = findViewById(R.id.iv_toggle_password);
        
        // Verificar se as views foram encontradas
        if (etUsername == null || etPassword == null || btnLogin == null) {
            Log.e(TAG, "❌ ERRO: Views de login usuário/senha não encontradas!");
        }
        
        // Visibility and alpha are forced to fully shown, so the MAC and trial buttons show
        // regardless of the layout's initial values.
        if (btnVerifyMac != null) {
            btnVerifyMac.setVisibility(View.VISIBLE);
            btnVerifyMac.setAlpha(1f);
        }
        if (btnAutoTrial != null) {
            btnAutoTrial.setVisibility(View.VISIBLE);
            btnAutoTrial.setAlpha(1f);
        }

        if (textMacAddress != null && btnVerifyMac != null) {
            textMacAddress.setVisibility(View.VISIBLE);
            textMacAddress.setAlpha(1f);

            SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            String savedMac = prefs.getString(AppConfig.PREF_MAC_ADDRESS, null);
            // The all-zero string is what loadDeviceInfoAsync writes when no MAC is found, so it
            // counts as not loaded and the label shows "Carregando..." instead.
            if (savedMac != null && !savedMac.isEmpty() && !savedMac.equals("00:00:00:00:00:00")) {
                textMacAddress.setText(savedMac);
            } else {
                // setupAutoTrial checks for this exact text to detect that no MAC has been loaded
                // yet.
                textMacAddress.setText("Carregando...");
                textMacAddress.setVisibility(View.VISIBLE);
            }
        }
    }

    private void ensureMacPanelVisible() {
        // Forces the MAC action bar visible and on top of its siblings. The post below requests
        // another layout on the next main-thread pass.
        View macActionsBar = findViewById(R.id.login_mac_actions_bar);
        if (macActionsBar != null) {
            macActionsBar.setVisibility(View.VISIBLE);
            macActionsBar.setAlpha(1f);
            macActionsBar.bringToFront();
        }

        // Without the MAC label and both buttons there is nothing to show, so the method returns
        // after logging.
        if (btnVerifyMac == null || btnAutoTrial == null || textMacAddress == null) {
            Log.e(TAG, "Layout de login incompleto: MAC/botões ausentes. Reinstale o APK após assembleDebug.");
            return;
        }

        View content = findViewById(android.R.id.content);
        if (content != null) {
            // Posting to the content root delays the relayout until after the current pass, after
            // bringToFront has changed the child order.
            content.post(() -> {
                if (macActionsBar != null) {
                    macActionsBar.requestLayout();
                }
            });
        }
    }

    /**
     * A view takes D-pad focus only if it exists, is attached to a window, is actually shown, is
     * focusable and is enabled. All five must hold.
     */
    private boolean isViewReadyForFocus(View target) {
        return target != null
                && target.isAttachedToWindow()
                && target.isShown()
                && target.isFocusable()
                && target.isEnabled();
    }

    private boolean requestFocusIfReady(View target) {
        if (!isViewReadyForFocus(target)) {
            return false;
        }
        return target.requestFocus();
    }

    /**
     * Runs only in control mode. It picks the first ready view in the order username, password,
     * login button, MAC button, trial button, and requests focus on a later main-thread pass. The
     * last candidate is kept even if it is not ready, so the posted check can still skip it.
     */
    private void requestInitialDpadFocus() {
        if (!TouchFocusUtils.isControlMode(this)) {
            logDebug(TAG, "FOCUS_SKIPPED screen=Login reason=not_control_mode");
            return;
        }

        logDebug(TAG, "FOCUS_REQUEST screen=Login target=auto ready=pending");
        // The decor view may be missing if there is no window yet; null is passed through in that
        // case.
        TouchFocusUtils.prepareForControlMode(getWindow() != null ? getWindow().getDecorView() : null);
        View target = etUsername;
        if (!isViewReadyForFocus(target)) {
            target = etPassword;
        }
        if (!isViewReadyForFocus(target)) {
            target = btnLogin;
        }
        if (!isViewReadyForFocus(target)) {
            target = btnVerifyMac;
        }
        if (!isViewReadyForFocus(target)) {
            target = btnAutoTrial;
        }
        if (target == null) {
            return;
        }
        View finalTarget = target;
        // Posting lets the layout finish first, since a view that was just inflated may not yet be
        // attached or shown when this method runs.
        finalTarget.post(() -> {
            if (!isViewReadyForFocus(finalTarget)) {
                logDebug(TAG, "FOCUS_SKIPPED screen=Login reason=view_not_ready_in_post");
                return;
            }
            boolean focused = requestFocusIfReady(finalTarget);
            logDebug(TAG, "FOCUS_APPLIED screen=Login target=" + TouchFocusUtils.describeView(finalTarget) + " result=" + focused);
        });
    }
    
    /**
     * The click handler trims both fields and rejects blanks or no network with an inline error,
     * before clearing old errors and starting the server-side login.
     */
    private void setupUserLogin() {
        if (btnLogin == null) {
            Log.e(TAG, "❌ btnLogin é null, não é possível configurar listener");
            return;
        }
        
        // Usar btnLogin diretamente - clique padrão funciona normalmente
        btnLogin.setOnClickListener(v -> {
            // Verificar se as views de login usuário estão disponíveis
            if (etUsername == null || etPassword == null) {
                showError("Erro ao acessar campos de login");
                return;
            }
            
            // Trimmed values are what get sent, so spaces around the username or password are
            // never submitted.
            String username = etUsername.getText() != null ? etUsername.getText().toString().trim() : "";
            String password = etPassword.getText() != null ? etPassword.getText().toString().trim() : "";
            
            if (username.isEmpty() || password.isEmpty()) {
                showError("Preencha usuário e senha");
                return;
            }
            if (!com.dalnero.fusion.utils.NetworkUtils.isConnected(this)) {
                showError("Sem conexão com a internet. Verifique sua rede.");
                return;
            }
            
            clearError();
            clearInputErrors();
            loginWithUserPassword(username, password);
        });
    }
    
    /**
     * Errors go to the inline text view when it exists and fall back to a toast, so a message is
     * shown either way.
     */
    private void showError(String message) {
        if (textLoginError != null) {
            textLoginError.setText(message);
            textLoginError.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Hides the label with GONE so it takes no space, and empties its text.
     */
    private void clearError() {
        if (textLoginError != null) {
            textLoginError.setVisibility(View.GONE);
            textLoginError.setText("");
        }
    }
    
    /**
     * Restaura o fundo padrão dos campos de input
     */
    private void clearInputErrors() {
        if (etUsername != null) {
            etUsername.setBackgroundResource(R.drawable.input_netflix_style);
        }
        if (etPassword != null) {
            // Container de senha (está dentro do LinearLayout)
            View passwordContainer = (View) etPassword.getParent();
            if (passwordContainer != null) {
                passwordContainer.setBackgroundResource(R.drawable.input_netflix_style);
            }
        }
    }
    
    /**
     * Define o fundo dos campos de input após falha de login
     */
    private void showInputErrors() {
        if (etUsername != null) {
            etUsername.setBackgroundResource(R.drawable.input_netflix_style);
        }
        if (etPassword != null) {
            // Container de senha (está dentro do LinearLayout)
            View passwordContainer = (View) etPassword.getParent();
            if (passwordContainer != null) {
                passwordContainer.setBackgroundResource(R.drawable.input_netflix_style);
            }
        }
    }
    
    /**
     * The handler makes sure there is a well-formed MAC, checks the network, locks the button, and
     * starts the panel lookup with the clear-on-failure behaviour.
     */
    private void setupMacLogin() {
        if (btnVerifyMac == null || textMacAddress == null) {
            return;
        }
        
        btnVerifyMac.setOnClickListener(v -> {
            String macAddress = resolveCurrentMacForLogin();
            if (!isCanonicalMac(macAddress)) {
                // elapsedRealtime is monotonic, so the throttle is not affected by wall-clock
                // changes. Example: a warning at 10000 ms and another click at 11000 ms gives
                // 1000, which is not above 1800, so no toast; the device info is still reloaded.
                long now = SystemClock.elapsedRealtime();
                if (now - lastMacWarningAtMs > 1800L) {
                    lastMacWarningAtMs = now;
                    Toast.makeText(this, "Aguarde carregar o MAC do dispositivo", Toast.LENGTH_SHORT).show();
                }
                loadDeviceInfoAsync();
                return;
            }
            
            if (!com.dalnero.fusion.utils.NetworkUtils.isConnected(this)) {
                Toast.makeText(this, "Sem conexão com a internet. Verifique sua rede.", Toast.LENGTH_LONG).show();
                return;
            }
            
            // Disabled until a panel callback re-enables it, so repeated taps cannot start
            // parallel lookups.
            btnVerifyMac.setEnabled(false);
            btnVerifyMac.setText("Verificando...");
            
            // Verificar MAC no painel (só faz login se existir)
            verificarMacNoPainel(macAddress, true);
        });
    }

    /**
     * Accepts six to eight two-digit hex groups separated by colons, in either letter case.
     * "AA:BB:CC:DD:EE:FF" passes as five repeated groups plus a final one; "AABBCCDDEEFF" and
     * "Carregando..." do not.
     */
    private boolean isCanonicalMac(String mac) {
        return mac != null && mac.matches("^([0-9A-Fa-f]{2}:){5,7}([0-9A-Fa-f]{2})$");
    }

    /**
     * Tries, in order, the label text, the saved PREF_MAC_ADDRESS, and a value built from the
     * device id. The first well-formed one wins and is copied to the label; a device-derived value
     * is also saved. If none works, the original label text is returned and the caller's format
     * check turns it away.
     */
    private String resolveCurrentMacForLogin() {
        String current = textMacAddress != null && textMacAddress.getText() != null
                ? textMacAddress.getText().toString().trim()
                : "";
        if (isCanonicalMac(current)) {
            return current;
        }

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String savedMac = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
        if (isCanonicalMac(savedMac)) {
            if (textMacAddress != null) {
                textMacAddress.setText(savedMac);
            }
            return savedMac;
        }

        try {
            String rawDevice = DeviceUtils.getDeviceId(this);
            String macFromDevice = DeviceUtils.formatAsMac(rawDevice);
            if (!isCanonicalMac(macFromDevice)) {
                // Fallback when the device id does not format as a MAC: its int hashCode as 16
                // zero-padded hex digits. For example 0x1234abcd becomes "000000001234abcd", and a
                // negative hash such as -1 becomes "00000000ffffffff".
                int hash = rawDevice != null ? rawDevice.hashCode() : 0;
                macFromDevice = DeviceUtils.formatAsMac(String.format("%016x", hash));
            }
            if (isCanonicalMac(macFromDevice)) {
                prefs.edit().putString(AppConfig.PREF_MAC_ADDRESS, macFromDevice).apply();
                if (textMacAddress != null) {
                    textMacAddress.setText(macFromDevice);
                }
                return macFromDevice;
            }
        } catch (Exception ignored) {
        }

        return current;
    }
    
    /**
     * Unlike MAC verification, the trial sends the raw label text with no format check; only an
     * empty label or the "Carregando..." text is turned away.
     */
    private void setupAutoTrial() {
        if (btnAutoTrial == null || textMacAddress == null) {
            return;
        }
        
        btnAutoTrial.setOnClickListener(v -> {
            String macAddress = textMacAddress.getText() != null
                    ? textMacAddress.getText().toString()
                    : "";
            
            if (macAddress.isEmpty() || "Carregando...".equalsIgnoreCase(macAddress)) {
                Toast.makeText(this, "Aguarde carregar o MAC do dispositivo", Toast.LENGTH_SHORT).show();
                return;
            }
            
            if (!com.dalnero.fusion.utils.NetworkUtils.isConnected(this)) {
                Toast.makeText(this, "Sem conexão com a internet. Verifique sua rede.", Toast.LENGTH_LONG).show();
                return;
            }
            
            // Both MAC-related buttons are locked while the trial request is pending. Only the
            // error branch, or the trial entry's own failure paths, unlock them.
            btnAutoTrial.setEnabled(false);
            btnAutoTrial.setText("Gerando...");
            if (btnVerifyMac != null) {
                btnVerifyMac.setEnabled(false);
            }

            AuthService authService = new AuthService(this);
            authService.requestAutoTrial(macAddress, new AuthService.AutoTrialCallback() {
                @Override
                public void onSuccess(String message) {
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                        // A fresh trial and an already-used trial both continue into the same
                        // account lookup and login, since either way the panel should hold an
                        // account for this MAC.
                        entrarDiretoComContaDeTeste(macAddress);
                    });
                }

                @Override
                public void onAlreadyUsed(String message) {
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                        entrarDiretoComContaDeTeste(macAddress);
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                        btnAutoTrial.setEnabled(true);
                        btnAutoTrial.setText("TESTE AUTOMATICO");
                        if (btnVerifyMac != null) {
                            btnVerifyMac.setEnabled(true);
                            btnVerifyMac.setText("RECARREGAR");
                        }
                    });
                }
            });
        });
    }

    @Override
    protected void onResume() {
        // Focus is placed again on every resume, for example when returning from another screen
        // while in control mode.
        super.onResume();
        requestInitialDpadFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && isDpadNavigationKey(event.getKeyCode())) {
            boolean wasControlMode = TouchFocusUtils.isControlMode(this);
            prepareInputModeForKeyEvent(event);
            if (!wasControlMode && TouchFocusUtils.isControlMode(this)) {
                logDebug(TAG, "FOCUS_REQUEST screen=Login target=forced_control ready=enabled");
            }
            if (TouchFocusUtils.isControlMode(this) && !isViewReadyForFocus(getCurrentFocus())) {
                logDebug(TAG, "KEY_UNHANDLED screen=Login key=" + event.getKeyCode() + " reason=no_focus");
                requestInitialDpadFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Entra diretamente na conta de teste sem tela de seleção
     */
    private void entrarDiretoComContaDeTeste(String macAddress) {
        try {
            if (btnAutoTrial != null) {
                btnAutoTrial.setEnabled(false);
                btnAutoTrial.setText("Entrando...");
            }
            if (btnVerifyMac != null) {
                btnVerifyMac.setEnabled(false);
                btnVerifyMac.setText("Aguarde...");
            }
            
            AuthService authService = new AuthService(this);
            authService.getAccountsFromPanel(macAddress, new AuthService.AccountsFromPanelCallback() {
                @Override
                public void onSuccess(List<AuthService.PanelAccount> accounts) {
                    if (accounts == null || accounts.isEmpty()) {
                        runOnUiThread(() -> {
                            Toast.makeText(LoginActivity.this, "Nenhuma conta encontrada no painel.", Toast.LENGTH_LONG).show();
                            resetAutoTrialButtons();
                        });
                        return;
                    }
                    
                    // Selecionar conta com "TESTE" no nome, ou primeira disponível
                    AuthService.PanelAccount selectedAccount = null;
                    // First choice is an account whose upper-cased name contains "TESTE" and has a
                    // non-empty m3u URL. Locale.ROOT keeps the upper-casing independent of the
                    // device language.
                    for (AuthService.PanelAccount acc : accounts) {
                        if (acc != null && acc.name != null &&
                            acc.name.toUpperCase(java.util.Locale.ROOT).contains("TESTE") &&
                            acc.m3uUrl != null && !acc.m3uUrl.isEmpty()) {
                            selectedAccount = acc;
                            break;
                        }
                    }

                    // Second choice is any account with an m3u URL; the last resort is index 0
                    // even without one.
                    if (selectedAccount == null) {
                        for (AuthService.PanelAccount acc : accounts) {
                            if (acc != null && acc.m3uUrl != null && !acc.m3uUrl.isEmpty()) {
                                selectedAccount = acc;
                                break;
                            }
                        }
                    }

                    if (selectedAccount == null) {
                        selectedAccount = accounts.get(0);
                        Log.w(TAG, "⚠️ Usando primeira conta como último recurso");
                    }
                    
                    // Salvar conta no AccountManager
                    try {
                        AccountManager accountManager = new AccountManager(LoginActivity.this);
                        List<AccountManager.Account> existingAccounts = accountManager.getAccountsByMac(macAddress);
                        for (AccountManager.Account existing : existingAccounts) {
                            accountManager.removeAccount(existing.getId());
                        }

                        for (AuthService.PanelAccount item : accounts) {
                            AccountManager.Account account = new AccountManager.Account();
                            account.setName((item.name != null && !item.name.isEmpty()) ? item.name : "Acesso MAC");
                            // Unlike the MAC verification flow, these panel accounts are stored
                            // with login method "xtream", and their server URL is derived from the
                            // m3u URL when missing.
                            account.setLoginMethod("xtream");
                            account.setMacAddress(macAddress);
                            account.setM3uUrl(item.m3uUrl);
                            account.setUsername(item.username);
                            account.setPassword(item.password);
                            account.setServerUrl(deriveServerUrl(item.serverUrl, item.m3uUrl));
                            account.setAvatarId(1);
                            accountManager.saveAccount(account);
                        }
                    } catch (Exception e) {
                        // Silencioso
                    }

                    String xtreamServer = deriveServerUrl(selectedAccount.serverUrl, selectedAccount.m3uUrl);
                    final String finalXtreamServer = xtreamServer;
                    final String finalXtreamUsername = selectedAccount.username != null ? selectedAccount.username : "";
                    final String finalXtreamPassword = selectedAccount.password != null ? selectedAccount.password : "";

                    // All three credentials must be non-empty after derivation, otherwise no
                    // validation request is sent.
                    if (finalXtreamServer.isEmpty() || finalXtreamUsername.isEmpty() || finalXtreamPassword.isEmpty()) {
                        runOnUiThread(() -> {
                            Toast.makeText(LoginActivity.this, "Credenciais incompletas no teste automático.", Toast.LENGTH_LONG).show();
                            resetAutoTrialButtons();
                        });
                        return;
                    }

                    new XtreamAuthValidator(LoginActivity.this).validateCredentials(
                        finalXtreamServer,
                        finalXtreamUsername,
                        finalXtreamPassword,
                        true,
                        new XtreamAuthValidator.ValidationCallback() {
                            @Override
                            public void onResult(XtreamAuthValidator.ValidationResult validationResult) {
                                logXtreamLoginDecision("auto_trial_xtream", validationResult);
                                if (validationResult != null && validationResult.isAccepted()) {
                                    // Salvar dados de login Xtream
                                    SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                                    // The previous and new account keys are compared to decide
                                    // whether SplashActivity must reload.
                                    String prevAccountKey = AccountScope.getLastAccountKey(LoginActivity.this);
                                    String nextAccountKey = buildAccountKeyForReload(
                                            validationResult != null ? validationResult.serverUrl : finalXtreamServer,
                                            finalXtreamUsername,
                                            finalXtreamPassword,
                                            "xtream",
                                            prefs.getString("mac_address", ""),
                                            prefs.getString("dns_url", "")
                                    );
                                    // Counts as a change only when both keys are non-empty and
                                    // differ, so a first login with no stored previous key never
                                    // forces a reload.
                                    boolean accountChanged = !prevAccountKey.isEmpty()
                                            && !nextAccountKey.isEmpty()
                                            && !prevAccountKey.equals(nextAccountKey);
                                    prefs.edit()
                                        .putBoolean("is_logged_in", true)
                                        .putString("login_method", "xtream")
                                        .putString("xtream_server", validationResult.serverUrl)
                                        .putString("xtream_username", finalXtreamUsername)
                                        .putString("m3u_url", validationResult.m3uUrl != null ? validationResult.m3uUrl : "")
                                        .apply();
                                    com.dalnero.fusion.utils.SecurePrefs.savePassword(LoginActivity.this, "xtream_password", finalXtreamPassword);
                                    
                                    // Limpar cache apenas dados, não arquivo
                                    limparCacheApenasDados();
                                    
                                    final boolean accountChangedFinal = accountChanged;
                                    runOnUiThread(() -> {
                                        Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
                                        // "force_reload_after_account_switch" tells SplashActivity
                                        // whether the account differs from the last one.
                                        intent.putExtra("force_reload_after_account_switch", accountChangedFinal);
                                        if (accountChangedFinal) {
                                            logInfo(TAG, "SWITCH_FLAG_SET reason=login_account_changed");
                                        } else {
                                            logInfo(TAG, "SWITCH_FLAG_CLEAR reason=login_same_account");
                                        }
                                        startActivity(intent);
                                        finish();
                                    });
                                } else {
                                    runOnUiThread(() -> {
                                        Toast.makeText(LoginActivity.this, mapXtreamValidationResultToUserMessage(validationResult), Toast.LENGTH_LONG).show();
                                        resetAutoTrialButtons();
                                    });
                                }
                            }
                        }
                    );
                }
                
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                        resetAutoTrialButtons();
                    });
                }
                });
        } catch (Exception e) {
            resetAutoTrialButtons();
        }
    }

    private String deriveServerUrl(String serverUrl, String m3uUrl) {
        String base = serverUrl != null ? serverUrl.trim() : "";
        if (!base.isEmpty()) {
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            return base;
        }

        String m3u = m3uUrl != null ? m3uUrl.trim() : "";
        if (m3u.isEmpty()) {
            return "";
        }

        int qIndex = m3u.indexOf('?');
        if (qIndex >= 0) {
            m3u = m3u.substring(0, qIndex);
        }

        int getPhpIndex = m3u.indexOf("/get.php");
        if (getPhpIndex > 0) {
            m3u = m3u.substring(0, getPhpIndex);
        }

        if (m3u.endsWith("/")) {
            m3u = m3u.substring(0, m3u.length() - 1);
        }

        return m3u;
    }

    private String mapXtreamValidationResultToUserMessage(XtreamAuthValidator.ValidationResult result) {
        return XtreamAuthValidator.getUserFacingMessage(result);
    }

    /**
     * Builds one log line with the flow name plus the result's status, source and reason. A null
     * result or status is logged as UNKNOWN or unknown instead of failing.
     */
    private void logXtreamLoginDecision(String flow, XtreamAuthValidator.ValidationResult result) {
        String status = result != null && result.status != null ? result.status.name() : "UNKNOWN";
        String source = result != null ? result.source : "unknown";
        String reason = result != null ? result.reason : "unknown";
        com.dalnero.fusion.utils.MigrationFlags.log("XTREAM_AUTH_LOGIN_DECISION flow=" + flow + " status=" + status + " source=" + source + " reason=" + reason);
    }

    /**
     * Keeps the failure the user should hear about. The higher priority wins, and on a tie the
     * newer candidate replaces the current one. Example: current INVALID_CREDENTIALS (1) and
     * candidate INCONCLUSIVE (2) keeps the candidate; current TEMPORARY_FAILURE (3) and candidate
     * INVALID_CREDENTIALS (1) keeps the current one.
     */
    private XtreamAuthValidator.ValidationResult pickMoreRelevantXtreamFailure(
            XtreamAuthValidator.ValidationResult currentBest,
            XtreamAuthValidator.ValidationResult candidate) {
        if (candidate == null) {
            return currentBest;
        }
        if (currentBest == null) {
            return candidate;
        }

        int currentRank = getXtreamFailurePriority(currentBest);
        int candidateRank = getXtreamFailurePriority(candidate);
        return candidateRank >= currentRank ? candidate : currentBest;
    }

    /**
     * Ranks a temporary failure highest, then inconclusive, then invalid credentials. Null
     * results, a null status and any other status all rank 0.
     */
    private int getXtreamFailurePriority(XtreamAuthValidator.ValidationResult result) {
        if (result == null || result.status == null) {
            return 0;
        }
        switch (result.status) {
            case TEMPORARY_FAILURE:
                return 3;
            case INCONCLUSIVE:
                return 2;
            case INVALID_CREDENTIALS:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Used when a candidate list ends with no failure to report, for example an empty list, so the
     * caller still receives a non-null result.
     */
    private XtreamAuthValidator.ValidationResult buildDefaultXtreamInconclusiveResult(String reason) {
        XtreamAuthValidator.ValidationResult result = new XtreamAuthValidator.ValidationResult();
        result.status = XtreamAuthValidator.AuthStatus.INCONCLUSIVE;
        result.reason = reason;
        result.source = "dns_candidate_loop";
        result.success = false;
        return result;
    }

    /**
     * Builds a fingerprint of the login identity: six trimmed fields, with null becoming "",
     * joined by "|" and hashed. Example: ("s","u","p","xtream",null,"") hashes "s|u|p|xtream||".
     * Any field change gives a different key.
     */
    private String buildAccountKeyForReload(
            String serverUrl,
            String username,
            String password,
            String loginMethod,
            String macAddress,
            String dnsUrl
    ) {
        String raw = normalizeForKey(serverUrl) + "|"
                + normalizeForKey(username) + "|"
                + normalizeForKey(password) + "|"
                + normalizeForKey(loginMethod) + "|"
                + normalizeForKey(macAddress) + "|"
                + normalizeForKey(dnsUrl);
        // Hashing means the stored comparison key never holds the password in clear text.
        return sha256(raw);
    }

    private String normalizeForKey(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Gives 64 lowercase hex characters, two per byte of the 32-byte SHA-256 digest; Locale.US
     * keeps the digits ASCII. If the digest is unavailable it falls back to the hex form of
     * String.hashCode, which is shorter and not comparable with the SHA-256 form.
     */
    private String sha256(String value) {
        try {
            String input = value != null ? value : "";
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception ignored) {
            String input = value != null ? value : "";
            return Integer.toHexString(input.hashCode());
        }
    }
    
    /**
     * Reseta botões de teste automático
     */
    private void resetAutoTrialButtons() {
        // Restores both buttons to their idle labels; used by every failure path of the trial
        // entry.
        if (btnAutoTrial != null) {
            btnAutoTrial.setEnabled(true);
            btnAutoTrial.setText("TESTE AUTOMATICO");
        }
        if (btnVerifyMac != null) {
            btnVerifyMac.setEnabled(true);
            btnVerifyMac.setText("RECARREGAR");
        }
    }
    
    /**
     * Carrega informações do dispositivo de forma assíncrona (operação pesada)
     */
    private void loadDeviceInfoAsync() {
        // Executar operação pesada em background thread
        new Thread(() -> {
            try {
                // Obter MAC Address real usando DeviceUtils (operação pesada)
                String macAddress = DeviceUtils.getFormattedMacAddress(LoginActivity.this);
                
                if (macAddress == null || macAddress.isEmpty()) {
                    Log.w(TAG, "⚠️ Não foi possível gerar MAC Address válido");
                    // The all-zero placeholder keeps later steps from handling a null or empty
                    // MAC.
                    macAddress = "00:00:00:00:00:00";
                }
                
                // Gerar Device ID (Base64 do MAC) - operação pesada
                String deviceId = Base64.encodeToString(macAddress.getBytes(), Base64.NO_WRAP);
                
                // Salvar no SharedPreferences (assíncrono)
                getSharedPreferences("AppPrefs", MODE_PRIVATE)
                        .edit()
                        .putString(AppConfig.PREF_DEVICE_ID, deviceId)
                        .putString(AppConfig.PREF_MAC_ADDRESS, macAddress)
                        .apply();
                
                // Atualizar UI na main thread
                final String finalMacAddress = macAddress;
                runOnUiThread(() -> {
                    // Starts the label update at retry 0, which may wait for the view to appear.
                    updateMacAddressView(finalMacAddress, 0);
                });
                
            } catch (Exception e) {
                Log.e(TAG, "❌ ERRO em loadDeviceInfoAsync(): " + e.getMessage(), e);
            }
        }).start();
    }
    
    /**
     * Atualiza o TextView com MAC address, com retry automático se necessário
     */
    private void updateMacAddressView(String macAddress, int retryCount) {
        // Needs the view to exist and to have a parent, meaning it is in a view tree; otherwise it
        // looks the view up again and, while still missing, retries with doubling delays.
        if (textMacAddress != null && textMacAddress.getParent() != null) {
            textMacAddress.setText(macAddress);
            textMacAddress.setVisibility(View.VISIBLE);
            textMacAddress.invalidate();
        } else {
            // View não encontrada ou não attachada
            if (retryCount == 0) {
                // Only the first attempt looks the view up right away; later attempts look it up
                // inside the delayed task.
                textMacAddress = findViewById(R.id.text_mac_address);
            }
            
            if (textMacAddress != null && textMacAddress.getParent() != null) {
                textMacAddress.setText(macAddress);
                textMacAddress.setVisibility(View.VISIBLE);
                textMacAddress.invalidate();
            } else {
                // Retry com exponential backoff (máximo 5 tentativas)
                if (retryCount < 5) {
                    // The five delays add up to 3100 ms in total before the method gives up.
                    int delay = (int) Math.pow(2, retryCount) * 100; // 100ms, 200ms, 400ms, 800ms, 1600ms
                    Log.w(TAG, "⚠️ textMacAddress é null ou não attachado, tentando novamente após " + delay + "ms (tentativa " + (retryCount + 1) + "/5)...");
                    // Retries are posted on the decor view, so they run on the main thread.
                    getWindow().getDecorView().postDelayed(() -> {
                        // Tentar encontrar a view novamente
                        textMacAddress = findViewById(R.id.text_mac_address);
                        updateMacAddressView(macAddress, retryCount + 1);
                    }, delay);
                } else {
                    // Após 5 tentativas, não podemos atualizar - mas não crashar
                    // Se o layout for SIMPLE, o campo não existe - isso é normal
                    Log.w(TAG, "⚠️ textMacAddress não encontrado após 5 tentativas - pode ser layout SIMPLE (sem campo MAC)");
                }
            }
        }
    }
    
    private void loadDeviceInfo() {
        // Delega para loadDeviceInfoAsync
        loadDeviceInfoAsync();
    }
    
    // ===================== LOGIN USUÁRIO/SENHA (FALLBACK VIA DNS LIST) =====================

    private void loginWithUserPassword(String username, String password) {
        // Entry point for form login. First the panel is asked to resolve the account from the
        // credentials. If that fails or gives nothing usable, every DNS in the list is tried.
        if (btnLogin == null) {
            Log.e(TAG, "❌ btnLogin é null, não é possível atualizar UI");
            return;
        }

        // The button stays disabled until a final failure calls resetLoginButton or a success
        // leaves the screen.
        btnLogin.setEnabled(false);
        btnLogin.setText("Verificando...");
        clearError();

        // Primeira etapa: resolver conta/DNS diretamente no painel usando usuário e senha.
        AuthService authService = new AuthService(this);
        authService.resolveXtreamAccountByCredentials(username, password, new AuthService.CredentialAccountCallback() {
            @Override
            public void onSuccess(AuthService.PanelAccount account) {
                attemptPanelResolvedLogin(username, password, account);
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "⚠️ Não foi possível resolver conta por credenciais no painel: " + error);
                fallbackLoginAcrossDns(username, password);
            }
        });
    }

    /**
     * The panel account must carry a positive dnsId and a server URL, taken from the m3u URL when
     * missing. If either is missing, or direct validation on that server fails, the DNS list is
     * tried, so a bad panel answer costs one extra pass.
     */
    private void attemptPanelResolvedLogin(String username, String password, AuthService.PanelAccount account) {
        if (account == null) {
            fallbackLoginAcrossDns(username, password);
            return;
        }

        int dnsId = account.dnsId;
        String dnsName = account.name != null ? account.name : "";
        String dnsUrl = account.serverUrl;
        if ((dnsUrl == null || dnsUrl.isEmpty()) && account.m3uUrl != null) {
            dnsUrl = extractServerFromM3u(account.m3uUrl);
        }

        // Checked after URL extraction, so a missing dnsId alone is enough to go to the DNS list.
        if (dnsId <= 0) {
            fallbackLoginAcrossDns(username, password);
            return;
        }

        String resolvedServerUrl = dnsUrl != null ? dnsUrl.trim() : "";
        if (resolvedServerUrl.isEmpty()) {
            Log.w(TAG, "⚠️ Painel resolveu conta sem URL de servidor. Partindo para tentativa direta em todas as DNS.");
            fallbackLoginAcrossDns(username, password);
            return;
        }

        XtreamAuthValidator validator = new XtreamAuthValidator(this);
        // A URL without a scheme becomes two candidates, http then https.
        List<String> directCandidates = buildDnsValidationCandidates(resolvedServerUrl);
        validateDirectOnDnsCandidates(validator, directCandidates, username, password, new XtreamAuthValidator.ValidationCallback() {
            @Override
            public void onResult(XtreamAuthValidator.ValidationResult result) {
                logXtreamLoginDecision("panel_resolved_dns", result);
                if (result != null && result.isAccepted()) {
                    finalizeSuccessfulXtreamLogin(result, username, password, dnsId, dnsName);
                } else {
                    Log.w(TAG, "⚠️ DNS resolvida pelo painel falhou na validação Xtream direta: " + (result != null ? result.reason : "unknown"));
                    fallbackLoginAcrossDns(username, password);
                }
            }
        });
    }

    /**
     * Validates one server URL that the panel confirmed. Unlike attemptPanelResolvedLogin, a
     * failure here ends with an error message and does not try the DNS list.
     */
    private void validateAndFinalizeFromPanelDns(String username, String password, int dnsId, String dnsName, String dnsUrl) {
        if (dnsUrl == null || dnsUrl.isEmpty()) {
            resetLoginButton();
            showError("Servidor não encontrado para este usuário. Verifique suas credenciais.");
            return;
        }

        XtreamAuthValidator validator = new XtreamAuthValidator(this);
        validator.validateCredentials(dnsUrl, username, password, new XtreamAuthValidator.ValidationCallback() {
            @Override
            public void onResult(XtreamAuthValidator.ValidationResult result) {
                logXtreamLoginDecision("panel_confirmed_dns", result);
                if (result != null && result.isAccepted()) {
                    finalizeSuccessfulXtreamLogin(result, username, password, dnsId, dnsName);
                } else {
                    Log.w(TAG, "⚠️ Falha ao validar servidor confirmado pelo painel: " + (result != null ? result.reason : "unknown"));
                    resetLoginButton();
                    showError(mapXtreamValidationResultToUserMessage(result));
                }
            }
        });
    }

    /**
     * Loads the available DNS list and starts the sequential attempt at index 0. An empty list or
     * a load error unlocks the button and shows a message.
     */
    private void fallbackLoginAcrossDns(String username, String password) {
        AuthService authService = new AuthService(this);
        authService.listAvailableDNS(new AuthService.DNSListCallback() {
            @Override
            public void onSuccess(List<AuthService.DNSItem> dnsList) {
                if (dnsList == null || dnsList.isEmpty()) {
                    resetLoginButton();
                    showError("Nenhum servidor disponível no momento. Tente novamente mais tarde.");
                    return;
                }
                tentarLoginComTodasDNS(dnsList, username, password, 0);
            }

            @Override
            public void onError(String error) {
                resetLoginButton();
                showError("Erro ao conectar com o servidor: " + error);
            }
        });
    }

    /**
     * Starting overload: no failure has been seen yet.
     */
    private void tentarLoginComTodasDNS(List<AuthService.DNSItem> dnsList, String username, String password, int currentIndex) {
        tentarLoginComTodasDNS(dnsList, username, password, currentIndex, null);
    }

    private void tentarLoginComTodasDNS(
            List<AuthService.DNSItem> dnsList,
            String username,
            String password,
            int currentIndex,
            XtreamAuthValidator.ValidationResult bestFailure) {
        // Handles reaching the end by skipping, when the last entries had no usable URL.
        if (currentIndex >= dnsList.size()) {
            // Todas as DNS tentadas sem sucesso
            resetLoginButton();
            showInputErrors();
            showError(mapXtreamValidationResultToUserMessage(bestFailure));
            return;
        }

        AuthService.DNSItem dnsItem = dnsList.get(currentIndex);

        // An entry with no URL gives no candidates and is skipped without counting as a failure.
        List<String> candidates = buildDnsValidationCandidates(dnsItem.getDnsUrl());
        if (candidates.isEmpty()) {
            Log.w(TAG, "⚠️ DNS " + dnsItem.getId() + " sem URL válida. Pulando...");
            tentarLoginComTodasDNS(dnsList, username, password, currentIndex + 1, bestFailure);
            return;
        }

        XtreamAuthValidator validator = new XtreamAuthValidator(this);
        validateDirectOnDnsCandidates(validator, candidates, username, password, new XtreamAuthValidator.ValidationCallback() {
            @Override
            public void onResult(XtreamAuthValidator.ValidationResult result) {
                logXtreamLoginDecision("dns_list_candidate", result);
                if (result != null && result.isAccepted()) {
                    finalizeSuccessfulXtreamLogin(result, username, password, dnsItem.getId(), dnsItem.getName());
                } else {
                    // Carries the most relevant failure from every DNS tried so far, so the final
                    // message reflects the worst reason and not only the last one.
                    XtreamAuthValidator.ValidationResult updatedBestFailure = pickMoreRelevantXtreamFailure(bestFailure, result);
                    Log.w(TAG, "❌ DNS " + (currentIndex + 1) + " rejeitada no Xtream: " + (result != null ? result.reason : "unknown"));
                    // Ends directly on the last entry instead of recursing once more into the end
                    // check.
                    if (currentIndex + 1 < dnsList.size()) {
                        tentarLoginComTodasDNS(dnsList, username, password, currentIndex + 1, updatedBestFailure);
                    } else {
                        resetLoginButton();
                        showInputErrors();
                        showError(mapXtreamValidationResultToUserMessage(updatedBestFailure));
                    }
                }
            }
        });
    }

    private List<String> buildDnsValidationCandidates(String dnsUrl) {
        List<String> candidates = new ArrayList<>();
        if (dnsUrl == null) {
            return candidates;
        }
        String normalized = dnsUrl.trim();
        if (normalized.isEmpty()) {
            return candidates;
        }
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            candidates.add("http://" + normalized);
            candidates.add("https://" + normalized);
        } else {
            candidates.add(normalized);
        }
        return candidates;
    }

    private void validateDirectOnDnsCandidates(
            XtreamAuthValidator validator,
            List<String> candidates,
            String username,
            String password,
            XtreamAuthValidator.ValidationCallback callback) {
        // Starts at index 0 with no failure recorded.
        validateDirectOnDnsCandidates(validator, candidates, username, password, 0, null, callback);
    }

    /**
     * Tries the candidates one at a time, each from the previous callback, and reports the first
     * accepted result. If none is accepted it reports the most relevant failure, or the default
     * inconclusive result. Example: http gives INVALID_CREDENTIALS and https gives
     * TEMPORARY_FAILURE, so the callback gets the TEMPORARY_FAILURE.
     */
    private void validateDirectOnDnsCandidates(
            XtreamAuthValidator validator,
            List<String> candidates,
            String username,
            String password,
            int index,
            XtreamAuthValidator.ValidationResult bestFailure,
            XtreamAuthValidator.ValidationCallback callback) {
        if (candidates == null || index >= candidates.size()) {
            callback.onResult(bestFailure != null
                    ? bestFailure
                    : buildDefaultXtreamInconclusiveResult("dns_candidates_exhausted"));
            return;
        }

        String candidate = candidates.get(index);
        // This is the four-argument validateCredentials, without the boolean flag passed by the
        // session-restore and trial paths.
        validator.validateCredentials(candidate, username, password, new XtreamAuthValidator.ValidationCallback() {
            @Override
            public void onResult(XtreamAuthValidator.ValidationResult result) {
                if (result != null && result.isAccepted()) {
                    callback.onResult(result);
                    return;
                }
                validateDirectOnDnsCandidates(
                        validator,
                        candidates,
                        username,
                        password,
                        index + 1,
                        pickMoreRelevantXtreamFailure(bestFailure, result),
                        callback
                );
            }
        });
    }

    /**
     * Common success path for form login. It writes the session keys and a local token to
     * AppPrefs, the password to SecurePrefs and the account to AccountManager, clears caches,
     * registers the device and connection when a MAC is known, and then goes to the splash screen.
     */
    private void finalizeSuccessfulXtreamLogin(
            XtreamAuthValidator.ValidationResult result,
            String username,
            String password,
            int dnsId,
            String dnsName
    ) {
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

        // Login válido! Salva credenciais Xtream + token local
        String token = username + ":" + System.currentTimeMillis() + ":" + dnsId;
        String encodedToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);

        prefs.edit()
            .putBoolean("is_logged_in", true)
            .putString(AppConfig.PREF_USERNAME, username)
            .putString(AppConfig.PREF_USER_TOKEN, encodedToken)
            .putString("dns_url", result.serverUrl)
            .putString("m3u_url", result.m3uUrl)
            .putString("login_method", "xtream")
            .putString("xtream_username", username)
            .putString("xtream_server", result.serverUrl)
            .putString("resolved_dns_id", String.valueOf(dnsId))
            .apply();

        // Senha vai para armazenamento seguro
        com.dalnero.fusion.utils.SecurePrefs.savePassword(LoginActivity.this, "xtream_password", password);

        // Salva também no AccountManager
        String macAddress = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
        // A failure to save the account is only logged; the session stored above is already enough
        // to continue.
        try {
            AccountManager accountManager = new AccountManager(LoginActivity.this);
            AccountManager.Account account = new AccountManager.Account();
            account.setName(username);
            account.setUsername(username);
            account.setPassword(password);
            account.setServerUrl(result.serverUrl);
            account.setM3uUrl(result.m3uUrl);
            account.setLoginMethod("xtream");
            if (macAddress != null && !macAddress.isEmpty()) {
                account.setMacAddress(macAddress);
            }
            // Math.random() is in [0, 1), so the cast gives 0 to 4 and the avatar id is 1 to 5.
            account.setAvatarId((int) (Math.random() * 5) + 1);
            accountManager.saveAccount(account);
            // Read after saveAccount; an id that is still null is stored as an empty string.
            prefs.edit().putString("last_account_id", account.getId() != null ? account.getId() : "").apply();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar conta no AccountManager", e);
        }

        // Limpar apenas dados de cache
        limparCacheApenasDados();

        // Registrar dispositivo e conexão
        if (macAddress != null && !macAddress.isEmpty()) {
            AuthService authService = new AuthService(LoginActivity.this);
            authService.registerDevice(macAddress, username, "Android TV Box", "xtream", dnsId, password);
            authService.registerConnection(
                    username,
                    password,
                    result.serverUrl,
                    dnsName != null ? dnsName : "",
                    dnsId
            );
        }

        irParaSplash();
    }

    private String extractServerFromM3u(String m3uUrl) {
        try {
            if (m3uUrl == null || m3uUrl.isEmpty()) {
                return "";
            }
            URI uri = URI.create(m3uUrl);
            if (uri.getHost() == null || uri.getScheme() == null) {
                return "";
            }
            int port = uri.getPort();
            if (port > 0) {
                return uri.getScheme() + "://" + uri.getHost() + ":" + port;
            }
            return uri.getScheme() + "://" + uri.getHost();
        } catch (Exception e) {
            Log.w(TAG, "Falha ao extrair server_url da M3U", e);
            return "";
        }
    }

    /**
     * Reseta o botão de login
     */
    private void resetLoginButton() {
        // Restores the form button to its idle label after any final failure of form login.
        if (btnLogin != null) {
        btnLogin.setEnabled(true);
        btnLogin.setText("ENTRAR");
        }
    }

    /**
     * Enter and D-pad center count as navigation keys too, so a confirm press without focus also
     * places focus first.
     */
    private boolean isDpadNavigationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER;
    }

    private void logDebug(String tag, String message) {
    }

    private void logInfo(String tag, String message) {
    }
}
