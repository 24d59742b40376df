/*
 * Sets up the Camera2 photo module, wiring the base photo module to a Camera2Controller and
 * Camera2 plugins. onCreateView inflates the layout and makes the root view focusable, so key
 * events reach the module. Each captured Image is read into JPEG bytes and saved while a gallery
 * spinner shows. setupCameraSettings adjusts the base settings by replacing a preview size that
 * exceeds the sensor's active array with a default that fits within it.
 */
package com.privenex.selfcamerashot.camera2;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.modules.BasePhotoModule;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.LogHelper;

@TargetApi(21)
public class PhotoModule  extends BasePhotoModule {
    public static String TAG = PhotoModule.class.getSimpleName();

    //////////////////////////////////////////////////////////////////////////
    // Init

    @Override
    protected void onInit() {
        // The Camera2 controller and plugins are created after the base init and replace any the
        // base set.
        super.onInit();

        //////////////////////////////////////////////////
        mCameraController = new Camera2Controller(mContext);

        //////////////////////////////////////////////////
        mCameraViewPlugin = new CameraViewPlugin();
        mPhotoPlugin = new PhotoPlugin();
        mPreviewPlugin = new PreviewPlugin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.module_main, container, false);
        initView(view);

        // A view gets key events only when it holds focus, so it is made focusable in touch mode
        // and asks for focus before the key listener is attached.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);
        return view;
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    synchronized protected void onPictureTaken(Object obj){
        super.onPictureTaken(obj);
        LogHelper.log(TAG, "onPictureTaken");
        // When the service is unavailable the picture is dropped after the base handling, with no
        // spinner and no save.
        if(!isServiceAvailble())return;

        showGallerySpinner();
        // The JPEG bytes are copied out of the Image right away, and savePhoto gets the array
        // rather than the Image.
        savePhoto(Cam2Util.readImageBuffer((Image)obj));
    }
    ///////////////////////////////////////////////////////////////////////////
    //  {{ Settings
    @Override
    synchronized protected void setupCameraSettings(CameraSettings settings){
        super.setupCameraSettings(settings);



        String camId = mCameraController.getCamId();
        CameraCapabilities caps  = mCameraController.getCamCapabilities();

        try {
            // If the chosen preview size exceeds the sensor active array size,
            // fall back to a default preview size that fits within it

            Size previewSize = settings.getCurrentPreviewSize();
            Rect sensorArraySize = Cam2Util.getCamInfo(camId).get(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Example: a preview of 4032x3024 against an active array of 4000x3000 exceeds both
            // sides, so it is replaced by a default bounded by the camera view size and the array
            // size.
            if(previewSize.width() > sensorArraySize.width() ||
                    previewSize.height() > sensorArraySize.height() ){
                Size previewViewSize = new Size(mCameraViewPlugin.getCameraView().getWidth(),
                        mCameraViewPlugin.getCameraView().getHeight());
                Size defaultPreviewSize = CamUtil.getDefaultPreviewSize(
                        caps, previewViewSize, new Size(sensorArraySize.width(), sensorArraySize.height()));
                settings.setPreviewSize(defaultPreviewSize);
            }

        }catch (Exception e){
            // Failures are only logged, and the settings keep the preview size the base chose.
            LogHelper.logx(e);
        }
    }
    //////////////////////////////////////////////////////////////////


}
