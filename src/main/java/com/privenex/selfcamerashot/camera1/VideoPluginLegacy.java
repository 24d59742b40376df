package com.privenex.selfcamerashot.camera1;

import android.hardware.Camera;
import android.media.MediaRecorder;

import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.plugins.BaseVideoPlugin;
import com.privenex.selfcamerashot.camera.plugins.IVideoPlugin;
import com.privenex.taflib.helpers.LogHelper;

import java.io.File;

public class VideoPluginLegacy extends BaseVideoPlugin {

    public static String TAG = VideoPluginLegacy.class.getSimpleName();


    protected Camera1Wrapper mCamera1;



    @Override
    public synchronized boolean startRecording() {
        boolean success;
        try {
            // Recording starts only from STATE_READY. STATE_PRE_RECORDING covers setup, and
            // STATE_RECORDING is set once the recorder is running.
            if (mState != STATE_READY) {
                LogHelper.log(TAG, "Video plugin not ready " + mState);
                return false;
            }

            updateState(STATE_PRE_RECORDING);

            if (mAppController.getLocationManager().isEnabled()) {
                mLocation = mAppController.getLocationManager().getCurrentLocation();

                CamUtil.setGpsParameters(mCameraController.getSettings(), mLocation);
            }

            int orientation = mAppController.getOrientationManager().getDeviceOrientation().getDegrees();
            mVideoRotation = CamUtil.getJpegOrientation(mCameraController.getCamCapabilities(),
                    orientation);

            // The rotation is stored in the settings before applySettings so that the camera
            // parameters carry it.
            mCameraController.getSettings().setJpegRotation(mVideoRotation);

            applySettings();

            prepareMediaRecorder();

            mRecordingStartTime = System.currentTimeMillis();
            mMediaRecorder.start();
            updateState(STATE_RECORDING);
            mIsRecording = true;

            for (IVideoPlugin.Listener l : mListeners) {
                l.onRecordStarted();
            }

            success = true;
        }
        catch (Exception ex){
            LogHelper.logx(ex);
            success=false;
            // On failure the camera is reconnected, as it may have been unlocked for the recorder,
            // and the state returns to STATE_READY.
            mCamera1.reconnect();
            updateState(STATE_READY);
        }
        return success;
    }

    @Override
    public void onPostSetupCamera() {

        mCamera1 =(Camera1Wrapper) mCameraController.getCameraWrapper();
        // mCamera is set before the base setup runs so that the base class sees the wrapper.
        mCamera=mCamera1;
        super.onPostSetupCamera();
    }


    /**
     * Used to recover camera if something goes wrong.
     */
    @Override
    public void rollback() {
        try {
            // stop is called only while recording, and reconnect only while the camera is
            // unlocked.
            if (mIsRecording) {
                mMediaRecorder.stop();
            }
        }
        catch (Exception ex){

            LogHelper.logx(ex);
        } finally {
            // Even when the recorder's stop throws, the camera is taken back and the state reset.
            mIsRecording = false;

            if (mCamera1.isUnlocked()) {
                mCamera1.reconnect();
            }

            updateState(STATE_READY);
        }
    }


    @Override
    protected void onPreviewStarted() {
        LogHelper.log(TAG,"onPreviewStarted " + mState);
        // STATE_RECORDING and STATE_PRE_RECORDING are kept, so a preview start during recording or
        // its setup does not reset the state to STATE_READY.
        if(mState != STATE_RECORDING && mState != STATE_PRE_RECORDING) {
            updateState(STATE_READY);
        }

    }

    @Override
    protected void onPreStartPreview() {

    }

    @Override
    protected boolean prepareMediaRecorder() {
        boolean success=true;
        mVideoPath = mAppController.getGalleryController().createVideoPath();

        mMediaRecorder.reset();

        // A camera left unlocked by an earlier attempt is reconnected first, so the unlock below
        // starts from a locked camera.
        if (mCamera1.isUnlocked()) {
            mCamera1.reconnect();
        }

        mCamera1.unlock();
        // MediaRecorder needs the camera unlocked before setCamera, and the video source set
        // before the remaining setup.
        mMediaRecorder.setCamera(mCamera1.getRawCamera());

        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        setupMediaRecorder();

        try {
            mMediaRecorder.prepare();

        } catch (Exception exception) {
            // When prepare fails the recorder is released and false is returned.
            releaseMediaRecorder();
            success = false;
        }

        return success;
    }

    @Override
    public synchronized void stopRecording() {

        // Only STATE_RECORDING is stopped; if stop throws, the partial video file is deleted.
        if (mState == STATE_RECORDING) {
            try {
                mMediaRecorder.stop();
                long duration =  System.currentTimeMillis() - mRecordingStartTime;
                for (IVideoPlugin.Listener l : mListeners) {
                    l.onRecordStopped(new File(mVideoPath), mVideoSize, duration);
                }

            } catch (Exception ex) {
                LogHelper.logx(ex);
                deleteVideoFile(mVideoPath);

            } finally {
                // The camera is reconnected after the recorder either way, and the state returns
                // to STATE_READY.
                mCamera1.reconnect();
                mIsRecording = false;
                updateState(STATE_READY);
            }
        }

    }

    protected synchronized void applySettings() {
        try {
            Camera.Parameters params = mCamera1.getParameters();
            Cam1Util.applySettingsToParameters(mCamera1, mCameraController.getCamCapabilities(),
                    mCameraController.getSettings(), params);
            mCamera1.setParameters(params);

        } catch (Exception e) {
            // Ignore, we have old params
            LogHelper.logx(e);
        }
    }
}
