/*
 * Supplies a SurfaceView as the camera1 preview and tracks its surface's lifetime in mIsSetup
 * through the SurfaceHolder callbacks. When the surface is created while a controller is known but
 * has no camera open, it opens the camera. Size changes go to onSurfaceSizeChanged, and isReady
 * and getSurface report the surface only while it exists.
 */
package com.privenex.selfcamerashot.camera1;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.privenex.selfcamerashot.camera.plugins.BaseCameraViewPlugin;
import com.privenex.taflib.helpers.LogHelper;

/**
 * The camera1 preview view: a SurfaceView that opens the camera once its surface exists.
 */
public class CameraViewPluginLegacy extends BaseCameraViewPlugin implements SurfaceHolder.Callback {
    public static String TAG = CameraViewPluginLegacy.class.getSimpleName();

    @Override
    public void initView(ViewGroup previewContainer) {
        super.initView(previewContainer);
        SurfaceView view = new SurfaceView(previewContainer.getContext());
        // Registers this plugin for the holder's create, change and destroy callbacks.
        view.getHolder().addCallback(this);
        mCameraView = view;
    }

    /** True while the surface exists. */
    @Override
    public boolean isReady() {
        return mIsSetup;
    }

    @Override
    public Surface getSurface() {
        // Returns null after surfaceDestroyed, so callers never get a destroyed surface.
        return mIsSetup ? ((SurfaceView) mCameraView).getHolder().getSurface() : null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogHelper.log(TAG, "surfaceCreated");
        mIsSetup = true;
        // start() has fetched the controller; before that the module is not running.
        if (mCameraController != null && !mCameraController.isAvailable()) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        onSurfaceSizeChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogHelper.log(TAG, "surfaceDestroyed");
        // Only the flag is cleared; the camera itself is not closed here.
        mIsSetup = false;
    }
}
