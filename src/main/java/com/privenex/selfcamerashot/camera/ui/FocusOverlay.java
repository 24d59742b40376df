/*
 * Draws the focus ring using state set through the FocusUI callbacks. Each callback writes a
 * volatile field and calls postInvalidate, which may be called off the UI thread. onDraw then
 * reads those fields on the UI thread to choose the colour and position.
 */
package com.privenex.selfcamerashot.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.privenex.selfcamerashot.camera.FocusOverlayManager;

/**
 * Draws the focus ring at the tapped point: white while focusing, green on success, red on
 * failure. Calls may come from the focus manager's background looper.
 */
public class FocusOverlay extends View implements FocusOverlayManager.FocusUI {
    public static String TAG = FocusOverlay.class.getSimpleName();

    protected static final int STATE_NONE = 0;
    protected static final int STATE_FOCUSING = 1;
    protected static final int STATE_SUCCESS = 2;
    protected static final int STATE_FAIL = 3;

    protected Paint mPaint;
    /**
     * Volatile because the writes come from another thread and the reads happen in onDraw.
     */
    protected volatile int mState = STATE_NONE;
    /**
     * -1 means no tap position.
     */
    protected volatile int mX = -1;
    protected volatile int mY = -1;

    public FocusOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        // A 3 dp ring, for example 9 px at density 3.
        mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void clearFocus() {
        mState = STATE_NONE;
        postInvalidate();
    }

    @Override
    public void setFocusPosition(int x, int y) {
        mX = x;
        mY = y;
        postInvalidate();
    }

    @Override
    public void onFocusStarted() {
        mState = STATE_FOCUSING;
        postInvalidate();
    }

    @Override
    public void onFocusSucceeded() {
        mState = STATE_SUCCESS;
        postInvalidate();
    }

    @Override
    public void onFocusFailed() {
        mState = STATE_FAIL;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn after clearFocus.
        if (mState == STATE_NONE) {
            return;
        }
        // Without a tap position the ring sits in the middle (continuous / centre focus).
        float x = mX < 0 ? getWidth() / 2f : mX;
        float y = mY < 0 ? getHeight() / 2f : mY;
        mPaint.setColor(mState == STATE_SUCCESS ? Color.GREEN : mState == STATE_FAIL ? Color.RED : Color.WHITE);
        // The radius is a tenth of the shorter side, for example 108 px in a 1080x1920 view.
        canvas.drawCircle(x, y, Math.min(getWidth(), getHeight()) / 10f, mPaint);
    }
}
