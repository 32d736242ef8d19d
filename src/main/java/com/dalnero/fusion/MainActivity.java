/*
 * Hosts the top menu and shows one screen at a time in frameInfo through the shared
 * FragmentCacheManager, which onCreate initializes before anything reads it. Menu clicks, the back
 * callback and navigateToHomeFromChannels all go through navigateToFragment, which keeps
 * currentIndex and the menu's selected state in step with the shown screen. In control mode, key
 * presses are first offered to the current screen's public D-pad handlers, and only unhandled ones
 * reach normal dispatch. It also returns to login on a local auth-invalid broadcast, offers a
 * reload that wipes caches and restarts from the splash, and checks once at startup for a forced
 * update.
 */
package com.dalnero.fusion;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnero.fusion.databinding.ActivityMainBinding;
import com.dalnero.fusion.databinding.DialogForcedUpdateBinding;
import com.dalnero.fusion.databinding.DialogMigrarServidorBinding;
import com.dalnero.fusion.dialogs.ExitConfirmationDialog;
import com.dalnero.fusion.fragments.CanaisFragment;
import com.dalnero.fusion.fragments.FavoritosFragment;
import com.dalnero.fusion.fragments.FilmesFragment;
import com.dalnero.fusion.fragments.FocusableFragment;
import com.dalnero.fusion.fragments.FutebolFragment;
import com.dalnero.fusion.fragments.HomeFragment;
import com.dalnero.fusion.fragments.KidsFragment;
import com.dalnero.fusion.fragments.SeriesFragment;
import com.dalnero.fusion.fragments.SettingsFragment;
import com.dalnero.fusion.ui.InputModeAwareActivity;
import com.dalnero.fusion.utils.AppUpdateManager;
import com.dalnero.fusion.utils.CatalogRoomWipe;
import com.dalnero.fusion.utils.FragmentCacheManager;
import com.dalnero.fusion.utils.ManualReloadCacheCleanup;
import com.dalnero.fusion.utils.TouchFocusUtils;
import com.dalnero.fusion.utils.XtreamCodesService;

/**
 * Tela principal: o menu superior abre cada tela no container frameInfo.
 * Índices de navigateToFragment: 0 Início, 1 Canais, 2 Filmes, 3 Séries, 4 Kids, 5 Futebol,
 * 6 Favoritos, 7 Configurações.
 */
public class MainActivity extends InputModeAwareActivity {

    private static final String TAG = "MainActivity";
    /**
     * Indexed like menuItems and criarFragment: each position's tag is the key that screen is
     * cached under, so reordering one array without the other two would show, select or reuse the
     * wrong screen.
     */
    private static final String[] TAGS = {"home", "canais", "filmes", "series", "kids", "futebol", "favoritos", "settings"};

    private ActivityMainBinding binding;
    private View[] menuItems;
    /**
     * Stays -1 only until onCreate's navigateToFragment(0); the back callback reads it to choose
     * between going home and asking to exit.
     */
    private int currentIndex = -1;

    // Sessão recusada pelo servidor Xtream: volta ao login, que confere a conta de novo
    private final BroadcastReceiver authInvalidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reason extra may be absent, in which case the log shows "null".
            Log.w(TAG, "Sessão inválida: " + intent.getStringExtra("auth_invalid_reason"));
            Intent login = new Intent(MainActivity.this, LoginActivity.class);
            // Clearing the task leaves nothing behind the login screen; finish() then ends this
            // instance too.
            login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(login);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Must run before the first navigateToFragment and before the back callback or
        // dispatchKeyEvent call getCurrentFragment.
        FragmentCacheManager.getInstance().initialize(this, getSupportFragmentManager(), R.id.frameInfo);

