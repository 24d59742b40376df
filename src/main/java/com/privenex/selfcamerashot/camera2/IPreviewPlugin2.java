/*
 * Extends the preview plugin with what Camera2 capture needs: the shared request builder and
 * capture session, plus registration of target plugins that add output surfaces.
 */
package com.privenex.selfcamerashot.camera2;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.privenex.selfcamerashot.camera.plugins.IPreviewPlugin;

public interface IPreviewPlugin2 extends IPreviewPlugin {
    /**
     * State codes for waiting on the precapture sequence and for the wait after it.
     */
    static final int STATE_WAITING_PRECAPTURE = 100;
    static final int STATE_WAITING_NON_PRECAPTURE = 101;

    CaptureRequest.Builder getRequestBuilder();
    CameraCaptureSession getCaptureSession();

    /**
     * Photo capture registers itself here when the camera opens and unregisters when it closes.
     */
    void addTargetPlugin(ITargetPlugin plugin);
    void removeTargetPlugin(ITargetPlugin plugin);
}
