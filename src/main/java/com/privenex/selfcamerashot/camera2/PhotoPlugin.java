/*
 * Runs Camera2 still capture through a JPEG ImageReader whose surface is added to the preview
 * plugin's session as a PICTURE target. The target is registered when the camera opens and removed
 * when it closes. It is rebuilt when the preview settings' photo size no longer matches the size
 * the reader was made for. A capture goes from onCaptureAfterFocus to captureStillPicture, which
 * builds a still request with GPS, quality presets and JPEG orientation, stops the repeating
 * preview and sends one capture. Capture failure, abort or end of the sequence calls
 * onCaptureCompleted, which sets the state back to ready and resumes the preview. Each JPEG
 * arrives on the reader's listener, goes to the listeners, and is then closed.
 */
package com.privenex.selfcamerashot.camera2;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.camera.plugins.BasePhotoPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPhotoPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPreviewPlugin;
import com.privenex.selfcamerashot.media.SoundClips;
import com.privenex.taflib.helpers.LogHelper;

@TargetApi(21)
public class PhotoPlugin extends BasePhotoPlugin implements ITargetPlugin {
    public static String TAG = PhotoPlugin.class.getSimpleName();


    //////////////////////////////////////////////////////////////////
    //Capture
    protected ImageReader mPictureImageReader;
    /**
     * This is the reader's surface; it is handed to the session through getSurface and used as the
     * output of each still request.
     */
    protected Surface mPictureSurface;
    /**
     * The same preview plugin is kept under the Camera2 interface, so capture can reach the
     * session and request builder.
     */
    protected IPreviewPlugin2 mPreviewPlugin2;

    //////////////////////////////////////////////////////////////////
    //Events
    //////////////////////////////////////////////////////////////////


    @Override
    public void onPostSetupCamera() {
        // mCamera is set before the base setup runs; captureStillPicture later casts it to
        // Camera2Wrapper to get the CameraDevice.
        mCamera = mCameraController.getCameraWrapper();

        super.onPostSetupCamera();
    }

    //////////////////////////////////////////////////////////////////
    //  {{ Lifecycle
    @Override
    public void onCameraOpened(){
        super.onCameraOpened();
        // Registering after the base handling makes the picture surface part of the session the
        // preview plugin builds.
        mPreviewPlugin2.addTargetPlugin(this);
    }
    @Override
    public void onCloseCamera(){
        // The target is removed before the base close, while the preview plugin still holds the
        // registration.
        mPreviewPlugin2.removeTargetPlugin(this);
        super.onCloseCamera();
    }
    // Lifecycle }}
    //////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////
    // {{ Interfaces
    @Override
    public Surface getSurface() {
        return mPictureSurface;
    }
    @Override
    public Surface getTarget() {
        // Returns null; the picture output is exposed only through getSurface.
        return null;
    }

    @Override
    public boolean targetNeedsUpdate() {
        // Example: when the settings change from 4000x3000 to 1920x1080 while the reader was made
        // at 4000x3000, this returns true and the preview plugin can call updateTarget.
        if(!mCameraController.getPreviewSettings().getCurrentPhotoSize().equals(mCurrentPhotoSize)){
            return true;
        }
        return false;
    }

    @Override
    public void updateTarget() {
        // The old reader is closed before a new one is made at the current photo size.
        releasePhotoTarget();
        setupPhotoTarget();
    }

    @Override
    public IPreviewPlugin.Mode getMode() {
        return IPreviewPlugin.Mode.PICTURE;
    }
    @Override
    public void setPreviewPlugin(IPreviewPlugin previewModePlugin) {
        super.setPreviewPlugin(previewModePlugin);
        // The preview plugin must also implement IPreviewPlugin2, or this cast throws
        // ClassCastException.
        mPreviewPlugin2 = (IPreviewPlugin2)previewModePlugin;
    }
    // Interfaces }}
    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
    @Override
    protected void onCaptureAfterFocus(){

        // Once focus has settled, the still capture goes straight out.
        captureStillPicture();


    }
    @Override
    protected void onPreviewStarted(){
        super.onPreviewStarted();
    }
    @Override
    protected void onPreviewStopped(){
        super.onPreviewStopped();
    }
    @Override
    protected void onPreStartPreview(){
        super.onPreStartPreview();
    }
    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////
    protected final ImageReader.OnImageAvailableListener mOnPreviewImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            LogHelper.log(TAG, "onPreviewImageAvailable");

