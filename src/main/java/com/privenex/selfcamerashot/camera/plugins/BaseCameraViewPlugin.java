/*
 * Base class for the camera-view plugin. setup() keeps the app controller and module, start() then
 * fetches the camera controller and its wrapper, and initView() remembers the preview container.
 * Every lifecycle hook is empty, isReady() reports false and getSurface() returns null, so
 * subclasses supply the real view and surface. openCamera() makes sure a camera id is stored in
 * the settings before opening it.
 */
package com.privenex.selfcamerashot.camera.plugins;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.camera.ICameraWrapper;
import com.privenex.selfcamerashot.camera.modules.IModule;
import com.privenex.taflib.helpers.LogHelper;

public class BaseCameraViewPlugin  implements ICameraViewPlugin {

    public static String TAG = BaseCameraViewPlugin.class.getSimpleName();
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * built the plugin.
     */
    protected Handler mUiHandler = new Handler(Looper.getMainLooper());

    protected ICameraController mCameraController;
    protected ICameraWrapper mCamera;
    protected AppController mAppController;
    protected ViewGroup mPreviewContainer;
    protected IModule mModule;
    protected View mCameraView;
    /**
     * Only cleared here, in stop(), so a later start cycle begins from the not-set-up state.
     */
    protected boolean mIsSetup;

    public BaseCameraViewPlugin(){

    }

    @Override
    public void setup(AppController appController, IModule module) {
        mAppController = appController;
        mModule = module;
    }

    @Override
    public void start() {
        // setup() must have run first: mAppController is read here, and a null controller would
        // throw a NullPointerException.
        mCameraController = mAppController.getCameraController();
        mCamera = mCameraController.getCameraWrapper();
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void stop() {
        mIsSetup = false;
    }

    @Override
    public void onCameraOpened() {

    }

    @Override
    public void onCloseCamera() {

    }

    @Override
    public void onViewSizeChanged(int width, int height) {

    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void onPostSetupCamera() {

    }

    @Override
    public boolean isReady(){
        // The base plugin never reports ready; a subclass overrides this once its view and surface
        // exist.
        return false;
    }

    @Override
    public void rollback() {

    }

    @Override
    public void onViewInitialized() {

    }

    @Override
    public View getCameraView() {
        return mCameraView;
    }

    @Override
    public void initView(ViewGroup previewContainer) {
        mPreviewContainer = previewContainer;
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    protected void onSurfaceSizeChanged(int width, int height){
    }


    protected void openCamera(){
        try {
            // When no id is stored, the first camera id is written to the settings, so this open
            // and later ones use the same camera.
            if (App.getSettings().getCameraId() == null) {
                App.getSettings().setCameraId(mCameraController.getFirstCamId());
            }

            mCameraController.openCamera(App.getSettings().getCameraId());
        }catch (Exception e){
            // Any failure from the id lookup or the open is only logged; callers get no result or
            // exception to react to.
            LogHelper.logx(e);
        }
    }


}
