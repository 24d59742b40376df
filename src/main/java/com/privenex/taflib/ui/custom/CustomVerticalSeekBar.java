/*
 * Turns a SeekBar upright. Width and height are swapped for the superclass's measuring and sizing,
 * and the canvas is rotated before it draws. Touches become progress according to their height in
 * the view.
 */
package com.privenex.taflib.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** A SeekBar standing upright: drawn rotated by -90 degrees, its maximum at the top. */
public class CustomVerticalSeekBar extends SeekBar {
    public static String TAG = CustomVerticalSeekBar.class.getSimpleName();

    public CustomVerticalSeekBar(Context context) {
        super(context);
    }

    public CustomVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets the height as its width, so its track runs along the view's long
        // side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 rotation the drawing x axis points up. Shifting by -height puts its origin
        // at the bottom-left corner, so progress grows upward.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /** Sets the progress and lays the thumb out again at its place. */
    public synchronized void setProgressAndMoveThumb(int progress) {
        setProgress(progress);
        // Running the size pass again with the current size makes the superclass place the thumb
        // for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top of the view is the maximum.
                setProgressAndMoveThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
        }
        return true;
    }
}
