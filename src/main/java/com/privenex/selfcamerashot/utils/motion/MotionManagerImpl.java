/*
 * Watches the linear acceleration sensor and calls listeners each time the device goes from still
 * to moving. The sensor is registered when a listener is added and unregistered when the last one
 * is removed, and the moving state is reset at that point. On devices without the sensor,
 * listeners are stored but never called.
 */
package com.privenex.selfcamerashot.utils.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

/** MotionManager on the linear acceleration sensor, listened to only while someone listens here. */
public class MotionManagerImpl implements MotionManager, SensorEventListener {
    public static String TAG = MotionManagerImpl.class.getSimpleName();

    /** Acceleration (m/s^2, gravity removed) above which the device counts as moving. */
    static final float MOVING_THRESHOLD = 1.5f;

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final WeakArrayList<MotionListener> mListeners = new WeakArrayList<>();
    /**
     * Set from the result of registerListener, so a failed registration is retried on the next
     * addListener.
     */
    private boolean mRegistered;
    private boolean mMoving;

    public MotionManagerImpl(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }

    @Override
    public synchronized void addListener(MotionListener listener) {
        mListeners.addUnique(listener);
        if (!mRegistered && mSensor != null) {
            // SENSOR_DELAY_UI is used, since only the transition to moving matters.
            mRegistered = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public synchronized void removeListener(MotionListener listener) {
        mListeners.remove(listener);
        if (mRegistered && mListeners.size() == 0) {
            mSensorManager.unregisterListener(this);
            mRegistered = false;
            // Resetting the flag means the first movement after the sensor is registered again is
            // reported.
            mMoving = false;
        }
    }

    /** Listeners hear once when the device starts moving, not again until it has been still. */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Squares are compared to avoid a square root. Example: values (1, 1, 0.5) give 2.25,
        // which is not above 1.5² = 2.25, so the device counts as still.
        boolean moving = x * x + y * y + z * z > MOVING_THRESHOLD * MOVING_THRESHOLD;
        if (moving && !mMoving) {
            LogHelper.log(TAG, "moving");
            for (MotionListener listener : mListeners) {
                listener.onMoving();
            }
        }
        // The flag is updated on every reading, so a still reading re-arms the notification.
        mMoving = moving;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
