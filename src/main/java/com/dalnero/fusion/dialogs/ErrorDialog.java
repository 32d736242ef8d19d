package com.dalnero.fusion.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnero.fusion.R;

/**
 * Diálogo customizado para exibir erros de reprodução de vídeo.
 */
public class ErrorDialog extends Dialog {

    private static final String TAG = "ErrorDialog";
    
    // Views
    private ImageView ivErrorIcon;
    private TextView tvErrorTitle;
    private TextView tvErrorMessage;
    
    // Dados
    private String title;
    private String message;
    
    // Listener
    private OnCloseListener onCloseListener;
    
    /**
     * Construtor padrão.
     *
     * @param context Contexto da activity
     */
    public ErrorDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.title = "Erro na Reprodução";
        this.message = "Não foi possível reproduzir o vídeo.";
    }
    
    /**
     * Construtor com título e mensagem customizados.
     *
     * @param context Contexto da activity
     * @param title   Título do erro
     * @param message Mensagem de erro
     */
    public ErrorDialog(Context context, String title, String message) {
        super(context, R.style.DialogTheme);
        this.title = title != null ? title : "Erro na Reprodução";
        this.message = message != null ? message : "Não foi possível reproduzir o vídeo.";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to come before setContentView, because the platform rejects it
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_error_custom);
        
        // Configurar janela
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            // ✅ Força largura e altura máximas para preencher a tela
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            
            // Permite que eventos fora do dialog cheguem às janelas abaixo
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        
        // Inicializar views
        ivErrorIcon = findViewById(R.id.iv_error_icon);
        tvErrorTitle = findViewById(R.id.tv_error_title);
        tvErrorMessage = findViewById(R.id.tv_error_message);
        
        // Configurar textos
        if (tvErrorTitle != null) {
            tvErrorTitle.setText(title);
        }
        if (tvErrorMessage != null) {
            tvErrorMessage.setText(message);
        }
    }
    
    /**
     * Atualiza a mensagem de erro exibida.
     *
     * @param message Nova mensagem de erro
     */
    public void setErrorMessage(String message) {
        this.message = message;
        if (tvErrorMessage != null) {
            tvErrorMessage.setText(message);
        }
    }
    
    /**
     * Atualiza o título do erro exibido.
     *
     * @param title Novo título
     */
    public void setErrorTitle(String title) {
        this.title = title;
        if (tvErrorTitle != null) {
            tvErrorTitle.setText(title);
        }
    }
    
    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    /**
     * Interface para callback de evento do diálogo.
     */
    public interface OnCloseListener {
        void onClose();
    }
    
    /**
     * Define o listener para eventos do diálogo.
     *
     * @param listener Listener a ser chamado
     */
    public void setOnCloseListener(OnCloseListener listener) {
        this.onCloseListener = listener;
    }
}
