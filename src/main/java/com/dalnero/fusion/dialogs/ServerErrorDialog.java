/*
 * A server error dialog with Retry and Exit buttons, closable only through those buttons. The
 * title and message setters only store values, and onCreate applies them, so they must be called
 * before the first show; later calls do not change visible text. Each button notifies the listener
 * first and then dismisses.
 */
package com.dalnero.fusion.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalnero.fusion.R;

public class ServerErrorDialog extends Dialog {

    private OnActionListener listener;
    private String title;
    private String message;

    public interface OnActionListener {
        void onRetry();
        void onExit();
    }

    public ServerErrorDialog(Context context) {
        super(context);
    }

    /**
     * Has no visible effect once onCreate has run; the same applies to setMessageText.
     */
    public void setTitleText(String title) {
        this.title = title;
    }

    public void setMessageText(String message) {
        this.message = message;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_server_error);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = findViewById(R.id.tv_error_title);
        TextView tvMessage = findViewById(R.id.tv_error_message);
        Button btnRetry = findViewById(R.id.btn_retry);
        Button btnExit = findViewById(R.id.btn_exit);

        if (title != null) {
            tvTitle.setText(title);
        }

        if (message != null) {
            tvMessage.setText(message);
        }

        // The listener is called before dismiss, the reverse of the order ExitConfirmationDialog
        // uses.
        btnRetry.setOnClickListener(v -> {
            if (listener != null) listener.onRetry();
            dismiss();
        });

        btnExit.setOnClickListener(v -> {
            if (listener != null) listener.onExit();
            dismiss();
        });

        if (btnRetry != null) {
            // Starts DPAD focus on Retry.
            btnRetry.requestFocus();
        }

        // Only dismissible through the buttons
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
