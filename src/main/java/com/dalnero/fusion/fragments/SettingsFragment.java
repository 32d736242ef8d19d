/*
 * Builds a D-pad friendly settings screen with an account card and a sidebar of seven items, and
 * fills the card from the stored account that matches the active Xtream service. The card's
 * expiration date comes later from a Volley request. Selecting an item starts
 * AccountSelectionActivity, shows the card, or inflates a side popup into fl_content_area that
 * hides the card. popupLateralView holds at most one popup: each show method removes the previous
 * one first, and closePopupAndRestoreFocus removes it, shows the card again and moves focus back
 * to the sidebar. One main-looper Handler drives bounded focus retries and delayed focus checks.
 * Async callbacks compare the popup they captured with popupLateralView before they touch any
 * view.
 */
package com.dalnero.fusion.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.dalnero.fusion.AccountSelectionActivity;
import com.dalnero.fusion.AppConfig;
import com.dalnero.fusion.LoginActivity;
import com.dalnero.fusion.R;
import com.dalnero.fusion.data.local.AccountScope;
import com.dalnero.fusion.utils.AccountManager;
import com.dalnero.fusion.utils.AppUpdateManager;
import com.dalnero.fusion.utils.CatalogDpadNavigation;
import com.dalnero.fusion.utils.DataCacheManager;
import com.dalnero.fusion.utils.LiveProtocolPreference;
import com.dalnero.fusion.utils.ParentalControlManager;
import com.dalnero.fusion.utils.SecurePrefs;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.VolleyCacheManager;
import com.dalnero.fusion.utils.WatchProgressManager;
import com.dalnero.fusion.utils.XtreamDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsFragment extends Fragment implements FocusableFragment {

    /**
     * Account summary card. It is set to GONE whenever a popup is added to the content area and
     * back to VISIBLE by showAccountInfo.
     */
    private View cardAccountInfo;
    /**
     * The seven sidebar rows. Their declaration order is the order that findDefaultFocusItem,
     * wireSettingsSidebarFocusChain and handleSidebarDpadUp use to decide which item is first,
     * next or topmost.
     */
    private View itemConta;
    private View itemListas;
    private View itemParental;
    private View itemLiveProtocol;
    private View itemLimparRecentes;
    private View itemLimparCache;
    private View itemUpdateVersion;

    /**
     * The popup currently attached to fl_content_area, or null when none is open. Async update
     * callbacks compare it with the popup they captured to detect that it was closed or replaced.
     */
    private View popupLateralView;
    private AccountManager accountManager;
    /**
     * Filled by loadCurrentAccount. It stays null when there are no accounts or lookup fails
     * before a match, and then setupAccountInfo shows N/A.
     */
    private com.dalnero.fusion.utils.AccountManager.Account currentAccount;
    /**
     * Kept so onDestroyView can cancel the expiration lookup before its callbacks touch a
     * destroyed view.
     */
    private Request<?> expirationRequest;

    /**
     * Main-thread handler shared by the focus retry runnable, the delayed focus checks and the
     * update popup. onDestroyView removes only focusRetryRunnable; the other posted lambdas check
     * isAdded or their popup reference themselves.
     */
    private final Handler focusHandler = new Handler(Looper.getMainLooper());
    /**
     * Reset to 0 by every caller before it posts focusRetryRunnable, so each retry cycle gets a
     * fresh budget.
     */
    private int focusRetryAttempts = 0;
    private static final int MAX_FOCUS_RETRY_ATTEMPTS = 5;
    /**
     * Tries to focus the default sidebar item and reposts itself every 100 ms until it succeeds or
     * the budget runs out. Example: if no item ever becomes shown, attempts run at roughly 0, 100,
     * 200, 300 and 400 ms. The sixth run, at about 500 ms, sees the counter at 5 and stops without
     * reposting.
     */
    private final Runnable focusRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (focusRetryAttempts >= MAX_FOCUS_RETRY_ATTEMPTS) {
                return;
            }
            focusRetryAttempts++;
            View target = findDefaultFocusItem();
            // A plain requestFocus can be refused while the device is in touch mode. The fallback
            // requestFocusFromTouch leaves touch mode first, and hasFocus then reports whether
            // focus actually landed.
            boolean focused = target != null && target.isShown() && target.requestFocus();
            if (!focused && target != null && target.isShown()) {
                target.requestFocusFromTouch();
                focused = target.hasFocus();
            }
            // Reposting is bounded only by the counter check at the top of run.
            if (!focused) {
                focusHandler.postDelayed(this, 100);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getResources().getDisplayMetrics();

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        TouchFocusUtils.setupFocus(view);

        // Must exist before loadCurrentAccount, which reads getAllAccounts from it.
        accountManager = new AccountManager(requireContext());
        cardAccountInfo = view.findViewById(R.id.card_account_info);

        // Order matters here. loadCurrentAccount sets currentAccount, setupAccountInfo reads it
        // and shows a loading placeholder for the expiration, and fetchExpirationFromAPI later
        // replaces that placeholder asynchronously.
        loadCurrentAccount();
        setupAccountInfo(view);
        fetchExpirationFromAPI(view);

        // Every sidebar row inflates the same item layout, so the icon and name are looked up
        // inside the row itself. setColorFilter(null) clears any tint so the drawable shows in its
        // own colors.
        itemConta = view.findViewById(R.id.item_conta);
        ImageView ivContaIcon = itemConta.findViewById(R.id.iv_setting_icon);
        TextView tvContaName = itemConta.findViewById(R.id.tv_setting_name);
        ivContaIcon.setImageResource(R.drawable.ic_settings_account);
        ivContaIcon.setColorFilter(null);
        tvContaName.setText("Conta");

        itemListas = view.findViewById(R.id.item_listas);
        ImageView ivListasIcon = itemListas.findViewById(R.id.iv_setting_icon);
        TextView tvListasName = itemListas.findViewById(R.id.tv_setting_name);
        ivListasIcon.setImageResource(R.drawable.ic_settings_lists);
        ivListasIcon.setColorFilter(null);
        tvListasName.setText("Minhas Listas");

        itemParental = view.findViewById(R.id.item_parental);
        ImageView ivParentalIcon = itemParental.findViewById(R.id.iv_setting_icon);
        TextView tvParentalName = itemParental.findViewById(R.id.tv_setting_name);
        ivParentalIcon.setImageResource(R.drawable.ic_settings_parental);
        ivParentalIcon.setColorFilter(null);
        tvParentalName.setText("Controle Pais");

        itemLiveProtocol = view.findViewById(R.id.item_live_protocol);
        ImageView ivLiveProtocolIcon = itemLiveProtocol.findViewById(R.id.iv_setting_icon);
        TextView tvLiveProtocolName = itemLiveProtocol.findViewById(R.id.tv_setting_name);
        ivLiveProtocolIcon.setImageResource(R.drawable.ic_grid_channels);
        ivLiveProtocolIcon.setColorFilter(null);
        tvLiveProtocolName.setText(R.string.settings_live_protocol_menu);

        itemLimparRecentes = view.findViewById(R.id.item_limpar_recentes);
        ImageView ivRecentesIcon = itemLimparRecentes.findViewById(R.id.iv_setting_icon);
        TextView tvRecentesName = itemLimparRecentes.findViewById(R.id.tv_setting_name);
        ivRecentesIcon.setImageResource(R.drawable.ic_recent_outline);
        ivRecentesIcon.setColorFilter(null);
        tvRecentesName.setText("Limpar Recentes");

        itemLimparCache = view.findViewById(R.id.item_limpar_cache);
        ImageView ivCacheIcon = itemLimparCache.findViewById(R.id.iv_setting_icon);
        TextView tvCacheName = itemLimparCache.findViewById(R.id.tv_setting_name);
        ivCacheIcon.setImageResource(R.drawable.ic_settings_clear);
        ivCacheIcon.setColorFilter(null);
        tvCacheName.setText("Limpar Cache");

        itemUpdateVersion = view.findViewById(R.id.item_update_version);
        ImageView ivUpdateIcon = itemUpdateVersion.findViewById(R.id.iv_setting_icon);
        TextView tvUpdateName = itemUpdateVersion.findViewById(R.id.tv_setting_name);
        ivUpdateIcon.setImageResource(R.drawable.recarregar);
        ivUpdateIcon.setColorFilter(null);
        // Shows the installed version under the label. A fixed version string is used when
        // AppUpdateManager returns an empty name.
        String currentVersion = AppUpdateManager.getInstalledVersionName(requireContext());
        if (TextUtils.isEmpty(currentVersion)) {
            currentVersion = "1.0.3";
        }
        tvUpdateName.setMaxLines(2);
        tvUpdateName.setText("Atualizar Versão\nv" + currentVersion);

        // Focus animations are attached to every row before the focus chain is wired. The chain
        // reads the rows' ids and visibility, so all seven rows must already be found.
        setupFocusListeners(itemConta);
        setupFocusListeners(itemListas);
        setupFocusListeners(itemParental);
        setupFocusListeners(itemLiveProtocol);
        setupFocusListeners(itemLimparRecentes);
        setupFocusListeners(itemLimparCache);
        setupFocusListeners(itemUpdateVersion);
        wireSettingsSidebarFocusChain();

        // Conta does not open a popup. showAccountInfo closes any open popup and shows the account
        // card again.
        itemConta.setOnClickListener(v -> showAccountInfo());
        itemListas.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), AccountSelectionActivity.class);
            startActivity(intent);
        });
        // Popup methods receive the fragment's root view so they can find fl_content_area inside
        // it.
        itemParental.setOnClickListener(v -> showParentalControlPopup(view));
        itemLiveProtocol.setOnClickListener(v -> showLiveProtocolPopup(view));
        itemLimparRecentes.setOnClickListener(v -> showClearRecentCategoriesPopup(view));
        itemLimparCache.setOnClickListener(v -> showClearCachePopup(view));
        itemUpdateVersion.setOnClickListener(v -> showUpdateVersionPopup(view));

        return view;
    }
    
    
    @Override
    public void onResume() {
        // Focus is requested again on every resume, for example when returning from
        // AccountSelectionActivity, so the remote control lands on the sidebar.
        super.onResume();
        // Garantir foco no menu lateral de configurações
        restoreSettingsFocus();
    }

    /**
     * Cancels any pending retry cycle, restarts it immediately with a fresh counter, and schedules
     * one more check at 250 ms. That check only re-requests focus if the default item is shown and
     * still not focused, and it does nothing once the view is destroyed or the fragment is
     * detached.
     */
    private void restoreSettingsFocus() {
        focusHandler.removeCallbacks(focusRetryRunnable);
        focusRetryAttempts = 0;
        focusHandler.post(focusRetryRunnable);

        focusHandler.postDelayed(() -> {
            View view = getView();
            if (view == null || !isAdded()) {
                return;
            }

            View target = findDefaultFocusItem();
            if (target != null && target.isShown() && !target.hasFocus()) {
                target.requestFocus();
            }
        }, 250);
    }

    /**
     * FocusableFragment entry point. It returns the same item that the retry logic targets, so
     * callers and retries agree on the starting point.
     */
    @Override
    public View getInitialFocusView() {
        return findDefaultFocusItem();
    }

    /**
     * Returns the first sidebar row, in declaration order, whose whole ancestor chain is visible
     * and attached (isShown). When none qualifies it returns the fragment's root view, which is
     * null before onCreateView or after onDestroyView.
     */
    private View findDefaultFocusItem() {
        if (itemConta != null && itemConta.isShown()) {
            return itemConta;
        }
        if (itemListas != null && itemListas.isShown()) {
            return itemListas;
        }
        if (itemParental != null && itemParental.isShown()) {
            return itemParental;
        }
        if (itemLiveProtocol != null && itemLiveProtocol.isShown()) {
            return itemLiveProtocol;
        }
        if (itemLimparRecentes != null && itemLimparRecentes.isShown()) {
            return itemLimparRecentes;
        }
        if (itemLimparCache != null && itemLimparCache.isShown()) {
            return itemLimparCache;
        }
        if (itemUpdateVersion != null && itemUpdateVersion.isShown()) {
            return itemUpdateVersion;
        }
        View view = getView();
        return view != null ? view : null;
    }

    /**
     * Links the visible sidebar rows into an up/down chain. It uses getVisibility rather than
     * isShown because this runs inside onCreateView, before the view is attached and while isShown
     * would still be false. The first row's up target is ly_setting, the settings entry of the top
     * menu. The last row gets no down target. Example: if itemParental were GONE, Listas down
     * would go to LiveProtocol and LiveProtocol up would go back to Listas.
     */
    private void wireSettingsSidebarFocusChain() {
        ArrayList<View> items = new ArrayList<>();
        if (itemConta != null && itemConta.getVisibility() == View.VISIBLE) {
            items.add(itemConta);
        }
        if (itemListas != null && itemListas.getVisibility() == View.VISIBLE) {
            items.add(itemListas);
        }
        if (itemParental != null && itemParental.getVisibility() == View.VISIBLE) {
            items.add(itemParental);
        }
        if (itemLiveProtocol != null && itemLiveProtocol.getVisibility() == View.VISIBLE) {
            items.add(itemLiveProtocol);
        }
        if (itemLimparRecentes != null && itemLimparRecentes.getVisibility() == View.VISIBLE) {
            items.add(itemLimparRecentes);
        }
        if (itemLimparCache != null && itemLimparCache.getVisibility() == View.VISIBLE) {
            items.add(itemLimparCache);
        }
        if (itemUpdateVersion != null && itemUpdateVersion.getVisibility() == View.VISIBLE) {
            items.add(itemUpdateVersion);
        }

        for (int i = 0; i < items.size(); i++) {
            View item = items.get(i);
            if (i == 0) {
                item.setNextFocusUpId(R.id.ly_setting);
            } else {
                // Row ids come from the layout, which is where findViewById found these rows, so
                // getId returns those layout ids.
                item.setNextFocusUpId(items.get(i - 1).getId());
            }
            if (i < items.size() - 1) {
                item.setNextFocusDownId(items.get(i + 1).getId());
            }
        }
    }

    /**
     * Handles D-pad up from the sidebar. It returns true only when focus is on the topmost visible
     * row (Conta, else Listas) and CatalogDpadNavigation accepted moving focus to ly_setting in
     * the top menu. In every other case it returns false and the event is left for the caller.
     */
    public boolean handleSidebarDpadUp(View currentFocus) {
        if (currentFocus == null || itemConta == null) {
            return false;
        }
        View topItem = itemConta.getVisibility() == View.VISIBLE
                ? itemConta
                : (itemListas != null && itemListas.getVisibility() == View.VISIBLE ? itemListas : null);
        if (topItem == null) {
            return false;
        }
        // findFocus covers the case where focus sits on a child inside the top row rather than on
        // the row itself.
        boolean onTopItem = currentFocus == topItem
                || topItem.equals(currentFocus)
                || topItem.findFocus() == currentFocus;
        if (!onTopItem) {
            return false;
        }
        FragmentActivity activity = getActivity();
        return activity != null && CatalogDpadNavigation.requestTopNavMenuFocus(activity, R.id.ly_setting);
    }

    /**
     * Picks the stored account for the active session in this priority order: server plus
     * username, then a unique username match, then the saved m3u_url, then the first stored
     * account. It returns as soon as a step matches, and a thrown exception leaves currentAccount
     * unchanged.
     */
    private void loadCurrentAccount() {
        try {
            // PRIORIDADE 1: Obter credenciais do serviço atual via XtreamDataManager
            XtreamDataManager xtreamManager = XtreamDataManager.getInstance(requireContext());
            com.dalnero.fusion.utils.XtreamCodesService xtreamService = xtreamManager.getXtreamService();
            
            // Se o serviço não está inicializado, tentar com M3U URL
            if (xtreamService == null) {
                SharedPreferences prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                String m3uUrl = prefs.getString("m3u_url", "");
                if (!TextUtils.isEmpty(m3uUrl)) {
                    xtreamManager.initialize(m3uUrl);
                    xtreamService = xtreamManager.getXtreamService();
                }
            }
            
            if (xtreamService != null) {
                String currentServerUrl = xtreamService.getServerUrl();
                String currentUsername = xtreamService.getUsername();
                
                if (currentServerUrl != null && currentUsername != null && 
                    !currentServerUrl.isEmpty() && !currentUsername.isEmpty()) {
                    
                    // Buscar conta que corresponde às credenciais atuais
                    List<com.dalnero.fusion.utils.AccountManager.Account> accounts = accountManager.getAllAccounts();
                    if (accounts != null && !accounts.isEmpty()) {
                        // PRIORIDADE 1: Match exato por servidor + username
                        for (com.dalnero.fusion.utils.AccountManager.Account account : accounts) {
                            if (account == null) continue;
                            
                            String accountServerUrl = account.getServerUrl();
                            String accountUsername = account.getUsername();
                            
                            // Normalizar URLs para comparação (remover trailing slash)
                            boolean serverMatches = false;
                            if (accountServerUrl != null && currentServerUrl != null) {
                                String normalizedAccountUrl = accountServerUrl.endsWith("/") ? 
                                    accountServerUrl.substring(0, accountServerUrl.length() - 1) : accountServerUrl;
                                String normalizedCurrentUrl = currentServerUrl.endsWith("/") ? 
                                    currentServerUrl.substring(0, currentServerUrl.length() - 1) : currentServerUrl;
                                serverMatches = normalizedAccountUrl.equals(normalizedCurrentUrl);
                            }
                            
                            boolean usernameMatches = accountUsername != null && accountUsername.equals(currentUsername);
                            
                            if (serverMatches && usernameMatches) {
                                currentAccount = account;
                                return;
                            }
                        }
                        
                        // PRIORIDADE 2: Se não encontrou por servidor+username, tentar apenas por username
                        // (mas apenas se houver correspondência única para evitar erro)
                        int usernameMatchCount = 0;
                        com.dalnero.fusion.utils.AccountManager.Account usernameMatch = null;
                        for (com.dalnero.fusion.utils.AccountManager.Account account : accounts) {
                            if (account != null && currentUsername.equals(account.getUsername())) {
                                usernameMatchCount++;
                                usernameMatch = account;
                            }
                        }
                        
                        if (usernameMatchCount == 1 && usernameMatch != null) {
                            currentAccount = usernameMatch;
                            return;
                        }
                    }
                }
            }
            
            // PRIORIDADE 2: Se não encontrou por credenciais, tentar por M3U URL (backup)
            SharedPreferences prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            String m3uUrl = prefs.getString("m3u_url", "");
            if (!TextUtils.isEmpty(m3uUrl)) {
                List<com.dalnero.fusion.utils.AccountManager.Account> accounts = accountManager.getAllAccounts();
                if (accounts != null && !accounts.isEmpty()) {
                    for (com.dalnero.fusion.utils.AccountManager.Account account : accounts) {
                        if (account != null && m3uUrl.equals(account.getM3uUrl())) {
                            currentAccount = account;
                            return;
                        }
                    }
                }
            }
            
            // PRIORIDADE 3: Último recurso - avisar e usar a primeira conta da lista
            List<com.dalnero.fusion.utils.AccountManager.Account> accounts = accountManager.getAllAccounts();
            if (accounts != null && !accounts.isEmpty()) {
                android.util.Log.w("SettingsFragment", "⚠️ Conta atual não encontrada, usando primeira da lista como fallback");
                currentAccount = accounts.get(0);
            }
        } catch (Exception e) {
            android.util.Log.e("SettingsFragment", "Erro ao carregar conta atual", e);
        }
    }

    /**
     * Fills the account card from currentAccount. Both branches set the same plan badge and
     * colors; the branches differ only in avatar, username and the initial expiration text.
     */
    private void setupAccountInfo(View view) {
        ImageView ivAvatar = view.findViewById(R.id.iv_account_avatar);
        TextView tvUsername = view.findViewById(R.id.tv_account_username);
        TextView tvPlan = view.findViewById(R.id.tv_account_plan);
        TextView tvExpiration = view.findViewById(R.id.tv_account_expiration);

        if (currentAccount != null) {
            // Carregar avatar
            int avatarId = currentAccount.getAvatarId();
            // Avatar ids outside 1 to 5 fall back to 1, so 0 or 7 becomes "perfil1". The drawable
            // is found by name at runtime, and if the lookup returns 0 the layout's default image
            // is kept.
            if (avatarId < 1 || avatarId > 5) avatarId = 1;
            String avatarName = "perfil" + avatarId;
            int avatarResId = getResources().getIdentifier(avatarName, "drawable", requireContext().getPackageName());
            if (avatarResId != 0) {
                ivAvatar.setImageResource(avatarResId);
            }

            // Set username
            String username = currentAccount.getUsername();
            tvUsername.setText(username != null ? username : "N/A");

            // Set plan (Xtream code always shows COMPLETO with gold badge)
            tvPlan.setText("COMPLETO");
            View llPlanBadge = view.findViewById(R.id.ll_plan_badge);
            if (llPlanBadge != null) {
                llPlanBadge.setBackgroundResource(R.drawable.bg_badge_plan_gold);
            }
            // The same color is applied to both the plan text and its label so they match on the
            // gold badge.
            int planTextColor = 0xFF1A1A1A;
            tvPlan.setTextColor(planTextColor);
            TextView tvPlanLabel = view.findViewById(R.id.tv_plan_label);
            if (tvPlanLabel != null) tvPlanLabel.setTextColor(planTextColor);

            // Data de expiração é buscada da API Xtream (assíncrono)
            tvExpiration.setText("Carregando...");
            
        } else {
            // Fallback se não houver conta - usar Xtream code como padrão
            tvUsername.setText("N/A");
            
            // Plano: sempre COMPLETO (Xtream code)
            tvPlan.setText("COMPLETO");
            View llPlanBadge = view.findViewById(R.id.ll_plan_badge);
            if (llPlanBadge != null) {
                llPlanBadge.setBackgroundResource(R.drawable.bg_badge_plan_gold);
            }
            int planTextColor = 0xFF1A1A1A;
            tvPlan.setTextColor(planTextColor);
            TextView tvPlanLabel = view.findViewById(R.id.tv_plan_label);
            if (tvPlanLabel != null) tvPlanLabel.setTextColor(planTextColor);
            
            tvExpiration.setText("N/A");
        }
    }
    
    /**
     * Busca data de expiração da API Xtream
     */
    private void fetchExpirationFromAPI(View view) {
        try {
            // Obter XtreamCodesService
            com.dalnero.fusion.utils.XtreamDataManager xtreamManager = 
                com.dalnero.fusion.utils.XtreamDataManager.getInstance(requireContext());
            com.dalnero.fusion.utils.XtreamCodesService xtreamService = xtreamManager.getXtreamService();
            
            if (xtreamService == null) {
                // Tentar inicializar se ainda não foi feito
                SharedPreferences prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                String m3uUrl = prefs.getString("m3u_url", "");
                if (!TextUtils.isEmpty(m3uUrl)) {
                    xtreamManager.initialize(m3uUrl);
                    xtreamService = xtreamManager.getXtreamService();
                }
            }
            
            if (xtreamService != null) {
                String baseUrl = xtreamService.getServerUrl();
                String username = xtreamService.getUsername();
                String password = xtreamService.getPassword();
                
                if (baseUrl != null && username != null && password != null) {
                    String apiUrl = baseUrl + "/player_api.php?username=" + username + 
                                  "&password=" + password + "&action=get_user_info";
                    
                    // The request is kept in a field and tagged so onDestroyView can cancel it
                    // either by reference or by tag.
                    expirationRequest = new JsonObjectRequest(
                        Request.Method.GET,
                        apiUrl,
                        null,
                        response -> {
                            
                            try {
                                // Without user_info nothing is written, so the card keeps
                                // "Carregando...".
                                if (!response.has("user_info")) {
                                    android.util.Log.w("SettingsFragment", "⚠️ Campo user_info não encontrado na resposta da API");
                                    return;
                                }
                                
                                JSONObject userInfo = response.getJSONObject("user_info");
                                
                                // exp_date pode vir como timestamp Unix ou como string de data
                                String expDateStr = "N/A";
                                // exp_date may be a Unix time in seconds or a date string. optLong
                                // reads numbers and numeric strings, so a positive value is
                                // multiplied by 1000 and formatted as yyyy-MM-dd HH:mm in the
                                // default time zone. Anything non-positive or non-numeric takes
                                // the string branch.
                                if (userInfo.has("exp_date") && !userInfo.isNull("exp_date")) {
                                    try {
                                        // Tentar obter como long primeiro (caso seja timestamp Unix)
                                        long expDate = userInfo.optLong("exp_date", 0);
                                        if (expDate > 0) {
                                            // É um timestamp Unix (segundos)
                                            long expDateMillis = expDate * 1000;
                                            java.util.Date date = new java.util.Date(expDateMillis);
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
                                            expDateStr = sdf.format(date);
                                        } else {
                                            // É uma string, tentar obter como string
                                            expDateStr = userInfo.optString("exp_date", "");
                                            if (!TextUtils.isEmpty(expDateStr)) {
                                                // Tentar parsear como string de data
                                                try {
                                                    // A string in the form yyyy-MM-dd HH:mm:ss is
                                                    // reparsed and printed without seconds. Any other
                                                    // non-empty string is shown unchanged after a
                                                    // warning.
                                                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                                                    java.util.Date date = inputFormat.parse(expDateStr);
                                                    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
                                                    expDateStr = outputFormat.format(date);
                                                } catch (Exception e) {
                                                    // Se não conseguir parsear, usar a string como está
                                                    android.util.Log.w("SettingsFragment", "⚠️ Não foi possível formatar exp_date como string: " + expDateStr);
                                                }
                                            } else {
                                                // An empty string becomes N/A, which later makes the
                                                // callback return without updating the card.
                                                expDateStr = "N/A";
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Fallback: tentar como string
                                        String fallbackStr = userInfo.optString("exp_date", "");
                                        if (!TextUtils.isEmpty(fallbackStr)) {
                                            try {
                                                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                                                java.util.Date date = inputFormat.parse(fallbackStr);
                                                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
                                                fallbackStr = outputFormat.format(date);
                                            } catch (Exception ex) {
                                                // Se não conseguir parsear, usar a string como está
                                            }
                                        } else {
                                            fallbackStr = expDateStr;
                                        }
                                        android.util.Log.e("SettingsFragment", "❌ Erro ao processar exp_date: " + e.getMessage());
                                        expDateStr = fallbackStr;
                                    }
                                } else {
                                    android.util.Log.w("SettingsFragment", "⚠️ Campo exp_date não encontrado ou nulo no user_info");
                                }
                                
                                TextView tvExpiration = view.findViewById(R.id.tv_account_expiration);
                                // N/A is treated as "nothing usable", so the card keeps the
                                // loading text rather than showing N/A.
                                if (tvExpiration == null || expDateStr.equals("N/A")) {
                                    android.util.Log.w("SettingsFragment", "⚠️ Não foi possível formatar data de expiração");
                                    return;
                                }
                                
                                tvExpiration.setText(expDateStr);

                                // Salvar no SharedPreferences para futuras consultas
                                SharedPreferences prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                                try {
                                    long expDate = userInfo.optLong("exp_date", 0);
                                    if (expDate > 0) {
                                        prefs.edit().putLong(AppConfig.PREF_EXPIRATION + "_timestamp", expDate).apply();

                                    }
                                } catch (Exception e) {
                                    // Ignorar erro ao salvar timestamp
                                }
                            } catch (Exception e) {
                                android.util.Log.e("SettingsFragment", "Erro ao processar user_info", e);
                            }
                        },
                        error -> {
                            android.util.Log.e("SettingsFragment", "Erro ao buscar expiração da API", error);
                            // Fallback: usar valor salvo se disponível
                            TextView tvExpiration = view.findViewById(R.id.tv_account_expiration);
                            if (tvExpiration != null) {
                                // Priorizar timestamp para formatação correta
                                SharedPreferences prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                                long expTimestamp = prefs.getLong(AppConfig.PREF_EXPIRATION + "_timestamp", 0);
                                
                                if (expTimestamp > 0) {
                                    // Formatar timestamp salvo
                                    try {
                                        long expDateMillis = expTimestamp * 1000;
                                        java.util.Date date = new java.util.Date(expDateMillis);
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
                                        String formatted = sdf.format(date);
                                        tvExpiration.setText(formatted);
                                    } catch (Exception e) {
                                        tvExpiration.setText("N/A");
                                    }
                                } else {
                                    // Fallback: tentar usar valor salvo como string
                                    String savedExp = prefs.getString(AppConfig.PREF_EXPIRATION, "");
                                    if (!TextUtils.isEmpty(savedExp)) {
                                        // Tentar parsear como timestamp
                                        try {
                                            long expDate = Long.parseLong(savedExp.trim());
                                            if (expDate > 0) {
                                                long expDateMillis = expDate * 1000;
                                                java.util.Date date = new java.util.Date(expDateMillis);
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
                                                String formatted = sdf.format(date);
                                                tvExpiration.setText(formatted);
                                            } else {
                                                tvExpiration.setText(savedExp);
                                            }
                                        } catch (NumberFormatException e) {
                                            tvExpiration.setText(savedExp);
                                        }
                                    } else {
                                        tvExpiration.setText("N/A");
                                    }
                                }
                            }
                        }
                    );
                    // Same tag that onDestroyView passes to cancelAll.
                    expirationRequest.setTag("SettingsFragment_Expiration");
                    VolleyCacheManager.getRequestQueue(requireContext()).add(expirationRequest);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("SettingsFragment", "Erro ao buscar expiração", e);
        }
    }

    /**
     * Stops the focus retry loop and cancels the expiration request so neither runs against this
     * destroyed view. The 250 ms and 120 ms focus lambdas guard themselves with isAdded and
     * getView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        focusHandler.removeCallbacks(focusRetryRunnable);
        if (expirationRequest != null) {
            expirationRequest.cancel();
            expirationRequest = null;
        }
        VolleyCacheManager.getRequestQueue(requireContext()).cancelAll("SettingsFragment_Expiration");
    }

    /**
     * Lets center or enter check a focused RadioButton, consuming only that key-down. Every other
     * key, including the arrows, returns false so normal D-pad navigation keeps working.
     */
    private void setupSettingsPopupOptionFocus(View option) {
        if (option == null) {
            return;
        }
        option.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    && v instanceof RadioButton) {
                ((RadioButton) v).setChecked(true);
                return true;
            }
            return false;
        });
        TouchFocusUtils.setupFocus(option);
    }

    /**
     * Vertical chain auto → HLS → TS → Cancel, left/right between Cancel and Save, and up from
     * either button back to TS. Up from the radio buttons is left to the default focus search.
     */
    private void wireLiveProtocolPopupFocus(RadioButton autoOption,
                                            RadioButton hlsOption,
                                            RadioButton tsOption,
                                            Button cancelButton,
                                            Button saveButton) {
        setupSettingsPopupOptionFocus(autoOption);
        setupSettingsPopupOptionFocus(hlsOption);
        setupSettingsPopupOptionFocus(tsOption);

        TouchFocusUtils.setupFocus(cancelButton);
        TouchFocusUtils.setupFocus(saveButton);

        autoOption.setNextFocusDownId(R.id.rb_live_protocol_hls);
        hlsOption.setNextFocusDownId(R.id.rb_live_protocol_ts);
        tsOption.setNextFocusDownId(R.id.btn_cancel);
        cancelButton.setNextFocusRightId(R.id.btn_save);
        saveButton.setNextFocusLeftId(R.id.btn_cancel);
        cancelButton.setNextFocusUpId(R.id.rb_live_protocol_ts);
        saveButton.setNextFocusUpId(R.id.rb_live_protocol_ts);
    }

    /**
     * Uses the buttons' own ids, so the same wiring serves btn_confirm and btn_update popups.
     */
    private void wireTwoButtonPopupFocus(Button cancelButton, Button positiveButton) {
        TouchFocusUtils.setupFocus(cancelButton);
        TouchFocusUtils.setupFocus(positiveButton);
        cancelButton.setNextFocusRightId(positiveButton.getId());
        positiveButton.setNextFocusLeftId(cancelButton.getId());
    }

    /**
     * Chain current → new → confirm → Cancel, left/right between the buttons, and up from either
     * button back to the confirm field.
     */
    private void wireParentalPopupFocus(EditText currentPassword,
                                        EditText newPassword,
                                        EditText confirmPassword,
                                        Button cancelButton,
                                        Button saveButton) {
        TouchFocusUtils.setupFocus(currentPassword);
        TouchFocusUtils.setupFocus(newPassword);
        TouchFocusUtils.setupFocus(confirmPassword);
        TouchFocusUtils.setupFocus(cancelButton);
        TouchFocusUtils.setupFocus(saveButton);

        currentPassword.setNextFocusDownId(R.id.et_new_password);
        newPassword.setNextFocusDownId(R.id.et_confirm_password);
        confirmPassword.setNextFocusDownId(R.id.btn_cancel);
        cancelButton.setNextFocusRightId(R.id.btn_save);
        saveButton.setNextFocusLeftId(R.id.btn_cancel);
        cancelButton.setNextFocusUpId(R.id.et_confirm_password);
        saveButton.setNextFocusUpId(R.id.et_confirm_password);
    }

    /**
     * A focused row animates over 200 ms to scale 1.05, full alpha and translationZ 12; an
     * unfocused row returns to scale 1.0, alpha 0.85 and translationZ 4. The effect only runs on
     * focus changes, so rows keep their layout alpha until they first gain or lose focus.
     */
    private void setupFocusListeners(View item) {
        item.setOnFocusChangeListener((v, hasFocus) -> {
            float scale = hasFocus ? 1.05f : 1.0f;
            float alpha = hasFocus ? 1.0f : 0.85f;
            
            v.animate()
                .scaleX(scale)
                .scaleY(scale)
                .alpha(alpha)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
            
            // Adicionar leve elevação ao ganhar foco
            float elevation = hasFocus ? 12f : 4f;
            v.animate()
                .translationZ(elevation)
                .setDuration(200)
                .start();
        });

        TouchFocusUtils.setupFocus(item);
    }

    /**
     * Password change panel. Each Save press first hides the previous error and then checks in
     * order: current password via verifyPassword, new length of at least 4, confirmation equal to
     * new, and finally changePassword. Example: a correct current password with new "123" stops at
     * the length message. Only a successful change closes the panel.
     */
    private void showParentalControlPopup(View rootView) {
        FrameLayout contentArea = rootView.findViewById(R.id.fl_content_area);
        if (contentArea == null) return;

        if (popupLateralView != null) {
            contentArea.removeView(popupLateralView);
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        popupLateralView = inflater.inflate(R.layout.popup_parental_control, contentArea, false);

        EditText etCurrentPassword = popupLateralView.findViewById(R.id.et_current_password);
        EditText etNewPassword = popupLateralView.findViewById(R.id.et_new_password);
        EditText etConfirmPassword = popupLateralView.findViewById(R.id.et_confirm_password);
        TextView tvErrorMessage = popupLateralView.findViewById(R.id.tv_error_message);
        Button btnCancel = popupLateralView.findViewById(R.id.btn_cancel);
        Button btnSave = popupLateralView.findViewById(R.id.btn_save);

        ParentalControlManager parentalControl = ParentalControlManager.getInstance(requireContext());

        // No preferred target is passed, so focus returns to the first shown sidebar row.
        btnCancel.setOnClickListener(v -> closePopupAndRestoreFocus(contentArea));

        btnSave.setOnClickListener(v -> {
            String currentPassword = etCurrentPassword.getText().toString();
            String newPassword = etNewPassword.getText().toString();
            String confirmPassword = etConfirmPassword.getText().toString();

            tvErrorMessage.setVisibility(View.GONE);

            if (!parentalControl.verifyPassword(currentPassword)) {
                tvErrorMessage.setText("Senha atual incorreta.");
                tvErrorMessage.setVisibility(View.VISIBLE);
                return;
            }

            if (newPassword.isEmpty() || newPassword.length() < 4) {
                tvErrorMessage.setText("A nova senha deve ter pelo menos 4 dígitos.");
                tvErrorMessage.setVisibility(View.VISIBLE);
                return;
            }

            if (!newPassword.equals(confirmPassword)) {
                tvErrorMessage.setText("A nova senha e a confirmação não coincidem.");
                tvErrorMessage.setVisibility(View.VISIBLE);
                return;
            }

            if (parentalControl.changePassword(currentPassword, newPassword)) {
                Toast.makeText(requireContext(), "Senha alterada com sucesso!", Toast.LENGTH_SHORT).show();
                closePopupAndRestoreFocus(contentArea);
            } else {
                tvErrorMessage.setText("Erro ao alterar senha.");
                tvErrorMessage.setVisibility(View.VISIBLE);
            }
        });

        wireParentalPopupFocus(etCurrentPassword, etNewPassword, etConfirmPassword, btnCancel, btnSave);

        // The popup is attached before focus is posted, so requestFocus runs after the field is in
        // the hierarchy and laid out.
        contentArea.addView(popupLateralView);
        hideAccountInfo();
        etCurrentPassword.post(etCurrentPassword::requestFocus);
    }

    /**
     * Confirmation panel for clearing caches, built from the shared popup_clear_cache layout with
     * its own title, body and button text. Confirm runs clearAllCache, shows a toast and closes
     * the panel.
     */
    private void showClearCachePopup(View rootView) {
        FrameLayout contentArea = rootView.findViewById(R.id.fl_content_area);
        if (contentArea == null) return;

        if (popupLateralView != null) {
            contentArea.removeView(popupLateralView);
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        popupLateralView = inflater.inflate(R.layout.popup_clear_cache, contentArea, false);

        TextView tvTitle = popupLateralView.findViewById(R.id.tv_popup_title);
        TextView tvBody = popupLateralView.findViewById(R.id.tv_popup_body);
        TextView tvErrorMessage = popupLateralView.findViewById(R.id.tv_error_message);
        Button btnCancel = popupLateralView.findViewById(R.id.btn_cancel);
        Button btnConfirm = popupLateralView.findViewById(R.id.btn_confirm);

        if (tvTitle != null) tvTitle.setText("Limpar Armazenamento");
        if (tvBody != null) tvBody.setText("Esta ação irá limpar todo o cache do aplicativo, incluindo:\n\n• Imagens e thumbnails em cache\n• Dados temporários de filmes e séries\n• Informações de categorias em cache\n\nIsso pode melhorar o desempenho do aplicativo, mas os dados serão recarregados na próxima vez que você usar o app.");

        btnConfirm.setText("Limpar");

        btnCancel.setOnClickListener(v -> closePopupAndRestoreFocus(contentArea));

        btnConfirm.setOnClickListener(v -> {
            clearAllCache();
            Toast.makeText(requireContext(), "Cache limpo com sucesso!", Toast.LENGTH_SHORT).show();
            closePopupAndRestoreFocus(contentArea);
        });

        wireTwoButtonPopupFocus(btnCancel, btnConfirm);

        contentArea.addView(popupLateralView);
        hideAccountInfo();
        btnCancel.post(btnCancel::requestFocus);
    }

    /**
     * Reuses popup_clear_cache with texts for recents. Both buttons close with focus returned to
     * itemLimparRecentes rather than the first row.
     */
    private void showClearRecentCategoriesPopup(View rootView) {
        FrameLayout contentArea = rootView.findViewById(R.id.fl_content_area);
        if (contentArea == null) return;

        if (popupLateralView != null) {
            contentArea.removeView(popupLateralView);
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        popupLateralView = inflater.inflate(R.layout.popup_clear_cache, contentArea, false);

        TextView tvTitle = popupLateralView.findViewById(R.id.tv_popup_title);
        TextView tvBody = popupLateralView.findViewById(R.id.tv_popup_body);
        TextView tvErrorMessage = popupLateralView.findViewById(R.id.tv_error_message);
        Button btnCancel = popupLateralView.findViewById(R.id.btn_cancel);
        Button btnConfirm = popupLateralView.findViewById(R.id.btn_confirm);

        if (tvTitle != null) tvTitle.setText("Limpar Recentes");
        if (tvBody != null) tvBody.setText("Esta ação irá limpar a categoria Recentes de:\n\n• Canais\n• Filmes\n• Séries\n\nPara filmes e séries, isso remove o histórico recente usado para montar essa aba.");
        if (tvErrorMessage != null) tvErrorMessage.setVisibility(View.GONE);

        btnConfirm.setText("Limpar");

        btnCancel.setOnClickListener(v -> closePopupAndRestoreFocus(contentArea, itemLimparRecentes));

        btnConfirm.setOnClickListener(v -> {
            clearRecentCategories();
            Toast.makeText(requireContext(), "Recentes limpos com sucesso!", Toast.LENGTH_SHORT).show();
            closePopupAndRestoreFocus(contentArea, itemLimparRecentes);
        });

        wireTwoButtonPopupFocus(btnCancel, btnConfirm);

        contentArea.addView(popupLateralView);
        hideAccountInfo();
        btnCancel.post(btnCancel::requestFocus);
    }

    /**
     * popupRef captures this popup so delayed focus checks and update callbacks can confirm that
     * it is still the current, attached popup. If the user closed it or opened another, their
     * results are dropped.
     */
    private void showUpdateVersionPopup(View rootView) {
        FrameLayout contentArea = rootView.findViewById(R.id.fl_content_area);
        if (contentArea == null) return;

        if (popupLateralView != null) {
            contentArea.removeView(popupLateralView);
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View popupRef = inflater.inflate(R.layout.popup_update_version, contentArea, false);
        popupLateralView = popupRef;

        TextView tvErrorMessage = popupLateralView.findViewById(R.id.tv_error_message);
        Button btnCancel = popupLateralView.findViewById(R.id.btn_cancel);
        Button btnUpdate = popupLateralView.findViewById(R.id.btn_update);
        // Back closes the panel from the update button and from the popup root. Cancel also closes
        // on D-pad left, and in every case focus goes back to itemUpdateVersion.
        View.OnKeyListener closeOnBack = (v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                closePopupAndRestoreFocus(contentArea, itemUpdateVersion);
                return true;
            }
            return false;
        };

        btnCancel.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                closePopupAndRestoreFocus(contentArea, itemUpdateVersion);
                return true;
            }
            return false;
        });
        btnUpdate.setOnKeyListener(closeOnBack);
        popupLateralView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                closePopupAndRestoreFocus(contentArea, itemUpdateVersion);
                return true;
            }
            return false;
        });
        btnCancel.setOnClickListener(v -> closePopupAndRestoreFocus(contentArea, itemUpdateVersion));

        // Focus moves to Cancel before the update button is disabled, so focus is not lost from a
        // disabled view. The 60 ms check repeats the request if it did not take. The button stays
        // disabled until the check reports no update or an error.
        btnUpdate.setOnClickListener(v -> {
            btnCancel.requestFocus();
            final Button finalBtnCancel = btnCancel;
            focusHandler.postDelayed(() -> {
                if (popupLateralView == popupRef && finalBtnCancel.isShown()
                        && !finalBtnCancel.hasFocus()) {
                    finalBtnCancel.requestFocus();
                }
            }, 60);
            btnUpdate.setEnabled(false);
            btnUpdate.setFocusable(false);
            if (tvErrorMessage != null) {
                tvErrorMessage.setText("Verificando atualização...");
                tvErrorMessage.setVisibility(View.VISIBLE);
            }

            // Result and error both re-enable the button only while this popup is still shown.
            // When an update exists, control passes to downloadAndInstall and the button stays
            // disabled.
            AppUpdateManager.checkForUpdate(requireContext(), new AppUpdateManager.CheckCallback() {
                @Override
                public void onResult(AppUpdateManager.UpdateInfo info) {
                    if (!isAdded() || popupLateralView != popupRef || popupRef.getParent() == null) {
                        return;
                    }
                    if (!info.hasUpdate) {
                        btnUpdate.setEnabled(true);
                        btnUpdate.setFocusable(true);
                        btnUpdate.requestFocus();
                        if (tvErrorMessage != null) {
                            tvErrorMessage.setText("Seu aplicativo já está na versão mais recente.");
                            tvErrorMessage.setVisibility(View.VISIBLE);
                        }
                        return;
                    }

                    // onStarted only changes the status text. onError re-enables the button and
                    // shows the message in the popup, or as a toast if the popup has no message
                    // view.
                    AppUpdateManager.downloadAndInstall(requireContext(), info, new AppUpdateManager.InstallCallback() {
                        @Override
                        public void onStarted() {
                            if (isAdded() && popupLateralView == popupRef && popupRef.getParent() != null) {
                                if (tvErrorMessage != null) {
                                    tvErrorMessage.setText("Baixando atualização...");
                                    tvErrorMessage.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onError(String message) {
                            if (isAdded() && popupLateralView == popupRef && popupRef.getParent() != null) {
                                btnUpdate.setEnabled(true);
                                btnUpdate.setFocusable(true);
                                btnUpdate.requestFocus();
                                if (tvErrorMessage != null) {
                                    tvErrorMessage.setText(message);
                                    tvErrorMessage.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    if (!isAdded() || popupLateralView != popupRef || popupRef.getParent() == null) {
                        return;
                    }
                    btnUpdate.setEnabled(true);
                    btnUpdate.setFocusable(true);
                    btnUpdate.requestFocus();
                    if (tvErrorMessage != null) {
                        tvErrorMessage.setText(message);
                        tvErrorMessage.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        });

        wireTwoButtonPopupFocus(btnCancel, btnUpdate);

        // Initial focus is posted through focusHandler and only applied if this popup is still
        // current when the post runs.
        contentArea.addView(popupLateralView);
        hideAccountInfo();
        final Button focusCancel = btnCancel;
        focusHandler.post(() -> {
            if (popupLateralView == popupRef && focusCancel.isShown()) {
                focusCancel.requestFocus();
            }
        });
    }

    /**
     * Logout confirmation panel. Cancel closes it; confirm runs performLogout, which replaces the
     * activity, so the panel is not closed explicitly.
     */
    private void showLogoutPopup(View rootView) {
        FrameLayout contentArea = rootView.findViewById(R.id.fl_content_area);
        if (contentArea == null) return;

        if (popupLateralView != null) {
            contentArea.removeView(popupLateralView);
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        popupLateralView = inflater.inflate(R.layout.popup_logout, contentArea, false);

        TextView tvErrorMessage = popupLateralView.findViewById(R.id.tv_error_message);
        Button btnCancel = popupLateralView.findViewById(R.id.btn_cancel);
        Button btnConfirm = popupLateralView.findViewById(R.id.btn_confirm);

        btnCancel.setOnClickListener(v -> closePopupAndRestoreFocus(contentArea));

        btnConfirm.setOnClickListener(v -> {
            performLogout();
        });

        wireTwoButtonPopupFocus(btnCancel, btnConfirm);

        contentArea.addView(popupLateralView);
        hideAccountInfo();
        btnCancel.post(btnCancel::requestFocus);
    }

    /**
     * Clears XtreamDataManager's cache, DataCacheManager and Glide's memory cache in that order.
     * The first exception stops the later steps and is only logged. Glide's clearMemory must run
     * on the main thread, which holds here because the callers are click handlers.
     */
    private void clearAllCache() {
        try {
            XtreamDataManager.getInstance(requireContext()).clearCache();

            DataCacheManager.getInstance(requireContext()).clearAll();

            Glide.get(requireContext()).clearMemory();

            android.util.Log.d("SettingsFragment", "✅ Cache completamente limpo");
        } catch (Exception e) {
            android.util.Log.e("SettingsFragment", "Erro ao limpar cache", e);
        }
    }

    /**
     * Removes the live recent-channel list for the current account and watch progress whose
     * content type matches any listed token. When no account key can be computed, only watch
     * progress is cleared. The number of removed progress entries is logged.
     */
    private void clearRecentCategories() {
        try {
            Context appContext = requireContext().getApplicationContext();
            SharedPreferences appPrefs = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            String accountKey = AccountScope.computeAccountKeyFromPrefs(appPrefs);
            if (!TextUtils.isEmpty(accountKey)) {
                appPrefs.edit()
                        .remove("live_recent_channel_keys_" + accountKey)
                        .apply();
            }

            int removedProgress = WatchProgressManager.getInstance(appContext)
                    .clearProgressByContentTypeTokens(
                            "movie", "vod", "kids", "filme",
                            "series", "episode", "serie", "série",
                            "empty"
                    );

            android.util.Log.d("SettingsFragment",
                    "✅ Recentes limpos account=" + (TextUtils.isEmpty(accountKey) ? "unknown" : accountKey)
                            + " removedProgress=" + removedProgress);
        } catch (Exception e) {
            android.util.Log.e("SettingsFragment", "Erro ao limpar recentes", e);
        }
    }


    /**
     * Marks the user as logged out, removes the stored login fields and the secure password,
     * clears caches, then starts LoginActivity with NEW_TASK and CLEAR_TASK so the old back stack
     * is discarded before this activity finishes.
     */
    private void performLogout() {
        // Limpar credenciais e estado de login das preferências
        SharedPreferences prefs = requireActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        prefs.edit()
            .putBoolean("is_logged_in", false)
            .remove("login_method")
            .remove("m3u_url")
            .remove("xtream_server")
            .remove("xtream_username")
            .remove("xtream_password")
            .remove("dns_url")
            .remove(AppConfig.PREF_USER_TOKEN)
            .apply();
        // Também remover senha da chave segura
        SecurePrefs.removePassword(requireActivity(), "xtream_password");

        clearAllCache();

        // Redirecionar para a tela de login
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }

    /**
     * Closes without a preferred target, so focus goes to the default sidebar row.
     */
    private void closePopupAndRestoreFocus(FrameLayout contentArea) {
        closePopupAndRestoreFocus(contentArea, null);
    }

    /**
     * Removes the popup, shows the card, and after 120 ms focuses preferredFocusTarget if it is
     * shown and focusable, else the default row. If focus still did not land, the bounded retry
     * runnable takes over from a reset counter.
     */
    private void closePopupAndRestoreFocus(FrameLayout contentArea, View preferredFocusTarget) {
        if (popupLateralView != null && contentArea != null) {
            contentArea.removeView(popupLateralView);
        }
        popupLateralView = null;

        showAccountInfo();

        focusHandler.removeCallbacks(focusRetryRunnable);
        focusRetryAttempts = 0;
        focusHandler.postDelayed(() -> {
            if (!isAdded() || getView() == null) {
                return;
            }
            View target = preferredFocusTarget;
            if (target != null && (!target.isShown() || !target.isFocusable())) {
                target = null;
            }
            if (target == null) {
                target = findDefaultFocusItem();
            }
            if (target != null && target.isShown()) {
                target.requestFocus();
            }
            if (target == null || !target.hasFocus()) {
                focusHandler.post(focusRetryRunnable);
            }
        }, 120);
    }

    private void hideAccountInfo() {
        if (cardAccountInfo != null) cardAccountInfo.setVisibility(View.GONE);
    }

    /**
     * Also removes any open popup, which is how the Conta row closes a panel. getView is used
     * here, so this should only run while the view exists.
     */
    private void showAccountInfo() {
        if (popupLateralView != null) {
            FrameLayout contentArea = getView().findViewById(R.id.fl_content_area);
            if (contentArea != null) {
                contentArea.removeView(popupLateralView);
            }
            popupLateralView = null;
        }

        if (cardAccountInfo != null) cardAccountInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Live stream protocol panel. FORCE_HLS or FORCE_TS checks the matching option, and any other
     * saved choice checks Auto. Save maps the checked id back to a choice, with no checked option
     * mapped to AUTO, saves it and closes. Initial focus goes to the option that matches the saved
     * choice.
     */
    private void showLiveProtocolPopup(View rootView) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        FrameLayout contentArea = rootView.findViewById(R.id.fl_content_area);
        if (contentArea == null) {
            return;
        }

        if (popupLateralView != null) {
            contentArea.removeView(popupLateralView);
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        popupLateralView = inflater.inflate(R.layout.popup_live_protocol, contentArea, false);

        RadioGroup rgProtocol = popupLateralView.findViewById(R.id.rg_live_protocol);
        RadioButton rbAuto = popupLateralView.findViewById(R.id.rb_live_protocol_auto);
        RadioButton rbHls = popupLateralView.findViewById(R.id.rb_live_protocol_hls);
        RadioButton rbTs = popupLateralView.findViewById(R.id.rb_live_protocol_ts);
        Button btnCancel = popupLateralView.findViewById(R.id.btn_cancel);
        Button btnSave = popupLateralView.findViewById(R.id.btn_save);

        LiveProtocolPreference.UserChoice current = LiveProtocolPreference.readUserChoice(requireContext());
        // No checked-change listener is wanted, so the setChecked calls below only set the initial
        // state.
        rgProtocol.setOnCheckedChangeListener(null);
        if (current == LiveProtocolPreference.UserChoice.FORCE_HLS) {
            rbHls.setChecked(true);
        } else if (current == LiveProtocolPreference.UserChoice.FORCE_TS) {
            rbTs.setChecked(true);
        } else {
            rbAuto.setChecked(true);
        }

        btnCancel.setOnClickListener(v -> closePopupAndRestoreFocus(contentArea));

        btnSave.setOnClickListener(v -> {
            int selectedId = rgProtocol.getCheckedRadioButtonId();
            LiveProtocolPreference.UserChoice selected;
            if (selectedId == R.id.rb_live_protocol_hls) {
                selected = LiveProtocolPreference.UserChoice.FORCE_HLS;
            } else if (selectedId == R.id.rb_live_protocol_ts) {
                selected = LiveProtocolPreference.UserChoice.FORCE_TS;
            } else {
                selected = LiveProtocolPreference.UserChoice.AUTO;
            }

            LiveProtocolPreference.saveUserChoice(requireContext(), selected);
            closePopupAndRestoreFocus(contentArea);
        });

        wireLiveProtocolPopupFocus(rbAuto, rbHls, rbTs, btnCancel, btnSave);

        contentArea.addView(popupLateralView);
        hideAccountInfo();
        RadioButton firstFocus = rbAuto;
        if (current == LiveProtocolPreference.UserChoice.FORCE_HLS) {
            firstFocus = rbHls;
        } else if (current == LiveProtocolPreference.UserChoice.FORCE_TS) {
            firstFocus = rbTs;
        }
        final RadioButton focusTarget = firstFocus;
        firstFocus.post(focusTarget::requestFocus);
    }
}
