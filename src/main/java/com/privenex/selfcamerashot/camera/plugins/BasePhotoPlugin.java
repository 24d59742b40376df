/*
 * Base class for the still-photo plugin, driven by the events of a preview plugin. The call order
 * is setup(), then setPreviewPlugin(), then start(). start() resets the state to STATE_IDLE,
 * registers mPreviewPluginListener and binds a handler to the app's background looper. The
 * listener forwards preview events to overridable hooks: a preview start sets STATE_READY, a
 * pre-start builds the photo target, and a finished focus calls captureStillPicture().
 * takePicture() moves to STATE_STARTING_CAPTURE and asks the preview plugin to focus and capture.
 * onCaptureCompleted() returns to STATE_READY, unlocks focus and resumes the preview.
 */
package com.privenex.selfcamerashot.camera.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.FocusOverlayManager;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.camera.ICameraWrapper;
import com.privenex.selfcamerashot.camera.modules.IModule;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

public class BasePhotoPlugin implements IPhotoPlugin {
    public static String TAG = BasePhotoPlugin.class.getSimpleName();

    protected AppController mAppController;
    protected IModule mModule;
    protected Context mContext;

    protected IPreviewPlugin mPreviewPlugin;
    protected ICameraViewPlugin mCameraViewPlugin;

    /**
     * Null until start() runs. The != comparisons in takePicture unbox it, so calling takePicture
     * before start() throws a NullPointerException.
     */
    protected Integer mState;
    protected ICameraController mCameraController;
    protected ICameraWrapper mCamera;
    protected WeakArrayList<Listener> mListeners;

    protected Handler mBackgroundHandler;

    protected int mJpegRotation;
    protected Size mCurrentPhotoSize;
    protected FocusOverlayManager mFocusManager;
    protected boolean mIsPhotoTargetSetup;

    /**
     * Uses the looper of the thread that constructs the plugin, so that thread must have one. The
     * delayed preview resume in onCaptureCompleted runs there.
     */
    protected Handler mUiHandler = new Handler(Looper.myLooper());

    public BasePhotoPlugin() {
        mListeners = new WeakArrayList<Listener>();
    }



    /**
     * Each preview event is forwarded to the matching protected hook, so subclasses override those
     * hooks instead of this listener. onError is ignored at this level.
     */
    protected IPreviewPlugin.Listener mPreviewPluginListener = new IPreviewPlugin.Listener() {

        @Override
        public void onPreviewStarted() {
            BasePhotoPlugin.this.onPreviewStarted();
        }

        @Override
        public void onPreviewStopped() {
            BasePhotoPlugin.this.onPreviewStopped();
        }

        @Override
        public void onPreStartPreview() {
            BasePhotoPlugin.this.onPreStartPreview();
        }

        @Override
        public void captureAfterFocus() {
            BasePhotoPlugin.this.onCaptureAfterFocus();
        }

        @Override
        public void onError(int error){

        }

        @Override
        public void onFocusLocked() {
            BasePhotoPlugin.this.onFocusLocked();
        }

    };


    @Override
    public boolean takePicture() {
        boolean result = false;
        LogHelper.log(TAG, "takePicture ");
        if (!mCameraController.isAvailable())
            return false;

        // Only STATE_READY and STATE_FOCUS_LOCKED accept a capture; STATE_STARTING_CAPTURE is refused,
        // so two captures never overlap.
        if (mState != STATE_READY && mState != STATE_FOCUS_LOCKED) {
            LogHelper.log(TAG, "State prevents takePicture " + mState);
            return false;
        }

        // Set before focusing so a second request is rejected. It stays until onCaptureCompleted(),
        // rollback() or onPreviewStarted() sets STATE_READY, even when focusAndCapture returns false.
        updateState(STATE_STARTING_CAPTURE);
        // Frames are paused only when preview frames are enabled in the settings.
        // onCaptureCompleted resumes them under the same check.
        if (mCameraController.getPreviewSettings().getEnablePreviewFrames())
            mPreviewPlugin.pausePreviewFrames();

        // Returns whatever the preview plugin reports. The request is refused there unless the
        // preview plugin is in STATE_PREVIEW or STATE_FOCUS_LOCKED, or, for the touch variant,
        // while its focus manager is busy.
        result = mPreviewPlugin.focusAndCapture();
        return result;
    }

    @Override
    public boolean takePicture(int x, int y) {
        boolean result = false;
        LogHelper.log(TAG, "takePicture ");
        if (!mCameraController.isAvailable())
            return false;

        if (mState != STATE_READY && mState != STATE_FOCUS_LOCKED) {
            LogHelper.log(TAG, "State prevents takePicture " + mState);
            return false;
        }

        // Like takePicture() above, the state moves before the call, so a second tap during the
        // focus is refused by the state check.
        updateState(STATE_STARTING_CAPTURE);
        if (mCameraController.getPreviewSettings().getEnablePreviewFrames())
            mPreviewPlugin.pausePreviewFrames();

        result = mPreviewPlugin.focusAndCapture(x, y);
        return result;
    }

