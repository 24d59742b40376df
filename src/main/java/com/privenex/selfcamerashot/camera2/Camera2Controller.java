/*
 * Opens camera2 devices asynchronously and keeps at most one Camera2Wrapper. openCamera releases
 * the current device, records the requested id in mPendingCamId and asks CameraManager to open it,
 * with callbacks on the handler built in setup, so setup must run before openCamera.
 * onCameraDeviceOpened accepts a device only while its id matches mPendingCamId; it then builds
 * capabilities and settings from the characteristics, sets mIsAvailable and notifies. release, and
 * the disconnect and error callbacks through closeDevice, tell the plugins and close the device.
 * The nested Capabilities turns characteristics into the app's capability sets through Cam2Util's
 * paired tables.
 */
package com.privenex.selfcamerashot.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;

import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.BaseCameraController;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.ICameraWrapper;
import com.privenex.selfcamerashot.camera.plugins.IPlugin;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

import static android.hardware.camera2.CameraMetadata.*;

/**
 * Camera controller over camera2's CameraManager. The camera opens asynchronously; its callbacks run
 * on the app's background thread, where the plugins and listeners are told in the ICameraController order.
 */
@TargetApi(21)
public class Camera2Controller extends BaseCameraController {
    public static String TAG = Camera2Controller.class.getSimpleName();

    protected CameraManager mCameraManager;
    /**
     * Built in setup from the background thread's looper; CameraManager delivers the device state
     * callbacks there.
     */
    protected Handler mCameraHandler;

    protected Camera2Wrapper mCamera;
    /** One settings object serves preview, picture and record requests. */
    protected Camera2Settings mSettings;
    /**
     * Volatile because isAvailable and setZoomRatio read it without the lock, while the background
     * thread writes it under the lock.
     */
    protected volatile boolean mIsAvailable;
    /** The id asked for by openCamera until it opens; release() drops it. */
    protected String mPendingCamId;

    public Camera2Controller(Context context) {
        super(context);
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * onDisconnected and onError both go through closeDevice, so a lost current device is released
     * the same way as an explicit release.
     */
    protected CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            LogHelper.log(TAG, "onOpened " + device.getId());
            onCameraDeviceOpened(device);
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            LogHelper.log(TAG, "onDisconnected " + device.getId());
            closeDevice(device);
        }

