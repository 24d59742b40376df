/*
 * Runs a chain of GPU filters over live preview frames and over captured photos. start creates the
 * background handler and loads the offered types, and selectFilters keeps up to
 * MAX_PREVIEW_FILTERS chosen filters, storing the parameters of any it drops. While the filtered
 * preview runs, each frame is rendered, posted to an ImageView placed above the camera view in
 * onStarted, and only then is the next frame requested, so one frame is in flight at a time.
 * mState is read and written from both the UI and the background thread, and most public methods
 * lock on the plugin.
 */
package com.privenex.selfcamerashot.camera.plugins;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.Constants;
import com.privenex.selfcamerashot.camera.modules.IModule;
import com.privenex.selfcamerashot.fx.filters.FxFilter;
import com.privenex.selfcamerashot.fx.ui.FilterCatalog;
import com.privenex.selfcamerashot.fx.ui.FilterType;
import com.privenex.selfcamerashot.prefs.FxFilterCategoriesValues;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import jp.co.cyberagent.android.gpuimage.JniGpuImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Filters of the stored category (pro ones for pro users only); up to MAX_PREVIEW_FILTERS chosen ones are
 * drawn one after the other by the GPU renderer over the live preview frames and onto the photo.
 */
public class FxPlugin implements IFxPlugin {
    public static String TAG = FxPlugin.class.getSimpleName();

    /** The GPU renderer failed (its native code is missing or broken). */
    public static final int ERROR_RENDERER = 1;

    protected AppController mAppController;
    protected IModule mModule;
    protected ICameraViewPlugin mCameraViewPlugin;
    protected IPreviewPlugin mPreviewPlugin;
    /**
     * Null until start, so processPhoto must not be called before start.
     */
    protected Handler mBackgroundHandler;
    /**
     * Renders happen off the main thread, so every change to mFxView is posted through this
     * handler.
     */
    protected Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * stop clears this list, so listeners must be added again after each start.
     */
    protected WeakArrayList<Listener> mListeners = new WeakArrayList<Listener>();

    /**
     * isReady is true in every state except STATE_IDLE.
     */
    protected int mState = STATE_IDLE;
    /**
     * selectFilters skips any type that is not in this list.
     */
    protected List<FilterType> mFilterTypes = new ArrayList<FilterType>();
    /**
     * Replaced as a whole by selectFilters and never changed in place; stop keeps it, so a restart
     * reselects the same types.
     */
    protected List<FxFilter> mFilters = new ArrayList<FxFilter>();
    /**
     * Size of the last filtered preview frame; 0x0 until the first one arrives.
     */
    protected Size mFrameSize = new Size(0, 0);
    /** Shows the filtered frames over the camera view. */
    protected ImageView mFxView;

    /**
     * One instance is kept so that removeFrameListener gets the same object addFrameListener got.
     */
    protected IPreviewPlugin.FrameListener mFrameListener = new IPreviewPlugin.FrameListener() {
        @Override
        public void onPreviewFrame(JniBitmap bitmap) {
            processPreviewFrame(bitmap);
        }
    };

