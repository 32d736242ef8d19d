/*
 * Full-screen, transparent popup screen where the user changes the parental-control password.
 * onCreate sets up the window, binds the three fields and two buttons, and makes them reachable
 * with remote-control arrows. The initial focus goes to the current-password field. Save runs
 * savePassword; cancel and back simply finish. savePassword trims the input, checks it in a fixed
 * order, and shows only the first failure. The change is handed to ParentalControlManager only
 * after every local check passes.
 */
package com.dalnero.fusion.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.dalnero.fusion.R;
import com.dalnero.fusion.utils.ParentalControlManager;
import com.dalnero.fusion.utils.TouchFocusUtils;

/**
 * Activity para gerenciar a senha do Controle Parental
 */
public class ParentalControlActivity extends AppCompatActivity {

    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private TextView tvErrorMessage;
    private Button btnSave;
    private Button btnCancel;

    private ParentalControlManager parentalControlManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remover a barra de título
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Fundo transparente para o Activity
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        // The layout is inflated only after the window feature and flags are set above, since
        // requesting a window feature after content is set throws.
        setContentView(R.layout.popup_parental_control);

        // Shared manager that stores the password; savePassword relies on it to check the current
        // password and apply the new one.
        parentalControlManager = ParentalControlManager.getInstance(this);

        // Inicializar views
        etCurrentPassword = findViewById(R.id.et_current_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        tvErrorMessage = findViewById(R.id.tv_error_message);
        btnSave = findViewById(R.id.btn_save);
        btnCancel = findViewById(R.id.btn_cancel);

        // Configurar campos de entrada
        etCurrentPassword.setFocusable(true);
        // Also focusable in touch mode, so the fields can take focus and the keyboard after a
        // touch switches the device into touch mode.
        etCurrentPassword.setFocusableInTouchMode(true);
        etNewPassword.setFocusable(true);
        etNewPassword.setFocusableInTouchMode(true);
        etConfirmPassword.setFocusable(true);
        etConfirmPassword.setFocusableInTouchMode(true);

        // Configurar botões para navegação com setas do controle remoto
        TouchFocusUtils.setupFocus(btnSave);
        TouchFocusUtils.setupFocus(btnCancel);

        // Definir foco inicial no campo de senha atual
        etCurrentPassword.requestFocus();

        // Listeners
        btnSave.setOnClickListener(v -> savePassword());

        // Cancel discards whatever was typed without calling the manager.
        btnCancel.setOnClickListener(v -> finish());

        // Adicionar suporte à tecla de voltar do controle remoto
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
        
        // Consumir cliques no container
        findViewById(R.id.popup_container).setOnClickListener(v -> {
            // Não fazer nada
        });
    }

    /**
     * Salvar nova senha
     */
    private void savePassword() {
        // Trimming makes " 1234 " equal to "1234", and a field holding only spaces counts as
        // empty.
        String currentPassword = etCurrentPassword.getText().toString().trim();
        String newPassword = etNewPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        // Limpar mensagem de erro anterior
        tvErrorMessage.setVisibility(View.GONE);
        // Cleared first so a later successful attempt leaves no stale message behind.
        tvErrorMessage.setText("");

        // Validações
        if (TextUtils.isEmpty(currentPassword)) {
            showError("Digite a senha atual");
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            showError("Digite a nova senha");
            return;
        }

        // Counts characters of any kind, not only digits: "abc" is rejected, while "abcd" passes.
        if (newPassword.length() < 4) {
            showError("A senha deve ter no mínimo 4 dígitos");
            return;
        }

        // Compared after trimming and case-sensitively, so "Abcd" and "abcd" do not match.
        if (!newPassword.equals(confirmPassword)) {
            showError("As senhas não coincidem");
            return;
        }

        // Tentar alterar senha
        if (parentalControlManager.changePassword(currentPassword, newPassword)) {
            Toast.makeText(this, "Senha alterada com sucesso!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Any false result from changePassword is reported as a wrong current password. The
            // fields keep their text so the user can correct it.
            showError("Senha atual incorreta");
        }
    }

    /**
     * Exibir mensagem de erro
     */
    private void showError(String message) {
        // Only updates and shows the message; unlike the dialog version, it does not clear fields
        // or move focus.
        tvErrorMessage.setText(message);
        tvErrorMessage.setVisibility(View.VISIBLE);
    }
}
