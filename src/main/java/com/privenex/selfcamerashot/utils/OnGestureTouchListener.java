package com.privenex.selfcamerashot.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** A touch listener that hands the touches to a GestureDetector; subclasses override the gestures they want. */
public class OnGestureTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    public static String TAG = OnGestureTouchListener.class.getSimpleName();

    private final GestureDetector mGestureDetector;

    public OnGestureTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /** Claims the gesture from its start, so taps and flings that follow are seen. */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
}
