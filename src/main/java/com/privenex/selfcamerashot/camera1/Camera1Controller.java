package com.privenex.selfcamerashot.camera1;

import android.content.Context;
import android.hardware.Camera;

import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.camera.ICameraWrapper;
import com.privenex.selfcamerashot.camera.plugins.IPlugin;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

/**
 * ICameraController over android.hardware.Camera; camera ids are the indexes "0".."n-1". The one
 * Camera.Parameters set serves preview, picture and recording, so all four settings getters answer
 * the same CameraSettings.
 */
public class Camera1Controller implements ICameraController {
    public static String TAG = Camera1Controller.class.getSimpleName();

    protected Context mContext;
    protected AppController mAppController;
    protected WeakArrayList<IPlugin> mPlugins = new WeakArrayList<IPlugin>();
    protected WeakArrayList<Listener> mListeners = new WeakArrayList<Listener>();

    protected Camera1Wrapper mCamera;
    protected String mCamId;
    protected CameraCapabilities mCapabilities;
    protected CameraSettings mSettings = new CameraSettings();

    public Camera1Controller(Context context) {
        mContext = context;
    }

    @Override
    public void setup(AppController appController) {
        mAppController = appController;
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }

    @Override
    public void registerPlugin(IPlugin plugin) {
        mPlugins.addUnique(plugin);
    }

    /**
     * Opens the camera (closing one still open), then: plugins' onCameraOpened, listeners'
     * onCameraOpened, onSetupCameraParams and the settings applied, plugins' and listeners'
     * onPostSetupCamera.
     */
    @Override
    public synchronized void openCamera(String camId) {
        LogHelper.log(TAG, "openCamera " + camId);
        release();
        int id = Integer.parseInt(camId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        Camera camera = Camera.open(id);

        mCamera = new Camera1Wrapper(camera);
        mCamId = camId;
        mCapabilities = new Cam1Util.Capabilities(camId, info, camera.getParameters());
        mSettings = new CameraSettings();

        for (IPlugin p : mPlugins) {
            p.onCameraOpened();
        }
        for (Listener l : mListeners) {
            l.onCameraOpened(camId);
        }
        setupSettings();
        for (IPlugin p : mPlugins) {
            p.onPostSetupCamera();
        }
        for (Listener l : mListeners) {
            l.onPostSetupCamera();
        }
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

    /** Has the listeners fill the settings again, applies them, then tells the plugins. */
    @Override
    public synchronized void onSettingsChanged() {
        if (!isAvailable()) return;
        setupSettings();
        for (IPlugin p : mPlugins) {
            p.onSettingsChanged();
        }
    }

    @Override
    public synchronized void setZoomRatio(float ratio) {
        mSettings.setZoomRatio(ratio);
        if (isAvailable()) applySettings();
    }

    private void setupSettings() {
        for (Listener l : mListeners) {
            l.onSetupCameraParams(new CameraSettings[]{mSettings});
        }
        applySettings();
    }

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
    public String getCamId() {
        return mCamId;
    }

    @Override
    public String getFirstCamId() {
        return getCameraCount() > 0 ? "0" : null;
    }

    @Override
    public String getNextCamId() {
        int count = getCameraCount();
        if (count == 0) return null;
        if (mCamId == null) return getFirstCamId();
        return String.valueOf((Integer.parseInt(mCamId) + 1) % count);
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public boolean isFrontCamera() {
        return mCapabilities != null && mCapabilities.isFacingFront();
    }

    @Override
    public CameraCapabilities getCamCapabilities() {
        return mCapabilities;
    }

    @Override
    public CameraCapabilities getCameraCapabilities() {
        return mCapabilities;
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
    public CameraSettings getPreviewSettings() {
        return mSettings;
    }

    @Override
    public CameraSettings getPictureSettings() {
        return mSettings;
    }

    @Override
    public CameraSettings getRecordSettings() {
        return mSettings;
    }
}