        // Futebol fica no item ly_account (FutebolFocusHelper.TOP_MENU_ID); Favoritos não tem item no menu
        menuItems = new View[]{binding.inicio, binding.lyLive, binding.lyMovie, binding.lySeries,
                binding.lyKids, binding.lyAccount, null, binding.lySetting};
        // Slot 6 is null, so Favoritos gets no click listener but is still reachable by calling
        // navigateToFragment(6); index copies i because the lambda needs an effectively final
        // value.
        for (int i = 0; i < menuItems.length; i++) {
            final int index = i;
            if (menuItems[i] != null) {
                menuItems[i].setOnClickListener(v -> navigateToFragment(index));
            }
        }
        binding.lyUpdate.setOnClickListener(v -> recarregar());
        binding.lyMigrarServidor.setOnClickListener(v -> mostrarMigrarServidor());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is resolved in order: CanaisFragment may consume it first, then any screen
                // other than home goes home, and only on home is the exit dialog shown.
                Fragment atual = FragmentCacheManager.getInstance().getCurrentFragment();
                if (atual instanceof CanaisFragment && ((CanaisFragment) atual).handleBackPressed()) {
                    return;
                }
                if (currentIndex != 0) {
                    navigateToFragment(0);
                    return;
                }
                ExitConfirmationDialog dialog = new ExitConfirmationDialog(MainActivity.this);
                dialog.setOnExitListener(new ExitConfirmationDialog.OnExitListener() {
                    @Override
                    public void onExitConfirmed() {
                        // finishAffinity closes every activity of this task, not just this one.
                        finishAffinity();
                    }

                    @Override
                    public void onExitCancelled() {
                    }
                });
                dialog.show();
            }
        });

        // Unregistered in onDestroy; the two calls must stay paired or the receiver outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(authInvalidReceiver,
                new IntentFilter(XtreamCodesService.ACTION_AUTH_INVALID_SESSION));
        // Home is shown first so a screen is already in place when the update check answers.
        navigateToFragment(0);
        verificarAtualizacaoObrigatoria();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authInvalidReceiver);
        // isFinishing is false when the activity is only recreated, e.g. on a configuration
        // change, so the cache keeps its fragments in that case.
        if (isFinishing()) {
            // A próxima MainActivity não reaproveita fragments desta
            FragmentCacheManager.getInstance().resetForAccountSwitch();
        }
        super.onDestroy();
    }

    public void navigateToFragment(int index) {
        // Out-of-range values such as -1 or 8 return before anything changes, so currentIndex and
        // menu selection stay as they were.
        if (index < 0 || index >= TAGS.length) return;
        // The lambda only builds a fragment through criarFragment when the cache manager asks for
        // one.
        FragmentCacheManager.getInstance().showFragment(TAGS[index], () -> criarFragment(index));
        currentIndex = index;
        // Exactly the matching item is selected; for index 6 the slot is null, so after navigating
        // to Favoritos no menu item shows as selected.
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] != null) {
                menuItems[i].setSelected(i == index);
            }
        }
        if (index == 0) {
            // A home religa o foco do menu depois que a troca de aba aparece
            binding.getRoot().post(() -> {
                Fragment atual = FragmentCacheManager.getInstance().getCurrentFragment();
                if (atual instanceof HomeFragment) {
                    ((HomeFragment) atual).onTopMenuSelectionChanged();
                }
            });
        }
    }

    private Fragment criarFragment(int index) {
        switch (index) {
            case 1: return new CanaisFragment();
            case 2: return new FilmesFragment();
            case 3: return new SeriesFragment();
            case 4: return new KidsFragment();
            case 5: return FutebolFragment.newInstance();
            case 6: return new FavoritosFragment();
            case 7: return new SettingsFragment();
            // Default covers index 0 as well as any other value, though navigateToFragment already
            // rejects out-of-range indexes.
            default: return new HomeFragment();
        }
    }

    public void navigateToHomeFromChannels() {
        // The menu may have been hidden through setMainMenuVisible(false), so it is shown again
        // before going home.
        setMainMenuVisible(true);
        navigateToFragment(0);
        // Focus is moved to the Início item only in control mode.
        if (TouchFocusUtils.isControlMode(this)) {
            binding.inicio.requestFocus();
        }
    }

    public void setMainMenuVisible(boolean visible) {
        // lyHome is the same container estaNoMenu treats as the menu root; GONE also removes it
        // from layout, not just from view.
        binding.lyHome.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * No modo controle, as teclas que as telas deixam para a activity (descer do menu para o
     * conteúdo, bordas das barras laterais) vão para os handlers públicos de cada tela.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Control mode is read before prepareInputModeForKeyEvent so a switch from touch to
            // control caused by this very key can be detected and reported once to the current
            // screen.
            boolean wasControlMode = TouchFocusUtils.isControlMode(this);
            prepareInputModeForKeyEvent(event);
            Fragment atual = FragmentCacheManager.getInstance().getCurrentFragment();
            if (!wasControlMode && TouchFocusUtils.isControlMode(this) && atual instanceof FocusableFragment) {
                ((FocusableFragment) atual).onForcedControlModeActivated();
            }
            // Only ACTION_DOWN events are offered to the handlers; returning true consumes the key
            // so the default focus search does not also move focus. ACTION_UP always reaches
            // super.
            if (TouchFocusUtils.isControlMode(this) && handleDpad(atual, event.getKeyCode(), getCurrentFocus())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean handleDpad(Fragment atual, int keyCode, View focus) {
        // With nothing focused no handler runs and the key falls through to default dispatch.
        if (focus == null) return false;
        KidsFragment kids = atual instanceof KidsFragment ? (KidsFragment) atual : null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down from inside the menu asks the screen to focus its content; if it is not a
                // FocusableFragment or returns false, default focus movement takes over. Outside
                // the menu only Kids handles Down.
                if (estaNoMenu(focus)) {
                    return atual instanceof FocusableFragment && ((FocusableFragment) atual).requestContentAreaFocus();
                }
                return kids != null && kids.handleKidsSidebarDpadDown(focus);
            case KeyEvent.KEYCODE_DPAD_UP:
                // Settings gets Up first; for Kids, handleDpadUp is tried and the sidebar handler
                // only runs when it returns false.
                if (atual instanceof SettingsFragment) {
                    return ((SettingsFragment) atual).handleSidebarDpadUp(focus);
                }
                return kids != null && (kids.handleDpadUp(focus) || kids.handleKidsSidebarDpadUp(focus));
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return kids != null && kids.handleKidsSidebarDpadRight(focus);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return kids != null && kids.handleKidsGridDpadLeft(focus);
            default:
                return false;
        }
    }

    private boolean estaNoMenu(View view) {
        // Walks from the view through its ancestors and stops when a parent is not a View; true
        // when the view itself or any ancestor is lyHome.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == binding.lyHome) return true;
        }
        return false;
    }

    /**
     * Recarregar: limpa os caches (mantendo progresso e favoritos) e o catálogo da conta no Room,
     * e refaz a abertura.
     */
    private void recarregar() {
        // Disabled so repeated taps cannot start more wipes; it is never re-enabled because the
        // activity finishes at the end.
        binding.lyUpdate.setEnabled(false);
        ManualReloadCacheCleanup.clearCachesPreservingUserData(this);
        new Thread(() -> {
            // Runs off the main thread; the splash is started only after it returns, so the next
            // load begins without this account's stored catalog.
            CatalogRoomWipe.wipeCurrentAccountCatalog(this, "manual_reload");
            runOnUiThread(() -> {
                Intent intent = new Intent(this, SplashActivity.class);
                // Clearing the task means the app restarts from SplashActivity with no older
                // screens behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            });
        }).start();
    }

    /**
     * Migrar servidor: a troca para outra lista/servidor é feita na seleção de contas.
     */
    private void mostrarMigrarServidor() {
        DialogMigrarServidorBinding dialogBinding = DialogMigrarServidorBinding.inflate(getLayoutInflater());
        Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(dialogBinding.getRoot());
        dialogBinding.btnCancelar.setOnClickListener(v -> dialog.dismiss());
        dialogBinding.btnSim.setOnClickListener(v -> {
            dialog.dismiss();
            // This activity is not finished, so it stays beneath AccountSelectionActivity.
            startActivity(new Intent(this, AccountSelectionActivity.class));
        });
        dialog.show();
        // Cancel takes focus after show(), so confirming with the remote's OK without moving does
        // not migrate.
        dialogBinding.btnCancelar.requestFocus();
    }

    private void verificarAtualizacaoObrigatoria() {
        AppUpdateManager.checkForUpdate(this, new AppUpdateManager.CheckCallback() {
            @Override
            public void onResult(@NonNull AppUpdateManager.UpdateInfo info) {
                // Only an update that is both available and forced opens the dialog; isFinishing
                // guards against the answer arriving after the activity started closing.
                if (info.hasUpdate && info.forceUpdate && !isFinishing()) {
                    mostrarAtualizacaoObrigatoria(info);
                }
            }

            @Override
            public void onError(@NonNull String message) {
                Log.w(TAG, "Verificação de atualização falhou: " + message);
            }
        });
    }

    /**
     * Atualização obrigatória: só sai do diálogo atualizando ou fechando o app.
     */
    private void mostrarAtualizacaoObrigatoria(AppUpdateManager.UpdateInfo info) {
        DialogForcedUpdateBinding dialogBinding = DialogForcedUpdateBinding.inflate(getLayoutInflater());
        Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(dialogBinding.getRoot());
        // Not cancelable, so back and outside taps do not dismiss it; its two buttons are the only
        // ways out.
        dialog.setCancelable(false);
        // A null or empty changelog keeps the layout's own message.
        if (!TextUtils.isEmpty(info.changelog)) {
            dialogBinding.tvForcedUpdateMessage.setText(info.changelog);
        }
        dialogBinding.btnForcedUpdateExit.setOnClickListener(v -> finishAffinity());
        dialogBinding.btnForcedUpdateNow.setOnClickListener(v -> {
            // Disabled to stop a second download starting; onError re-enables it so the user can
            // retry.
            dialogBinding.btnForcedUpdateNow.setEnabled(false);
            AppUpdateManager.downloadAndInstall(this, info, new AppUpdateManager.InstallCallback() {
                @Override
                public void onStarted() {
                    dialogBinding.tvForcedUpdateStatus.setText("Baixando atualização...");
                }

                @Override
                public void onError(@NonNull String message) {
                    dialogBinding.btnForcedUpdateNow.setEnabled(true);
                    dialogBinding.tvForcedUpdateStatus.setText(message);
                }
            });
        });
        dialog.show();
        dialogBinding.btnForcedUpdateNow.requestFocus();
    }
}
