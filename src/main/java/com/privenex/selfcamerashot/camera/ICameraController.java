package com.privenex.selfcamerashot.camera;

import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.plugins.IPlugin;

/**
 * Opens and releases a camera and drives the registered plugins. On open: plugins' onCameraOpened and
 * Listener.onCameraOpened, then Listener.onSetupCameraParams with the settings to fill, then plugins'
 * and listeners' onPostSetupCamera. onSettingsChanged() asks the listeners to fill the settings again
 * and then tells the plugins, which apply them to the camera.
 */
public interface ICameraController {

    class Listener {
        public void onCameraOpened(String camId) {}
        public void onSetupCameraParams(CameraSettings[] settings) {}
        public void onPostSetupCamera() {}
    }

    void setup(AppController appController);
    void addListener(Listener listener);
    void registerPlugin(IPlugin plugin);

    void openCamera(String camId);
    void release();
    boolean isAvailable();

    String getCamId();
    String getFirstCamId();
    /** The id after the current one, wrapping around. */
    String getNextCamId();
    int getCameraCount();
    boolean isFrontCamera();

    CameraCapabilities getCamCapabilities();
    /** Same as getCamCapabilities(); null while no camera was opened. */
    CameraCapabilities getCameraCapabilities();
    ICameraWrapper getCameraWrapper();

    CameraSettings getSettings();
    CameraSettings getPreviewSettings();
    CameraSettings getPictureSettings();
    CameraSettings getRecordSettings();

    void onSettingsChanged();
    /** 1.0 is no zoom. */
    void setZoomRatio(float ratio);
}
