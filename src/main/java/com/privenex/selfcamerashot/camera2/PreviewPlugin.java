/*
 * Drives a camera2 preview through its life: onCameraOpened unwraps the device, setupPreviewTarget
 * picks and sizes the preview surface, startPreview asks for a session, and the session callback
 * stores it and starts the repeating request, while stopPreview closes it. Session, capture and
 * frame callbacks all run on mBackgroundHandler, so the methods that change mState,
 * mCaptureSession and the request builder are synchronized on the plugin. updatePreview chooses
 * between a full restart, a new session and only a new repeating request. Preview frames arrive
 * through an ImageReader, are turned into NV21 and go to listeners one per request.
 */
package com.privenex.selfcamerashot.camera2;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.plugins.BasePreviewPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPreviewPlugin;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static android.hardware.camera2.CameraMetadata.*;

/**
 * Camera2 preview: one capture session over the preview surface and every target plugin's surface
 * (plus a frame reader when preview frames are enabled) with a repeating preview request. Focus is
 * locked with an AF trigger (STATE_WAITING_LOCK), followed by an AE precapture
 * (STATE_WAITING_PRECAPTURE, STATE_WAITING_NON_PRECAPTURE) when exposure has not converged; the
 * focus manager then hears the result.
 */
@TargetApi(21)
public class PreviewPlugin extends BasePreviewPlugin implements IPreviewPlugin2 {
    public static String TAG = PreviewPlugin.class.getSimpleName();

    /**
     * Targets register here and join the next session; addUnique keeps a plugin from being listed
     * twice.
     */
    protected WeakArrayList<ITargetPlugin> mTargetPlugins = new WeakArrayList<ITargetPlugin>();
    protected CameraDevice mCameraDevice;
    protected CameraCaptureSession mCaptureSession;
    /**
     * Rebuilt from the settings by every setRepeatingRequest; the focus captures borrow it and set
     * one-shot triggers on it.
     */
    protected CaptureRequest.Builder mPreviewRequestBuilder;
    protected Surface mPreviewSurface;
    /**
     * The outputs the last session was asked for; needsNewSession compares targets and the frame
     * reader against them.
     */
    protected List<Surface> mSessionSurfaces = new ArrayList<Surface>();
    protected ImageReader mFrameReader;
    /** The AF outcome kept while the precapture runs. */
    protected boolean mFocused;

    @Override
    public CaptureRequest.Builder getRequestBuilder() {
        return mPreviewRequestBuilder;
    }

    @Override
    public CameraCaptureSession getCaptureSession() {
        return mCaptureSession;
    }

    @Override
    public void addTargetPlugin(ITargetPlugin plugin) {
        mTargetPlugins.addUnique(plugin);
    }

    @Override
    public void removeTargetPlugin(ITargetPlugin plugin) {
        mTargetPlugins.remove(plugin);
    }

    @Override
    public void onCameraOpened() {
        super.onCameraOpened();
        // The controller's wrapper must be a Camera2Wrapper, or the cast throws.
        mCameraDevice = ((Camera2Wrapper) mCameraController.getCameraWrapper()).getCameraDevice();
    }

    @Override
    public void onCloseCamera() {
        if (mCaptureSession != null) {
            // stopPreview also sets STATE_IDLE and tells listeners the preview stopped.
            stopPreview();
        }
        if (mFrameReader != null) {
            mFrameReader.close();
            mFrameReader = null;
        }
        super.onCloseCamera();
        mCameraDevice = null;
    }

    @Override
    protected void setupPreviewTarget() {
        super.setupPreviewTarget();
        // Kept so updatePreview can tell when the preview size changes.
        mCurrentPreviewSize = mCameraController.getPreviewSettings().getCurrentPreviewSize();
        SurfaceTexture texture = ((TextureView) mCameraViewPlugin.getCameraView()).getSurfaceTexture();
        // The view was released: no target, so startPreview does nothing.
        mPreviewSurface = texture == null ? null : mCameraViewPlugin.getSurface();
        if (mPreviewSurface == null) return;
        // Camera2 sizes the view's buffers through the texture.
        texture.setDefaultBufferSize(mCurrentPreviewSize.width(), mCurrentPreviewSize.height());
    }

