package com.privenex.selfcamerashot.camera.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.privenex.selfcamerashot.AppController;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Transparent layer over the preview (it takes the preview touches) that shows the shot
 * countdown: the remaining seconds, one per second, then runs the shot.
 */
public class CameraOverlay extends TextView {
    public static String TAG = CameraOverlay.class.getSimpleName();

    protected static final long TICK_MS = 1000;

    protected Handler mHandler;
    protected int mRemaining;
    protected Runnable mOnDone;
    protected Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mRemaining--;
            if (mRemaining > 0) {
                setText(String.valueOf(mRemaining));
                mHandler.postDelayed(this, TICK_MS);
            } else {
                Runnable done = mOnDone;
                stopCountdown();
                done.run();
            }
        }
    };

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler(Looper.getMainLooper());
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setShadowLayer(6, 0, 0, Color.BLACK);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 96);
    }

    /** Shows countdown, countdown-1 ... 1 (a second each) and then runs onDone on the UI thread. */
    public void startShotCountdown(AppController appController, int countdown, Runnable onDone) {
        LogHelper.log(TAG, "startShotCountdown " + countdown);
        stopCountdown();
        mOnDone = onDone;
        mRemaining = countdown;
        setText(String.valueOf(countdown));
        mHandler.postDelayed(mTick, TICK_MS);
    }

    /** Stops a running countdown without shooting. */
    public void release() {
        stopCountdown();
    }

    protected void stopCountdown() {
        mHandler.removeCallbacks(mTick);
        mOnDone = null;
        setText("");
    }
}
