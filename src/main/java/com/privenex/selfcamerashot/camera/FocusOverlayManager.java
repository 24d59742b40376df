/*
 * Turns taps on the preview into focus and metering areas in the driver's -1000..1000 space and
 * runs a small focus state machine around the Listener. A tap or a capture request sets mState to
 * a focusing state and calls Listener.autoFocus; the camera's answer arrives in onAutoFocus, which
 * moves to SUCCESS or FAIL and, if a capture is waiting, captures. A capture that starts, a
 * cancel, or a release returns the state to IDLE. A delayed RESET_TOUCH_FOCUS message on the given
 * looper, or device motion, cancels a finished tap focus. Nothing happens until setPreviewRect
 * gives a non-empty preview, because every mapping step needs its size.
 */
package com.privenex.selfcamerashot.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privenex.selfcamerashot.utils.motion.MotionManager;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

import static com.privenex.taflib.helpers.LangHelper.clamp;

/**
 * Tap and auto focus: turns taps into focus and metering areas (driver space -1000..1000), asks the
 * Listener to focus, shows progress on the FocusUI and captures once focus ends when asked to.
 * A tap focus is dropped after RESET_TOUCH_FOCUS_DELAY_MS or when the device moves.
 */
public class FocusOverlayManager implements MotionManager.MotionListener {
    public static String TAG = FocusOverlayManager.class.getSimpleName();

    /**
     * The only message the handler acts on; at most one is kept pending, since each arming or
     * cancel removes the old one first.
     */
    private static final int RESET_TOUCH_FOCUS = 0;
    private static final int RESET_TOUCH_FOCUS_DELAY_MS = 3000;

    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    /**
     * Focusing, and onAutoFocus must call capture() when the answer comes.
     */
    private static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;
    private static final int STATE_SUCCESS = 3;
    private static final int STATE_FAIL = 4;

    public interface Listener {
        /** Start focusing; the result comes back through onAutoFocus. */
        void autoFocus();
        void cancelAutoFocus();
        /** Focus ended while a capture waits for it. */
        void onFocusLocked();
        boolean capture();
        /** Focus and metering areas changed: apply them to the camera. */
        void setFocusParameters();
    }

    /** Focus indicator; may be called from the focus looper's thread. */
    public interface FocusUI {
        void clearFocus();
        void setFocusPosition(int x, int y);
        void onFocusStarted();
        void onFocusSucceeded();
        void onFocusFailed();
    }

    /**
     * Read and written from the caller's thread and from whichever thread delivers onAutoFocus, so
     * it is volatile.
     */
    private volatile int mState = STATE_IDLE;
    private final List<CameraCapabilities.FocusMode> mDefaultFocusModes;
    private final CameraCapabilities mCapabilities;
    private final Listener mListener;
    private final FocusUI mUI;
    private final Handler mHandler;
    private boolean mMirror;
    private int mDisplayOrientation;
    /**
     * Stays empty until setPreviewRect is called; while its width or height is 0, isInitialized()
     * is false and taps, area building and UI updates do nothing.
     */
    private Rect mPreviewRect = new Rect();
    /** Preview view coordinates to driver coordinates. */
    private final Matrix mMatrix = new Matrix();
    /**
     * A non-null value marks an active tap focus; it drives the reset timer, onMoving and the UI.
     * It is only filled when the device supports focus areas.
     */
    private List<Camera.Area> mFocusArea;
    private List<Camera.Area> mMeteringArea;

