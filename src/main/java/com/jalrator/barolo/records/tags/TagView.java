/*
 * Draws a tag-shaped label: an accent-colored body whose right end narrows to a point, a dark gray
 * dot near the tip, and the view's own single-line white text on top.
 */
package com.jalrator.barolo.records.tags;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.jalrator.barolo.R;

public class TagView extends androidx.appcompat.widget.AppCompatTextView {

    Paint accentPaint, grayPaint;
    Path path;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        path = new Path();
        accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentPaint.setColor(getResources().getColor(R.color.colorAccent));

        grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayPaint.setColor(Color.DKGRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float dp = getResources().getDisplayMetrics().density;
        // The tip uses the last 20dp of the width. With density 2 and width 200px, the body ends
        // at x=160, the point is at (200, h/2), and the dot's center is 26.7px from the edge with
        // radius 8px.
        float startWidth = 20 * dp;
        float circleRadius = 4 * dp;

        // tag body with a pointed right end
        path.reset();
        path.moveTo(0,0);
        path.lineTo(w-startWidth,0);
        path.lineTo(w,h/2);
        path.lineTo(w-startWidth,h);
        path.lineTo(0,h);
        path.close();
        canvas.drawPath(path, accentPaint);
        canvas.drawCircle(w - startWidth * 2 / 3, h / 2, circleRadius, grayPaint);
        // The shape is painted before super.onDraw so the text is drawn over it.
        super.setTextColor(Color.WHITE);
        super.setSingleLine();
        super.setEllipsize(TextUtils.TruncateAt.END);
        super.onDraw(canvas);
    }
}
