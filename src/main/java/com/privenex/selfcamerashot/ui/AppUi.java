package com.privenex.selfcamerashot.ui;

import com.privenex.selfcamerashot.camera.CameraUi;

/**
 * The app's main screen: a camera page showing the current module (1 photo, 2 video, 3 filters) and a
 * gallery page.
 */
public interface AppUi {
    Object getCurrentUi();
    Object getGalleryUi();
    CameraUi getCameraUi();
    void showCameraUi();
    void showGalleryUi();
    int getCurrentModuleType();
    void selectModule(int moduleType);
}
