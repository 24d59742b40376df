package com.privenex.selfcamerashot.camera;

import android.content.Context;

import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.plugins.IPlugin;
import com.privenex.taflib.types.WeakArrayList;

/**
 * What the camera1 and camera2 controllers share: plugins and listeners, the order they are told of an
 * opened camera and of changed settings, and one settings object for preview, picture and record.
 */
public abstract class BaseCameraController implements ICameraController {
    public static String TAG = BaseCameraController.class.getSimpleName();

    protected Context mContext;
    protected AppController mAppController;
    protected WeakArrayList<IPlugin> mPlugins = new WeakArrayList<IPlugin>();
    protected WeakArrayList<Listener> mListeners = new WeakArrayList<Listener>();

    protected String mCamId;
    protected CameraCapabilities mCapabilities;

    protected BaseCameraController(Context context) {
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
     * The camera mCamId is open: plugins' and listeners' onCameraOpened, the settings set up, plugins' and
     * listeners' onPostSetupCamera.
     */
    protected void notifyCameraOpened() {
        for (IPlugin p : mPlugins) {
            p.onCameraOpened();
        }
        for (Listener l : mListeners) {
            l.onCameraOpened(mCamId);
        }
        setupSettings();
        for (IPlugin p : mPlugins) {
            p.onPostSetupCamera();
        }
        for (Listener l : mListeners) {
            l.onPostSetupCamera();
        }
    }

    /** Has the listeners fill the settings from the stored values. */
    protected void setupSettings() {
        CameraSettings[] settings = new CameraSettings[]{getSettings()};
        for (Listener l : mListeners) {
            l.onSetupCameraParams(settings);
        }
    }

    /** Has the listeners fill the settings again, then tells the plugins. */
    @Override
    public void onSettingsChanged() {
        if (!isAvailable()) return;
        setupSettings();
        for (IPlugin p : mPlugins) {
            p.onSettingsChanged();
        }
    }

    @Override
    public String getCamId() {
        return mCamId;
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
    public CameraSettings getPreviewSettings() {
        return getSettings();
    }

    @Override
    public CameraSettings getPictureSettings() {
        return getSettings();
    }

    @Override
    public CameraSettings getRecordSettings() {
        return getSettings();
    }
}
