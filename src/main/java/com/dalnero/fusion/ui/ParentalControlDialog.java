/*
 * Full-screen dialog that asks for the parental-control password and reports the result through
 * OnPasswordVerifiedListener. The constructor keeps the listener and the shared
 * ParentalControlManager. onCreate builds the transparent layout, wires confirm to verifyPassword,
 * and wires cancel to a false result. verifyPassword reports true and dismisses on a match.
 * Otherwise it shows an error, clears the field and keeps the dialog open for another try.
 */
package com.dalnero.fusion.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnero.fusion.R;
import com.dalnero.fusion.utils.ParentalControlManager;
import com.dalnero.fusion.utils.TouchFocusUtils;

/**
 * Dialog para verificar a senha do Controle Parental
 */
public class ParentalControlDialog extends Dialog {

    private EditText etPassword;
    private TextView tvErrorMessage;
    private Button btnConfirm;
    private Button btnCancel;

    private ParentalControlManager parentalControlManager;
    /**
     * May be null; every call site checks it before reporting.
     */
    private OnPasswordVerifiedListener listener;

    public interface OnPasswordVerifiedListener {
        void onPasswordVerified(boolean success);
    }

    public ParentalControlDialog(Context context, OnPasswordVerifiedListener listener) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.listener = listener;
        this.parentalControlManager = ParentalControlManager.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remover a barra de título
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Fundo transparente para o Dialog
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        // As in the activity, the window feature and flags are set before the layout is inflated.
        setContentView(R.layout.dialog_parental_password);

        // Inicializar views
        etPassword = findViewById(R.id.et_password);
        tvErrorMessage = findViewById(R.id.tv_error_message);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnCancel = findViewById(R.id.btn_cancel);

        // Configurar campo de entrada
        etPassword.setFocusable(true);
        etPassword.setFocusableInTouchMode(true);

        // Configurar botões para navegação com setas do controle remoto
        TouchFocusUtils.setupFocus(btnConfirm);
        TouchFocusUtils.setupFocus(btnCancel);

        // Definir foco inicial no campo de senha
        etPassword.requestFocus();

        // Listeners
        btnConfirm.setOnClickListener(v -> verifyPassword());

        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPasswordVerified(false);
            }
            // dismiss() does not fire the cancel listener below, so the cancel button reports
            // false exactly once.
            dismiss();
        });

        // Adicionar listener para cancelar quando clicar fora
        setOnCancelListener(dialog -> {
            // Runs when the dialog is cancelled, for example by back. A successful verify uses
            // dismiss() instead, so false is never reported after true.
            if (listener != null) {
                listener.onPasswordVerified(false);
            }
        });
    }

    /**
     * Verificar senha inserida
     */
    private void verifyPassword() {
        String password = etPassword.getText().toString().trim();

        // An empty or spaces-only entry is rejected here without consulting the manager.
        if (TextUtils.isEmpty(password)) {
            showError("Digite a senha");
            return;
        }

        if (parentalControlManager.verifyPassword(password)) {
            if (listener != null) {
                listener.onPasswordVerified(true);
            }
            dismiss();
        } else {
            showError("Senha incorreta");
            // The wrong entry is cleared and focus returned, so the next attempt starts from an
            // empty field.
            etPassword.setText("");
            etPassword.requestFocus();
        }
    }

    /**
     * Exibir mensagem de erro
     */
    private void showError(String message) {
        tvErrorMessage.setText(message);
        tvErrorMessage.setVisibility(View.VISIBLE);
    }
}