    @Override
    public synchronized void startPreview() {
        LogHelper.log(TAG, "startPreview");
        // Returns with no error and no state change when there is no surface or no device yet.
        if (mPreviewSurface == null || mCameraDevice == null) return;
        try {
            super.startPreview();
            for (IPreviewPlugin.Listener l : mListeners) {
                l.onPreStartPreview();
            }
            List<Surface> surfaces = new ArrayList<Surface>();
            surfaces.add(mPreviewSurface);
            for (ITargetPlugin t : mTargetPlugins) {
                // A target is refreshed before its surface is read, so the session gets its
                // current surface.
                if (t.targetNeedsUpdate()) {
                    t.updateTarget();
                }
                if (t.getSurface() != null) {
                    surfaces.add(t.getSurface());
                }
            }
            if (mCameraController.getPreviewSettings().getEnablePreviewFrames()) {
                // A new reader is made on every start, closing the previous one.
                setupFrameReader();
                surfaces.add(mFrameReader.getSurface());
            }
            // Recorded before the session exists, so needsNewSession sees the requested outputs
            // even while the session is being configured.
            mSessionSurfaces = surfaces;
            // The preview starts in onConfigured.
            mCameraDevice.createCaptureSession(surfaces, mSessionCallback, mBackgroundHandler);
        } catch (Exception e) {
            LogHelper.logx(e);
            emitError(ERROR_PREVIEW_FAILED);
        }
    }