    @Override
    public int getJpegRotation() {
        // Nothing in this class assigns mJpegRotation, so it stays 0 unless a subclass sets it.
        return mJpegRotation;
    }

    @Override
    public void setCameraViewPlugin(ICameraViewPlugin cameraViewPlugin) {
        mCameraViewPlugin = cameraViewPlugin;
    }


    @Override
    public void setPreviewPlugin(IPreviewPlugin previewPlugin) {
        mPreviewPlugin = previewPlugin;

    }

    @Override
    public void setup(AppController appController, IModule module) {
        mAppController = appController;
        mCameraController = mAppController.getCameraController();
        mModule = module;
    }

    @Override
    public void start() {
        // mCurrentPhotoSize starts as 0x0, so the first onSettingsChanged() that sees a real size,
        // such as 4000x3000, rebuilds the target.
        mState = STATE_IDLE;
        mCurrentPhotoSize = new Size(0, 0);
        // setPreviewPlugin() must come before start(); with no preview plugin this line throws.
        mPreviewPlugin.addListener(mPreviewPluginListener);
        startBackgroundThread();
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void stop() {
        // Listeners are dropped first, so no listener hears anything during the shutdown steps
        // that follow.
        mListeners.clear();
        if (mIsPhotoTargetSetup)
            releasePhotoTarget();
        // Only pending callbacks are removed; the looper belongs to the app controller and keeps
        // running.
        stopBackgroundThread();
    }

    @Override
    public void onCameraOpened() {
        mCamera = mCameraController.getCameraWrapper();
        // A new camera invalidates any earlier target, so the next onPreStartPreview() builds it
        // again.
        mIsPhotoTargetSetup = false;
    }

    @Override
    public void onCloseCamera() {

    }

    @Override
    public void onViewSizeChanged(int width, int height) {

    }

    @Override
    public void onSettingsChanged() {
        // Rebuilds the target only when the picture size changed. From 1920x1080 to 4000x3000 it
        // releases, then sets up, and mCurrentPhotoSize becomes 4000x3000; an equal size does
        // nothing.
        if (!mCameraController.getPictureSettings().getCurrentPhotoSize().equals(mCurrentPhotoSize)) {
            releasePhotoTarget();
            setupPhotoTarget();
        }
    }

    @Override
    public void onPostSetupCamera() {

    }


    @Override
    public boolean isReady() {
        // STATE_FOCUS_LOCKED counts as not ready here, even though takePicture accepts it.
        if (mState == STATE_READY) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void rollback() {
        // Forces STATE_READY so an aborted capture cannot leave the plugin stuck in
        // STATE_STARTING_CAPTURE.
        updateState(STATE_READY);
    }

    @Override
    public void onViewInitialized() {

    }


    protected void onCaptureCompleted(){
        LogHelper.log(TAG, "onCaptureCompleted");
        try {
            // The state goes back first, so a new takePicture is accepted even before the delayed
            // preview resume has run.
            updateState(STATE_READY);
            mPreviewPlugin.unlockFocus();

            // Resume the preview shortly after the capture.
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPreviewPlugin.resumePreview();
                    if (mCameraController.getPreviewSettings().getEnablePreviewFrames())
                        mPreviewPlugin.resumePreviewFrames();
                }
            },10);
        } catch (Exception e) {
            // If unlockFocus or posting throws, the error is only logged; the state has already
            // returned to STATE_READY.
            LogHelper.logx(e);
        }

    }

    protected void onFocusLocked() {

    }

    protected void onCaptureAfterFocus() {
        // By default the picture is taken at once after focus completes; captureStillPicture is
        // empty here and a subclass fills it in.
        captureStillPicture();
    }

    protected void captureStillPicture() {

    }

    protected void emitError(int error) {
        // Every photo listener is notified; nothing in this base class calls it.
        for (Listener listener : mListeners) {
            listener.onError(error);
        }
    }

    protected void startBackgroundThread() {
        // Requires the app controller's background thread to be running, since its looper is taken
        // here.
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
    }

    protected void stopBackgroundThread() {
        if (mBackgroundHandler != null)
            mBackgroundHandler.removeCallbacksAndMessages(null);
    }

    protected void updateState(int state) {
        mState = state;
    }

    protected void onPreviewStarted() {
        updateState(STATE_READY);
    }

    protected void onPreviewStopped() {

    }

    protected void onPreStartPreview() {
        // The flag makes the target get built once per camera open rather than on every preview
        // start.
        if (!mIsPhotoTargetSetup)
            setupPhotoTarget();

    }

    protected void setupPhotoTarget() {
        LogHelper.log(TAG, "setupPhotoTarget");
        // The recorded size is what onSettingsChanged() compares against to detect a change.
        mCurrentPhotoSize = mCameraController.getPictureSettings().getCurrentPhotoSize();
        mIsPhotoTargetSetup = true;
    }


    protected void releasePhotoTarget() {
        LogHelper.log(TAG, "releasePhotoTarget");
        mIsPhotoTargetSetup = false;
    }



    @Override
    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }



}
