/*
 * Draws a bitmap drawable as a circle as wide as the view's shorter side. The bitmap is scaled to
 * cover the view and centered, so any overflow is cropped. Drawables that are not bitmaps fall
 * back to normal ImageView drawing.
 */
package com.obnotix.common_ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片视图：图片按中心裁剪成圆形显示
 */
public class CircleImageView extends ImageView {
    private final Paint mpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mmatrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        // Non-bitmap drawables, or bitmap drawables without a bitmap, use the standard drawing.
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            super.onDraw(canvas);
            return;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int w = getWidth(), h = getHeight();
        // The larger of the two ratios makes the bitmap cover both sides. For example, a 200x100
        // bitmap in a 100x100 view gives max(0.5, 1) = 1, so the width of 200 overflows and is
        // cropped.
        float scale = Math.max((float) w / b.getWidth(), (float) h / b.getHeight());
        mmatrix.setScale(scale, scale);
        // Centers the scaled bitmap; in the example above the x offset is (100 - 200) / 2 = -50
        // and the y offset is 0.
        mmatrix.postTranslate((w - b.getWidth() * scale) / 2, (h - b.getHeight() * scale) / 2);
        // CLAMP repeats edge pixels wherever the circle reaches past the bitmap.
        BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mmatrix);
        mpaint.setShader(shader);
        // The radius is half the shorter side, so the circle fits inside the view.
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mpaint);
    }
}
