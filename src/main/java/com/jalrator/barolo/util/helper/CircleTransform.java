/*
 * Picasso transformation that crops a bitmap to its centered square and draws it as an antialiased
 * circle. When withShadow is true, it also adds a blurred black shadow offset down and right. The
 * source and intermediate bitmaps are recycled here, as Picasso expects when a new bitmap is
 * returned.
 */
package com.jalrator.barolo.util.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {
    private boolean withShadow;

    @Override
    public final Bitmap transform(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

        // For example, a 300 by 200 bitmap gives size 200, x 50 and y 0.
        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
        // createBitmap can return the source itself when no crop is needed, so the source is
        // recycled only when a copy was made.
        if (squaredBitmap != bitmap) {
            bitmap.recycle();
        }

        Bitmap baseBitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());
        Canvas canvas = new Canvas(baseBitmap);

        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // Recycled once the circle has been painted into baseBitmap, since the shader is not used
        // again.
        squaredBitmap.recycle();

        if(!withShadow){
            return baseBitmap;
        }

        int w = baseBitmap.getWidth();
        int h = baseBitmap.getHeight();

        int radius = 3;
        float scale = 1f;
        int dx = 1;
        int dy = 3;

        Bitmap shadowBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);

        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
        // The target is shrunk by dx and dy so the copy shifted by 1 and 3 pixels still fits. With
        // CENTER, a 200 square maps to 197 by 197, centered horizontally.
        RectF dst = new RectF(0, 0, w - 1, h - 3);
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);

        Canvas shadowCanvas = new Canvas(shadowBmp);
        Paint ptnDrawShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowCanvas.drawBitmap(baseBitmap, scaleToFit, ptnDrawShadow);
        // SRC_OUT keeps the shifted circle only where the first, unshifted one left no alpha,
        // which leaves a crescent below and to the right.
        ptnDrawShadow.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        shadowCanvas.drawBitmap(baseBitmap, dropShadow, ptnDrawShadow);

        BlurMaskFilter blurFilter = new BlurMaskFilter(scale*radius, BlurMaskFilter.Blur.NORMAL);
        ptnDrawShadow.reset();
        ptnDrawShadow.setAntiAlias(true);
        ptnDrawShadow.setColor(Color.BLACK);
        ptnDrawShadow.setMaskFilter(blurFilter);
        ptnDrawShadow.setFilterBitmap(true);

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(result);
        // An ALPHA_8 bitmap drawn with this paint takes the paint's black color and blur, and the
        // circle is then drawn over it.
        bitmapCanvas.drawBitmap(shadowBmp, 0, 0, ptnDrawShadow);
        bitmapCanvas.drawBitmap(baseBitmap, scaleToFit, null);

        shadowBmp.recycle();
        return result;
    }

    @Override
    public final String key() {
        return "circle";
    }
}
