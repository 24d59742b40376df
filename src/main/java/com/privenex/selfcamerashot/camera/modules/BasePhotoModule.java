/*
 * Photo module that wires the camera view, preview and photo plugins and turns their callbacks
 * into module state. onPostInit registers the plugins in order, and startModule attaches their
 * listeners on every start. A shot runs from captureImpl to onShotEnded, which turns off the
 * screen flash and unfreezes the screen only in CAPTURE. Subclasses save the picture through
 * savePhoto: the album write runs on the background handler, then the thumbnail or gallery button
 * is shown on the UI thread. Tap-to-focus is passed to the preview plugin while a preview is
 * running.
 */
package com.privenex.selfcamerashot.camera.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.Image;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.android.exif.Exif;
import com.privenex.selfcamerashot.android.exif.ExifInterface;
import com.privenex.selfcamerashot.camera.plugins.IPhotoPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPreviewPlugin;
import com.privenex.selfcamerashot.camera.ui.MainMenu;
import com.privenex.selfcamerashot.tafQuickMenu.Action;
import com.privenex.selfcamerashot.utils.UiUtil;
import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

/**
 * Photo module. The state goes READY, PRECAPTURE (countdown or delay), CAPTURE (shot running)
 * and back to READY once the picture is taken; IDLE means no preview is running.
 */
public class BasePhotoModule extends Module {
    public static String TAG = BasePhotoModule.class.getSimpleName();

    protected IPhotoPlugin mPhotoPlugin;

    @Override
    protected void onInit() {
        super.onInit();

        mMainMenu = new MainMenu(getActivity());
        // Photo modules accept remote control.
        setEnableRemoteControl(true);
    }

    @Override
    public int getMenuIconRes() {
        return R.drawable.ic_action_module_photo;
    }

    public int getSubMenuIconRes() {
        return R.drawable.ic_action_default_module;
    }

    /** The sub-module ids are module types: 1 photo, 3 filters. */
    @Override
    protected boolean onSubModuleSelected(Action menuAction) {
        // Without an app UI the selection is not handled.
        if (mAppController.getAppUi() == null) return false;
        // Selecting the module type already in use does nothing, but still counts as handled.
        if (mAppController.getAppUi().getCurrentModuleType() != menuAction.getId())
            mAppController.getAppUi().selectModule(menuAction.getId());
        return true;
    }

    @Override
    protected void updateSubModuleMenuBtn() {
        ViewHelper.setBackground(mContext, mSubModuleMenuBtn, R.drawable.camera_btn_selector);
        mSubModuleMenuBtn.setImageDrawable(UiUtil.addShadow(mContext, getSubMenuIconRes()));
    }

    @Override
    protected void startModule() {
        super.startModule();

        // Plugins clear their listeners when stopped, so they are attached on every start.
        mPhotoPlugin.addListener(mPhotoPluginListener);
        mPreviewPlugin.addListener(mPreviewPluginListener);
    }

    protected IPhotoPlugin.Listener mPhotoPluginListener = new IPhotoPlugin.Listener() {
        @Override
        public void onPictureTaken(Image image) {
            BasePhotoModule.this.onPictureTaken(image);
        }

        @Override
        public void onPictureTaken(byte[] data) {
            BasePhotoModule.this.onPictureTaken(data);
        }

        @Override
        public void onPictureCaptureSequenceCompleted() {
            onShotEnded();
        }

        @Override
        public void onError(int error) {
            LogHelper.log(TAG, "photo plugin error " + error);
            onShotEnded();
        }
    };

    protected IPreviewPlugin.Listener mPreviewPluginListener = new IPreviewPlugin.Listener() {
        @Override
        public void onPreviewStarted() {
            // A countdown running while the preview restarts keeps its PRECAPTURE state.
            if (mState != STATE_PRECAPTURE)
                updateState(STATE_READY);
        }

        @Override
        public void onPreviewStopped() {
            // Only READY falls back to IDLE, so a shot or countdown keeps its state while the
            // preview stops.
            if (mState == STATE_READY)
                updateState(STATE_IDLE);
        }
    };

