/*
 * Shows the device's profile grid and switches the app to the chosen account. On creation it picks
 * a phone or TV layout and resolves the device MAC, first from AppPrefs and then from DeviceUtils.
 * When online, it merges the panel's accounts for that MAC into AccountManager before rendering;
 * offline or on a panel error it renders only the locally stored accounts. Tapping a profile
 * validates the account, either by Xtream credentials or by a MAC playlist check, then writes the
 * login keys to AppPrefs, clears the old account's prefs when the account changes, and restarts
 * SplashActivity as a new task. The volatile switchInProgress flag allows one validation at a time
 * and is cleared on every failure path, just before the restart, and in onResume.
 */
package com.dalnero.fusion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.gridlayout.widget.GridLayout;

import com.bumptech.glide.Glide;
import com.dalnero.fusion.ui.InputModeAwareActivity;
import com.dalnero.fusion.utils.AccountManager;
import com.dalnero.fusion.utils.AccountSwitchCleanup;
import com.dalnero.fusion.utils.AccountSwitchTracker;
import com.dalnero.fusion.utils.AppThemeManager;
import com.dalnero.fusion.utils.AuthService;
import com.dalnero.fusion.utils.DeviceUtils;
import com.dalnero.fusion.utils.IPTVService;
import com.dalnero.fusion.utils.MigrationFlags;
import com.dalnero.fusion.utils.NetworkUtils;
import com.dalnero.fusion.utils.SecurePrefs;
import com.dalnero.fusion.utils.TMDBService;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamAuthValidator;
import com.dalnero.fusion.utils.XtreamCodesService;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tela de seleção de perfis/contas
 */
public class AccountSelectionActivity extends InputModeAwareActivity {
    private static final String TAG = "AccountSelectionActivity";
    
    private GridLayout gridProfiles;
    private TextView tvMacAddress;
    private AccountManager accountManager;
    /**
     * Set once in onCreate and never empty afterwards; it is used to fetch panel accounts, to
     * stamp synced accounts and to filter the local list.
     */
    private String currentMacAddress;
    /**
     * True when focus should be driven by keys. It is seeded in onCreate, can be turned on in
     * dispatchKeyEvent once a D-pad key arrives in control mode, and gates requestInitialFocus.
     */
    private boolean preferDpadNavigation;
    /**
     * Single-thread executor created in onCreate and shut down in onDestroy.
     */
    private ExecutorService bgExecutor;
    // ✅ FLAG: Bloquear múltiplas validações simultâneas
    private volatile boolean switchInProgress = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view work so the focus calls that loadAccounts triggers later in
        // onCreate already see the right input mode.
        preferDpadNavigation = TouchFocusUtils.shouldPreferDpadNavigation(this);

        // Layout separado para telas < 500dp (celular)
        DisplayMetrics m = getResources().getDisplayMetrics();
        // The smaller screen side in dp, so rotation does not change the choice; e.g. 1080x2340 px
        // at density 2.75 gives min(392.7, 850.9) = 392.7 dp, which is below 500 and selects the
        // mobile layout.
        float smallestWidthDp = Math.min(m.widthPixels / m.density, m.heightPixels / m.density);
        // TV devices always get the full layout, even on a small screen.
        boolean useMobile = smallestWidthDp < 500.0F && !TouchFocusUtils.isTv(this);
        if (useMobile) {
            setContentView(R.layout.activity_account_selection_mobile);
        } else {
            setContentView(R.layout.activity_account_selection);
        }
        
        // Configurar tema dinâmico para esta activity também
        setupThemeForAccountSelection();
        
        accountManager = new AccountManager(this);
        bgExecutor = Executors.newSingleThreadExecutor();
        SecurePrefs.warmUpAsync(this);
        logDebug(TAG, "STARTUP_STAGE name=AccountSelection_onCreate elapsedMs=0");
        
        // Obter MAC address salvo
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // An empty default lets the generation branch below cover both a missing key and a stored
        // empty value.
        currentMacAddress = prefs.getString(AppConfig.PREF_MAC_ADDRESS, "");
        
        // Se não tiver MAC salvo, tentar gerar
        if (currentMacAddress == null || currentMacAddress.isEmpty()) {
            Log.w(TAG, "MAC Address n\u00e3o encontrado, tentando gerar...");
            currentMacAddress = DeviceUtils.getFormattedMacAddress(this);
            if (currentMacAddress == null || currentMacAddress.isEmpty()) {
                // Guarantees a non-empty MAC for the panel request, the account stamp and the list
                // filter, even when no address can be obtained.
                currentMacAddress = "00:00:00:00:00:00"; // Fallback
            }
        }
        