    @Override
    public void setup(AppController appController, IModule module) {
        mAppController = appController;
        mModule = module;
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
    public void start() {
        // The renderer's GL context lives on the thread the preview frames come on.
        mBackgroundHandler = new Handler(mAppController.getBackgroundThread().getLooper());
        updateState(STATE_READY);
        // On the first start mFilters is empty, so nothing is chosen until a caller runs
        // selectFilters.
        loadFilters();
    }

    /** The camera view is in its container now: the filtered frames go just above it. */
    @Override
    public void onStarted() {
        View cameraView = mCameraViewPlugin.getCameraView();
        // Created once and reused; stop detaches it, so addView below never finds it already
        // attached.
        if (mFxView == null) {
            mFxView = new ImageView(cameraView.getContext());
            mFxView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Hidden until the first filtered frame is posted.
        mFxView.setVisibility(View.GONE);
        ((ViewGroup) cameraView.getParent()).addView(mFxView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public synchronized void stop() {
        // The filtered preview is stopped first, so no frame is rendered while the parameters are
        // stored.
        stopFxPreview();
        for (FxFilter filter : mFilters) {
            App.getSettings().setFxPreviewFilterParams(filter);
        }
        if (mFxView != null && mFxView.getParent() != null) {
            ((ViewGroup) mFxView.getParent()).removeView(mFxView);
        }
        // Cleared after stopFxPreview, so listeners still hear onFxPreviewStopped.
        mListeners.clear();
        updateState(STATE_IDLE);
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

    /** Reloads the filters when the category or the pro state changed what is offered. */
    @Override
    public void onSettingsChanged() {
        // List equality depends on order, so the same types in a different order also trigger a
        // reload.
        if (!offeredTypes().equals(mFilterTypes)) {
            loadFilters();
        }
    }

    @Override
    public void onPostSetupCamera() {
    }

    @Override
    public void onViewInitialized() {
    }

    @Override
    public boolean isReady() {
        return mState != STATE_IDLE;
    }

    @Override
    public void rollback() {
    }

    /** The stored category's types; a user without pro gets the free ones. */
    protected List<FilterType> offeredTypes() {
        // Any category other than PRO becomes FREE, as does PRO without pro, so only the FREE or
        // PRO list is returned.
        FilterCatalog.Category category = FxFilterCategoriesValues.unwrap(App.getSettings().getFxFilterCategory());
        if (category != FilterCatalog.Category.PRO || !App.isPro()) {
            category = FilterCatalog.Category.FREE;
        }
        return FilterCatalog.getFilterTypes(category);
    }

    /** Offers the category's filters; chosen ones no longer offered are dropped. */
    protected void loadFilters() {
        synchronized (this) {
            mFilterTypes = offeredTypes();
            // Reselecting the current types drops the ones no longer offered and stores their
            // parameters.
            List<FilterType> chosen = new ArrayList<FilterType>();
            for (FxFilter filter : mFilters) {
                chosen.add(filter.getType());
            }
            selectFilters(chosen);
        }
        // Listeners are called after the lock is released.
        for (Listener listener : mListeners) {
            listener.onFiltersReady();
        }
    }

    @Override
    public synchronized List<FxFilter> getFilters() {
        // A copy, so callers can iterate it while selectFilters replaces mFilters.
        return new ArrayList<FxFilter>(mFilters);
    }

    @Override
    public synchronized List<FilterType> getFilterTypes() {
        return new ArrayList<FilterType>(mFilterTypes);
    }

    /**
     * Chooses the offered types among these, in order, up to MAX_PREVIEW_FILTERS. A filter chosen
     * before keeps its parameters; a new one gets its stored ones; a dropped one stores its own.
     */
    @Override
    public synchronized void selectFilters(List<FilterType> filters) {
        // With a limit of two, the input [A, B, C] where B is not offered gives [A, C]. A and C
        // keep their objects if they were chosen before.
        List<FxFilter> chosen = new ArrayList<FxFilter>();
        for (FilterType type : filters) {
            // The limit is checked before the offer test, so every type after the limit is
            // ignored.
            if (chosen.size() == Constants.Fx.MAX_PREVIEW_FILTERS) break;
            if (!mFilterTypes.contains(type)) continue;
            FxFilter filter = null;
            for (FxFilter f : mFilters) {
                if (f.getType() == type) filter = f;
            }
            if (filter == null) {
                filter = FilterCatalog.createFilter(type);
                App.getSettings().getFxPreviewFilterParams(filter);
            }
            chosen.add(filter);
        }
        for (FxFilter f : mFilters) {
            // Filters that are not carried over store their parameters before the reference is
            // lost.
            if (!chosen.contains(f)) App.getSettings().setFxPreviewFilterParams(f);
        }
        mFilters = chosen;
    }

    /** Filters the photo on the renderer's thread; the listener hears nothing when the renderer fails. */
    @Override
    public void processPhoto(final JniBitmap bitmap, final FxPhotoListener listener) {
        // The snapshot is taken on the caller's thread, so a later selection does not change this
        // photo.
        final List<FxFilter> filters = getFilters();
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The previous state is restored after the render, so a running filtered preview
                // stays STATE_FX_PREVIEW.
                int state = mState;
                updateState(STATE_FX_IMAGE);
                JniBitmap result = render(bitmap, filters);
                updateState(state);
                if (result != null) {
                    listener.onFxPhotoCompleted(result);
                }
            }
        });
    }

    @Override
    public synchronized void startFxPreview() {
        // A second call returns here, so the listener is not added twice.
        if (mState == STATE_FX_PREVIEW) return;
        updateState(STATE_FX_PREVIEW);
        // The listener is added before the frame request, so the first frame reaches it. Later
        // frames are requested by processPreviewFrame.
        mPreviewPlugin.addFrameListener(mFrameListener);
        mPreviewPlugin.requestPreviewFrame();
        for (Listener listener : mListeners) {
            listener.onFxPreviewStarted();
        }
    }

    @Override
    public synchronized void stopFxPreview() {
        if (mState != STATE_FX_PREVIEW) return;
        mPreviewPlugin.removeFrameListener(mFrameListener);
        updateState(STATE_READY);
        // Posted because stopFxPreview can run on the frame thread when a render fails.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mFxView.setVisibility(View.GONE);
            }
        });
        for (Listener listener : mListeners) {
            listener.onFxPreviewStopped();
        }
    }

    @Override
    public synchronized boolean isFxPreviewRunning() {
        return mState == STATE_FX_PREVIEW;
    }

    @Override
    public Size getFrameSize() {
        return mFrameSize;
    }

    /** Shows the frame filtered, then asks for the next one; a renderer failure ends the filtered preview. */
    protected void processPreviewFrame(JniBitmap frame) {
        // Returning without a new request is what ends the frame chain after stopFxPreview.
        if (!isFxPreviewRunning()) {
            frame.freeBitmap();
            return;
        }
        mFrameSize = new Size(frame.getWidth(), frame.getHeight());
        // render takes over the frame and frees it.
        JniBitmap result = render(frame, getFilters());
        if (result == null) {
            stopFxPreview();
            return;
        }
        // The Bitmap is fetched before freeBitmap releases the JniBitmap.
        final Bitmap bmp = result.getBitmap();
        result.freeBitmap();
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the preview may have stopped between the post and this
                // run.
                if (isFxPreviewRunning()) {
                    mFxView.setImageBitmap(bmp);
                    mFxView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Requested only after this frame has been rendered and posted, which keeps at most one
        // frame in flight.
        mPreviewPlugin.requestPreviewFrame();
    }

    /**
     * Draws the bitmap through each filter in turn on an offscreen GL surface and reads the pixels
     * back. Takes over the bitmap; null (with onError) when the renderer fails.
     */
    protected JniBitmap render(JniBitmap bitmap, List<FxFilter> filters) {
        JniGpuImage gpu = JniGpuImage.i();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        ByteBuffer surface = null;
        // result starts as the input, so the first pass frees the input. With no filters, the
        // input itself is returned.
        JniBitmap result = bitmap;
        try {
            surface = gpu.createSurfaceAndMakeCurrent(w, h);
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            // OpenGL ES 2.0 needs a non-mipmap minification filter and CLAMP_TO_EDGE wrapping for
            // non-power-of-two textures such as camera frames.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            for (FxFilter filter : filters) {
                // Each pass uploads the previous pass's output into the same texture.
                gpu.glTextImage2D(result, w, h);
                // Each filter is set up and torn down on every pass of every render.
                filter.init();
                filter.draw(texture[0], w, h);
                filter.destroy();
                // The output is read back before the pass's input is freed.
                JniBitmap next = gpu.convertPixelBufferToJniBitmap(w, h);
                result.freeBitmap();
                result = next;
            }
            GLES20.glDeleteTextures(1, texture, 0);
            return result;
        } catch (UnsatisfiedLinkError e) {
            LogHelper.logx(TAG, e);
            result.freeBitmap();
            emitError(ERROR_RENDERER);
            return null;
        } finally {
            // Runs on success and on failure, so the surface is always released once it has been
            // created.
            if (surface != null) gpu.destroySurface(surface);
        }
    }

    protected void emitError(int error) {
        for (Listener listener : mListeners) {
            listener.onError(error);
        }
    }

    protected void updateState(int state) {
        LogHelper.log(TAG, "updateState " + state);
        mState = state;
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
