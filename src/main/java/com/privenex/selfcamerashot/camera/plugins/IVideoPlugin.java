/*
 * Declares the contract for video recording: listeners learn when a recording starts, stops or
 * fails, and startRecording reports through its boolean result whether recording began.
 */
package com.privenex.selfcamerashot.camera.plugins;

import com.privenex.selfcamerashot.utils.Size;

import java.io.File;

public interface IVideoPlugin extends IPlugin {
    int STATE_IDLE =0;
    int STATE_READY =1;
    int STATE_RECORDING =2;
    int STATE_PRE_RECORDING =3;
    int STATE_STOPPING_RECORDING =4;
    int STATE_WAITING_LOCK =5;
    int STATE_FOCUS_LOCKED = 6;

    class Listener {
        public void onRecordStarted(){}

        /**
         * Carries the recorded file, its frame size and its duration.
         */
        public void onRecordStopped(File file, Size size, long duration){}
        public void onError(int error){}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void setCameraViewPlugin(ICameraViewPlugin plugin);

    void setPreviewPlugin(IPreviewPlugin plugin);

    boolean startRecording();

    void stopRecording();

    boolean isRecording();

    int getVideoRotation();
}
