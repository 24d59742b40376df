/*
 * Base class for the preview plugin. It tracks the preview state (idle, ready for preview,
 * starting, running, focus locked, stopping) and owns a FocusOverlayManager that setupFocus()
 * rebuilds. onPostSetupCamera() computes the orientation, builds the preview target and focus,
 * marks STATE_READY_FOR_PREVIEW and may start the preview. onSettingsChanged() rebuilds or
 * refreshes depending on the state. Focus and capture requests from the photo plugin go to the
 * focus manager; its callbacks lock or unlock focus, set STATE_FOCUS_LOCKED and tell preview
 * listeners to capture. Frames reach frame listeners through notifyPreviewFrame(). Several hooks
 * are empty here, and startPreview()/stopPreview() only set transitional states, so a subclass
 * drives the real camera.
 */
package com.privenex.selfcamerashot.camera.plugins;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.FocusOverlayManager;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.camera.modules.IModule;
import com.privenex.selfcamerashot.media.SoundClips;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.List;

public class BasePreviewPlugin implements IPreviewPlugin  {

    public static String TAG = BasePreviewPlugin.class.getSimpleName();

    protected AppController mAppController;

    protected ICameraController mCameraController;
    protected IModule mModule;
    protected ICameraViewPlugin mCameraViewPlugin;

    protected int mPreviewOrientation;
    protected boolean mIsFront;
    protected FocusOverlayManager mFocusManager;
    protected Handler mBackgroundHandler;


    /**
     * Holds the STATE_* constants; the synchronized methods read and write it under this object's
     * lock.
     */
    protected int mState;

    /**
     * This class compares but never assigns mCurrentPreviewSize, so a subclass must set it before
     * onSettingsChanged() takes its last branch.
     */
    protected Size mCurrentPreviewSize;
    protected Size mCurrentPictureSize;


    protected boolean mAutoStartPreview;

    protected FocusOverlayManager.FocusUI mFocusUI;

    protected Handler mUiHandler = new Handler(Looper.myLooper());

    protected WeakArrayList<IPreviewPlugin.Listener> mListeners = new WeakArrayList<IPreviewPlugin.Listener>();
    protected WeakArrayList<IPreviewPlugin.FrameListener> mFrameListeners = new WeakArrayList<IPreviewPlugin.FrameListener>();

    /**
     * Set true on every camera open and by requestPreviewFrame(); subclasses consume it.
     */
    protected Boolean mPreviewFrameRequested = false;

    /**
     * Set and cleared by pausePreviewFrames()/resumePreviewFrames() and reset to false on camera
     * open.
     */
    protected boolean mPauseFrames;

    protected Mode mMode;

    /**
     * Focus callbacks from FocusOverlayManager. They run on the thread that drives the manager; only
     * the delayed touch-focus reset goes through the background looper passed in setupFocus().
     */
    protected FocusOverlayManager.Listener mFocusOverlayListener = new FocusOverlayManager.Listener() {
        @Override
        public void autoFocus() {
            LogHelper.log("mFocusOverlayListener", "autoFocus");

            // Focus start and cancel map to lockFocus()/unlockFocus(), which are empty here for
            // subclasses to implement.
            lockFocus();
        }

        @Override
        public void cancelAutoFocus() {
            LogHelper.log("mFocusOverlayListener", "cancelAutoFocus");

            unlockFocus();
        }

        @Override
        public void onFocusLocked() {
            LogHelper.log("mFocusOverlayListener", "onFocusLocked");
            if (mCameraController.getPreviewSettings().getEnableShutterSound())
                mAppController.getSoundManager().play(SoundClips.FOCUS_COMPLETE);

            // STATE_FOCUS_LOCKED keeps focus(x, y) from starting a new tap focus while the capture
            // is pending; focusAndCapture still accepts it.
            updateState(STATE_FOCUS_LOCKED);
            for (IPreviewPlugin.Listener listener : mListeners) {
                listener.onFocusLocked();
            }
        }

        @Override
        public boolean capture() {
            LogHelper.log("mFocusOverlayListener", "capture");
            // Every preview listener is told to capture; BasePhotoPlugin answers with
            // captureStillPicture(). true is returned even when no listener is registered.
            for (IPreviewPlugin.Listener listener : mListeners) {
                listener.captureAfterFocus();
            }

            return true;
        }

        public void startFaceDetection() {
        }

        public void stopFaceDetection() {

        }

        @Override
        public void setFocusParameters() {
            LogHelper.log(TAG, "setFocusParameters " );
            if (mFocusManager.getFocusAreas() != null) {
                Camera.Area area = mFocusManager.getFocusAreas().get(0);
            }

            // Focus areas reach the preview, picture and record settings only when the camera
            // supports them; metering areas likewise.
            if (mCameraController.getCamCapabilities().supportsFocusAreas()) {
                mCameraController.getPreviewSettings().setFocusAreas(mFocusManager.getFocusAreas());
                mCameraController.getPictureSettings().setFocusAreas(mFocusManager.getFocusAreas());
                mCameraController.getRecordSettings().setFocusAreas(mFocusManager.getFocusAreas());
            }

            if (mCameraController.getCamCapabilities().supportsMeteringAreas()) {
                mCameraController.getPreviewSettings().setMeteringAreas(mFocusManager.getMeteringAreas());
                mCameraController.getPictureSettings().setMeteringAreas(mFocusManager.getMeteringAreas());
                mCameraController.getRecordSettings().setMeteringAreas(mFocusManager.getMeteringAreas());
            }

            // Runs after the areas are copied, so a subclass applying them sees the new values.
            applyFocusSettings();

        }
    }
            ;


