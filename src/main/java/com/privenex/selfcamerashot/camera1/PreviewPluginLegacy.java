/*
 * Runs the preview for the legacy android.hardware.Camera on top of the shared preview-plugin
 * base. It writes capability-gated settings into Camera.Parameters, attaches the SurfaceView
 * holder, and starts and stops the hardware preview. It also turns preview frames into JniBitmap
 * objects that are passed to notifyPreviewFrame. onCameraOpened must run first, because it fetches
 * the wrapper that the other methods use through mCamera1. A successful start sets STATE_PREVIEW
 * and a stop sets STATE_IDLE, and listeners get onPreStartPreview, onPreviewStarted and
 * onPreviewStopped around those changes.
 */
package com.privenex.selfcamerashot.camera1;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.plugins.BasePreviewPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPreviewPlugin;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.LogHelper;

public class PreviewPluginLegacy extends BasePreviewPlugin implements Camera.PreviewCallback {

    public static String TAG = PreviewPluginLegacy.class.getSimpleName();



    /**
     * Allocated in setupPreviewCallback from the preview size and format, re-queued by
     * updatePreview, and set to null by stopPreview.
     */
    private byte[] mFrameBuffer;
    private Camera1Wrapper mCamera1;



    @Override
    public void onCameraOpened() {
        super.onCameraOpened();
        // The cast requires the controller to hand out a Camera1Wrapper; any other wrapper type
        // throws ClassCastException here.
        mCamera1= (Camera1Wrapper) mCameraController.getCameraWrapper();
     }



    @Override
    public void onPostSetupCamera() {
        super.onPostSetupCamera();


    }

    @Override
    public void onCloseCamera() {
        // STATE_PREVIEW is the one startPreview sets, so the hardware preview is stopped before the base
        // class releases the focus manager only when it is running.
        if (mState==STATE_PREVIEW){
            stopPreview();
        }


        super.onCloseCamera();
    }


