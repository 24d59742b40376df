package com.privenex.selfcamerashot.camera.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * The views of a camera module's screen that plugins may reach.
 */
public interface IViewPort {

    interface Controls {
        View getSwitchCameraControl();
        View getSettingsControl();
    }

    Controls getControls();
    ViewGroup getZoomControlPanel();
    ICameraViewPort getCameraViewPort();
    ViewGroup getRootView();
    ViewGroup getModuleView();
    ViewGroup getBottomControlPanel();
    ViewGroup getTopControlPanel();
}