    @Override
    protected void onPostInit() {
        super.onPostInit();

        // The camera view plugin comes first; the others are given their dependencies before
        // they are registered.
        registerPlugin(mCameraViewPlugin);

        mPreviewPlugin.setCameraViewPlugin(mCameraViewPlugin);
        registerPlugin(mPreviewPlugin);

        mPhotoPlugin.setCameraViewPlugin(mCameraViewPlugin);
        mPhotoPlugin.setPreviewPlugin(mPreviewPlugin);
        registerPlugin(mPhotoPlugin);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        setShutterImage(R.drawable.ic_action_take_photo);
        mCameraViewPlugin.initView(mPreviewContainer);
        mPreviewPlugin.initView(mFocusUi);
    }

    /** Takes the picture; a tapped point, when given, is focused first. */
    @Override
    protected void captureImpl(Point imagePos) {
        LogHelper.log(TAG, "captureImpl");
        if (!isServiceAvailble()) {
            onShotEnded();
            return;
        }
        // The shot time is recorded before the plugin is asked to start.
        mLastShotTimeMs = System.currentTimeMillis();
        boolean started = imagePos == null ? mPhotoPlugin.takePicture()
                : mPhotoPlugin.takePicture(imagePos.x, imagePos.y);
        // A shot that fails to start is ended at once, so the screen unfreezes and the next shot
        // can begin.
        if (!started) {
            onShotEnded();
        }
    }

    /** Ends the screen flash and lets the next shot start. */
    protected void onShotEnded() {
        // Every shot end, including errors, goes through the UI thread; the screen is unfrozen
        // only if the state is still CAPTURE.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mScreenFlash.flashOff();
                if (mState == STATE_CAPTURE)
                    unfreezeScreen();
            }
        });
    }

    /** Called on the plugin's thread with an Image or JPEG bytes; subclasses save it. */
    protected void onPictureTaken(Object obj) {
        onShotEnded();
    }

    /** Saves the JPEG to the album off the UI thread, then shows its thumbnail. */
    protected void savePhoto(final byte[] data) {
        // The album write and the thumbnail decode run on the background handler, off the UI
        // thread.
        getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Uri uri = mAppController.getGalleryController().savePhoto(data,
                        mAppController.getLocationManager().getCurrentLocation());
                onPhotoSaved(uri, data);
            }
        });
    }

    protected void onPhotoSaved(Uri uri, byte[] data) {
        // A failed save (null uri) shows the plain gallery button instead of a thumbnail.
        final Bitmap thumb = uri == null ? null : makeThumbnail(data);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (thumb != null) {
                    mThumbnailView.setImageBitmap(thumb);
                    switchGalleryBtn(mThumbnailView);
                } else {
                    switchGalleryBtn(mGalleryBtn);
                }
            }
        });
    }

    /** A square thumbnail of the viewport size, turned as the JPEG's orientation says. */
    protected Bitmap makeThumbnail(byte[] data) {
        try {
            int size = (int) getResources().getDimension(R.dimen.viewport_thumbnail_size);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the bounds, to pick a sample size.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            // A 4000x3000 JPEG with a 200 px size gives 3000 / 200 = 15. A picture smaller than
            // size gives 0, which is raised to 1.
            opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / size);
            opts.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            if (bmp == null) return null;

            // OPTIONS_RECYCLE_INPUT frees the decoded bitmap once it is cropped to a size x size
            // square.
            Bitmap square = ThumbnailUtils.extractThumbnail(bmp, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            ExifInterface exif = new ExifInterface();
            exif.readExif(data);
            int orientation = Exif.getOrientation(exif);
            // Only a positive EXIF orientation is turned; since the square's sides are equal, the
            // size stays the same.
            if (orientation > 0) {
                Matrix m = new Matrix();
                m.postRotate(orientation);
                Bitmap turned = Bitmap.createBitmap(square, 0, 0, size, size, m, true);
                square.recycle();
                square = turned;
            }
            // The shadowed copy is returned, and the plain square is recycled after it is made.
            Bitmap decorated = GraphicsHelper.addShadow(square, 12, 0, 0, Color.WHITE);
            square.recycle();
            return decorated;
        } catch (Exception e) {
            // Any decode or EXIF failure gives no thumbnail, so the gallery button is shown.
            LogHelper.logx(e);
            return null;
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        // IDLE means no preview is running, so there is nothing to focus.
        if (mState == STATE_IDLE) {
            LogHelper.log(TAG, "state prevents touch to focus");
            return false;
        }
        if (!isServiceAvailble() || !supportsTouchToFocus()) return false;

        mPreviewPlugin.focus((int) ev.getX(), (int) ev.getY());
        return true;
    }
}
