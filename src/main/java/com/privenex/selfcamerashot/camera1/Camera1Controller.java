/*
 * Drives one android.hardware.Camera at a time. openCamera releases any open camera, opens the new
 * one synchronously by parsing the id as an index, reads its capabilities and starts with fresh
 * settings before notifying. setupSettings and setZoomRatio push mSettings into the camera: they
 * read its parameters, fill them through Cam1Util and set them back. Most entry points are
 * synchronized on the controller, so opening, releasing and applying settings don't interleave.
 */
package com.privenex.selfcamerashot.camera1;

import android.content.Context;
import android.hardware.Camera;

import com.privenex.selfcamerashot.camera.BaseCameraController;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.ICameraWrapper;
import com.privenex.selfcamerashot.camera.plugins.IPlugin;
import com.privenex.taflib.helpers.LogHelper;

/**
 * ICameraController over android.hardware.Camera; camera ids are the indexes "0".."n-1". The one
 * Camera.Parameters set serves preview, picture and recording.
 */
public class Camera1Controller extends BaseCameraController {
    public static String TAG = Camera1Controller.class.getSimpleName();

    protected Camera1Wrapper mCamera;
    protected CameraSettings mSettings = new CameraSettings();

    public Camera1Controller(Context context) {
        super(context);
    }

    /**
     * Opens the camera (closing one still open), then: plugins' onCameraOpened, listeners'
     * onCameraOpened, onSetupCameraParams and the settings applied, plugins' and listeners'
     * onPostSetupCamera.
     */
    @Override
    public synchronized void openCamera(String camId) {
        LogHelper.log(TAG, "openCamera " + camId);
        // The previous camera is freed before Camera.open; release returns at once when none is
        // open.
        release();
        // A non-numeric id throws NumberFormatException, and a failing Camera.open throws out of
        // this method after the release, so mCamera stays null.
        int id = Integer.parseInt(camId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        Camera camera = Camera.open(id);

        mCamera = new Camera1Wrapper(camera);
        mCamId = camId;
        mCapabilities = new Cam1Util.Capabilities(camId, info, camera.getParameters());
        // Each open starts from fresh settings, so no value from the previous camera carries over.
        mSettings = new CameraSettings();
        notifyCameraOpened();
    }

    @Override
    public synchronized void release() {
        if (mCamera == null) return;
        LogHelper.log(TAG, "release");
        for (IPlugin p : mPlugins) {
            p.onCloseCamera();
        }
        mCamera.release();
        mCamera = null;
    }

    @Override
    public boolean isAvailable() {
        return mCamera != null;
    }

    @Override
    public synchronized void onSettingsChanged() {
        super.onSettingsChanged();
    }

    @Override
    public synchronized void setZoomRatio(float ratio) {
        mSettings.setZoomRatio(ratio);
        // Without an open camera, only the settings object changes.
        if (isAvailable()) applySettings();
    }

    /** The settings filled by the listeners reach the camera's parameters. */
    @Override
    protected void setupSettings() {
        super.setupSettings();
        applySettings();
    }

    /**
     * Reads, fills and writes back the whole Parameters set, so settings without a new value keep
     * whatever the camera had.
     */
    private void applySettings() {
        try {
            Camera.Parameters params = mCamera.getParameters();
            Cam1Util.applySettingsToParameters(mCamera, mCapabilities, mSettings, params);
            mCamera.setParameters(params);
        } catch (Exception e) {
            // The camera keeps its previous parameters.
            LogHelper.logx(e);
        }
    }

    @Override
    public String getFirstCamId() {
        // Ids are indexes, so "0" exists whenever there is at least one camera.
        return getCameraCount() > 0 ? "0" : null;
    }

    @Override
    public String getNextCamId() {
        int count = getCameraCount();
        if (count == 0) return null;
        if (mCamId == null) return getFirstCamId();
        // Wraps around: with 3 cameras and the id "2", (2 + 1) % 3 gives "0".
        return String.valueOf((Integer.parseInt(mCamId) + 1) % count);
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public ICameraWrapper getCameraWrapper() {
        return mCamera;
    }

    @Override
    public CameraSettings getSettings() {
        return mSettings;
    }
}