        // initViews must run before loadAccounts, because loadAccounts returns at once while
        // gridProfiles is still null.
        initViews();
        loadAccounts();
        setupAddAccountButton();
    }
    
    /**
     * Configura o tema dinâmico na tela de seleção de conta
     */
    private void setupThemeForAccountSelection() {
        // Any exception from the theme manager is swallowed, so the screen still opens with
        // whatever background the layout defines.
        try {
            new TMDBService(getApplicationContext());
            AppThemeManager themeManager = AppThemeManager.getInstance(this);
            
            // Configurar listener para atualizações de tema
            themeManager.setThemeUpdateListener((themeName, wallpaperUrl) -> {
                // runOnUiThread keeps the Glide and ImageView calls on the main thread, whatever
                // thread the listener is invoked on.
                runOnUiThread(() -> {
                    applyThemeToAccountSelectionViews();
                });
            });
            
            // Aplicar tema inicial
            applyThemeToAccountSelectionViews();
            
        } catch (Exception e) {
            // Tema é opcional - não bloquear a operação
        }
    }
    
    /**
     * Aplica o tema dinamicamente na tela de seleção de conta
     */
    private void applyThemeToAccountSelectionViews() {
        try {
            AppThemeManager themeManager = AppThemeManager.getInstance(this);
            
            // Buscar ImageView de background na tela de seleção
            ImageView backgroundImage = (ImageView) findViewById(R.id.iv_account_selection_background);
            // Layouts without this ImageView skip theming entirely.
            if (backgroundImage == null) {
                return; // Tela não tem background dinâmico
            }
            
            // Tentar primeiro usar arquivo em cache
            File bestCachedFile = themeManager.getBestCachedBackgroundFile();
            String backgroundUrl = themeManager.getBackgroundUrl();
            
            // Source priority is an existing cached file first, then the remote URL with the
            // default drawable as placeholder and error image, then the default drawable alone;
            // both Glide requests are sized to 3840x2160 and skip the fade animation.
            if (bestCachedFile != null && bestCachedFile.exists()) {
                // Usar arquivo em cache como fonte para Glide
                Glide.with(this)
                    .load(bestCachedFile)
                    .override(3840, 2160) // 4K UHD
                    .dontAnimate()
                    .into(backgroundImage);
            } else if (backgroundUrl != null && !backgroundUrl.isEmpty()) {
                // Fallback para URL se não houver cache
                Glide.with(this)
                    .load(backgroundUrl)
                    .override(3840, 2160) // 4K UHD
                    .dontAnimate()
                    .placeholder(R.drawable.fundoimp)
                    .error(R.drawable.fundoimp)
                    .into(backgroundImage);
            } else {
                // Usar fundo padrão se não houver URL nem cache
                backgroundImage.setImageResource(R.drawable.fundoimp);
            }
            
        } catch (Exception e) {
            // Erros de tema não devem bloquear a operação
        }
    }
    
    private void initViews() {
        gridProfiles = findViewById(R.id.grid_profiles);
        tvMacAddress = findViewById(R.id.tv_mac_address);
        
        // Only logged here; loadAccounts and displayAccounts check for null themselves and show
        // nothing.
        if (gridProfiles == null) {
            Log.e(TAG, "\u274c gridProfiles n\u00e3o encontrado!");
        }
        
        // Without a MAC the label shows a dashed placeholder instead of an empty value.
        if (tvMacAddress != null && currentMacAddress != null && !currentMacAddress.isEmpty()) {
            tvMacAddress.setText("MAC: " + currentMacAddress);
        } else if (tvMacAddress != null) {
            tvMacAddress.setText("MAC: --:--:--:--:--:--");
        }
        if (gridProfiles != null) {
            TouchFocusUtils.setupFocus(gridProfiles, this);
        }
    }
    
    private void loadAccounts() {
        // Without the grid nothing is shown and no panel request is made.
        if (gridProfiles == null) return;
        
        // Clears stale tiles before the asynchronous fetch, so an old list never stays visible
        // while the panel answers.
        gridProfiles.removeAllViews();
        
        // Verificar conexão com internet
        if (!NetworkUtils.isConnected(this)) {
            Log.w(TAG, "Sem internet - carregando apenas contas locais");
            loadLocalAccounts();
            return;
        }
        
        // Buscar contas do painel
        AuthService authService = new AuthService(this);
        // Panel accounts are fetched by MAC. On success they are merged into the local store and
        // the merged list is shown; on error only the local accounts stored under this MAC are
        // shown.
        authService.getAccountsFromPanel(currentMacAddress, new AuthService.AccountsFromPanelCallback() {
            @Override
            public void onSuccess(List<AuthService.PanelAccount> panelAccounts) {
                // Sincronizar contas do painel com banco local
                syncPanelAccountsToLocal(panelAccounts);
                
                // Carregar contas do banco local (incluindo as recém-sincronizadas)
                loadAllAccounts();
            }
            
            @Override
            public void onError(String error) {
                Log.w(TAG, "Erro ao buscar contas do painel: " + error);
                // Fallback: carregar contas do banco local
                loadLocalAccounts();
            }
        });
    }
    
    /**
     * Sincroniza contas do painel com o banco local
     */
    private void syncPanelAccountsToLocal(List<AuthService.PanelAccount> panelAccounts) {
        // 1. Sincronizar remoção: coletar URLs do painel e remover contas locais que não existem mais
        Set<String> panelUrls = new HashSet<>();
        // Only non-empty m3u URLs form the keep-set; panel entries without a URL are neither
        // protected here nor saved below.
        for (AuthService.PanelAccount panelAccount : panelAccounts) {
            String url = panelAccount.m3uUrl != null ? panelAccount.m3uUrl : "";
            if (!url.isEmpty()) {
                panelUrls.add(url);
            }
        }
        // Runs before the save loop so that local accounts of this MAC whose URL is no longer in
        // the panel are dropped first; an empty panel list yields an empty keep-set.
        accountManager.removeAccountsNotInPanelForMac(currentMacAddress, panelUrls);
        
        // 2. Sincronizar adição/atualização
        Set<String> processedUrls = new HashSet<>();
        for (AuthService.PanelAccount panelAccount : panelAccounts) {
            String m3uUrl = panelAccount.m3uUrl != null ? panelAccount.m3uUrl : "";
            
            // Evitar duplicatas se houver no painel
            if (!m3uUrl.isEmpty() && processedUrls.contains(m3uUrl)) {
                continue;
            }
            
            if (!m3uUrl.isEmpty()) {
                processedUrls.add(m3uUrl);
                
                AccountManager.Account account = new AccountManager.Account();
                // The panel id becomes the local id, which selectAccount and the validators later
                // compare with last_account_id to tell a real switch from re-entering the same
                // account.
                account.setId(panelAccount.id); // ✅ USAR ID DO PAINEL
                account.setName(panelAccount.name != null && !panelAccount.name.isEmpty() ? 
                    panelAccount.name : "Conta " + panelAccount.id);
                account.setUsername(panelAccount.username);
                account.setPassword(panelAccount.password);
                account.setServerUrl(panelAccount.serverUrl);
                account.setM3uUrl(panelAccount.m3uUrl);
                // A missing login method defaults to "mac", so selectAccount routes the account to
                // MAC validation.
                account.setLoginMethod(panelAccount.loginMethod != null ? panelAccount.loginMethod : "mac");
                account.setMacAddress(currentMacAddress);
                // Non-positive panel timestamps are replaced with the current time.
                account.setCreatedAt(panelAccount.createdAt > 0 ? panelAccount.createdAt : System.currentTimeMillis());
                account.setLastUsed(panelAccount.lastUsed > 0 ? panelAccount.lastUsed : System.currentTimeMillis());
                
                // Definir avatar baseado no ID
                int avatarId = Math.abs(panelAccount.id.hashCode()) % 5 + 1;
                // The avatar is derived from the id hash, so the same id keeps the same picture;
                // e.g. id "7" has hash 55, 55 % 5 = 0, giving avatar 1.
                account.setAvatarId(avatarId);
                
                // Salvar ou atualizar no banco local
                accountManager.saveAccount(account);
            }
        }
    }
    
    /**
     * Carrega contas locais do banco de dados
     */
    private void loadLocalAccounts() {
        // The offline or error path lists only the accounts stored under the current MAC.
        List<AccountManager.Account> accounts = accountManager.getAccountsByMac(currentMacAddress);
        
        // With no accounts the grid stays empty and focus falls to the add button, the fallback
        // target of requestInitialFocus.
        if (accounts == null || accounts.isEmpty()) {
            requestInitialFocus();
            return;
        }
        
        displayAccounts(accounts);
    }
    
    /**
     * Carrega todas as contas locais (incluindo as sincronizadas do painel)
     */
    private void loadAllAccounts() {
        // Unlike loadLocalAccounts, accounts with no MAC are also listed, and the MAC comparison
        // ignores letter case.
        List<AccountManager.Account> allAccounts = accountManager.getAllAccounts();
        
        // Filtrar por MAC address atual (contas sem MAC também entram)
        List<AccountManager.Account> accounts = new ArrayList<>();
        for (AccountManager.Account account : allAccounts) {
            String accountMac = account.getMacAddress();
            if (accountMac == null || accountMac.isEmpty() || 
                accountMac.equals(currentMacAddress) || 
                accountMac.equalsIgnoreCase(currentMacAddress)) {
                accounts.add(account);
            }
        }
        
        // An empty filtered list leaves the grid empty and focuses the add button.
        if (accounts.isEmpty()) {
            requestInitialFocus();
            return;
        }
        
        displayAccounts(accounts);
    }
    
    /**
     * Exibe lista de contas no grid
     */
    private void displayAccounts(List<AccountManager.Account> accounts) {
        if (gridProfiles == null) return;
        
        // Rebuilds from scratch, so repeated calls never duplicate tiles.
        gridProfiles.removeAllViews();
        
        // Adicionar perfis
        for (AccountManager.Account account : accounts) {
            View profileView = createProfileView(account);
            // createProfileView returns null on inflate errors; that account is skipped and the
            // rest of the grid is still built.
            if (profileView != null) {
                gridProfiles.addView(profileView);
            }
        }
        
        // Configurar foco e navegação D-pad
        View btnAddAccount = findViewById(R.id.btn_add_account);
        // Links up and down focus between the tiles and the add button. The up link is set again
        // after the loop because the first tile may only receive its generated id inside the loop.
        if (btnAddAccount != null && gridProfiles.getChildCount() > 0) {
            // Botão "Adicionar Conta" deve apontar para cima (primeiro perfil)
            btnAddAccount.setNextFocusUpId(gridProfiles.getChildAt(0).getId());
            
            // Todos os perfis devem apontar para baixo (botão adicionar)
            for (int i = 0; i < gridProfiles.getChildCount(); i++) {
                View child = gridProfiles.getChildAt(i);
                // A view needs an id before another view can name it as a focus target, and
                // inflated tiles may lack one.
                if (child.getId() == View.NO_ID) {
                    child.setId(View.generateViewId());
                }
                // Each tile, in every row, moves down to the add button.
                child.setNextFocusDownId(btnAddAccount.getId());
            }
            
            // Botão deve apontar para o primeiro perfil quando para cima
            btnAddAccount.setNextFocusUpId(gridProfiles.getChildAt(0).getId());
        }

        // Called after the grid is filled, so the first tile rather than the add button becomes
        // the focus target.
        requestInitialFocus();
    }
    
    /**
     * Cria view de perfil no grid
     */
    private View createProfileView(AccountManager.Account account) {
        try {
            View profileView = LayoutInflater.from(this)
                .inflate(R.layout.item_profile_account, gridProfiles, false);
            
            // Foco será configurado pelo TouchFocusUtils que também configura clique/toque
            // Mas precisamos adicionar o listener de clique
            
            ImageView avatarImage = profileView.findViewById(R.id.image_profile_avatar);
            TextView nameText = profileView.findViewById(R.id.text_profile_name);
            
            if (nameText != null) {
                // A null name shows the username instead; an empty name is shown as it is.
                nameText.setText(account.getName() != null ? account.getName() : account.getUsername());
            }
            
            if (avatarImage != null) {
                int avatarId = account.getAvatarId();
                // Out-of-range ids are clamped, e.g. 0 or 7 becomes 1, so only the drawables
                // perfil1 to perfil5 are requested.
                if (avatarId < 1 || avatarId > 5) {
                    avatarId = 1; // Default
                }
                // The drawable is looked up by name; getIdentifier returns 0 when no such drawable
                // exists, which selects the placeholder.
                int resId = getResources().getIdentifier("perfil" + avatarId, "drawable", getPackageName());
                if (resId != 0) {
                    avatarImage.setImageResource(resId);
                } else {
                    avatarImage.setImageResource(R.drawable.profile_avatar_placeholder);
                }
            }
            
            // The lambda captures this tile's account, so each tile switches to its own account.
            profileView.setOnClickListener(v -> selectAccount(account));
            
            // Configurar foco/toque usando helper centralizado
            TouchFocusUtils.setupClickableFocus(profileView, this);

            // The children are made non-focusable and non-clickable so D-pad focus and taps land
            // on the tile itself and reach its click listener.
            if (avatarImage != null) {
                avatarImage.setFocusable(false);
                avatarImage.setFocusableInTouchMode(false);
                avatarImage.setClickable(false);
            }

            if (nameText != null) {
                nameText.setFocusable(false);
                nameText.setFocusableInTouchMode(false);
                nameText.setClickable(false);
            }
            
            return profileView;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao criar view de perfil", e);
            // The caller treats null as "skip this account".
            return null;
        }
    }
    
    private void requestInitialFocus() {
        // In touch mode no focus is forced, so nothing gets highlighted while the user is using a
        // finger.
        if (!preferDpadNavigation) {
            logDebug(TAG, "FOCUS_SKIPPED screen=AccountSelection reason=preferDpad_false");
            return;
        }

        logDebug(TAG, "FOCUS_REQUEST screen=AccountSelection target=first_profile ready=pending");
        // Passes null when there is no window yet.
        TouchFocusUtils.prepareForControlMode(getWindow() != null ? getWindow().getDecorView() : null);
        // The add button is the fallback target when the grid is missing or empty.
        View target = findViewById(R.id.btn_add_account);
        if (gridProfiles != null && gridProfiles.getChildCount() > 0) {
            target = gridProfiles.getChildAt(0);
        }
        if (target != null) {
            View finalTarget = target;
            // Posted so the check runs after the pending layout pass; a view that is not yet
            // attached, shown, focusable and enabled is skipped rather than focused.
            finalTarget.post(() -> {
                if (!isViewReadyForFocus(finalTarget)) {
                    logDebug(TAG, "FOCUS_SKIPPED screen=AccountSelection reason=view_not_ready");
                    return;
                }

                TouchFocusUtils.setupFocus(finalTarget, AccountSelectionActivity.this);
                boolean focused = finalTarget.requestFocus();
                logDebug(TAG, "FOCUS_APPLIED screen=AccountSelection target=" + TouchFocusUtils.describeView(finalTarget)
                        + " result=" + focused);
            });
        }
    }

    private boolean isViewReadyForFocus(View view) {
        // All five conditions must hold; a null view counts as not ready.
        return view != null && view.isAttachedToWindow() && view.isShown() && view.isFocusable() && view.isEnabled();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events of the six navigation keys are intercepted; other keys and key-ups
        // go straight to the framework.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && isDpadNavigationKey(event.getKeyCode())) {
            boolean wasControlMode = preferDpadNavigation;
            // The base class may change the input mode here. If the flag is still false, control
            // mode is read again, so a first D-pad press on a screen that started in touch mode
            // turns key navigation on.
            prepareInputModeForKeyEvent(event);
            if (!preferDpadNavigation) {
                preferDpadNavigation = TouchFocusUtils.isControlMode(this);
            }
            if (!wasControlMode && preferDpadNavigation) {
                logDebug(TAG, "FOCUS_REQUEST source=dispatchKeyEvent reason=forced_control");
            }
            // When nothing usable holds focus, the press is consumed by returning true and only
            // places focus, so it neither moves focus nor triggers a click.
            if (preferDpadNavigation && !isViewReadyForFocus(getCurrentFocus())) {
                logDebug(TAG, "FOCUS_REQUEST source=dispatchKeyEvent reason=focus-not-ready");
                requestInitialFocus();
                return true;
            }
        }
        boolean handled = super.dispatchKeyEvent(event);
        // Unhandled key-downs are logged together with the view that currently has focus.
        if (!handled && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            logDebug(TAG, "KEY_UNHANDLED key=" + KeyEvent.keyCodeToString(event.getKeyCode()) + " focus=" + TouchFocusUtils.describeView(getCurrentFocus()));
        }
        return handled;
    }
    
    /**
     * Seleciona uma conta e redireciona para SplashActivity para recarregar dados
     * ✅ VALIDAÇÃO ANTES DE TROCAR: Bloqueia troca se JÁ estiver validando
     */
    private void selectAccount(AccountManager.Account account) {
        // ✅ BLOQUEAR MÚLTIPLAS TROCAS SIMULTÂNEAS
        if (switchInProgress) {
            // A second tap while a validation is pending is dropped.
            Log.w(TAG, "Troca de conta j\u00e1 em andamento - ignorando novo clique");
            return;
        }

        // The offline check runs before the flag is set, so nothing has to be undone here beyond
        // resetting the tracker.
        if (!NetworkUtils.isConnected(this)) {
            switchInProgress = false;
            AccountSwitchTracker.setInProgress(false);
            Toast.makeText(this, "Sem conex\u00e3o com a internet. Verifique sua rede.", Toast.LENGTH_LONG).show();
            return;
        }
        
        // ✅ MARCAR COMO EM PROGRESSO
        switchInProgress = true;
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String previousAccountId = prefs.getString("last_account_id", "");
        // True only for a non-empty id that differs from last_account_id; e.g. with previous "12",
        // choosing "15" gives true and choosing "12" gives false.
        boolean isSwitching = account != null
                && account.getId() != null
                && !account.getId().isEmpty()
                && !account.getId().equals(previousAccountId);
        // The success paths below clear switchInProgress but leave this tracker value as it is;
        // every failure path resets it to false.
        AccountSwitchTracker.setInProgress(isSwitching);
        logInfo(TAG, "ACCOUNT_SWITCH_START from=" + (previousAccountId != null ? previousAccountId : "none") + " to=" + (account != null && account.getId() != null ? account.getId() : "unknown"));
        Toast.makeText(this, "Conectando...", Toast.LENGTH_SHORT).show();
        
        // Only the exact values "xtream" and "mac" are routed; anything else, including null, ends
        // with a toast and both flags cleared.
        String loginMethod = account.getLoginMethod();
        
        if ("xtream".equals(loginMethod)) {
            // ✅ VALIDAR XTREAM ANTES DE TROCAR
            validateAndConnectXtream(account);
        } else if ("mac".equals(loginMethod)) {
            // ✅ VALIDAR MAC ANTES DE TROCAR
            validateAndConnectMac(account);
        } else {
            Toast.makeText(this, "Tipo de login n\u00e3o suportado", Toast.LENGTH_SHORT).show();
            switchInProgress = false; // ✅ DESMARCAR SE FALHAR
            AccountSwitchTracker.setInProgress(false);
        }
    }
    
    /**
     * Returns a base server URL without a trailing slash. A stored server URL wins; otherwise the
     * m3u URL loses its query and everything from /get.php on, e.g. "server/get.php?username=u"
     * becomes "server". Both empty gives "".
     */
    private String deriveServerUrl(String existingServerUrl, String m3uUrl) {
        String resolved = existingServerUrl != null ? existingServerUrl.trim() : "";
        if (!resolved.isEmpty()) {
            // Only one trailing slash is removed.
            return resolved.endsWith("/") ? resolved.substring(0, resolved.length() - 1) : resolved;
        }
        String source = m3uUrl != null ? m3uUrl.trim() : "";
        if (source.isEmpty()) {
            return "";
        }
        int queryIndex = source.indexOf('?');
        if (queryIndex >= 0) {
            source = source.substring(0, queryIndex);
        }
        int getPhpIndex = source.indexOf("/get.php");
        // Because the test is > 0 and not >= 0, a string that begins with /get.php is kept whole.
        if (getPhpIndex > 0) {
            source = source.substring(0, getPhpIndex);
        }
        return source.endsWith("/") ? source.substring(0, source.length() - 1) : source;
    }
    
    /**
     * ✅ VALIDA CONTA XTREAM ANTES DE TENTAR CONECTAR
     * Se validar com sucesso, então troca conta
     */
    private void validateAndConnectXtream(AccountManager.Account account) {
        String serverUrl = deriveServerUrl(account.getServerUrl(), account.getM3uUrl());
        // A missing server, username or password fails before any network call, and both flags are
        // cleared.
        if (serverUrl.isEmpty() || account.getUsername() == null || account.getPassword() == null) {
            switchInProgress = false;
            AccountSwitchTracker.setInProgress(false);
            Toast.makeText(this, "Dados da conta incompletos", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // ✅ CRIAR VALIDADOR Xtream
        XtreamAuthValidator validator = new XtreamAuthValidator(this);
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String previousAccountId = prefs.getString("last_account_id", "");
        // Computed before the success path overwrites last_account_id; it decides whether old
        // prefs are cleared and whether a reload is forced.
        boolean sameAccount = account.getId() != null && account.getId().equals(previousAccountId);
        
        // ✅ VALIDAR CREDENCIAIS
        validator.validateCredentials(serverUrl, account.getUsername(), account.getPassword(), true, new XtreamAuthValidator.ValidationCallback() {
            @Override
            public void onResult(XtreamAuthValidator.ValidationResult result) {
                MigrationFlags.log("XTREAM_AUTH_LOGIN_DECISION flow=account_selection status=" + (result != null && result.status != null ? result.status.name() : "UNKNOWN") + " source=" + (result != null ? result.source : "unknown") + " reason=" + (result != null ? result.reason : "unknown"));
                // Both strict and compatibility results count as valid; any other status or a null
                // result is a failure.
                boolean valid = result != null && (result.status == XtreamAuthValidator.AuthStatus.VALID_STRICT
                        || result.status == XtreamAuthValidator.AuthStatus.VALID_COMPAT_MODE);
                boolean blocked = false;
                if (valid && result != null && result.status == XtreamAuthValidator.AuthStatus.VALID_COMPAT_MODE) {
                    String sessionKey = XtreamCodesService.buildSessionKey(
                            result.serverUrl != null && !result.serverUrl.isEmpty() ? result.serverUrl : serverUrl,
                            account.getUsername());
                    // A compat-mode success is overridden when an auth-invalid mark was recorded
                    // for the same server and user session within the 120_000 window passed here;
                    // the login is then handled as a failure.
                    if (XtreamCodesService.hasRecentAuthInvalidDetectedForSession(120_000L, sessionKey)) {
                        MigrationFlags.log("XTREAM_AUTH_LOGIN_BLOCKED flow=account_selection status=VALID_COMPAT_MODE reason=recent_auth_invalid_for_same_session");
                        // Auth inválida recente para a mesma sessão: tratar como falha
                        blocked = true;
                    }
                }
                if (valid && !blocked) {
                    // ✅ CREDENCIAIS VÁLIDAS - SALVAR E CONECTAR
                    if (!sameAccount) {
                        // Must run before the edit below. Both edits go to the same AppPrefs file
                        // in order, so the removals apply first and the new login values survive;
                        // the same holds for the secure password saved after removePassword.
                        clearAccountSpecificPrefs();
                    }
                    // The server from the validator's result wins over the derived URL, and
                    // m3u_url is stored as the result returns it.
                    prefs.edit()
                        .putBoolean("is_logged_in", true)
                        .putString("login_method", "xtream")
                        .putString("xtream_server", result.serverUrl != null && !result.serverUrl.isEmpty() ? result.serverUrl : serverUrl)
                        .putString("xtream_username", account.getUsername())
                        .putString("m3u_url", result.m3uUrl)
                        .putString("last_account_id", account.getId() != null ? account.getId() : "")
                        .apply();
                    // ✅ Salvar senha de forma segura
                    SecurePrefs.savePassword(AccountSelectionActivity.this, "xtream_password", account.getPassword());

                    try {
                        String serverForSession = result.serverUrl != null && !result.serverUrl.isEmpty() ? result.serverUrl : serverUrl;
                        String sessionKey = XtreamCodesService.buildSessionKey(serverForSession, account.getUsername());
                        // Clears the auth-invalid mark for this session, so later compat-mode
                        // logins for it are not blocked by the check above; any error here is
                        // ignored.
                        XtreamCodesService.clearAuthInvalidForSession(sessionKey);
                    } catch (Exception ignored) {}

                    // Marks the account as last used before the restart.
                    accountManager.updateLastUsed(account.getId());

                    if (!sameAccount) {
                        // In-flight Xtream requests of the previous account are cancelled only on
                        // a real switch; a failure is logged and does not stop the switch.
                        try {
                            XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(AccountSelectionActivity.this);
                            com.dalnero.fusion.utils.XtreamCodesService xtreamService =
                                    xtreamDataManager != null ? xtreamDataManager.getXtreamService() : null;
                            if (xtreamService != null) {
                                xtreamService.cancelAllXtreamRequests("account_switch");
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Erro ao cancelar requests Xtream na troca de conta", e);
                        }
                    }
                    
                    // ✅ RECARREGAR SPLASHACTIVITY PARA RECARREGAR TUDO
                    Intent intent = new Intent(AccountSelectionActivity.this, SplashActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes this screen and the rest of the
                    // back stack, so SplashActivity becomes the task root.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Asks SplashActivity for a forced reload only when the account actually
                    // changed.
                    intent.putExtra("force_reload_after_account_switch", !sameAccount);
                    if (!sameAccount) {
                        logInfo(TAG, "SWITCH_FLAG_SET reason=account_selection_switch_xtream");
                    } else {
                        logInfo(TAG, "SWITCH_FLAG_CLEAR reason=account_selection_same_xtream");
                    }
                    
                    // ✅ DESMARCAR ANTES DE RECARREGAR
                    switchInProgress = false;
                    // The flag is cleared just before the restart.
                    startActivity(intent);
                    
                } else {
                    // ❌ CREDENCIAIS INVÁLIDAS - NÃO TROCAR CONTA
                    String errorMessage = "Conta sem acesso. Verifique conta e rede.";
                    // Only an INVALID_CREDENTIALS result gets the validator's user-facing text;
                    // every other failure keeps the generic message, and an exception while
                    // building it restores that message.
                    if (result != null) {
                        try {
                            if (result.status == XtreamAuthValidator.AuthStatus.INVALID_CREDENTIALS) {
                                errorMessage = XtreamAuthValidator.getUserFacingMessage(result);
                            }
                        } catch (Exception ignored) {
                            errorMessage = "Conta sem acesso. Verifique conta e rede.";
                        }
                    }
                    
                    // Desmarcar flag de login
                    SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                    // Only is_logged_in is cleared; the previous account's other login keys and
                    // last_account_id stay unchanged.
                    prefs.edit()
                        .putBoolean("is_logged_in", false)
                        .apply();
                    
                    Toast.makeText(AccountSelectionActivity.this, 
                        errorMessage, 
                        Toast.LENGTH_LONG).show();
                    
                    Log.e(TAG, "Erro ao validar conta Xtream: " + (result != null ? result.reason : "unknown"));
                    // Both flags are cleared so the user can tap another profile.
                    switchInProgress = false; // ✅ DESMARCAR APÓS FALHA
                    AccountSwitchTracker.setInProgress(false);
                }
            }
        });
    }
    
    /**
     * ✅ VALIDA CONTA MAC ANTES DE TENTAR CONECTAR
     * Se validar com sucesso, então troca conta
     */
    private void validateAndConnectMac(AccountManager.Account account) {
        String m3uUrl = account.getM3uUrl();
        // A MAC account without a playlist URL fails before the panel check.
        if (m3uUrl == null || m3uUrl.isEmpty()) {
            switchInProgress = false; // ✅ DESMARCAR SE FALHAR
            AccountSwitchTracker.setInProgress(false);
            Toast.makeText(this, "Conta MAC sem URL M3U", Toast.LENGTH_SHORT).show();
            return;
        }
        
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String previousAccountId = prefs.getString("last_account_id", "");
        // Computed before last_account_id is overwritten below.
        boolean sameAccount = account.getId() != null && account.getId().equals(previousAccountId);
        // ⚠️ IMPORTANTE: Verificar se a conta ainda existe no painel ANTES de conectar
        // Usar MAC Address para validar
        IPTVService iptvService = new IPTVService(this);
        String macAddress = account.getMacAddress();
        // An account saved without a MAC is checked with the device's current MAC.
        if (macAddress == null || macAddress.isEmpty()) {
            macAddress = currentMacAddress; // Usar MAC atual como fallback
        }
        
        // Confirms the MAC still has a playlist on the panel. On success the login keys are
        // written and the app restarts; on error nothing is stored.
        iptvService.checkMacHasPlaylist(macAddress, new IPTVService.MacCheckCallback() {
            @Override
            public void onSuccess(String validatedM3uUrl, String title) {
                // Preferir a URL da conta selecionada; a do painel só é usada se a conta não tiver URL
                String accountM3uUrl = account.getM3uUrl();
                // The account's own URL wins and the panel's URL is only a fallback; e.g. account
                // URL a and panel URL b play a and log the mismatch.
                String urlToPlay = accountM3uUrl != null && !accountM3uUrl.isEmpty() ? accountM3uUrl : validatedM3uUrl;
                if (accountM3uUrl != null && !accountM3uUrl.isEmpty() && validatedM3uUrl != null && !validatedM3uUrl.isEmpty() && !accountM3uUrl.equals(validatedM3uUrl)) {
                    Log.w(TAG, "\u26a0\ufe0f Painel retornou M3U diferente da conta selecionada; mantendo URL da conta ativa para evitar troca de DNS");
                }
                
                // Runs before the edit below so the old account's keys are removed first and the
                // new values survive.
                if (!sameAccount) {
                    clearAccountSpecificPrefs();
                }

                prefs.edit()
                    .putBoolean("is_logged_in", true)
                    .putString("login_method", "mac")
                    .putString("m3u_url", urlToPlay)
                    .putString("last_account_id", account.getId() != null ? account.getId() : "")
                    .apply();
                
                // Atualizar nome se retornado pelo painel
                if (title != null && !title.isEmpty() && !title.equals(account.getName())) {
                    // A panel title that differs from the stored name renames the account locally
                    // before the restart.
                    account.setName(title);
                    accountManager.saveAccount(account);
                }
                
                accountManager.updateLastUsed(account.getId());

                // Cancels pending Xtream requests only on a real switch; errors are logged and the
                // switch continues.
                if (!sameAccount) {
                    try {
                        XtreamDataManager xtreamDataManager = XtreamDataManager.getInstance(AccountSelectionActivity.this);
                        com.dalnero.fusion.utils.XtreamCodesService xtreamService =
                                xtreamDataManager != null ? xtreamDataManager.getXtreamService() : null;
                        if (xtreamService != null) {
                            xtreamService.cancelAllXtreamRequests("account_switch");
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Erro ao cancelar requests Xtream na troca de conta", e);
                    }
                }
                
                // ✅ RECARREGAR SPLASHACTIVITY PARA RECARREGAR TUDO
                Intent intent = new Intent(AccountSelectionActivity.this, SplashActivity.class);
                // Clears the task so SplashActivity becomes the root, and forces a reload only
                // when the account changed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("force_reload_after_account_switch", !sameAccount);
                if (!sameAccount) {
                    logInfo(TAG, "SWITCH_FLAG_SET reason=account_selection_switch_mac");
                } else {
                    logInfo(TAG, "SWITCH_FLAG_CLEAR reason=account_selection_same_mac");
                }
                
                // ✅ DESMARCAR ANTES DE RECARREGAR
                switchInProgress = false;
                // switchInProgress was cleared on the line above; the tracker keeps the value set
                // in selectAccount.
                startActivity(intent);
            }
            
            @Override
            public void onError(String error) {
                // ❌ CONTA NÃO VALIDADA NO PAINEL
                // NÃO trocar conta, apenas mostrar erro
                
                String errorMessage = "Esta conta MAC n\u00e3o est\u00e1 mais dispon\u00edvel.";
                // The message is chosen by substring: "não encontrado" or "404" means the account
                // is no longer registered, "conexão" or "timeout" means a connection problem, and
                // anything else, including null, gives the generic text.
                if (error != null && (error.contains("n\u00e3o encontrado") || error.contains("404"))) {
                    errorMessage = "Esta conta MAC n\u00e3o est\u00e1 mais cadastrada no painel.";
                } else if (error != null && (error.contains("conex\u00e3o") || error.contains("timeout"))) {
                    errorMessage = "N\u00e3o foi poss\u00edvel verificar esta conta MAC. Verifique sua conex\u00e3o.";
                }
                
                Toast.makeText(AccountSelectionActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                
                Log.e(TAG, "Erro ao validar conta MAC: " + error);
                // Nothing was written to prefs on this path; only the two flags are reset.
                switchInProgress = false; // ✅ DESMARCAR APÓS FALHA
                AccountSwitchTracker.setInProgress(false);
            }
        });
    }
    
    /**
     * Limpa todos os caches de conteúdo ao trocar de conta
     */
    private void clearAllCachesForAccountSwitch() {
        AccountSwitchCleanup.clearAllCachesForAccountSwitch(this);
    }

    /**
     * Limpa prefs específicas da conta antiga
     */
    private void clearAccountSpecificPrefs() {
        // Removes the previous account's login keys, its secure password and all player prefs.
        // Each block has its own try, so a failure in one block still lets the other run.
        logDebug(TAG, "ACCOUNT_SWITCH_CLEANUP_BG_START");
        // In a single process, getSharedPreferences returns the same instance for the same name,
        // so these removals hit the same AppPrefs object the callers write to next.
        Context appContext = getApplicationContext();
        try {
            // Limpar dados específicos da conta antiga
            appContext.getSharedPreferences("AppPrefs", MODE_PRIVATE).edit()
                .remove("is_logged_in")
                .remove("login_method")
                .remove("xtream_server")
                .remove("xtream_username")
                .remove("xtream_password")
                .remove("m3u_url")
                .remove("server_url")
                .remove("user_info")
                .remove("server_info")
                .remove("last_login_time")
                .apply();
            // The password lives in SecurePrefs, not in AppPrefs, so it is removed separately.
            SecurePrefs.removePassword(appContext, "xtream_password");
        } catch (Exception e) {
            Log.w(TAG, "Erro ao limpar AppPrefs da conta antiga", e);
        }
        // player_prefs is cleared entirely rather than key by key.
        try {
            // Limpar todas as prefs do player
            appContext.getSharedPreferences("player_prefs", MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
            Log.w(TAG, "Erro ao limpar PlayerPrefs", e);
        }
        logDebug(TAG, "ACCOUNT_SWITCH_CLEANUP_BG_END");
    }
    
    private void setupAddAccountButton() {
        View btnAddAccount = findViewById(R.id.btn_add_account);
        if (btnAddAccount != null) {
            // Marks the app as logged out and clears login_method before LoginActivity starts;
            // last_account_id and the other keys are kept.
            btnAddAccount.setOnClickListener(v -> {
                // Marcar para pular validação automática e forçar tela de login
                SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                prefs.edit()
                    .putBoolean("is_logged_in", false)
                    .remove("login_method")
                    .apply();
                
                // Ir para LoginActivity para adicionar nova conta
                Intent intent = new Intent(this, LoginActivity.class);
                // The task is cleared and this activity finishes, so going back from the login
                // screen does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("skip_auto_validation", true); // ✅ Pular validação automática
                startActivity(intent);
                finish();
            });
            
            // Navegação D-pad será configurada em displayAccounts() após adicionar perfis
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // ✅ RESETAR FLAG AO VOLTAR (se usuário voltar sem trocar)
        switchInProgress = false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Desligar executor ao destruir activity
        if (bgExecutor != null && !bgExecutor.isShutdown()) {
            try { bgExecutor.shutdown(); } catch (Exception ignored) {}
        }
    }

    /**
     * Verifica se a tecla pressionada é uma tecla de navegação D-pad
     * (direcionais, botão central e Enter)
     */
    private boolean isDpadNavigationKey(int keyCode) {
        // The four arrows, the center button and Enter count as navigation keys.
        return keyCode == KeyEvent.KEYCODE_DPAD_UP ||
               keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
               keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
               keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
               keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
               keyCode == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * Its body is empty, so the debug messages passed in from startup and focus code produce no
     * output.
     */
    private void logDebug(String tag, String message) {
    }

    /**
     * Its body is empty, so the switch start and flag messages produce no output.
     */
    private void logInfo(String tag, String message) {
    }
}
