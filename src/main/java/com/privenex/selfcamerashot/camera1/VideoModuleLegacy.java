/*
 * Wires the legacy camera stack into the shared video module. onInit installs the Camera1
 * controller and the legacy view, video and preview plugins, and onCreateView inflates the main
 * layout and routes key events to this module. setupCameraSettings prefers NV21 preview frames
 * when the camera lists that format.
 */
package com.privenex.selfcamerashot.camera1;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.modules.BaseVideoModule;

@TargetApi(11)
public class VideoModuleLegacy extends BaseVideoModule {

    public static String TAG = VideoModuleLegacy.class.getSimpleName();


    @Override
    protected void onInit() {
        super.onInit();
        // These are assigned after super.onInit, so the legacy instances are what the fields hold
        // once init finishes.
        mCameraController = new Camera1Controller(mContext);
        mCameraViewPlugin = new CameraViewPluginLegacy();
        mVideoPlugin= new VideoPluginLegacy();
        mPreviewPlugin = new PreviewPluginLegacy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v=inflater.inflate(R.layout.module_main, container, false);
        initView(v);
         // Making the view focusable in touch mode and requesting focus lets it receive key
         // events, which the OnKeyListener set below forwards to this module.
         v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(this);


        return v;
    }


    @Override
    protected synchronized void setupCameraSettings(CameraSettings settings)
    {
        super.setupCameraSettings(settings);

        mCameraController.getCamId();

        CameraCapabilities caps = mCameraController.getCamCapabilities();
        if(caps.supports(CameraCapabilities.FocusMode.CONTINUOUS_VIDEO)) {
        }

        // NV21 is set only when the camera lists it; otherwise the preview format left by
        // super.setupCameraSettings stays.
        if (caps.getSupportedPreviewFormats().contains(ImageFormat.NV21)){
            settings.setPreviewFormat(ImageFormat.NV21);
        }
    }

}
