/*
 * Provides the shared base for video-recording plugins: it holds the camera controller, a list of
 * recording listeners and a MediaRecorder, and its startRecording, stopRecording and
 * prepareMediaRecorder do nothing. Calls must run in order: setPreviewPlugin and setup, then
 * start, which registers a forwarding listener on the preview plugin, creates the recorder and
 * binds a handler to the app controller's background thread. Preview events arrive through that
 * listener and are routed to protected hooks, most of them empty here. setupMediaRecorder
 * configures the recorder from the stored video-size setting and a matching camcorder profile, and
 * stop tears down the recorder and any queued background work.
 */
package com.privenex.selfcamerashot.camera.plugins;

import android.content.Context;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.camera.ICameraWrapper;
import com.privenex.selfcamerashot.camera.VideoUtil;
import com.privenex.selfcamerashot.camera.modules.IModule;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.types.WeakArrayList;

import java.io.File;

public class BaseVideoPlugin implements IVideoPlugin {
    public static String TAG = BaseVideoPlugin.class.getSimpleName();

    /**
     * Boxed, so it stays null until start() or updateState runs; isReady unboxes it and therefore
     * needs one of those calls first.
     */
    protected Integer mState;

    protected Handler mBackgroundHandler;
    /**
     * Bound to the looper of whichever thread constructs the plugin.
     */
    protected Handler mUiHandler = new Handler(Looper.myLooper());

    protected AppController mAppController;

    protected WeakArrayList<Listener> mListeners = new WeakArrayList<Listener>();

    protected IModule mModule;

    protected Context mContext;
    protected ICameraWrapper mCamera;
    protected ICameraController mCameraController;
    protected MediaRecorder mMediaRecorder;
    protected boolean mIsRecording;
    protected boolean mIsSetup;

    protected Location mLocation;

    protected String mVideoPath;
    protected Surface mRecorderTarget;

    /**
     * Stays 0x0 until setupMediaRecorder reads the configured size for the current camera.
     */
    protected Size mVideoSize = new Size(0,0);
    protected int mVideoRotation;
    protected Size mCurrentPictureSize;
    protected IPreviewPlugin mPreviewPlugin;
    protected ICameraViewPlugin mCameraViewPlugin;
    protected long mRecordingStartTime;

    public int getVideoRotation() {
        return mVideoRotation;
    }

    @Override
    public void setCameraViewPlugin(ICameraViewPlugin plugin) {
        mCameraViewPlugin = plugin;
    }

    @Override
    public void setPreviewPlugin(IPreviewPlugin plugin) {
        mPreviewPlugin = plugin;
    }

    @Override
    public void setup(AppController appController, IModule module){
        mAppController = appController;
        mCameraController = mAppController.getCameraController();
        mModule = module;
    }

    @Override
    public void start(){
        updateState(STATE_IDLE);
        // Needs setPreviewPlugin to have been called first; the same listener instance is added on
        // every start.
        mPreviewPlugin.addListener(mPreviewPluginListener);

        // A new recorder is made on each start, because stop releases the previous one and sets
        // the field to null.
        mMediaRecorder = new MediaRecorder();
        // Needs setup() first, because the handler is built on the looper of the app controller's
        // background thread.
        startBackgroundThread();
    }

    @Override
    public void onStarted(){

    }

    @Override
    public synchronized void stop(){
        releaseMediaRecorder();
        stopBackgroundThread();
    }

    @Override
    public void onCameraOpened(){

    }

    @Override
    public void onCloseCamera() {

    }

    @Override
    public void onViewInitialized(){

    }
    @Override
    public void onViewSizeChanged(int width, int height){

    }

    @Override
    public void onSettingsChanged(){

    }

    @Override
    public void addListener(Listener listener){
        mListeners.addUnique(listener);
    }

    @Override
    public void removeListener(Listener listener){
        mListeners.remove(listener);
    }

    /**
     * The default only reports that no recording started, and mIsRecording stays false.
     */
    public synchronized boolean startRecording(){
        return false;
    }

    public synchronized void stopRecording(){

    }

    @Override
    public boolean isRecording(){
        return mIsRecording;
    }

    @Override
    public void onPostSetupCamera(){

    }

    @Override
    public boolean isReady(){
        return mState.intValue() == STATE_READY;
    }

    @Override
    public void rollback(){

    }

    /**
     * A failed delete is only logged at verbose level, and no exception reaches the caller.
     */
    protected void deleteVideoFile(String vfile)
    {
        File file = new File(vfile);
        if(!file.delete()){
            Log.v(TAG, "Could not delete " + vfile);
        }
    }