            // Hands the reader to Cam2Util, which takes its newest image.
            Cam2Util.consumeLatestImage(reader);
        }
    };
    protected ICameraController.Listener mCameraControllerListener = new ICameraController.Listener(){


    };
    @Override
    protected void setupPhotoTarget() {
        LogHelper.log(TAG, "setupPictureTarget");
        super.setupPhotoTarget();
        // Set up ImageReaders for JPEG capture
        if(mPictureImageReader != null){
            // An existing reader is closed before it is replaced, so its buffers are not held
            // twice.
            mPictureImageReader.close();
            mPictureImageReader.setOnImageAvailableListener(null, null);
        }
        // The reader's size comes from the size the base setup chose, and up to three JPEG images
        // can be held at once.
        mPictureImageReader =  ImageReader.newInstance(mCurrentPhotoSize.getWidth(), mCurrentPhotoSize.getHeight(),
                ImageFormat.JPEG, 3);
        mPictureImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        // The surface must be fetched again after every rebuild, because the old surface belongs
        // to the closed reader.
        mPictureSurface = mPictureImageReader.getSurface();
    }
    @Override
    protected void releasePhotoTarget() {
        super.releasePhotoTarget();
        if(mPictureImageReader != null) {
            // Setting the field to null lets setupPhotoTarget skip closing the reader a second
            // time.
            mPictureImageReader.close();
            mPictureImageReader = null;
        }

    }

    // Final step: capture a still image into the picture surface.
    @Override
    protected void captureStillPicture() {
        LogHelper.log(TAG, "captureStillPicture");
        try{
            // An unavailable controller returns here before the state changes, so no callback or
            // state reset follows.
            if (! mCameraController.isAvailable()) {
                return;
            }

            // The state becomes PICTURE_TAKEN before the request is built; every exit path after
            // this leads back to STATE_READY through onCaptureCompleted.
            updateState(STATE_PICTURE_TAKEN);

            /////////////////////////// Location
            Location loc = mAppController.getLocationManager().getCurrentLocation();
            // GPS data for the current location goes into the picture settings before the request
            // builder is created from them.
            CamUtil.setGpsParameters(mCameraController.getPictureSettings(), loc);
            // This is the CaptureRequest.Builder that we use to take a
            // picture.
            final CaptureRequest.Builder captureBuilder =
                    ((Camera2Settings)mCameraController.getPictureSettings()).getRequestSettings().
                            createRequestBuilder(((Camera2Wrapper)mCamera).getCameraDevice(), CameraDevice.TEMPLATE_STILL_CAPTURE , mPictureSurface);


            //////////////////////////////
            Cam2Util.applyQualityPresets(mCameraController.getCamId(), captureBuilder);

            //////////////////////////// Orientation
            int orientation = mAppController.getOrientationManager().getDeviceOrientation().getDegrees();
            // The JPEG rotation comes from the device orientation in degrees and the camera's
            // capabilities, is written to the request, and is kept in mJpegRotation.
            mJpegRotation = CamUtil.getJpegOrientation(mCameraController.getCamCapabilities(), orientation);

            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION,mJpegRotation);

            CameraCaptureSession.CaptureCallback CaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureStarted(CameraCaptureSession session,
                                             CaptureRequest request,
                                             long timestamp,
                                             long frameNumber) {

                    // The shutter sound plays on the background handler instead of the capture
                    // callback thread, and only when the picture settings enable it.
                    mBackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {


                            if (mCameraController.getPictureSettings().getEnableShutterSound()) {
                                mAppController.getSoundManager().play(SoundClips.SHUTTER_CLICK);
                            }
                        }
                    });
                }

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {


                    LogHelper.log(TAG, "onCaptureCompleted");

                }
                @Override
                public void onCaptureFailed(CameraCaptureSession session,
                                            CaptureRequest request,
                                            CaptureFailure failure) {


                    LogHelper.log(TAG, "onCaptureFailed");
                    // The plugin's own onCaptureCompleted is named through PhotoPlugin.this
                    // because this callback class has an onCaptureCompleted of its own with a
                    // different signature.
                    PhotoPlugin.this.onCaptureCompleted();
                }
                @Override
                public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
                    LogHelper.log(TAG, "onCaptureSequenceCompleted");
                    // The end of the sequence both resets the state and preview and notifies every
                    // photo listener that the capture sequence finished.
                    PhotoPlugin.this.onCaptureCompleted();
                    for (IPhotoPlugin.Listener l : mListeners){
                        l.onPictureCaptureSequenceCompleted();
                    }
                }
                @Override
                public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
                    LogHelper.log(TAG, "onCaptureSequenceAborted");
                    PhotoPlugin.this.onCaptureCompleted();
                }

            };

            // The repeating preview request stops so the single still capture runs alone;
            // onCaptureCompleted starts the preview again.
            mPreviewPlugin2.getCaptureSession().stopRepeating();
            mPreviewPlugin2.getCaptureSession().capture(captureBuilder.build(), CaptureCallback, mBackgroundHandler);



        }catch (Exception ce){
            // If an exception is thrown here, no capture callback fires, so the state and the
            // preview are restored here.
            LogHelper.logx(ce);
            onCaptureCompleted();
        }
    }

    @Override
    protected void onCaptureCompleted() {
        LogHelper.log(TAG, "onCaptureCompleted");
        // The state goes back to ready before the preview resumes, and preview frames resume only
        // when the preview settings enable them.
        updateState(STATE_READY);
        // Resume the preview
        mPreviewPlugin.resumePreview();
        if(mCameraController.getPreviewSettings().getEnablePreviewFrames()){
            mPreviewPlugin.resumePreviewFrames();
        }
    }

    protected final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener(){

        // Event listeners
        @Override
        public void onImageAvailable(ImageReader reader) {
            LogHelper.log(TAG, "onImageAvailable");
            Image image = null;
            try {
                // acquireLatestImage returns null when no new image is waiting, and older queued
                // images are dropped.
                image = reader.acquireLatestImage();

                for(IPhotoPlugin.Listener l : mListeners){
                    l.onPictureTaken(image);
                }

            } finally {
                // The image is closed in finally, even if a listener throws, so its slot in the
                // reader is freed; listeners must not use the Image after they return.
                if (image != null) {
                    image.close();
                }
            }
        }

    };
}
