/*
 * Hands-free triggers: wraps one SoundManager that detects whistles and claps and fans its
 * callbacks out to registered sound and eye-blink listeners. setup registers this instance as the
 * SoundManager listener, so detections arrive at onWhistleDetected or onClappingDetected and are
 * relayed to every listener of that kind. Whistle and clapping detection share one detection
 * session: starting either one opens the session if it is not running, and stopping one closes it
 * only when the other is off. setup and release switch mIsSetup under the instance lock.
 */
package com.privenex.selfcamerashot.remoteControl;

import android.content.Context;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.ui.GraphicOverlay;
import com.privenex.selfcamerashot.remoteControl.eyeblink.EyeBlinkListener;
import com.privenex.selfcamerashot.remoteControl.sound.SoundControlListener;
import com.privenex.selfcamerashot.remoteControl.sound.SoundManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

public class FlavoredRemoteControl implements EyeBlinkListener, SoundControlListener {
    public static String TAG = FlavoredRemoteControl.class.getSimpleName();

    protected WeakArrayList<SoundControlListener> mSoundListeners;
    protected WeakArrayList<EyeBlinkListener> mEyeBlinkListeners;
    protected SoundManager mSoundManager;
    protected Context mContext;

    AppController mAppController;
    GraphicOverlay mPreviewOverlay;
    /**
     * Read and written only inside synchronized methods; it lets setup and release each run their
     * body once per cycle.
     */
    protected boolean mIsSetup;

    public FlavoredRemoteControl(Context context){
        mContext = context;

        mSoundListeners = new WeakArrayList<SoundControlListener>();
        mEyeBlinkListeners = new WeakArrayList<EyeBlinkListener>();

        mSoundManager = new SoundManager();
        mIsSetup = false;
    }

    /**
     * Passed straight to SoundManager; the accepted range is whatever it enforces.
     */
    public void setSensitivity(float value){
        mSoundManager.setSensitivity(value);
    }
    /**
     * Only the first call after construction or after release takes effect. A repeated call is
     * logged and keeps the earlier controller and overlay.
     */
    public synchronized void setup(AppController appController, GraphicOverlay previewOverlay){
        if(mIsSetup){
            LogHelper.log(TAG, "already setup");
        }
        else {
            mSoundManager.setListener(this);
            mPreviewOverlay = previewOverlay;
            mIsSetup = true;
            mAppController = appController;

        }

    }

    /**
     * Does nothing unless set up. It clears the sound listeners, stops a running session and drops
     * the controller; eye-blink listeners stay registered.
     */
    public synchronized void release(){
        if(mIsSetup){
            mIsSetup = false;
            mSoundListeners.clear();

            if(mSoundManager.isDetecting()){
                mSoundManager.stopDetection();
            }

            mAppController = null;

        }

    }

    public synchronized boolean isSetup(){
        return mIsSetup;
    }

    public synchronized boolean isDetecting(){
        return mSoundManager.isDetecting();
    }

    public synchronized void startEyeBlinkDetection(){

    }

    /*
        -------------------------------------------------
                        Sound detection
        -------------------------------------------------
     */


    public synchronized void startWhistleDetection(){
        // A repeated start is a no-op. startDetection runs only when no session is active, so
        // turning whistle on while clapping is running reuses the same session.
        if(!mSoundManager.isDetectingWhistle()) {
            if (!mSoundManager.isDetecting()) mSoundManager.startDetection();
            mSoundManager.enableWhistleDetection(true);
        }
    }

    /**
     * The session stays open while clapping is still enabled. For example, with both on, stopping
     * whistle leaves clapping running; stopping clapping afterwards finds whistle off and ends
     * detection.
     */
    public synchronized void stopWhistleDetection(){
        mSoundManager.enableWhistleDetection(false);
        if(!mSoundManager.isDetectingClapping()){
            mSoundManager.stopDetection();
        }
    }

    public synchronized void startClappingDetection(){
        if(!mSoundManager.isDetectingClapping()) {
            if (!mSoundManager.isDetecting()) mSoundManager.startDetection();
            mSoundManager.enableClappingDetection(true);
        }
    }

    /**
     * Mirrors stopWhistleDetection: detection ends only once whistle detection is also off.
     */
    public synchronized void stopClappingDetection(){
        mSoundManager.enableClappingDetection(false);
        if(!mSoundManager.isDetectingWhistle()){
            mSoundManager.stopDetection();
        }
    }

    public void onFrame(byte[] data){

    }
    public boolean onFrame(JniBitmap jniBitmap){
        return false;
    }


    /*
        -------------------------------------------------
                         Listeners
        -------------------------------------------------
     */

    public void addListener(SoundControlListener listener) {
        mSoundListeners.addUnique(listener);
    }


    public void addListener(EyeBlinkListener listener) {
        mEyeBlinkListeners.addUnique(listener);
    }



    public void removeListener(SoundControlListener listener) {
        mSoundListeners.remove(listener);
    }


    public void removeListener(EyeBlinkListener listener) {
        mEyeBlinkListeners.remove(listener);
    }


    /**
     * The notify methods are not synchronized and run on the thread that delivers the callback.
     */
    public void notifyEyeBlinkListeners(){
        for (EyeBlinkListener listener : mEyeBlinkListeners){
            listener.onEyeBlinkDetected();
        }
    }

    public void notifyWhistleListeners(){
        for (SoundControlListener listener : mSoundListeners){
            listener.onWhistleDetected();
        }
    }

    public void notifyClappingListeners(){
        for (SoundControlListener listener : mSoundListeners){
            listener.onClappingDetected();
        }
    }

    public void notifySoundExceptionListeners(){
        for (SoundControlListener listener : mSoundListeners){
            listener.onException();
        }
    }

    /**
     * Arrives from mSoundManager once setup has registered this instance, and is relayed to all
     * sound listeners.
     */
    @Override
    public void onWhistleDetected() {
        notifyWhistleListeners();
    }

    @Override
    public void onClappingDetected() {
        notifyClappingListeners();
    }

    @Override
    public void onException() {
        notifySoundExceptionListeners();
    }

    @Override
    public void onEyeBlinkDetected() {
        notifyEyeBlinkListeners();
    }
}