    @Override
    public void applyFocusSettings() {
        LogHelper.log(TAG, "applyFocusSettings ");

        try {
            // Changes are written back only by setParameters at the end; any exception jumps to
            // the catch, so the camera keeps whatever parameters it already had.
            Camera.Parameters parameters = mCamera1.getParameters();
            if (parameters==null){
                LogHelper.log(TAG, "applyFocusSettings params null");
                return;
            }

            CameraCapabilities caps = mCameraController.getCamCapabilities();
            CameraSettings settings = mCameraController.getSettings();

            if (caps.supports(CameraCapabilities.Feature.AUTO_EXPOSURE_LOCK)){
                parameters.setAutoExposureLock(settings.isAutoExposureLocked());
            }

            if (caps.supports(CameraCapabilities.Feature.AUTO_WHITE_BALANCE_LOCK)){
                parameters.setAutoWhiteBalanceLock(settings.isAutoWhiteBalanceLocked());
            }

            if (caps.supports(CameraCapabilities.Feature.FOCUS_AREA)){
                // An empty area list is sent as null rather than as an empty list; metering areas
                // below follow the same rule.
                if (settings.getFocusAreas().size() != 0) {
                    parameters.setFocusAreas(settings.getFocusAreas());
                } else {
                    parameters.setFocusAreas(null);
                }
            }
            if (caps.supports(CameraCapabilities.Feature.METERING_AREA)){
                if (settings.getMeteringAreas().size() != 0) {
                    parameters.setMeteringAreas(settings.getMeteringAreas());
                } else {
                    parameters.setMeteringAreas(null);
                }
            }
            mCamera1.setParameters(parameters);
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    @Override
    public void resumePreview() {
        // Only the hardware preview is restarted; startPreview's listener calls, state update and
        // settings are not repeated.
        mCamera1.forceStartPreview();

    }

    @Override
    public void disconnect() {
        // Stops the preview first, which sets STATE_IDLE and notifies listeners, then unlocks the
        // camera; reconnect is the matching call that reconnects and starts the preview again.
        stopPreview();
        mCamera1.unlock();
    }
    @Override
    public void reconnect() {
        try {
            mCamera1.reconnect();
            startPreview();
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    @Override
    public void addListener(IPreviewPlugin.Listener listener) {
        mListeners.addUnique(listener);
    }


    @Override
    public void removeListener(IPreviewPlugin.Listener listener) {
        mListeners.remove(listener);
    }


    @Override
    public void updatePreview() {
        try{
            // The frame buffer is queued again only while frames are enabled and not paused;
            // settings are applied in either case.
            if (mCameraController.getSettings().getEnablePreviewFrames() && !mPauseFrames){
                mCamera1.addCallbackBuffer(mFrameBuffer);
                mCamera1.setPreviewCallbackWithBuffer(this);
            }



            applySettings();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    @Override
    public synchronized void startPreview() {
        LogHelper.log(TAG, "startPreview");

        try {
            // The base start runs first, then listeners get onPreStartPreview before orientation,
            // parameters and display are set.
            super.startPreview();
            for (IPreviewPlugin.Listener l : mListeners) {
                l.onPreStartPreview();
            }

            mCamera1.setDisplayOrientation(getPreviewOrientation());
            applySettings();
            // The camera view plugin must supply a SurfaceView; any other view type throws
            // ClassCastException, which ends in ERROR_PREVIEW_FAILED.
            SurfaceView surfaceView = (SurfaceView) mCameraViewPlugin.getCameraView();

            mCamera1.setPreviewDisplay(surfaceView.getHolder());


            if (mCameraController.getSettings().getEnablePreviewFrames()==true){
                // The frame buffer and callback are set up before the hardware preview starts.
                setupPreviewCallback();
            }

            mCamera1.startPreview();

            // STATE_PREVIEW and onPreviewStarted happen only if every step succeeded; any exception
            // emits ERROR_PREVIEW_FAILED instead.
            updateState(STATE_PREVIEW);

            for (IPreviewPlugin.Listener l : mListeners) {
                l.onPreviewStarted();
            }
        }
        catch (Exception e) {
            LogHelper.logx(TAG, e);
            emitError(ERROR_PREVIEW_FAILED);
        }
    }

    @Override
    public void requestPreviewFrame(){
        // Frames are requested only outside STATE_IDLE and STATE_STOPPING_PREVIEW and while the
        // controller is available; STATE_IDLE is the one stopPreview sets.
        if (mState!= STATE_IDLE
                &&mState != STATE_STOPPING_PREVIEW
            && mCameraController.isAvailable()){

            try {
                // Registers this plugin again; onPreviewFrame removes it after a single frame, so
                // each call yields at most one frame.
                mCamera1.getRawCamera().setPreviewCallback(this);
            }
            catch (Exception e){
                LogHelper.logx(e);
            }
        }
    }

    @Override
    public void lockFocus() {

        LogHelper.log(TAG,"lockFocus");

        try {
            // Takes the wrapper straight from the controller rather than from mCamera1.
            Camera1Wrapper cam=(Camera1Wrapper) mCameraController.getCameraWrapper();
            // The result arrives through mAutoFocusCallback; if the call throws, the focus UI is
            // cleared and the state goes back to STATE_PREVIEW.
            cam.autoFocus(mAutoFocusCallback);
        }
        catch (Exception e){
            LogHelper.logx(e);
            mFocusUI.clearFocus();
            updateState(STATE_PREVIEW);
        }
    }

    @Override
    public void unlockFocus() {
        LogHelper.log(TAG,"unlockFocus");
        // Only the state changes; no call is made to the camera.
        updateState(STATE_PREVIEW);
    }

    @Override
    public void cancelFocus(){

        LogHelper.log(TAG,"cancelFocus");
        try {
            mCamera1.cancelAutoFocus();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }

        updateState(STATE_PREVIEW);
    }


    @Override
    protected void setupPreviewTarget(){
        super.setupPreviewTarget();

        // Cached for processPreviewFrame, which uses its width and height as the dimensions of the
        // raw frame bytes.
        mCurrentPreviewSize = mCameraController.getSettings().getCurrentPreviewSize();
    }

    public void processPreviewFrame(byte[] data){
        int previewOrientation = mPreviewOrientation;
        int previewWidth = mCurrentPreviewSize.width();
        int previewHeight = mCurrentPreviewSize.height();
        boolean isFrontFacing = mIsFront;
        //do not use camera preview size
        View v=mModule.getViewPort().getCameraViewPort().getCameraView();

        // The target size comes from the on-screen camera view, not the preview. For a 1080×1920
        // view on a camera that needSwapDimensions flags, the target becomes 1920×1080.
        Size size = new Size(v.getWidth(), v.getHeight());

        if (CamUtil.needSwapDimensions(mCameraController.getCamCapabilities())) {
            size = size.swap();
        }

        // The raw data is described by the preview size, and the view-derived size is passed as
        // the second pair, together with orientation and facing.
        JniBitmap img = new JniBitmap(data,previewWidth, previewHeight,
                size.width(),size.height(),
                previewOrientation, isFrontFacing);

        notifyPreviewFrame(img);
    }

    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {


        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Receives the result of the autoFocus call made in lockFocus.
            mFocusManager.onAutoFocus(success);

        }
    };



    private synchronized void applySettings() {
        LogHelper.log(TAG, "applySettings");

        try {
            Camera.Parameters params = mCamera1.getParameters();
            // params is filled by Cam1Util from the capabilities and settings, then written back
            // to the camera.
            Cam1Util.applySettingsToParameters(mCamera1, mCameraController.getCamCapabilities(),
                    mCameraController.getSettings(), params);


            mCamera1.setParameters(params);

        } catch (Exception e) {
            // Ignore, we have old params
            LogHelper.logx(e);
        }
    }


    @Override
    public synchronized void stopPreview() {
        super.stopPreview();


        // The callback is cleared and the buffer dropped before the hardware preview stops; the
        // next startPreview with frames enabled allocates a new buffer.
        mCamera1.getRawCamera().setPreviewCallback(null);
        mFrameBuffer = null;

        mCamera1.stopPreview();

        // While the state is STATE_IDLE, requestPreviewFrame does nothing and onCloseCamera skips
        // its stopPreview call.
        updateState(STATE_IDLE);

        for (IPreviewPlugin.Listener l : mListeners) {
            l.onPreviewStopped();

        }

    }

    /**
     * Allocates the frame buffer and registers this plugin as preview callback.
     */
    void setupPreviewCallback(){

        try {
            Camera.Size previewSize = mCamera1.getParameters().getPreviewSize();
            // Multiplying before dividing keeps the size exact. For a 640×480 preview in NV21, at
            // 12 bits per pixel, this is 640 × 480 × 12 / 8 = 460800 bytes.
            int bufSize = previewSize.width * previewSize.height *
                    ImageFormat.getBitsPerPixel(mCamera1.getParameters().getPreviewFormat()) / 8;
            mFrameBuffer = new byte[bufSize];

            mCamera1.addCallbackBuffer(mFrameBuffer);
            // Clearing the callback before setting it again replaces any earlier registration.
            mCamera1.getRawCamera().setPreviewCallback(null);
            mCamera1.getRawCamera().setPreviewCallback(this);
        }
        catch (OutOfMemoryError e){
            // Only OutOfMemoryError is caught here; other exceptions reach startPreview's catch
            // and emit ERROR_PREVIEW_FAILED.
            LogHelper.logx(new Exception(e.getMessage()));
        }

    }



    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {

       // Unregistering before processing limits delivery to one frame until requestPreviewFrame
       // registers the callback again.
       mCamera1.getRawCamera().setPreviewCallback(null);
        processPreviewFrame(bytes);
    }



}
