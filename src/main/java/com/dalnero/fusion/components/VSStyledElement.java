package com.dalnero.fusion.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dalnero.fusion.R;

/**
 * Componente customizado que desenha um retângulo arredondado com gradiente e "VS" no centro
 */
public class VSStyledElement extends View {
    
    // Cores
    private static final int GRADIENT_START_COLOR = 0xFFE53935; // Vermelho da paleta
    private static final int GRADIENT_END_COLOR = 0xFFFF8A80;   // Cor final do gradiente
    private static final int SHADOW_COLOR = 0x80000000;         // Sombra
    private static final int TEXT_COLOR = 0xFFFFFFFF;           // Branco
    
    // Parâmetros da sombra
    private static final float SHADOW_RADIUS = 8f;
    private static final float SHADOW_DX = 2f;
    private static final float SHADOW_DY = 2f;
    
    // Texto do elemento
    private static final String VS_TEXT = "VS";
    
    // Paints
    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint shadowPaint;
    
    // Cores atuais do gradiente
    private int gradientStartColor = GRADIENT_START_COLOR;
    private int gradientEndColor = GRADIENT_END_COLOR;
    
    // Dimensões
    private float centerX;
    private float centerY;
    private float elementWidth;
    private float elementHeight;
    private float textSize;
    private float cornerRadius;
    
    // Caminho do background (retângulo arredondado)
    private Path backgroundPath;
    private RectF backgroundRect;
    
    public VSStyledElement(Context context) {
        super(context);
        init();
    }
    
    public VSStyledElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public VSStyledElement(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        // Inicializar paints
        setupPaints();
        
        // Configurar dimensões
        setupGeometry();
        
        // Configurar view para desenhar
        setWillNotDraw(false);
    }
    
    private void setupPaints() {
        // Paint de fundo com gradiente (será configurado no onSizeChanged)
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        
        // Paint do texto
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
        // Paint da sombra
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(SHADOW_COLOR);
        shadowPaint.setStyle(Paint.Style.FILL);
    }
    
    private void setupGeometry() {
        // Inicializar objetos de geometria
        backgroundRect = new RectF();
        backgroundPath = new Path();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Calcular dimensões baseadas no tamanho atual
        calculateDimensions(w, h);
        
        // Configurar gradiente
        setupGradient();
        
        // Atualizar geometria
        updateGeometry();
    }
    
    /**
     * Example: a 200×100 px view with _40sdp = 80 px and _24sdp = 48 px gives width
     * min(160,80)=80, height min(60,48)=48, text 24 px and corner radius 9.6 px.
     */
    private void calculateDimensions(int width, int height) {
        // Centro do componente
        centerX = width / 2f;
        centerY = height / 2f;
        
        // Tamanho do elemento, limitado a _40sdp x _24sdp
        elementWidth = Math.min(width * 0.8f, getResources().getDimensionPixelSize(R.dimen._40sdp));
        elementHeight = Math.min(height * 0.6f, getResources().getDimensionPixelSize(R.dimen._24sdp));
        
        // Tamanho do texto (proporcional ao elemento)
        textSize = elementHeight * 0.5f;
        textPaint.setTextSize(textSize);
        
        // Raio de bordas arredondadas
        cornerRadius = elementHeight * 0.2f;
    }
    
    private void setupGradient() {
        // On a zero-size layout no shader is set; onDraw returns early in that case, so nothing is
        // drawn.
        if (elementWidth > 0 && elementHeight > 0) {
            // Criar gradiente diagonal sobre o elemento
            LinearGradient gradient = new LinearGradient(
                centerX - elementWidth / 2f,      // x0
                centerY - elementHeight / 2f,     // y0
                centerX + elementWidth / 2f,      // x1
                centerY + elementHeight / 2f,     // y1
                gradientStartColor,               // cor inicial
                gradientEndColor,                 // cor final
                Shader.TileMode.CLAMP            // modo de repetição
            );
            
            backgroundPaint.setShader(gradient);
        }
    }
    
    private void updateGeometry() {
        // Atualizar retângulo de fundo
        backgroundRect.set(
            centerX - elementWidth / 2f,
            centerY - elementHeight / 2f,
            centerX + elementWidth / 2f,
            centerY + elementHeight / 2f
        );
        
        // Atualizar caminho do background
        backgroundPath.reset();
        // The path is rebuilt on every size change. The shadow and the background both use it, so
        // the two always have the same shape.
        backgroundPath.addRoundRect(backgroundRect, cornerRadius, cornerRadius, Path.Direction.CW);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Verificar se temos dimensões válidas
        if (elementWidth <= 0 || elementHeight <= 0) {
            return;
        }
        
        // Aplicar efeitos (sombra)
        applyProfessionalEffects(canvas);
        
        // Desenhar background
        drawBackground(canvas);
        
        // Desenhar texto "VS"
        drawVSText(canvas);
    }
    
    private void applyProfessionalEffects(Canvas canvas) {
        // Salvar estado do canvas
        canvas.save();
        
        // Desenhar sombra
        drawShadow(canvas);
        
        // Restaurar estado do canvas
        canvas.restore();
    }
    
    private void drawShadow(Canvas canvas) {
        // Salvar estado do canvas
        canvas.save();
        
        // Aplicar offset da sombra
        canvas.translate(SHADOW_DX, SHADOW_DY);
        
        // Desenhar sombra deslocada
        canvas.drawPath(backgroundPath, shadowPaint);
        
        // Restaurar estado do canvas
        canvas.restore();
    }
    
    private void drawBackground(Canvas canvas) {
        // Desenhar background
        canvas.drawPath(backgroundPath, backgroundPaint);
    }
    
    private void drawVSText(Canvas canvas) {
        // Calcular posição do texto (centralizado)
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Centers the text on its glyph box: ascent is negative, so with ascent -22 and descent 6
        // the baseline is centerY + 8.
        float textBaseline = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        
        // Desenhar texto "VS"
        canvas.drawText(VS_TEXT, centerX, textBaseline, textPaint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tamanho padrão (_40sdp x _24sdp)
        int desiredWidth = getResources().getDimensionPixelSize(R.dimen._40sdp);
        int desiredHeight = getResources().getDimensionPixelSize(R.dimen._24sdp);
        
        // Resolver dimensões baseadas nas especificações
        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        
        setMeasuredDimension(width, height);
    }
    
    /**
     * Atualiza as cores do gradiente
     */
    public void updateGradientColors(int startColor, int endColor) {
        // Colors passed in before the first layout are kept and applied by the next
        // onSizeChanged.
        gradientStartColor = startColor;
        gradientEndColor = endColor;
        if (elementWidth > 0 && elementHeight > 0) {
            LinearGradient gradient = new LinearGradient(
                centerX - elementWidth / 2f,
                centerY - elementHeight / 2f,
                centerX + elementWidth / 2f,
                centerY + elementHeight / 2f,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
            );
            
            backgroundPaint.setShader(gradient);
            invalidate();
        }
    }
    
    /**
     * Atualiza a cor do texto
     */
    public void updateTextColor(int textColor) {
        textPaint.setColor(textColor);
        invalidate();
    }
    
    /**
     * Define se a sombra deve ser exibida
     */
    public void setShadowEnabled(boolean enabled) {
        // 128 is the same alpha as SHADOW_COLOR's 0x80, so turning the shadow back on gives the
        // original shade.
        shadowPaint.setAlpha(enabled ? 128 : 0);
        invalidate();
    }
}
