/*
 * Turns raw sensor angles from an OrientationEventListener into quarter-turn orientations with
 * hysteresis, and tells listeners only when the rounded value changes. The listener runs between
 * resume() and pause(). Notifications are posted to the given handler, or run directly on the
 * sensor callback when the handler is null. The last orientation starts at CLOCKWISE_0 and is kept
 * in a volatile field, so getDeviceOrientation can be read from any thread.
 */
package com.privenex.selfcamerashot.utils;

import android.app.Activity;
import android.os.Handler;
import android.view.OrientationEventListener;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

/** OrientationManager fed by an OrientationEventListener while resumed; listeners are told on the handler. */
public class OrientationManagerImpl implements OrientationManager {
    public static String TAG = OrientationManagerImpl.class.getSimpleName();

    /** Degrees past the 45 degree midpoint needed before the rounded orientation flips. */
    static final int ORIENTATION_HYSTERESIS = 5;

    private final Handler mHandler;
    private final OrientationEventListener mOrientationListener;
    private final WeakArrayList<OnOrientationChangeListener> mListeners = new WeakArrayList<>();
    /**
     * Holds the orientation last reported. Each new raw angle is judged against this value, and
     * this is what gives the rounding its hysteresis.
     */
    private volatile DeviceOrientation mLastDeviceOrientation = DeviceOrientation.CLOCKWISE_0;

    public OrientationManagerImpl(Activity activity, Handler handler) {
        mHandler = handler;
        mOrientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // An angle of ORIENTATION_UNKNOWN, reported for example when the device lies flat,
                // leaves the last orientation unchanged.
                if (orientation == ORIENTATION_UNKNOWN) return;
                DeviceOrientation rounded = roundOrientation(mLastDeviceOrientation, orientation);
                if (rounded != mLastDeviceOrientation) {
                    mLastDeviceOrientation = rounded;
                    notifyListeners(rounded);
                }
            }
        };
    }

    public void resume() {
        mOrientationListener.enable();
    }

    public void pause() {
        mOrientationListener.disable();
    }

    @Override
    public void addOnOrientationChangeListener(OnOrientationChangeListener listener) {
        mListeners.addUnique(listener);
    }

    @Override
    public void removeOnOrientationChangeListener(OnOrientationChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void removeAllListeners() {
        mListeners.clear();
    }

    @Override
    public DeviceOrientation getDeviceOrientation() {
        return mLastDeviceOrientation;
    }

    private void notifyListeners(final DeviceOrientation orientation) {
        LogHelper.log(TAG, "orientation " + orientation.getDegrees());
        for (final OnOrientationChangeListener listener : mListeners) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    listener.onOrientationChanged(OrientationManagerImpl.this, orientation);
                }
            };
            // With a handler, each listener gets its own posted Runnable. Without one, listeners
            // are called in turn on the sensor callback.
            if (mHandler != null) mHandler.post(r);
            else r.run();
        }
    }

    /**
     * Rounds a raw sensor angle to a multiple of 90, keeping the old orientation until the angle is
     * more than 45 + ORIENTATION_HYSTERESIS degrees away from it, so it doesn't flicker at 45.
     */
    static DeviceOrientation roundOrientation(DeviceOrientation old, int rawDegrees) {
        // dist is the angle between the reading and the old orientation, taken the short way round
        // the circle.
        int dist = Math.abs(rawDegrees - old.getDegrees());
        // Example: old 0 and raw 350 give 350, which becomes min(350, 10) = 10, so the orientation
        // stays CLOCKWISE_0.
        dist = Math.min(dist, 360 - dist);
        // Example: old 0 and raw 48 give a distance of 48, which is under 50, so the orientation
        // stays 0.
        if (dist < 45 + ORIENTATION_HYSTERESIS) return old;
        // Example: raw 55 gives 100/90*90 = 90, which is CLOCKWISE_90. Raw 340 gives 385/90*90 =
        // 360, which from() wraps to CLOCKWISE_0.
        return DeviceOrientation.from((rawDegrees + 45) / 90 * 90);
    }
}