    /**
     * Needs start() to have created mMediaRecorder and mVideoPath to be set, because the path is
     * handed over as the output file at the end.
     */
    protected void setupMediaRecorder(){
        String camId  = mCameraController.getCamId();
        mVideoSize = App.getSettings().getVideoSize(camId);

        CamcorderProfile profile = VideoUtil.getProfileForSize(mCameraController.getCamId(), mVideoSize);

        // With a profile, the encoder settings come from it; without one, a fixed MPEG-4/H.264
        // configuration is used.
        if (profile != null) {

            if (App.getSettings().getRecordAudio()) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                // setProfile applies the container format, codecs, frame rate and bit rates in one
                // call, so the setVideoSize that follows replaces the profile's frame size with
                // the configured one.
                mMediaRecorder.setProfile(profile);
                mMediaRecorder.setVideoSize(mVideoSize.width(), mVideoSize.height());
            } else {
                if (App.getSettings().getRecordAudio()) {
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                }

                // Without audio, the profile's video fields are copied one by one, so none of the
                // profile's audio settings are applied.
                mMediaRecorder.setOutputFormat(profile.fileFormat);
                mMediaRecorder.setVideoEncoder(profile.videoCodec);
                mMediaRecorder.setVideoSize(mVideoSize.width(), mVideoSize.height());
                mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                if (App.getSettings().getRecordAudio()) {
                    mMediaRecorder.setAudioEncoder(profile.audioCodec);
                }
            }
        } else {
            if (App.getSettings().getRecordAudio()) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            }
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setVideoSize(mVideoSize.width(), mVideoSize.height());
            // The fallback records at 30 fps and 10,000,000 bit/s, that is 10 Mbit/s, with AAC
            // audio only when audio recording is enabled.
            mMediaRecorder.setVideoFrameRate(30);
            mMediaRecorder.setVideoEncodingBitRate(10000000);
            if (App.getSettings().getRecordAudio()) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
        }
        // MediaRecorder treats zero as no limit on duration or file size, so recording runs until
        // it is stopped.
        mMediaRecorder.setMaxDuration(0);
        mMediaRecorder.setMaxFileSize(0);

        // Rotation hint in degrees; this class never assigns mVideoRotation, so the value is 0
        // unless it is set elsewhere.
        mMediaRecorder.setOrientationHint(mVideoRotation);
        mMediaRecorder.setOutputFile(mVideoPath);
    }

    protected void onPreviewStarted(){

    }

    protected void onPreStartPreview(){

    }

    /**
     * The base behaviour releases the focus lock at once instead of capturing.
     */
    protected void onFocusLocked(){
        mPreviewPlugin.unlockFocus();
    }

    protected void onPreviewStopped(){

    }

    protected void captureAfterFocus(){

    }

    protected void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // reset returns the recorder to its initial state before release; setting the field to
            // null makes a second call do nothing.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }


    protected boolean prepareMediaRecorder(){
        return false;
    }

    /**
     * Runs on the calling thread and notifies each registered listener in list order.
     */
    protected void emitError(int error){
        for (Listener listener : mListeners) {
            listener.onError(error);
        }
    }

    protected void startBackgroundThread() {
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
    }

    /**
     * Only clears queued callbacks; the looper belongs to the app controller's thread and keeps
     * running.
     */
    protected void stopBackgroundThread() {
        if (mBackgroundHandler != null)
            mBackgroundHandler.removeCallbacksAndMessages(null);
    }

    protected void updateState(int newState){
        // Autoboxes the int into mState without checking whether the transition is valid.
        mState = newState;
    }


    /**
     * Forwards every preview event except onError to the matching protected hook, so subclasses
     * react by overriding those hooks; preview errors are ignored here.
     */
    protected IPreviewPlugin.Listener mPreviewPluginListener = new IPreviewPlugin.Listener() {

        @Override
        public void captureAfterFocus() {
            BaseVideoPlugin.this.captureAfterFocus();
        }

        @Override
        public void onFocusLocked() {
            BaseVideoPlugin.this.onFocusLocked();
        }

        @Override
        public void onPreviewStopped() {
            BaseVideoPlugin.this.onPreviewStopped();
        }

        @Override
        public void onPreviewStarted() {
            BaseVideoPlugin.this.onPreviewStarted();
        }

        @Override
        public void onPreStartPreview() {
            BaseVideoPlugin.this.onPreStartPreview();
        }

        @Override
        public void onError(int error) {

        }
    };
}
