/*
 * A Glide transformation that scales a bitmap so it covers the requested size without distortion.
 * The image is centred horizontally and anchored to the top, so any overflow is trimmed equally
 * from both sides, or from the bottom only. The fixed ID bytes, equals and the constant hashCode
 * make all instances interchangeable for Glide's memory and disk cache keys.
 */
package com.dalnero.fusion.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Transformation para o Glide que enquadra a imagem ancorada no topo.
 *
 * <p>A imagem é escalada para preencher a área sem deformar a proporção; centraliza
 * horizontalmente e faz top-crop verticalmente.
 */
public class TopCropTransformation extends BitmapTransformation {
    private static final String ID = "p2play.TopCropTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // An input that already has the target size is returned as is, with no pooled bitmap
        // taken.
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }

        // Taking the larger ratio makes the image cover both dimensions. For example, a 100x200
        // source for a 300x300 target gives scale 3, so it is drawn at 300x600 with left 0, and
        // the lower 300 pixels fall outside the canvas.
        float scale = Math.max(
                outWidth / (float) toTransform.getWidth(),
                outHeight / (float) toTransform.getHeight()
        );
        float scaledWidth = toTransform.getWidth() * scale;
        float scaledHeight = toTransform.getHeight() * scale;

        // A negative left offset splits the horizontal overflow evenly, e.g. 600 wide into 300
        // gives left -150.
        float left = (outWidth - scaledWidth) / 2f;
        float top = 0f;

        RectF dest = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, null, dest, null);
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance is equal to every other, which matches the constant hashCode and the
        // single ID used for the disk cache key.
        return o instanceof TopCropTransformation;
    }

    @Override
    public int hashCode() {
        return 1131500502;
    }
}
