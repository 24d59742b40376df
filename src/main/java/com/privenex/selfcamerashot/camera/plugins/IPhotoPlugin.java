/*
 * Declares the contract for still-photo capture: listeners receive the picture either as an Image
 * or as a byte array, followed by a sequence-completed call, and takePicture starts a shot with or
 * without a point.
 */
package com.privenex.selfcamerashot.camera.plugins;

import android.media.Image;

public interface IPhotoPlugin extends IPlugin {
    int STATE_IDLE = 0;
    int STATE_READY = 1;
    int STATE_WAITING_LOCK = 2;
    int STATE_PICTURE_TAKEN = 3;
    int STATE_FOCUS_LOCKED =4;
    int STATE_WAITING_PRECAPTURE =5;
    int STATE_WAITING_NON_PRECAPTURE =6;
    int STATE_STARTING_CAPTURE =7;

    /**
     * Error code passed to Listener.onError when a shot fails.
     */
    int ERROR_SHOT_FAILED = 1;

    class Listener {
        public void onPictureTaken(Image image) {}
        public void onPictureTaken(byte[] data) {}
        public void onPictureCaptureSequenceCompleted(){}

        public void onError(int error){}

    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    int getJpegRotation();
    void setCameraViewPlugin(ICameraViewPlugin plugin);

    void setPreviewPlugin(IPreviewPlugin plugin);

    boolean takePicture(int x, int y);

    boolean takePicture();

}
