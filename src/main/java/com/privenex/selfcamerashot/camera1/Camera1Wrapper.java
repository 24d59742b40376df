package com.privenex.selfcamerashot.camera1;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.privenex.selfcamerashot.camera.ICameraWrapper;
import com.privenex.taflib.helpers.LogHelper;

import java.io.IOException;

/**
 * An opened android.hardware.Camera with its lock state: unlock() hands it to a MediaRecorder,
 * reconnect() takes it back.
 */
public class Camera1Wrapper implements ICameraWrapper {
    public static String TAG = Camera1Wrapper.class.getSimpleName();

    private final Camera mCamera;
    private boolean mUnlocked;
    private boolean mPreviewing;

    public Camera1Wrapper(Camera camera) {
        mCamera = camera;
    }

    public Camera getRawCamera() {
        return mCamera;
    }

    public synchronized Camera.Parameters getParameters() {
        return mCamera.getParameters();
    }

    public synchronized void setParameters(Camera.Parameters parameters) {
        mCamera.setParameters(parameters);
    }

    public synchronized void unlock() {
        mCamera.unlock();
        mUnlocked = true;
    }

    /** Locks the camera for this app again; a failure is logged and leaves it unlocked. */
    public synchronized void reconnect() {
        try {
            mCamera.reconnect();
            mUnlocked = false;
        } catch (IOException e) {
            LogHelper.logx(e);
        }
    }

    public synchronized boolean isUnlocked() {
        return mUnlocked;
    }

    public void setDisplayOrientation(int degrees) {
        mCamera.setDisplayOrientation(degrees);
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        mCamera.setPreviewDisplay(holder);
    }

    public void addCallbackBuffer(byte[] buffer) {
        mCamera.addCallbackBuffer(buffer);
    }

    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        mCamera.setPreviewCallbackWithBuffer(callback);
    }

    /** Starts the preview unless it already runs. */
    public synchronized void startPreview() {
        if (!mPreviewing) {
            forceStartPreview();
        }
    }

    /** Starts the preview even when it is taken to run (the camera stops it by itself after a still). */
    public synchronized void forceStartPreview() {
        mCamera.startPreview();
        mPreviewing = true;
    }

    public synchronized void stopPreview() {
        mCamera.stopPreview();
        mPreviewing = false;
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        mCamera.autoFocus(callback);
    }

    public void cancelAutoFocus() {
        mCamera.cancelAutoFocus();
    }

    public synchronized void release() {
        mPreviewing = false;
        mCamera.release();
    }
}
