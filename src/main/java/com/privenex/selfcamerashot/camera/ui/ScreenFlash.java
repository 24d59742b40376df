/*
 * Turns the screen into a flash: flashOn shows this white view, raises the window brightness to
 * full and posts two timers on the view. The first timer runs the caller's runnable after
 * LIGHT_UP_MS, and the second calls flashOff after DURATION_MS. flashOff cancels both timers,
 * hides the view and puts back the saved brightness. mIsOn makes sure brightness is saved and
 * restored once per on/off cycle. setup must supply the activity first; without it the view still
 * shows, but brightness is left alone.
 */
package com.privenex.selfcamerashot.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

/**
 * White full-screen light for front cameras without a flash: flashOn turns the screen white at
 * full brightness, runs the shot once the light is up, and turns itself off after a while.
 */
public class ScreenFlash extends View {
    public static String TAG = ScreenFlash.class.getSimpleName();

    protected static final long LIGHT_UP_MS = 300;
    protected static final long DURATION_MS = 1500;

    protected Activity mActivity;
    protected float mSavedBrightness;
    protected boolean mIsOn;
    protected Runnable mOnLit;
    /**
     * mOnLit is cleared before the runnable runs, so a flashOn called from inside it keeps its own
     * new runnable.
     */
    protected Runnable mLit = new Runnable() {
        @Override
        public void run() {
            Runnable r = mOnLit;
            mOnLit = null;
            if (r != null) r.run();
        }
    };
    protected Runnable mOff = new Runnable() {
        @Override
        public void run() {
            flashOff();
        }
    };

    public ScreenFlash(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
    }

    public void setup(Activity activity) {
        mActivity = activity;
    }

    public void flashOn(Runnable onLit) {
        // A repeated flashOn restarts both timers and replaces the earlier runnable, which then
        // never runs. With 300 and 1500 ms, a second call at 1000 ms moves the shot to 1300 ms and
        // the turn-off to 2500 ms.
        removeCallbacks(mLit);
        removeCallbacks(mOff);
        mOnLit = onLit;
        // Brightness is saved only on the first call while the flash is off. Saving again would
        // store the full value, and flashOff would then restore full brightness.
        if (!mIsOn && mActivity != null) {
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            mSavedBrightness = lp.screenBrightness;
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            mActivity.getWindow().setAttributes(lp);
        }
        mIsOn = true;
        setVisibility(VISIBLE);
        postDelayed(mLit, LIGHT_UP_MS);
        postDelayed(mOff, DURATION_MS);
    }

    public void flashOff() {
        removeCallbacks(mLit);
        removeCallbacks(mOff);
        mOnLit = null;
        setVisibility(GONE);
        if (mIsOn && mActivity != null) {
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            lp.screenBrightness = mSavedBrightness;
            mActivity.getWindow().setAttributes(lp);
        }
        mIsOn = false;
    }

    public void release() {
        flashOff();
        mActivity = null;
    }
}