    protected ICameraController.Listener mCameraControllerListener = new ICameraController.Listener() {

    };


    public void setCameraViewPlugin(ICameraViewPlugin cameraViewPlugin) {
        mCameraViewPlugin = cameraViewPlugin;
    }


    public void setup(AppController appController, IModule module) {
        mAppController = appController;
        mCameraController = mAppController.getCameraController();

        mModule = module;
        // Reset to true on every setup, so setAutoStartPreview(false) must be called after setup()
        // to take effect.
        mAutoStartPreview = true;
    }

    public void start() {
        mState = STATE_IDLE;
        // The background handler must exist before setupFocus(), which passes its looper to the
        // focus manager.
        startBackgroundThread();
    }

    public void onStarted() {

    }

    public void stop() {
        mState = STATE_IDLE;
        // Both listener lists are emptied, so listeners must register again after the next
        // start().
        mListeners.clear();
        mFrameListeners.clear();
        if (mFocusManager != null)
            mFocusManager.clearUi();
        stopBackgroundThread();
    }

    public void onCameraOpened() {
        // Stored for subclasses; setupFocus() asks the controller again through isFrontCamera()
        // for the mirror flag.
        mIsFront = mCameraController.getCameraCapabilities().isFacingFront();
        mPreviewFrameRequested = true;
        mPauseFrames = false;
    }


    public void onCloseCamera(){

        if (mFocusManager != null){
            // The manager is kept but stops hearing motion; the next setupFocus() replaces it.
            mFocusManager.onCameraReleased();
            mAppController.getMotionManager().removeListener(mFocusManager);
        }
    }


    public void onViewSizeChanged(int width, int height) {
        if (!mCameraController.isAvailable())
            return;

        if(mFocusManager != null){
            // The rect comes from the camera view's current size, not from the width and height
            // passed in. A 1080x1920 view gives Rect(0, 0, 1080, 1920).
            View cameraView = mModule.getViewPort().getCameraViewPort().getCameraView();
            Size previewSize = new Size(cameraView.getWidth(), cameraView.getHeight());
            mFocusManager.setPreviewRect(new Rect(0, 0,previewSize.width(), previewSize.height()));
        }
    }

    public synchronized void onSettingsChanged() {
        LogHelper.log(TAG, "onSettingsChanged mState "+mState);

        // Before a preview starts, target and focus are rebuilt. A running preview is only
        // refreshed. In any other state they are rebuilt only if the preview size changed, for
        // example from 1280x720 to 1920x1080.
        if (mState == STATE_READY_FOR_PREVIEW) {
            LogHelper.log(TAG, "onSettingsChanged break1");
            setupPreviewTarget();
            setupFocus();
        } else if (mState == STATE_PREVIEW) {
            LogHelper.log(TAG, "onSettingsChanged break2");
            updatePreview();
        } else {
            LogHelper.log(TAG, "onSettingsChanged break3");
            if (!mCurrentPreviewSize.equals(mCameraController.getPreviewSettings().getCurrentPreviewSize())) {
                LogHelper.log(TAG, "onSettingsChanged break4");

                setupPreviewTarget();
                setupFocus();
            }
        }
    }

