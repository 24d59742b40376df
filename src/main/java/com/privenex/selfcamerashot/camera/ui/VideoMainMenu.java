package com.privenex.selfcamerashot.camera.ui;

import android.app.Activity;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.camera.CameraCapabilities;

/**
 * Main menu of the video module: the flash entry shows the video flash mode and offers only the
 * modes that make sense while recording (off, torch).
 */
public class VideoMainMenu extends MainMenu {
    public static String TAG = VideoMainMenu.class.getSimpleName();

    public VideoMainMenu(Activity activity) {
        super(activity);
    }

    @Override
    protected boolean offersFlashMode(CameraCapabilities.FlashMode mode) {
        return mode == CameraCapabilities.FlashMode.OFF || mode == CameraCapabilities.FlashMode.TORCH;
    }

    @Override
    protected CameraCapabilities.FlashMode getFlashMode(String camId) {
        return App.getSettings().getVideoFlashMode(camId);
    }
}
