/*
 * Declares the contract for the camera preview: starting, stopping and resuming it, focusing with
 * or without a point, locking and unlocking focus, and delivering frames as JniBitmap objects to
 * FrameListener instances on request or until delivery is paused. Listener callbacks report
 * preview lifecycle and focus-lock events, and BaseVideoPlugin turns them into its recording
 * hooks.
 */
package com.privenex.selfcamerashot.camera.plugins;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.camera.FocusOverlayManager;

public interface IPreviewPlugin extends IPlugin {
    /**
     * These states start at 1, unlike the photo, video and fx plugins, where STATE_IDLE is 0, so
     * their values must not be compared with those of the other plugins.
     */
    int STATE_IDLE = 1; // Preview is stopped.
    int STATE_PREVIEW = 2; // Preview is running.
    int STATE_BUSY = 3; // Preview or Capture is busy.
    int STATE_STARTING_PREVIEW = 4;
    int STATE_STOPPING_PREVIEW =5;
    int STATE_WAITING_LOCK =6;
    int STATE_FOCUS_LOCKED = 7;
    int STATE_WAITING_UNLOCK = 8;
    int STATE_READY_FOR_PREVIEW = 9;

    int ERROR_PREVIEW_FAILED = 1;


    /**
     * The values accepted by setMode.
     */
    enum Mode{
        PREVIEW, PICTURE, VIDEO
    }

    class Listener {
        public void onPreviewStarted(){};
        public void onFocusLocked(){};
        public void onPreviewStopped() {};
        public void captureAfterFocus(){};
        public void onPreStartPreview(){};

        public void onError(int error){}
    }

    /**
     * Receives preview frames as JniBitmap objects, plus a notice when frame delivery is paused.
     */
    class FrameListener{
        public void onPreviewFrame(JniBitmap bitmap){}
        public void onPreviewFramesPaused(){}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void addFrameListener(FrameListener listener);
    void removeFrameListener(FrameListener listener);

    boolean focus(int x, int y);
    boolean focus();

    boolean focusAndCapture();
    boolean focusAndCapture(int x, int y);

    int getPreviewOrientation();

    void startPreview();
    void stopPreview();

    void reconnect();
    void disconnect();

    void lockFocus();
    void unlockFocus();

    void requestPreviewFrame();

    void pausePreviewFrames();
    void resumePreviewFrames();

    boolean isPreviewRunning();

    void setMode(Mode mode);
    void updatePreview();

    boolean isReadyForPreview();

    void resumePreview();

    void setAutoStartPreview(boolean start);

    void initView(FocusOverlayManager.FocusUI focusUI);

    void setCameraViewPlugin(ICameraViewPlugin plugin);

    void applyFocusSettings();

    void cancelFocus();

}
