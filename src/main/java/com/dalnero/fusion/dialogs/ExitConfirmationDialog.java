/*
 * A full-screen dialog with a transparent background asks the user to confirm leaving, offering
 * two text-view buttons and handling the back key. The text setters work before or after onCreate:
 * each stores its value and also applies it at once if the views already exist, and onCreate
 * reapplies stored values after inflating the layout. The cancel button, a released back key and
 * the confirm button each dismiss the dialog first and then notify the OnExitListener. After
 * showing, focus goes to the cancel button, and focused buttons grow and gain elevation for DPAD
 * navigation.
 */
package com.dalnero.fusion.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalnero.fusion.R;

/**
 * Dialog de confirmación para salir de la app
 */
public class ExitConfirmationDialog extends Dialog {

    private static final String TAG = "ExitConfirmationDialog";

    /**
     * These stay null until onCreate inflates the layout, and also if the layout lacks a matching
     * id, so every use checks them.
     */
    private TextView tvExitTitle;
    private TextView tvExitMessage;
    private TextView btnExitCancel;
    private TextView btnExitConfirm;

    private OnExitListener onExitListener;

    /**
     * Text given before the views exist is kept here and applied in onCreate; null means the
     * layout's own text is left as it is.
     */
    private String customTitle;
    private String customMessage;
    private String customCancelText;
    private String customConfirmText;

    /**
     * onExitCancelled comes from the cancel button or the back key only; dismissals through
     * setCancelable or an outside touch call neither method.
     */
    public interface OnExitListener {
        void onExitConfirmed();
        void onExitCancelled();
    }

    public ExitConfirmationDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    /**
     * Passing null clears the stored override but does not reset text that is already shown; the
     * same pattern holds for the other three setters.
     */
    public void setTitleText(String title) {
        this.customTitle = title;
        if (tvExitTitle != null && title != null) {
            tvExitTitle.setText(title);
        }
    }

    public void setMessageText(String message) {
        this.customMessage = message;
        if (tvExitMessage != null && message != null) {
            tvExitMessage.setText(message);
        }
    }

    public void setCancelText(String cancelText) {
        this.customCancelText = cancelText;
        if (btnExitCancel != null && cancelText != null) {
            btnExitCancel.setText(cancelText);
        }
    }

    public void setConfirmText(String confirmText) {
        this.customConfirmText = confirmText;
        if (btnExitConfirm != null && confirmText != null) {
            btnExitConfirm.setText(confirmText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit_confirmation);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window fills the screen with a transparent background, so the layout draws its
            // own card and backdrop.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // These run only when a window exists, and cancelling through them dismisses without
            // notifying onExitListener.
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            // Touches outside the window's bounds are passed to windows behind it rather than
            // being consumed by the dialog.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            );
        }

        // Inicializar vistas
        tvExitTitle = findViewById(R.id.tv_exit_title);
        tvExitMessage = findViewById(R.id.tv_exit_message);
        btnExitCancel = findViewById(R.id.btn_exit_cancel);
        btnExitConfirm = findViewById(R.id.btn_exit_confirm);

        // Aplicar textos personalizados si están configurados
        if (customTitle != null && tvExitTitle != null) {
            // Reapplies text stored by setters that were called before onCreate.
            tvExitTitle.setText(customTitle);
        }
        if (customMessage != null && tvExitMessage != null) {
            tvExitMessage.setText(customMessage);
        }
        if (customCancelText != null && btnExitCancel != null) {
            btnExitCancel.setText(customCancelText);
        }
        if (customConfirmText != null && btnExitConfirm != null) {
            btnExitConfirm.setText(customConfirmText);
        }

        // Configurar listeners
        if (btnExitCancel != null) {
            // Dismisses before the callback, so the listener runs while the dialog is already
            // closing.
            btnExitCancel.setOnClickListener(v -> {
                dismiss();
                if (onExitListener != null) {
                    onExitListener.onExitCancelled();
                }
            });
            btnExitCancel.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // On focus the view scales to 109% over 140 ms and lifts to 14 elevation, and
                    // it reverses on focus loss; the confirm button repeats this.
                    v.animate().scaleX(1.09f).scaleY(1.09f).setDuration(140).start();
                    v.setElevation(14f);
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(140).start();
                    v.setElevation(0f);
                }
            });
        }

        if (btnExitConfirm != null) {
            btnExitConfirm.setOnClickListener(v -> {
                dismiss();
                if (onExitListener != null) {
                    onExitListener.onExitConfirmed();
                }
            });
            btnExitConfirm.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.animate().scaleX(1.09f).scaleY(1.09f).setDuration(140).start();
                    v.setElevation(14f);
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(140).start();
                    v.setElevation(0f);
                }
            });
        }

        // Manejar tecla back
        setOnKeyListener((dialog, keyCode, event) -> {
            // Only the key release is handled, and returning true consumes it so the dialog's
            // default back handling does not also cancel; the key press returns false and passes
            // through.
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK &&
                event.getAction() == android.view.KeyEvent.ACTION_UP) {
                dismiss();
                if (onExitListener != null) {
                    onExitListener.onExitCancelled();
                }
                return true;
            }
            return false;
        });
    }

    @Override
    public void show() {
        // The first super.show() runs onCreate, so btnExitCancel is assigned by the time it is
        // checked below.
        super.show();
        // Dar foco al botón cancelar por defecto
        if (btnExitCancel != null) {
            // Posting waits until the view is laid out. In touch mode the first requestFocus can
            // fail because focusableInTouchMode is set only after it; the retry 150 ms later runs
            // with the flag set, and only if the dialog is still showing.
            btnExitCancel.post(() -> {
                btnExitCancel.requestFocus();
                btnExitCancel.setFocusableInTouchMode(true);
                btnExitCancel.postDelayed(() -> {
                    // Asegurar foco una vez más
                    if (btnExitCancel != null && isShowing()) {
                        btnExitCancel.requestFocus();
                    }
                }, 150);
            });
        }
    }

    /**
     * The listener is read when a button or key is handled, so it may be set before or after
     * show().
     */
    public void setOnExitListener(OnExitListener listener) {
        this.onExitListener = listener;
    }
}