    public FocusOverlayManager(List<CameraCapabilities.FocusMode> defaultFocusModes, CameraCapabilities capabilities,
                               Listener listener, boolean mirror, Looper looper, FocusUI ui) {
        mDefaultFocusModes = defaultFocusModes;
        mCapabilities = capabilities;
        mListener = listener;
        mMirror = mirror;
        mUI = ui;
        // Bound to the given looper, so a reset runs cancelAutoFocus on that looper's thread.
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == RESET_TOUCH_FOCUS) {
                    cancelAutoFocus();
                }
            }
        };
    }

    public void setPreviewRect(Rect previewRect) {
        // Copied, so later changes to the caller's Rect do not move the mapping.
        mPreviewRect = new Rect(previewRect);
        setMatrix();
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
        setMatrix();
    }

    public void setDisplayOrientation(int displayOrientation) {
        mDisplayOrientation = displayOrientation;
        setMatrix();
    }

    private void setMatrix() {
        if (!isInitialized()) return;
        // Driver space to view space, then inverted.
        Matrix m = new Matrix();
        // Mirror x, rotate by the display orientation, scale the 2000-wide driver range to the
        // preview, then move the origin to its centre. For a 1000x2000 preview at 0,0 with no
        // mirror and orientation 0, driver (0,0) maps to view (500,1000) and driver (1000,1000) to
        // (1000,2000).
        m.setScale(mMirror ? -1 : 1, 1);
        m.postRotate(mDisplayOrientation);
        m.postScale(mPreviewRect.width() / 2000f, mPreviewRect.height() / 2000f);
        m.postTranslate(mPreviewRect.centerX(), mPreviewRect.centerY());
        // The inverse maps a tap in view coordinates back into driver space.
        m.invert(mMatrix);
    }

    private boolean isInitialized() {
        return mPreviewRect.width() > 0 && mPreviewRect.height() > 0;
    }

    private boolean isFocusAreaSupported() {
        // A tap starts an auto focus only when the device has focus areas, supports AUTO, and AUTO
        // is among the default modes; otherwise the areas are only applied.
        return mCapabilities.supportsFocusAreas() && mCapabilities.supports(CameraCapabilities.FocusMode.AUTO)
                && mDefaultFocusModes.contains(CameraCapabilities.FocusMode.AUTO);
    }

    public boolean isFocusing() {
        return mState == STATE_FOCUSING || mState == STATE_FOCUSING_SNAP_ON_FINISH;
    }

    /** Focus (and meter) on a tapped point. */
    public boolean onSingleTapUp(int x, int y) {
        // A tap is ignored while a shot waits for focus, so it cannot cancel a pending capture.
        if (!isInitialized() || mState == STATE_FOCUSING_SNAP_ON_FINISH) return false;
        // A previous tap focus that is still running or has finished is cancelled first, which
        // clears its areas and returns to IDLE.
        if (mFocusArea != null && mState != STATE_IDLE) {
            cancelAutoFocus();
        }
        if (!setAreas(x, y)) return false;
        mListener.setFocusParameters();
        if (isFocusAreaSupported()) {
            autoFocus(STATE_FOCUSING);
        } else {
            // Without an auto focus call, the reset timer alone drops the areas 3 s later.
            updateFocusUI();
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
            mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY_MS);
        }
        return true;
    }

    /** Focuses in the given mode if it needs a call, then captures. */
    public boolean focusAndCapture(CameraCapabilities.FocusMode currentMode) {
        // Captures at once when CamUtil.needAutoFocusCall says the mode needs no call, or when
        // focus has already finished, successfully or not.
        if (!CamUtil.needAutoFocusCall(currentMode) || mState == STATE_SUCCESS || mState == STATE_FAIL) {
            return capture();
        }
        // A focus already running is marked so its answer triggers the capture. A state that
        // already waits to capture is left unchanged and still returns true.
        if (mState == STATE_FOCUSING) {
            mState = STATE_FOCUSING_SNAP_ON_FINISH;
        } else if (mState == STATE_IDLE) {
            autoFocus(STATE_FOCUSING_SNAP_ON_FINISH);
        }
        return true;
    }

    /** Focuses on a point, then captures. */
    public boolean focusAndCapture(CameraCapabilities.FocusMode currentMode, int x, int y) {
        // Any non-idle state, including a pending capture, is cancelled before the new point is
        // set.
        if (mState != STATE_IDLE) {
            cancelAutoFocus();
        }
        // If setAreas fails, the capture still goes ahead with the areas that cancelAutoFocus may
        // have cleared.
        if (setAreas(x, y)) {
            mListener.setFocusParameters();
        }
        return focusAndCapture(currentMode);
    }

    /** The camera's answer to Listener.autoFocus. */
    public void onAutoFocus(boolean focused) {
        LogHelper.log(TAG, "onAutoFocus " + focused + " state " + mState);
        // onFocusLocked runs before capture. If the capture does not start, the state stays
        // SUCCESS or FAIL.
        if (mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            mState = focused ? STATE_SUCCESS : STATE_FAIL;
            updateFocusUI();
            mListener.onFocusLocked();
            capture();
        } else if (mState == STATE_FOCUSING) {
            mState = focused ? STATE_SUCCESS : STATE_FAIL;
            updateFocusUI();
            if (mFocusArea != null) {
                mHandler.sendEmptyMessageDelayed(RESET_TOUCH_FOCUS, RESET_TOUCH_FOCUS_DELAY_MS);
            }
        }
    }

    /** The device moved: a locked tap focus no longer fits the scene. */
    @Override
    public void onMoving() {
        // Acts only after focus has finished; a focus still running is not interrupted.
        if (mFocusArea != null && (mState == STATE_SUCCESS || mState == STATE_FAIL)) {
            cancelAutoFocus();
        }
    }

    /**
     * Resets local state without calling the Listener, since the camera is gone.
     */
    public void onCameraReleased() {
        removeMessages();
        mState = STATE_IDLE;
        mFocusArea = null;
        mMeteringArea = null;
        clearUi();
    }

    public void updateFocusUI() {
        if (mUI == null || !isInitialized()) return;
        // In IDLE, the indicator stays shown only while a tap area is still set.
        if (mState == STATE_IDLE) {
            if (mFocusArea == null) {
                mUI.clearFocus();
            } else {
                mUI.onFocusStarted();
            }
        } else if (mState == STATE_FOCUSING || mState == STATE_FOCUSING_SNAP_ON_FINISH) {
            mUI.onFocusStarted();
        } else if (mState == STATE_SUCCESS) {
            mUI.onFocusSucceeded();
        } else {
            mUI.onFocusFailed();
        }
    }

    public void clearUi() {
        if (mUI != null) mUI.clearFocus();
    }

    public void removeMessages() {
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    public List<Camera.Area> getFocusAreas() {
        return mFocusArea;
    }

    public List<Camera.Area> getMeteringAreas() {
        return mMeteringArea;
    }

    private void autoFocus(int focusingState) {
        // Set first: the answer (onAutoFocus) may come on another thread before autoFocus() returns.
        mState = focusingState;
        updateFocusUI();
        // Stops a pending reset from cancelling the focus that is starting.
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
        mListener.autoFocus();
    }

    private void cancelAutoFocus() {
        // The areas are cleared before setFocusParameters, so the listener applies the emptied
        // areas before the focus is cancelled.
        mFocusArea = null;
        mMeteringArea = null;
        mListener.setFocusParameters();
        mListener.cancelAutoFocus();
        mState = STATE_IDLE;
        clearUi();
        mHandler.removeMessages(RESET_TOUCH_FOCUS);
    }

    private boolean capture() {
        // The state goes back to IDLE only if the listener started the capture.
        if (mListener.capture()) {
            mState = STATE_IDLE;
            mHandler.removeMessages(RESET_TOUCH_FOCUS);
            return true;
        }
        return false;
    }

    /** Focus area: an eighth of the preview's short side around the tap; metering area 1.5 times that. */
    private boolean setAreas(int x, int y) {
        if (!isInitialized()) return false;
        // For a 1080x1920 preview, size is 135 and the metering square is 135*3/2 = 202.
        int size = Math.min(mPreviewRect.width(), mPreviewRect.height()) / 8;
        // A list is built only when the capability is supported; otherwise it stays null.
        if (mCapabilities.supportsFocusAreas()) {
            mFocusArea = new ArrayList<Camera.Area>();
            mFocusArea.add(new Camera.Area(tapArea(x, y, size), 1));
        }
        if (mCapabilities.supportsMeteringAreas()) {
            mMeteringArea = new ArrayList<Camera.Area>();
            mMeteringArea.add(new Camera.Area(tapArea(x, y, size * 3 / 2), 1));
        }
        // Returns true whenever the preview is initialized.
        if (mUI != null) mUI.setFocusPosition(x, y);
        return true;
    }

    private Rect tapArea(int x, int y, int size) {
        // Keeps the square inside the preview. With a tap at (10,10), size 135 and a preview of
        // 0..1080, left is clamp(-57, 0, 945) = 0.
        int left = clamp(x - size / 2, mPreviewRect.left, mPreviewRect.right - size);
        int top = clamp(y - size / 2, mPreviewRect.top, mPreviewRect.bottom - size);
        RectF rectF = new RectF(left, top, left + size, top + size);
        // mapRect gives the bounding box in driver space. Rotation can flip the order of the
        // edges, so the box is rounded and each side is clamped to -1000..1000.
        mMatrix.mapRect(rectF);
        return new Rect(clamp(Math.round(rectF.left), -1000, 1000), clamp(Math.round(rectF.top), -1000, 1000),
                clamp(Math.round(rectF.right), -1000, 1000), clamp(Math.round(rectF.bottom), -1000, 1000));
    }
}
