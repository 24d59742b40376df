package com.privenex.selfcamerashot.utils.motion;

/** Tells listeners when the device starts moving. */
public interface MotionManager {

    interface MotionListener {
        void onMoving();
    }

    void addListener(MotionListener listener);

    void removeListener(MotionListener listener);
}
