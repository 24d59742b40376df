/*
 * Draws the rule-of-thirds grid: two vertical and two horizontal lines, each a third of the way
 * across the view.
 */
package com.privenex.selfcamerashot.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rule-of-thirds grid drawn over the preview.
 */
public class GridLines extends View {
    public static String TAG = GridLines.class.getSimpleName();

    protected Paint mPaint;

    public GridLines(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        // White at alpha 160 of 255, so the preview shows through the lines.
        mPaint.setColor(Color.argb(160, 255, 255, 255));
        // One density-independent pixel wide, and never thinner than 1 px.
        mPaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        for (int i = 1; i < 3; i++) {
            // For w = 900, the vertical lines are at x = 300 and x = 600.
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, mPaint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, mPaint);
        }
    }
}