    /**
     * Orientation is computed first because setupFocus() hands it to the focus manager;
     * STATE_READY_FOR_PREVIEW is set only once target and focus exist.
     */
    public synchronized void onPostSetupCamera() {
        LogHelper.log(TAG, "onPostSetupCamera mAutoStartPreview " + mAutoStartPreview);
        // setupFocus() passes this value to the focus manager, so it is computed before the next
        // two calls.
        mPreviewOrientation = CamUtil.getPreviewOrientation(mCameraController.getCamCapabilities());

        setupPreviewTarget();
        setupFocus();
        mState = STATE_READY_FOR_PREVIEW;

        if (mAutoStartPreview)
            startPreview();


    }

    public boolean isReady() {
        // Only a running preview counts; STATE_FOCUS_LOCKED and STATE_STARTING_PREVIEW do not.
        if (mState == STATE_PREVIEW) {
            return true;
        } else {
            return false;
        }
    }




    public void rollback() {
        // In this base class the two calls leave the state at STATE_STARTING_PREVIEW; a subclass
        // decides when the preview really runs.
        stopPreview();
        startPreview();
    }

    public void onViewInitialized() {

    }


    public synchronized void startPreview() {
        // setupFocus() must have run, since mFocusManager is used without a null check.
        mFocusManager.clearUi();
        updateState(STATE_STARTING_PREVIEW);
    }

    public synchronized void stopPreview() {
        mFocusManager.clearUi();
        updateState(STATE_STOPPING_PREVIEW);
    }

    @Override
    public synchronized boolean isPreviewRunning() {
        // STATE_FOCUS_LOCKED counts as running because the preview stays up while the capture
        // after focus is pending.
        return mState == STATE_PREVIEW || mState == STATE_STARTING_PREVIEW || mState == STATE_FOCUS_LOCKED;
    }

    @Override
    public synchronized boolean isReadyForPreview() {
        return mState == STATE_READY_FOR_PREVIEW;
    }

    public int getPreviewOrientation() {
        return mPreviewOrientation;
    }


    public void applyFocusSettings() {

    }


    public void requestPreviewFrame() {
        synchronized (mPreviewFrameRequested) {
            mPreviewFrameRequested = true;
        }
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }


    @Override
    public void addFrameListener(FrameListener listener) {
        mFrameListeners.addUnique(listener);
    }

    @Override
    public void removeFrameListener(FrameListener listener) {
        mFrameListeners.remove(listener);
    }

    @Override
    public void pausePreviewFrames() {
        LogHelper.log(TAG, "pausePreviewFrames");
        mPauseFrames = true;
        LogHelper.log(TAG, "state "+mState);

        // The preview is pushed only in STATE_PREVIEW; in other states the flag is simply kept. Frame
        // listeners are told on every call, even repeated ones.
        if (mState == STATE_PREVIEW)
            updatePreview();

        for (FrameListener listener : mFrameListeners) {
            listener.onPreviewFramesPaused();
        }
    }

    @Override
    public void resumePreviewFrames() {
        // Unlike pausing, resuming does not notify frame listeners.
        mPauseFrames = false;

        if (mState == STATE_PREVIEW)
            updatePreview();


    }



    public void updatePreview(){
        
    }

    public void lockFocus(){
        
    }


    public void unlockFocus(){

    }


    public void cancelFocus(){

    }


    public void resumePreview(){

    }



    public void initView(FocusOverlayManager.FocusUI focusUI) {
        mFocusUI = focusUI;

    }

    public void disconnect() {

    }

    public void reconnect() {

    }





    public boolean focus(int x, int y) {
        boolean result = false;
        if (!mCameraController.isAvailable())
            return false;

        // In STATE_FOCUS_LOCKED frames are still paused, but no new focus starts and false is returned.
        if (mState == STATE_PREVIEW || mState == STATE_FOCUS_LOCKED) {
            if (mCameraController.getPreviewSettings().getEnablePreviewFrames())
                pausePreviewFrames();

            if (!mFocusManager.isFocusing() && mState != STATE_FOCUS_LOCKED)
                result = mFocusManager.onSingleTapUp(x, y);
        } else {
            LogHelper.log(TAG, "not ready");
        }

        return result;
    }


    public boolean focus() {
        boolean result = false;
        if (!mCameraController.isAvailable())
            return false;

        if (mState == STATE_PREVIEW || mState == STATE_FOCUS_LOCKED) {
            // Focuses with the current focus mode and captures, without the isFocusing check that
            // the touch variant makes.
            result =mFocusManager.focusAndCapture(mCameraController.getPreviewSettings().getCurrentFocusMode());
        } else{
            LogHelper.log(TAG, "not ready");
        }
        return result;
    }

