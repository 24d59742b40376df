package com.privenex.selfcamerashot.camera.plugins;

import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.modules.IModule;

/**
 * A camera plugin. The module calls setup, start, onStarted and stop; the camera controller calls
 * onCameraOpened, onPostSetupCamera, onSettingsChanged and onCloseCamera.
 */
public interface IPlugin {
    void setup(AppController appController, IModule module);
    void start();
    void onStarted();
    void stop();

    void onCameraOpened();
    void onCloseCamera();
    void onViewSizeChanged(int width, int height);
    void onSettingsChanged();
    void onPostSetupCamera();
    void onViewInitialized();

    boolean isReady();
    void rollback();
}
