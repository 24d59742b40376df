/*
 * Supplies a TextureView as the camera view and the Surface that camera2 draws preview frames
 * into. Opening the camera needs both start() and an available surface texture: start sets
 * mIsSetup and opens at once if the texture already exists, otherwise the listener opens the
 * camera when the texture arrives. The Surface is made lazily over the current texture, cached,
 * and dropped when the texture is destroyed.
 */
package com.privenex.selfcamerashot.camera2;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.privenex.selfcamerashot.camera.plugins.BaseCameraViewPlugin;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Shows the camera2 preview in a TextureView and opens the camera once both the plugin is started
 * and the view's surface texture exists.
 */
@TargetApi(21)
public class CameraViewPlugin extends BaseCameraViewPlugin {
    public static String TAG = CameraViewPlugin.class.getSimpleName();

    protected TextureView mTextureView;
    protected Surface mSurface;
    /**
     * The texture that mSurface was made over; getSurface compares it with the view's current
     * texture.
     */
    protected SurfaceTexture mSurfaceTexture;

    protected TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            LogHelper.log(TAG, "onSurfaceTextureAvailable " + width + "x" + height);
            // The base hears the size before the camera is opened.
            onSurfaceSizeChanged(width, height);
            if (mIsSetup) {
                openCamera();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            onSurfaceSizeChanged(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Clearing the cache makes getSurface build a new Surface over the next texture;
            // returning true lets the view release this texture itself.
            mSurface = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    @Override
    public void initView(ViewGroup previewContainer) {
        super.initView(previewContainer);
        mTextureView = new TextureView(previewContainer.getContext());
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        // PreviewPlugin later casts the base's camera view back to TextureView.
        mCameraView = mTextureView;
    }

    @Override
    public void start() {
        super.start();
        mIsSetup = true;
        // Otherwise the camera opens when the surface texture becomes available.
        if (mTextureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    public boolean isReady() {
        // False before initView and while the view has no texture.
        return mTextureView != null && mTextureView.isAvailable();
    }

    /** A surface over the view's current texture, null while it has none. */
    @Override
    public Surface getSurface() {
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        if (texture == null) return null;
        if (mSurface == null || mSurfaceTexture != texture) {
            mSurfaceTexture = texture;
            mSurface = new Surface(texture);
        }
        return mSurface;
    }
}
