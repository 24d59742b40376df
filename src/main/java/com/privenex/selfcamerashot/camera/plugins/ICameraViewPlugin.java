package com.privenex.selfcamerashot.camera.plugins;

import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

/**
 * Plugin owning the view the camera preview is drawn on.
 */
public interface ICameraViewPlugin extends IPlugin {
    void initView(ViewGroup previewContainer);
    View getCameraView();
    Surface getSurface();
}
