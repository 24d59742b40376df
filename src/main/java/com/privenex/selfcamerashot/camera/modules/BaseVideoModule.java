/*
 * Runs a video-recording camera module: it wires a camera-view, preview and video plugin together
 * and turns shutter presses into delayed start and stop recording calls. Module state follows
 * plugin callbacks, and the chronometer panel is shown only while recording. When a recording
 * stops, the file is scanned and added to the media store on the background handler, and a gallery
 * change event is posted. A shadowed thumbnail is then built and shown through the UI handler.
 * Flash mode and video size come from per-camera app settings and are applied to the camera
 * settings.
 */
package com.privenex.selfcamerashot.camera.modules;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.plugins.ICameraViewPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPreviewPlugin;
import com.privenex.selfcamerashot.camera.plugins.IVideoPlugin;
import com.privenex.selfcamerashot.camera.ui.GraphicOverlay;
import com.privenex.selfcamerashot.camera.ui.MainMenu;
import com.privenex.selfcamerashot.camera.ui.VideoMainMenu;
import com.privenex.selfcamerashot.events.GalleryChangedEvent;
import com.privenex.selfcamerashot.gallery.GalleryManager;
import com.privenex.selfcamerashot.tafQuickMenu.Action;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.selfcamerashot.utils.Util;
import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseVideoModule extends Module  {
    public static String TAG = BaseVideoModule.class.getSimpleName();

    /**
     * Shown and started on a successful startRecording, stopped and hidden in stopRecording.
     */
    protected Chronometer mChrono;
    protected View mChronoPanel;
    protected GraphicOverlay mPreviewOverlay;


    /**
     * None of the three plugin fields is assigned here, yet onPostInit, initView and startModule
     * dereference them without null checks, so they must be set before those run.
     */
    protected ICameraViewPlugin mCameraViewPlugin;
    protected IVideoPlugin mVideoPlugin;
    protected IPreviewPlugin mPreviewPlugin;

    @Override
    protected void onInit() {
        super.onInit();

        // Replaces the menu created by the base class with the video variant.
        mMainMenu = new VideoMainMenu(getActivity());
        setEnableRemoteControl(false);
    }


    @Override
    public int getMenuIconRes() {
        return R.drawable.ic_action_module_video;
    }

    public int getSubMenuIconRes() {
        return R.drawable.ic_action_default_module;
    }

    @Override
    protected void showHeaderAd() {

    }

    @Override
    protected void startModule() {
        super.startModule();

        // Listeners are attached at module start, so state updates and save handling only happen
        // after startModule.
        mVideoPlugin.addListener(mVideoPluginListener);
        mPreviewPlugin.addListener(mPreviewPluginListener);
    }

    IVideoPlugin.Listener mVideoPluginListener = new IVideoPlugin.Listener() {
        @Override
        public void onError(int what) {
            super.onError(what);
        }

        @Override
        public void onRecordStarted() {
            LogHelper.log(TAG, "onRecordStarted");
            updateState(STATE_CAPTURING);
        }


        @Override
        public void onRecordStopped(final File videoFile, final Size size, final long duration) {
            LogHelper.log(TAG,"onRecordStopped");

            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // No callback is passed to the scan, and the media store insert runs right
                    // after it without waiting for the scan.
                    MediaScannerConnection.scanFile(mContext,
                            new String[]{videoFile.getPath()},
                            null,
                            null);

                    final Uri uri = addToMediaStore(videoFile, size, duration);
                    EventBus.getDefault().post(new GalleryChangedEvent());
                    // Runs on the background handler, which is why onVideoSaved posts its view
                    // changes to mUiHandler.
                    onVideoSaved(uri, videoFile);
                }
            });
            updateState(STATE_READY);
        }
    };



    protected IPreviewPlugin.Listener mPreviewPluginListener = new IPreviewPlugin.Listener() {
        @Override
        public void onError(int what) {

        }

        @Override
        public void onPreStartPreview() {

        }

        @Override
        public void onPreviewStarted() {
            // A preview restart during recording must not drop the CAPTURING state, so only
            // non-capturing states move to READY.
            if (mState != STATE_CAPTURING)
                updateState(STATE_READY);
        }

        @Override
        public void onPreviewStopped() {
            // Only READY falls back to IDLE; CAPTURING and other states are left alone when the
            // preview stops.
            if (mState == STATE_READY)
                updateState(STATE_IDLE);
        }
    };



    private Uri addToMediaStore(final File videoFile, Size size, final long duration) {
        LogHelper.log("addToMediaStore");

        // When CamUtil.needSwapDimensions returns true for this camera, the size from the recorder
        // is replaced by size.swap() before width and height go to the media store.
        if (CamUtil.needSwapDimensions(mCameraController.getCamCapabilities())) {
            size = size.swap();
        }


        // The current location from the location manager is stored with the video entry.
        Location location = mAppController.getLocationManager().getCurrentLocation();


        return mAppController.getGalleryController()
                .addVideoFileToMediaStore( videoFile,
                        size.width(), size.height(), duration, location);
    }


    private Size choosePreviewSizeForRecord(Size videoSize) {
        List<Size> previewSizes = mCameraController.getCamCapabilities().getSupportedPreviewSizes();
        Util.getDisplaySize();
        List<Size> frameModeSizes = new ArrayList<Size>();
        double videoRatio = videoSize.getHeight()/videoSize.getWidth();

        int videoWidth = videoSize.width();
        int videoHeight = videoSize.getHeight();
        if (CamUtil.needSwapDimensions(mCameraController.getCamCapabilities())) {
            videoRatio = videoSize.width()/videoSize.height();
            videoWidth = videoSize.height();
            videoHeight = videoSize.width();
        }

        for (Size previewSize : previewSizes) {
            if (previewSize.getHeight() == previewSize.getWidth() * videoRatio
                    && previewSize.getWidth() >= videoWidth
                    && previewSize.getHeight() >= videoHeight) {
                frameModeSizes.add(previewSize);
            }
        }

        Size previewSize = null;
        if (frameModeSizes.size() > 0) {
            previewSize = Collections.min(frameModeSizes, new CamUtil.CompareSizesByArea());
        } else {
            // haven't find any
            LogHelper.log(TAG, "Couldn't find any suitable preview size");
        }

        return previewSize;
    }


    protected void startRecording() {
        // Try starting recording
        if(mVideoPlugin.startRecording()) {


            addUiControl(mChronoPanel);

            setShutterImage(R.drawable.ic_action_stop_recording);
            setupShutterButtonBackground();

            mChronoPanel.setVisibility(View.VISIBLE);
            // Setting the base to the current elapsed time makes the display count from zero.
            mChrono.setBase(SystemClock.elapsedRealtime());
            mChrono.start();
        }else {
            unfreezeScreen();
        }
    }

    protected void stopRecording() {
        // The plugin is stopped on the calling thread, while the view changes are posted to
        // mUiHandler so this method can be called off the UI thread.
        mVideoPlugin.stopRecording();
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeUiControl(mChronoPanel);

                mChrono.stop();

                setShutterImage(R.drawable.ic_action_start_recording);
                setupShutterButtonBackground();

                mChronoPanel.setVisibility(View.GONE);
                unfreezeScreen();
            }
        });
    }



    /**
     * Order matters: each plugin receives the plugins it depends on before it is registered, the
     * camera-view plugin first, then preview and finally video.
     */
    protected void onPostInit() {
        super.onPostInit();

        registerPlugin(mCameraViewPlugin);


        mPreviewPlugin.setCameraViewPlugin(mCameraViewPlugin);
        registerPlugin( mPreviewPlugin);


        mVideoPlugin.setCameraViewPlugin(mCameraViewPlugin);
        mVideoPlugin.setPreviewPlugin(mPreviewPlugin);
        registerPlugin(mVideoPlugin);
    }



    protected void initView(View view) {
        super.initView(view);

        setModuleUi(R.layout.module_video_ui);
        setShutterImage(R.drawable.ic_action_start_recording);

        mChronoPanel = view.findViewById(R.id.chronometer_panel);
        mChrono = (Chronometer) view.findViewById(R.id.chronometer);
        mPreviewOverlay = (GraphicOverlay) view.findViewById(R.id.preview_overlay);

        // Runs after super.initView and setModuleUi, and hands the preview container and focus UI
        // from the base class to the plugins.
        mCameraViewPlugin.initView(mPreviewContainer);
        mPreviewPlugin.initView( mFocusUi );
        mGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAppController.getAppUi() != null) {
                    mAppController.getAppUi().showGalleryUi();
                }
            }
        });
        mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAppController.getAppUi() != null) {
                    mAppController.getAppUi().showGalleryUi();
                }
                // Tapping the thumbnail also swaps the gallery button back in place of the
                // thumbnail.
                switchGalleryBtn(mGalleryBtn);
            }
        });
    }



    @Override
    protected void onPostSetupCamera() {
        super.onPostSetupCamera();

    }


    // Start shoot event
    @Override
    protected void captureImpl(Point imagePos) {
        LogHelper.log(TAG , "captureImpl");
        if (isServiceAvailble()) {

            // Start recording after a short delay
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isServiceAvailble()) {
                        startRecording();
                    }
                }
            }, 100);

        }
    }


    @Override
    protected void stopCaptureImpl() {
        // Stop recording event
        LogHelper.log(TAG, "stopCaptureImpl");
        if (isServiceAvailble()) {

            // Stop recording after a short delay
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isServiceAvailble()) {
                        stopRecording();
                    }
                }
            }, 300);

        }
    }

    public void onVideoSaved(final Uri uri, final File videoFile) {
        // Nothing happens for a null file or when the service is unavailable; the media store
        // entry is then kept without a thumbnail.
        if (videoFile == null) return;
        if (!isServiceAvailble()) return;

        int viewportThumbnailSize = (int) getResources().getDimension(R.dimen.viewport_thumbnail_size);

        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(),
                (MediaStore.Video.Thumbnails.MICRO_KIND));
        if(thumb != null) {
            // The micro thumbnail is stretched to a square of viewport_thumbnail_size with
            // filtering off, then the source bitmap is recycled because only the scaled copy is
            // used.
            Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb,
                    viewportThumbnailSize,
                    viewportThumbnailSize,
                    false);

            thumb.recycle();
            if (scaledThumb != null) {
                // A white shadow of 12 is added around the scaled bitmap; the decorated copy is
                // final so the UI runnable can use it.
                final Bitmap decoratedThumb = GraphicsHelper.addShadow(scaledThumb, 12, 0, 0, Color.WHITE);
                scaledThumb.recycle(); // we don't need the intermediate
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mThumbnailView.setImageBitmap(decoratedThumb);
                        switchGalleryBtn(mThumbnailView);                    }
                });
            }
        }else{
            // If no thumbnail can be made from the file, its gallery entry is deleted by URI and
            // path as a video. A null scaled bitmap, by contrast, leaves the entry in place.
            mAppController.getGalleryController().deleteImage(new GalleryManager.GalleryEntry(uri,videoFile.getPath(), GalleryManager.MediaType.Video));
        }



    }


    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        // While IDLE there is no usable preview, so the tap is not consumed.
        if (mState == STATE_IDLE) {
            LogHelper.log(TAG, "state prevents touch to focus");
            return false;
        }

        if (!isServiceAvailble()) return false;

        if (!supportsTouchToFocus()) {
            return false;
        }

        // Tap coordinates are truncated to ints; returning true marks the tap as handled.
        mPreviewPlugin.focus((int) ev.getX(), (int) ev.getY() );

        return true;
    }


    @Override
    protected boolean isCaptureAllowed() {
        // CAPTURING is not in the list, so a new capture cannot start while a recording is
        // running.
        if (mState != STATE_READY
                && mState != STATE_PRECAPTURE
                && mState != STATE_CAPTURE) {
            LogHelper.log(TAG, "Capture not allowed (state " + mState + ")");
            return false;
        }
        return true;
    }

    @Override
    protected boolean isShutterActionAllowed() {
        // Unlike isCaptureAllowed, CAPTURING is accepted here so the shutter can stop an active
        // recording.
        if (mState != STATE_READY && mState != STATE_CAPTURING) {
            LogHelper.log(TAG, "Shutter action not allowed (state " + mState + ")");
            return false;
        }
        return true;
    }

    @Override
    protected void setupPreferences() {
        super.setupPreferences();
        final String camId = mCameraController.getCamId();
        final CameraCapabilities capabilities = mCameraController.getCamCapabilities();

        // Defaults are written only while the stored video flash mode is UNSET and the camera has
        // flash: OFF if supported, otherwise the first mode the supported set's iterator returns.
        // After that the saved choice is kept.
        if((capabilities.supportsFlash()) &&
                App.getSettings().getVideoFlashMode(camId) == CameraCapabilities.FlashMode.UNSET) {
            if (capabilities.supports(CameraCapabilities.FlashMode.OFF)) {
                App.getSettings().setVideoFlashMode(camId, CameraCapabilities.FlashMode.OFF);
            }else
                App.getSettings().setVideoFlashMode(camId, capabilities.getSupportedFlashModes().iterator().next());
        }
    }


    @Override
    protected void setupCameraSettings(CameraSettings settings) {
        final String camId = mCameraController.getCamId();
        final CameraCapabilities capabilities = mCameraController.getCamCapabilities();

        super.setupCameraSettings(settings);

        // The recording hint and video stabilization are always requested for this module.
        settings.setRecordingHintEnabled(true);
        settings.setVideoStabilization( true );

        // A stored flash mode the current camera does not support is skipped, leaving the flash
        // setting from the base class.
        if(capabilities.supports(App.getSettings().getVideoFlashMode(camId)) ) {
            settings.setFlashMode( App.getSettings().getVideoFlashMode(camId));
        }

        settings.setVideoSize(App.getSettings().getVideoSize(camId));
    }


    @Override
    protected boolean onMainMenuActionClick(Action action, View actionView) {
        return super.onMainMenuActionClick(action, actionView);
    }

    @Override
    protected boolean onMainMenuActionSelected(Action action, Action valueAction) {
        mCameraController.getCamCapabilities();
        boolean handled;
        // Flash changes are stored per camera ID and pushed to the camera through
        // onSettingsChanged; every other action goes to the base class.
        if( action.getId() == MainMenu.QMenu.ACTION_FLASH_MODE.val) {
            CameraCapabilities.FlashMode value = (CameraCapabilities.FlashMode) valueAction.getValue();
            App.getSettings().setVideoFlashMode(mCameraController.getCamId() , value);

            mCameraController.onSettingsChanged();
            handled = true;
        }else {
            handled = super.onMainMenuActionSelected(action, valueAction);
        }

        return handled;

    }



}
