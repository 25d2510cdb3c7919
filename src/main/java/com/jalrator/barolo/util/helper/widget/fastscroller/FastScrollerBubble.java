/*
 * Paints a rounded, dark, translucent rectangle with one line of bold white text inside it.
 * FastScrollerDecoration sets text, textPaint and textBounds directly in updateBubbleText. It then
 * reads the intrinsic size to lay the bubble out and calls setBounds before draw. The intrinsic
 * width and height are the measured text bounds plus padding on every side, so the bubble grows
 * and shrinks with its text. setAlpha fades the background and the text together.
 */
package com.jalrator.barolo.util.helper.widget.fastscroller;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

final class FastScrollerBubble extends Drawable {
    private static final int BACKGROUND_COLOR = Color.parseColor("#dd000000");
    /**
     * Written by the decoration; textBounds must be re-measured whenever text changes, or the
     * intrinsic size and text placement will be stale.
     */
    String text;
    TextPaint textPaint;
    Rect textBounds;
    private Paint backgroundPaint;
    private int backgroundAlpha;
    private float cornerRadius = dpToPx(4);
    int padding = dpToPx(14);
    /**
     * 12sp converted with the system display metrics, so no Context is needed; the cast truncates
     * to whole pixels.
     */
    private int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0F, Resources.getSystem().getDisplayMetrics());
    private RectF bounds;

    public FastScrollerBubble() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(BACKGROUND_COLOR);
        // Base alpha of the background color, scaled by setAlpha
        backgroundAlpha = backgroundPaint.getAlpha();
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(this.textSize);
        textBounds = new Rect();
        bounds = new RectF();
    }

    /**
     * Truncates toward zero, e.g. 4dp at density 2.75 gives 11px.
     */
    private static int dpToPx(int dp) {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    protected final void onBoundsChange(Rect bounds) {
        // Kept as a RectF because drawRoundRect takes float bounds.
        this.bounds.set(bounds);
    }

    public final void draw(Canvas canvas) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);
        // The background is still drawn when there is no text.
        if (text == null) {
            return;
        }

        canvas.save();
        canvas.clipRect(bounds);
        // Text bounds are measured from the baseline, so top is negative; with top -25 and padding
        // 14 the baseline lands 39px below the bubble top, putting the glyph tops exactly padding
        // below the edge.
        canvas.drawText(text, bounds.left + (float) padding - (float) textBounds.left, bounds.top + (float)padding - (float)textBounds.top, textPaint);
        canvas.restore();
    }

    public final void setAlpha(int alpha) {
        // Scales the colour's own alpha instead of replacing it: with a base of 200, setAlpha(128)
        // gives 100, and setAlpha(255) restores the base.
        backgroundPaint.setAlpha((int)((float)alpha / 255.0F * (float)backgroundAlpha));
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    public final void setColorFilter(ColorFilter cf) {
        backgroundPaint.setColorFilter(cf);
        textPaint.setColorFilter(cf);
        invalidateSelf();
    }

    public final int getOpacity() {
        // Corners and partial alpha leave pixels showing through.
        return PixelFormat.TRANSLUCENT;
    }

    public final int getIntrinsicHeight() {
        // Both sizes come from the last measured text, so a bubble with empty textBounds is just
        // the padding square.
        return textBounds.height() + padding * 2;
    }

    public final int getIntrinsicWidth() {
        return textBounds.width() + padding * 2;
    }
}