    public boolean focusAndCapture(int x, int y){
        boolean result=false;
        LogHelper.log(TAG, "focusAndCapture");


        if (!mCameraController.isAvailable())
            return false;

        if (mState == STATE_PREVIEW || mState == STATE_FOCUS_LOCKED) {
            // A request made while the manager is already focusing returns false. BasePhotoPlugin
            // then stays in STATE_STARTING_CAPTURE until it is rolled back or the preview
            // restarts.
            if (!mFocusManager.isFocusing())
                result = mFocusManager.focusAndCapture(mCameraController.getPreviewSettings().getCurrentFocusMode(), x, y);
        } else
            LogHelper.log(TAG, "not ready "+mState);
        return result;
    }





    public boolean focusAndCapture(){
        boolean result = false;
        LogHelper.log(TAG, "focusAndCapture");


        if (!mCameraController.isAvailable())
            return false;

        if (mState == STATE_PREVIEW || mState == STATE_FOCUS_LOCKED) {
            result = mFocusManager.focusAndCapture(mCameraController.getPreviewSettings().getCurrentFocusMode());
        } else
            LogHelper.log(TAG, "not ready " + mState);
        return result;
    }



    public void setAutoStartPreview(boolean autoStart) {
        mAutoStartPreview = autoStart;
    }



    protected void setupPreviewTarget(){

    }


    protected void setupFocus() {
        try {
            // The list of supported modes is fixed to these three, whatever the camera reports.
            List<CameraCapabilities.FocusMode> supportedFocusModes = new ArrayList<CameraCapabilities.FocusMode>();
            supportedFocusModes.add(CameraCapabilities.FocusMode.AUTO);
            supportedFocusModes.add(CameraCapabilities.FocusMode.CONTINUOUS_PICTURE);
            supportedFocusModes.add(CameraCapabilities.FocusMode.FIXED);
            // The previous manager is cleared and stops hearing motion before it is replaced.
            if (mFocusManager != null) {
                mFocusManager.clearUi();
                mFocusManager.removeMessages();
                mAppController.getMotionManager().removeListener(mFocusManager);
            }
            // A new manager is built on every call. Its delayed reset runs on the background looper,
            // so start() must have run.
            mFocusManager = new FocusOverlayManager(supportedFocusModes
                    , mCameraController.getCamCapabilities()
                    , mFocusOverlayListener
                    , false
                    , mBackgroundHandler.getLooper()
                    , mFocusUI);

            boolean isFront = mCameraController.isFrontCamera();

            View cameraView = mModule.getViewPort().getCameraViewPort().getCameraView();
            Size previewSize = new Size(cameraView.getWidth(), cameraView.getHeight());
            // The preview rect is taken from the camera view's current size, so the view must
            // already be laid out to give a non-empty rect.
            mFocusManager.setPreviewRect(new Rect(0, 0,previewSize.width(), previewSize.height()));

            mFocusManager.setMirror(isFront);

            // Uses the orientation last computed in onPostSetupCamera(); a rebuild from
            // onSettingsChanged() reuses that value.
            mFocusManager.setDisplayOrientation(getPreviewOrientation());

            mAppController.getMotionManager().addListener(mFocusManager);
            mFocusManager.updateFocusUI();

        } catch (Exception e) {
            // Any failure while building focus is rethrown unchecked, so it reaches the caller of
            // onPostSetupCamera() or onSettingsChanged().
            throw new RuntimeException(e);
        }


    }


    protected void emitError(int error) {
        for (Listener listener : mListeners) {
            listener.onError(error);
        }
    }

    protected void notifyPreviewFrame(JniBitmap previewFrame) {
        // use clone because each listener has to work on his own

        if (mFrameListeners.size() == 1) {
            mFrameListeners.get(0).onPreviewFrame(previewFrame);
        } else if (mFrameListeners.size() > 1) {
            for (int i = 0; i < mFrameListeners.size() - 1; i++) {
                mFrameListeners.get(i).onPreviewFrame(previewFrame.clone());
            }

            mFrameListeners.get(mFrameListeners.size() - 1).onPreviewFrame(previewFrame);
        } else {//no listeners
            previewFrame.freeBitmap();
        }
    }


    protected void startBackgroundThread() {
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
    }

    protected void stopBackgroundThread() {
        if (mBackgroundHandler != null)
            mBackgroundHandler.removeCallbacksAndMessages(null);
    }


    protected void updateState(int state) {
        // Every transition is logged with its numeric state, which makes the sequence traceable in
        // the log.
        LogHelper.log(TAG, "updateState "+state);
        mState = state;
    }


    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }


}
