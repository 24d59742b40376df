package com.privenex.selfcamerashot.camera;

/**
 * The camera screen as the app's UI sees it.
 */
public interface CameraUi {
    /** The pager is moving between the camera and another screen. */
    void onUiChanging();
    void onUiVisibilityChanged(boolean isVisible);
    ICameraController getCameraController();
}