        @Override
        public void onError(CameraDevice device, int error) {
            LogHelper.log(TAG, "onError " + device.getId() + " " + error);
            closeDevice(device);
        }
    };

    @Override
    public void setup(AppController appController) {
        super.setup(appController);
        mCameraHandler = new Handler(appController.getBackgroundThread().getLooper());
    }

    @Override
    public synchronized void openCamera(String camId) {
        LogHelper.log(TAG, "openCamera " + camId);
        // When only an open is pending, nothing is released; replacing mPendingCamId below makes
        // onCameraDeviceOpened close the older device when it arrives.
        if (mCamera != null) {
            release();
        }
        try {
            mPendingCamId = camId;
            // Returns before the camera opens; the outcome comes through mStateCallback. An
            // exception thrown here clears the pending id.
            mCameraManager.openCamera(camId, mStateCallback, mCameraHandler);
        } catch (Exception e) {
            mPendingCamId = null;
            LogHelper.logx(e);
        }
    }

    /** Runs whole under the lock, so a release() from another thread waits until the camera is set up. */
    protected synchronized void onCameraDeviceOpened(CameraDevice device) {
        // Released (or asked for another camera) while opening.
        if (!device.getId().equals(mPendingCamId)) {
            device.close();
            return;
        }
        // For example, openCamera("0") followed by openCamera("1") before "0" opens: the "0"
        // device arrives, its id differs from "1", and it is closed above.
        mPendingCamId = null;
        mCamId = device.getId();
        mCamera = new Camera2Wrapper(device);
        // Characteristics are read once and feed both the capabilities and the settings of this
        // device.
        CameraCharacteristics info = Cam2Util.getCamInfo(mCamId);
        mCapabilities = new Capabilities(mCamId, info);
        mSettings = new Camera2Settings(info);
        mIsAvailable = true;
        notifyCameraOpened();
    }

    @Override
    public synchronized void release() {
        LogHelper.log(TAG, "release");
        // The pending id is cleared first, so a device still opening is closed when it arrives,
        // even when no camera is open yet.
        mPendingCamId = null;
        if (mCamera == null) return;
        mIsAvailable = false;
        // Plugins hear onCloseCamera while the device is still open, before it is closed below.
        for (IPlugin p : mPlugins) {
            p.onCloseCamera();
        }
        mCamera.getCameraDevice().close();
        mCamera = null;
    }

    /** The device was lost: the plugins close over it as on release. */
    protected synchronized void closeDevice(CameraDevice device) {
        // Compares by identity; a device that is not the current one is only closed, and the
        // plugins are not told.
        if (mCamera != null && mCamera.getCameraDevice() == device) {
            release();
        } else {
            device.close();
        }
    }

    @Override
    public boolean isAvailable() {
        return mIsAvailable;
    }

    @Override
    public String getFirstCamId() {
        List<String> ids = CamUtil.getCameraList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Override
    public String getNextCamId() {
        List<String> ids = CamUtil.getCameraList();
        if (ids.isEmpty()) return null;
        // Wraps around. With ids ["0", "1"] and the current id "1", (1 + 1) % 2 picks "0". A
        // current id missing from the list, such as null, gives indexOf -1 and so the first
        // camera.
        return ids.get((ids.indexOf(mCamId) + 1) % ids.size());
    }

    @Override
    public int getCameraCount() {
        return CamUtil.getCameraList().size();
    }

    @Override
    public ICameraWrapper getCameraWrapper() {
        return mCamera;
    }

    @Override
    public CameraSettings getSettings() {
        return mSettings;
    }

    @Override
    public void setZoomRatio(float ratio) {
        // Unlike camera1, the ratio is dropped when no camera is open. Otherwise it is stored, and
        // the plugins are told through onSettingsChanged rather than the ratio being written into
        // a request here.
        if (!mIsAvailable) return;
        mSettings.setZoomRatio(ratio);
        for (IPlugin p : mPlugins) {
            p.onSettingsChanged();
        }
    }

    /** Capabilities read from a camera's characteristics. */
    public static class Capabilities extends CameraCapabilities {

        public Capabilities(String cameraId, CameraCharacteristics info) {
            super(cameraId);
            Integer facing = info.get(CameraCharacteristics.LENS_FACING);
            // A missing facing counts as not front, and a missing orientation as 0 degrees.
            mFacingFront = facing != null && facing == LENS_FACING_FRONT;
            Integer orientation = info.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = orientation == null ? 0 : orientation;

            StreamConfigurationMap map = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                addSizes(mPhotoSizes, map.getOutputSizes(android.graphics.ImageFormat.JPEG));
                addSizes(mPreviewSizes, map.getOutputSizes(SurfaceTexture.class));
                addSizes(mVideoSizes, map.getOutputSizes(MediaRecorder.class));
                // Every output format goes into both the photo and preview sets, without telling
                // apart which use supports it.
                for (int format : map.getOutputFormats()) {
                    mPhotoFormats.add(format);
                    mPreviewFormats.add(format);
                }
            }

            int[] afModes = info.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // The arrays are paired by index: if the camera lists
            // CONTROL_AF_MODE_CONTINUOUS_PICTURE at index 1, FocusMode.CONTINUOUS_PICTURE is
            // added.
            for (int i = 0; i < Cam2Util.AF_MODES.length; i++) {
                if (Cam2Util.contains(afModes, Cam2Util.AF_MODES[i])) mFocusModes.add(Cam2Util.FOCUS_MODES[i]);
            }
            Boolean flash = info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // OFF and TORCH are offered whenever a flash unit exists; AUTO, ON and RED_EYE are
            // offered only when their AE mode is listed.
            if (flash != null && flash) {
                mFlashModes.add(FlashMode.OFF);
                mFlashModes.add(FlashMode.TORCH);
                int[] aeModes = info.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                for (int i = 0; i < Cam2Util.AE_FLASH_MODES.length; i++) {
                    if (Cam2Util.contains(aeModes, Cam2Util.AE_FLASH_MODES[i])) mFlashModes.add(Cam2Util.FLASH_MODES[i]);
                }
            }
            int[] awbModes = info.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            for (int i = 0; i < Cam2Util.AWB_MODES.length; i++) {
                if (Cam2Util.contains(awbModes, Cam2Util.AWB_MODES[i])) mWhiteBalances.add(Cam2Util.WHITE_BALANCES[i]);
            }
            int[] sceneModes = info.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
            for (int i = 0; i < Cam2Util.CAM2_SCENE_MODES.length; i++) {
                // i == 0 adds SceneMode.AUTO whether or not the camera lists SCENE_MODE_DISABLED.
                if (i == 0 || Cam2Util.contains(sceneModes, Cam2Util.CAM2_SCENE_MODES[i])) mSceneModes.add(Cam2Util.SCENE_MODES[i]);
            }

            Range<Integer> range = info.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational step = info.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // Both the range and the step are needed; otherwise the exposure fields keep the base
            // class's values.
            if (range != null && step != null) {
                mMinExposureCompensation = range.getLower();
                mMaxExposureCompensation = range.getUpper();
                mExposureCompensationStep = step.floatValue();
            }

            Float maxZoom = info.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // A maximum digital zoom of 1 means no zoom, so only a value strictly above 1 adds the
            // feature.
            if (maxZoom != null && maxZoom > 1f) mFeatures.add(Feature.ZOOM);
            Integer regions = info.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            if (regions != null && regions > 0) mFeatures.add(Feature.FOCUS_AREA);
            regions = info.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            if (regions != null && regions > 0) mFeatures.add(Feature.METERING_AREA);
            if (Cam2Util.contains(info.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES),
                    CONTROL_VIDEO_STABILIZATION_MODE_ON)) {
                mFeatures.add(Feature.VIDEO_STABILIZATION);
            }
            // The AE and AWB lock availability keys exist from API 23, so older devices report
            // neither lock.
            if (Build.VERSION.SDK_INT >= 23) {
                if (Boolean.TRUE.equals(info.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE))) mFeatures.add(Feature.AUTO_EXPOSURE_LOCK);
                if (Boolean.TRUE.equals(info.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE))) mFeatures.add(Feature.AUTO_WHITE_BALANCE_LOCK);
            }
        }

        private static void addSizes(List<Size> to, android.util.Size[] sizes) {
            // A null array leaves the list unchanged.
            if (sizes == null) return;
            for (android.util.Size s : sizes) {
                to.add(new Size(s.getWidth(), s.getHeight()));
            }
        }
    }
}
