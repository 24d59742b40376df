/*
 * Defines the contract for reporting device rotation in whole quarter turns. Listeners are told
 * when the rounded value changes, and callers can read the current value at any time.
 */
package com.privenex.selfcamerashot.utils;

/** Reports the device orientation, rounded to a multiple of 90 degrees. */
public interface OrientationManager {

    enum DeviceOrientation {
        CLOCKWISE_0(0), CLOCKWISE_90(90), CLOCKWISE_180(180), CLOCKWISE_270(270);

        private final int mDegrees;

        DeviceOrientation(int degrees) {
            mDegrees = degrees;
        }

        public int getDegrees() {
            return mDegrees;
        }

        /** The orientation for 0, 90, 180 or 270 degrees (taken modulo 360). */
        public static DeviceOrientation from(int degrees) {
            // The index is degrees/90, so the constants must stay in order 0, 90, 180, 270.
            // Negative input wraps: -90 gives 270, which is CLOCKWISE_270. A value between
            // multiples rounds down: 100 gives index 1, which is CLOCKWISE_90.
            return values()[((degrees % 360 + 360) % 360) / 90];
        }
    }

    interface OnOrientationChangeListener {
        void onOrientationChanged(OrientationManager orientationManager, DeviceOrientation deviceOrientation);
    }

    void addOnOrientationChangeListener(OnOrientationChangeListener listener);

    void removeOnOrientationChangeListener(OnOrientationChangeListener listener);

    void removeAllListeners();

    DeviceOrientation getDeviceOrientation();
}
