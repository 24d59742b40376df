package com.privenex.selfcamerashot.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view laid over the camera preview, handed to the remote control and plugins.
 */
public class GraphicOverlay extends View {
    public static String TAG = GraphicOverlay.class.getSimpleName();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
