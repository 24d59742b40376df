/*
 * Carries the opened camera2 CameraDevice behind the ICameraWrapper type; PreviewPlugin casts the
 * controller's wrapper to this class and calls getCameraDevice to reach it.
 */
package com.privenex.selfcamerashot.camera2;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraDevice;

import com.privenex.selfcamerashot.camera.ICameraWrapper;

/**
 * An opened camera2 device.
 */
@TargetApi(21)
public class Camera2Wrapper implements ICameraWrapper {
    public static String TAG = Camera2Wrapper.class.getSimpleName();

    protected CameraDevice mCameraDevice;

    public Camera2Wrapper(CameraDevice device) {
        mCameraDevice = device;
    }

    public CameraDevice getCameraDevice() {
        return mCameraDevice;
    }
}