    protected CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Held so stopPreview cannot run between the state check and storing the session.
            synchronized (PreviewPlugin.this) {
                // Stopped while the session was being made.
                if (mState != STATE_STARTING_PREVIEW || mCameraDevice == null) {
                    // Closing releases the outputs of a session that will not be used.
                    session.close();
                    return;
                }
                mCaptureSession = session;
                try {
                    setRepeatingRequest();
                } catch (Exception e) {
                    LogHelper.logx(e);
                    emitError(ERROR_PREVIEW_FAILED);
                    // On failure the session stays stored, but the state is not moved to preview
                    // and listeners are not told.
                    return;
                }
                updateState(STATE_PREVIEW);
            }
            // Listeners run after the lock is released, and only when the preview actually
            // started.
            for (IPreviewPlugin.Listener l : mListeners) {
                l.onPreviewStarted();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            LogHelper.log(TAG, "onConfigureFailed");
            // mCaptureSession is left as it was.
            emitError(ERROR_PREVIEW_FAILED);
        }
    };

    /** Builds the preview request from the settings and repeats it. */
    protected void setRepeatingRequest() throws Exception {
        CameraSettings settings = mCameraController.getPreviewSettings();
        // Preview settings must be a Camera2Settings; the preview surface is the builder's first
        // target.
        mPreviewRequestBuilder = ((Camera2Settings) settings).getRequestSettings()
                .createRequestBuilder(mCameraDevice, CameraDevice.TEMPLATE_PREVIEW, mPreviewSurface);
        for (ITargetPlugin t : mTargetPlugins) {
            // The request uses getTarget() while the session was given getSurface(); camera2
            // rejects a request whose target is not among the session's outputs.
            if (t.getTarget() != null) {
                mPreviewRequestBuilder.addTarget(t.getTarget());
            }
        }
        // While frames are paused the reader is left out of the request, so it receives no images.
        if (settings.getEnablePreviewFrames() && !mPauseFrames && mFrameReader != null) {
            mPreviewRequestBuilder.addTarget(mFrameReader.getSurface());
            // As camera1's re-armed callback: one more frame for the listeners.
            mPreviewFrameRequested = true;
        }
        // Every repeating result also goes to mCaptureCallback, which lets process() follow the
        // focus lock.
        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
    }

    @Override
    public synchronized void stopPreview() {
        super.stopPreview();
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        // Set even when no session existed.
        updateState(STATE_IDLE);
        for (IPreviewPlugin.Listener l : mListeners) {
            l.onPreviewStopped();
        }
    }

    /** Applies the settings to the running preview; a new session is made when its outputs changed. */
    @Override
    public synchronized void updatePreview() {
        if (mCaptureSession == null) return;
        try {
            // A new size needs the texture buffers resized and a reader of the new size, so the
            // whole target is set up again.
            if (!mCurrentPreviewSize.equals(mCameraController.getPreviewSettings().getCurrentPreviewSize())) {
                stopPreview();
                setupPreviewTarget();
                startPreview();
            } else if (needsNewSession()) {
                stopPreview();
                startPreview();
            } else {
                // Only request values changed: the session is kept and a fresh request replaces
                // the repeating one.
                setRepeatingRequest();
            }
        } catch (Exception e) {
            // Failures are only logged; no error is emitted here.
            LogHelper.logx(e);
        }
    }

    protected boolean needsNewSession() {
        for (ITargetPlugin t : mTargetPlugins) {
            // A target that needs updating, or whose surface the last session did not include,
            // forces a rebuild.
            if (t.targetNeedsUpdate() || (t.getSurface() != null && !mSessionSurfaces.contains(t.getSurface()))) {
                return true;
            }
        }
        boolean hasFrames = mFrameReader != null && mSessionSurfaces.contains(mFrameReader.getSurface());
        // A new session is needed when frames were switched either way: with the reader in the
        // session and frames enabled, true equals true, so there is no rebuild.
        return hasFrames != mCameraController.getPreviewSettings().getEnablePreviewFrames();
    }

    @Override
    public void applyFocusSettings() {
        // Focus settings such as areas live in the request, so they take the same path.
        updatePreview();
    }

    @Override
    public void resumePreview() {
        unlockFocus();
    }

    @Override
    public synchronized void lockFocus() {
        LogHelper.log(TAG, "lockFocus");
        try {
            // The state changes before the capture so the trigger's own result is handled as
            // WAITING_LOCK.
            updateState(STATE_WAITING_LOCK);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_START);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            // The built capture keeps START; resetting the builder keeps later builds from
            // triggering again.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_IDLE);
        } catch (Exception e) {
            LogHelper.logx(e);
            // A failed trigger is reported to the focus manager as not focused.
            onFocusDone(false);
        }
    }

    /** Cancels the AF lock and repeats the preview request again. */
    @Override
    public synchronized void unlockFocus() {
        LogHelper.log(TAG, "unlockFocus");
        // No-op without a session.
        if (mCaptureSession == null) return;
        try {
            updateState(STATE_PREVIEW);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_CANCEL);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
            // setRepeatingRequest makes a new builder, so CANCEL is sent once and not repeated.
            setRepeatingRequest();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    @Override
    public void cancelFocus() {
        unlockFocus();
    }

    /**
     * Runs from process() under the plugin's lock; the AE trigger is reset on the builder as the
     * AF trigger is in lockFocus.
     */
    protected void runPrecapture() throws Exception {
        updateState(STATE_WAITING_PRECAPTURE);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CONTROL_AE_PRECAPTURE_TRIGGER_START);
        mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
    }

    protected void onFocusDone(boolean focused) {
        // Back to preview first, so process() ignores any results that arrive after the answer.
        updateState(STATE_PREVIEW);
        mFocusManager.onAutoFocus(focused);
    }

    protected CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Called on the background handler for repeating and one-shot captures alike.
            process(result);
        }
    };

    /** Moves the focus lock on with each result; a camera without AF or AE state counts as done. */
    protected synchronized void process(CaptureResult result) {
        Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
        try {
            if (mState == STATE_WAITING_LOCK) {
                Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
                // A camera that reports no AF state is taken as focused.
                if (af == null) {
                    onFocusDone(true);
                } else if (af == CONTROL_AF_STATE_FOCUSED_LOCKED || af == CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    mFocused = af == CONTROL_AF_STATE_FOCUSED_LOCKED;
                    // For example, FOCUSED_LOCKED with AE SEARCHING runs the precapture, while
                    // with AE CONVERGED the focus manager hears true at once.
                    if (ae == null || ae == CONTROL_AE_STATE_CONVERGED) {
                        onFocusDone(mFocused);
                    } else {
                        runPrecapture();
                    }
                }
            } else if (mState == STATE_WAITING_PRECAPTURE) {
                // Moves on once the precapture has begun or the flash is needed; other AE states
                // wait for the next result.
                if (ae == null || ae == CONTROL_AE_STATE_PRECAPTURE || ae == CONTROL_AE_STATE_FLASH_REQUIRED) {
                    updateState(STATE_WAITING_NON_PRECAPTURE);
                }
            } else if (mState == STATE_WAITING_NON_PRECAPTURE) {
                // Done once AE has left PRECAPTURE, reporting the AF outcome kept before the
                // precapture.
                if (ae == null || ae != CONTROL_AE_STATE_PRECAPTURE) {
                    onFocusDone(mFocused);
                }
            }
        } catch (Exception e) {
            LogHelper.logx(e);
            // A failed precapture capture ends the lock as not focused.
            onFocusDone(false);
        }
    }

    protected void setupFrameReader() {
        if (mFrameReader != null) {
            mFrameReader.close();
        }
        CameraSettings settings = mCameraController.getPreviewSettings();
        // Two buffers let acquireLatestImage drop an older frame; toNv21 reads three planes, so
        // the preview format must provide them.
        mFrameReader = ImageReader.newInstance(mCurrentPreviewSize.width(), mCurrentPreviewSize.height(),
                settings.getPreviewFormat(), 2);
        mFrameReader.setOnImageAvailableListener(mOnFrameAvailableListener, mBackgroundHandler);
    }

    protected ImageReader.OnImageAvailableListener mOnFrameAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Older pending frames are dropped; null when none is ready.
            Image image = reader.acquireLatestImage();
            if (image == null) return;
            try {
                // One frame per request, as camera1 gives them.
                if (mPreviewFrameRequested && !mPauseFrames) {
                    mPreviewFrameRequested = false;
                    processPreviewFrame(toNv21(image));
                }
            } finally {
                // Closed in every case; with both buffers held the reader cannot take new frames.
                image.close();
            }
        }
    };

    /** Hands a frame to the frame listeners at the camera view's size, as camera1 does. */
    protected void processPreviewFrame(byte[] nv21) {
        View v = mModule.getViewPort().getCameraViewPort().getCameraView();
        // The view size is swapped when the capabilities need it: a 1080x1920 view becomes
        // 1920x1080.
        Size size = new Size(v.getWidth(), v.getHeight());
        if (CamUtil.needSwapDimensions(mCameraController.getCamCapabilities())) {
            size = size.swap();
        }
        notifyPreviewFrame(new JniBitmap(nv21, mCurrentPreviewSize.width(), mCurrentPreviewSize.height(),
                size.width(), size.height(), mPreviewOrientation, mIsFront));
    }

    /** YUV_420_888 planes (any strides) to NV21: the Y rows, then V and U interleaved. */
    protected static byte[] toNv21(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // Y takes w*h bytes and the subsampled VU pairs take half that: 640x480 gives 307200 +
        // 153600 = 460800.
        byte[] out = new byte[w * h * 3 / 2];
        ByteBuffer y = planes[0].getBuffer();
        int rowStride = planes[0].getRowStride();
        int pixelStride = planes[0].getPixelStride();
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                // Reading through the strides skips any row padding the plane has.
                out[r * w + c] = y.get(r * rowStride + c * pixelStride);
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        // U and V are read with plane 1's strides at the same offsets.
        rowStride = planes[1].getRowStride();
        pixelStride = planes[1].getPixelStride();
        int i = w * h;
        // One VU pair per 2x2 block of pixels.
        for (int r = 0; r < h / 2; r++) {
            for (int c = 0; c < w / 2; c++) {
                int at = r * rowStride + c * pixelStride;
                out[i++] = v.get(at);
                out[i++] = u.get(at);
            }
        }
        return out;
    }
}
