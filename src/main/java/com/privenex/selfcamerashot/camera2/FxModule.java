/*
 * Sets up a Camera2 effects module that delivers each captured JPEG as a rotated bitmap. onInit
 * pairs the base module with a Camera2Controller and Camera2 plugins for the camera view, photo
 * capture and preview. A captured photo object is an android.media.Image; getBitmapFromPhotoObject
 * copies its JPEG bytes and takes rotation from EXIF, or else from the photo plugin's JPEG
 * rotation minus the display rotation. setupCameraSettings runs after the base settings: it forces
 * a YUV_420_888 preview and shrinks the preview size if it exceeds the sensor's active array.
 */
package com.privenex.selfcamerashot.camera2;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.view.View;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.android.exif.Exif;
import com.privenex.selfcamerashot.android.exif.ExifInterface;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.modules.BaseFxModule;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.LogHelper;

import java.nio.ByteBuffer;

@TargetApi(21)
public class FxModule extends BaseFxModule {
    public static String TAG = FxModule.class.getSimpleName();

    //////////////////////////////////////////////////////////////////////////
    // Init
    @Override
    protected void onInit() {
        // The base init runs first, and then the Camera2 controller and the three plugins it works
        // through are created, replacing any set by the base.
        super.onInit();

        //////////////////////////////////////////////////
        mCameraController = new Camera2Controller(mContext);

        //////////////////////////////////////////////////
        mCameraViewPlugin = new CameraViewPlugin();
        mPhotoPlugin = new PhotoPlugin();
        mPreviewPlugin = new PreviewPlugin();
    }

    @Override
    protected void onPostInit() {
        super.onPostInit();
    }
    //////////////////////////////////////////////////////////////////////////
    @Override
    protected  void startModule(){
        super.startModule();

    }
    @Override
    protected void stopModule(){
        super.stopModule();
    }

    @Override
    protected void initView(final View rootView) {
        super.initView(rootView);
    }

    /////////////////////////////////////////////////////////////////////////
    @Override
    protected byte[] getByteArrayFromPhotoObject(Object obj) {
        // The photo object must be an Image, or the cast throws ClassCastException; Cam2Util turns
        // it into the raw byte array.
        return Cam2Util.readImageBuffer((Image) obj);
    }
    @Override
    protected JniBitmap getBitmapFromPhotoObject(Object obj){
        Image image  = (Image) obj;

        // A JPEG Image carries its whole compressed stream in its single plane, so plane 0 is all
        // that is read.
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();

        int displayRotation=CamUtil.getDisplayRotation();
        // This is the fallback rotation: for example a JPEG rotation of 270 with a display
        // rotation of 90 gives 180. The result can be negative, such as 0 minus 90 giving -90.
        int degree = mPhotoPlugin.getJpegRotation()- displayRotation;


        // get() moves the buffer position to its limit, so reading the same Image a second time
        // yields an empty array.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        try {
            // Prefer the orientation stored in the JPEG's EXIF data when present
            ExifInterface exif = new ExifInterface();
            exif.readExif(data);
            int orientation = Exif.getOrientation(exif);
            // A negative orientation leaves the computed degree in place.
            if (orientation >= 0){
                degree = orientation;
            }
            LogHelper.log(" getJpegRotation  " + mPhotoPlugin.getJpegRotation());
            LogHelper.log(" Exif.getOrientation " + orientation);
            LogHelper.log(" getDisplayRotation " + CamUtil.getDisplayRotation());
        }catch (Exception e){
            // Any failure while parsing EXIF is only logged, and the fallback degree from above is
            // used.
            LogHelper.logx(e);
        }


        // The bitmap is built from the compressed JPEG bytes and the rotation chosen above.
        return new JniBitmap(
                data, JniBitmap.Format.JPEG,
                0, 0, degree, false);
    }
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPostSetupCamera() {
        super.onPostSetupCamera();


    }
    //////////////////////////////////////////////////////////////////
    //  {{ Settings
    @Override
    synchronized protected void setupCameraSettings(CameraSettings settings){
        super.setupCameraSettings(settings);

        String camId = mCameraController.getCamId();
        CameraCapabilities caps  = mCameraController.getCamCapabilities();

        // Camera2 preview frames are requested in YUV_420_888 no matter what the base settings
        // chose.
        settings.setPreviewFormat(ImageFormat.YUV_420_888);

        try {
            // If the chosen preview size exceeds the sensor active array size,
            // fall back to a default preview size that fits within it

            Size previewSize = settings.getCurrentPreviewSize();
            Rect sensorArraySize = Cam2Util.getCamInfo(camId).get(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            // Example: a 4000x3000 preview on a 3264x2448 active array fails the width test, so a
            // default size is computed from the camera view's current size bounded by the array
            // size. 1920x1080 passes and stays as it is.
            if(previewSize.width() > sensorArraySize.width() ||
                    previewSize.height() > sensorArraySize.height() ){
                Size previewViewSize = new Size(mCameraViewPlugin.getCameraView().getWidth(),
                        mCameraViewPlugin.getCameraView().getHeight());
                Size defaultPreviewSize = CamUtil.getDefaultPreviewSize(
                        caps, previewViewSize, new Size(sensorArraySize.width(), sensorArraySize.height()));
                settings.setPreviewSize(defaultPreviewSize);
            }

        }catch (Exception e){
            // Any exception here, from the lookups or from the camera view, is logged, and the
            // settings keep the preview size they already had.
            LogHelper.logx(e);
        }
    }
    //////////////////////////////////////////////////////////////////



}
