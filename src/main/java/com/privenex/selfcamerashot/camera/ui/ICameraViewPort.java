package com.privenex.selfcamerashot.camera.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * The camera preview area: the camera view, the overlay drawn over it and their container.
 */
public interface ICameraViewPort {
    View getCameraView();
    GraphicOverlay getPreviewOverlay();
    ViewGroup getRootView();
}
