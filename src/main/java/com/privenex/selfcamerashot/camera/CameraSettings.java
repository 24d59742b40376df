/*
 * Holds what a module wants on the camera as mutable fields with defaults: 0 x 0 sizes, NV21
 * preview, JPEG photos at quality 100, shutter sound on, zoom 1 and every mode UNSET.
 * BaseCameraController answers the preview, picture and record requests with whatever
 * getSettings() returns. Setters store their argument without checking it against
 * CameraCapabilities. The exceptions are exposure compensation, which is clamped to the range
 * passed in, and null area lists, which become empty ones.
 */
package com.privenex.selfcamerashot.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.Location;

import com.privenex.selfcamerashot.utils.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a module wants on the camera; each camera stack applies them to its device.
 */
public class CameraSettings {
    public static String TAG = CameraSettings.class.getSimpleName();

    /**
     * Sizes start at 0 x 0, not null, so a read before any set still gets a Size.
     */
    protected Size mPreviewSize = new Size(0, 0);
    protected Size mPhotoSize = new Size(0, 0);
    protected Size mVideoSize = new Size(0, 0);
    /**
     * ImageFormat codes; a camera stack reads them through the getters.
     */
    protected int mPreviewFormat = ImageFormat.NV21;
    protected int mPhotoFormat = ImageFormat.JPEG;
    protected int mJpegQuality = 100;
    protected int mJpegRotation;
    protected boolean mEnablePreviewFrames;
    protected boolean mRecordingHint;
    protected boolean mVideoStabilization;
    protected boolean mShutterSound = true;
    protected int mExposureCompensationIndex;
    /**
     * 1 means no zoom.
     */
    protected float mZoomRatio = 1f;
    protected Location mLocation;

    /**
     * Modes start at UNSET, not null; the setters still accept null, for example from a parse()
     * that failed.
     */
    protected CameraCapabilities.FlashMode mFlashMode = CameraCapabilities.FlashMode.UNSET;
    protected CameraCapabilities.FocusMode mFocusMode = CameraCapabilities.FocusMode.UNSET;
    protected CameraCapabilities.SceneMode mSceneMode = CameraCapabilities.SceneMode.UNSET;
    protected CameraCapabilities.WhiteBalance mWhiteBalance = CameraCapabilities.WhiteBalance.UNSET;

    /**
     * Areas start as empty lists.
     */
    protected List<Camera.Area> mFocusAreas = new ArrayList<Camera.Area>();
    protected List<Camera.Area> mMeteringAreas = new ArrayList<Camera.Area>();
    protected boolean mAutoExposureLock;
    protected boolean mAutoWhiteBalanceLock;

    public Size getCurrentPreviewSize() { return mPreviewSize; }
    public void setPreviewSize(Size size) { mPreviewSize = size; }
    public Size getCurrentPhotoSize() { return mPhotoSize; }
    public void setPhotoSize(Size size) { mPhotoSize = size; }
    public void setVideoSize(Size size) { mVideoSize = size; }

    public int getPreviewFormat() { return mPreviewFormat; }
    public void setPreviewFormat(int format) { mPreviewFormat = format; }
    public int getPhotoFormat() { return mPhotoFormat; }
    public void setPhotoFormat(int format) { mPhotoFormat = format; }
    public int getPhotoJpegCompressionQuality() { return mJpegQuality; }
    public void setPhotoJpegCompressionQuality(int quality) { mJpegQuality = quality; }
    public int getJpegRotation() { return mJpegRotation; }
    public void setJpegRotation(int degrees) { mJpegRotation = degrees; }

    public boolean getEnablePreviewFrames() { return mEnablePreviewFrames; }
    public void setEnablePreviewFrames(boolean enable) { mEnablePreviewFrames = enable; }
    public boolean isRecordingHintEnabled() { return mRecordingHint; }
    public void setRecordingHintEnabled(boolean enable) { mRecordingHint = enable; }
    public boolean isVideoStabilizationEnabled() { return mVideoStabilization; }
    public void setVideoStabilization(boolean enable) { mVideoStabilization = enable; }
    public boolean getEnableShutterSound() { return mShutterSound; }
    public void enableShutterSound(boolean enable) { mShutterSound = enable; }

    /**
     * Stores the compensation as an index: factor is in EV, divided by the step and clamped to
     * [min, max]. For example 1.0 EV with a step of 1/3 gives index 3.
     */
    public void setExposureCompensationFactor(float factor, int min, int max, float step) {
        // A step of 0 gives index 0 rather than a division by zero. Math.round rounds halves up:
        // -0.75 EV with step 0.5 is -1.5, which gives -1.
        int index = step == 0 ? 0 : Math.round(factor / step);
        // Clamping after rounding: 2.5 EV with step 0.5 gives 5, which max 4 turns into 4. If min
        // exceeds max, min wins.
        mExposureCompensationIndex = Math.max(min, Math.min(max, index));
    }
    public int getExposureCompensationIndex() { return mExposureCompensationIndex; }

    public float getZoomRatio() { return mZoomRatio; }
    public void setZoomRatio(float ratio) { mZoomRatio = ratio; }
    /** Null means no GPS data in the pictures. */
    public Location getLocation() { return mLocation; }
    public void setLocation(Location location) { mLocation = location; }

    public CameraCapabilities.FlashMode getCurrentFlashMode() { return mFlashMode; }
    public void setFlashMode(CameraCapabilities.FlashMode mode) { mFlashMode = mode; }
    public CameraCapabilities.FocusMode getCurrentFocusMode() { return mFocusMode; }
    public void setFocusMode(CameraCapabilities.FocusMode mode) { mFocusMode = mode; }
    public CameraCapabilities.SceneMode getCurrentSceneMode() { return mSceneMode; }
    public void setSceneMode(CameraCapabilities.SceneMode mode) { mSceneMode = mode; }
    public CameraCapabilities.WhiteBalance getWhiteBalance() { return mWhiteBalance; }
    public void setWhiteBalance(CameraCapabilities.WhiteBalance wb) { mWhiteBalance = wb; }

    /** Areas in the driver's -1000..1000 space; null is kept as an empty list. */
    public List<Camera.Area> getFocusAreas() { return mFocusAreas; }
    public void setFocusAreas(List<Camera.Area> areas) {
        // A non-null list is stored itself, not copied, so later changes the caller makes to it
        // show here.
        mFocusAreas = areas == null ? new ArrayList<Camera.Area>() : areas;
    }
    public List<Camera.Area> getMeteringAreas() { return mMeteringAreas; }
    public void setMeteringAreas(List<Camera.Area> areas) {
        mMeteringAreas = areas == null ? new ArrayList<Camera.Area>() : areas;
    }
    /**
     * This class has no setters for the two locks; they stay false unless a subclass writes the
     * protected fields.
     */
    public boolean isAutoExposureLocked() { return mAutoExposureLock; }
    public boolean isAutoWhiteBalanceLocked() { return mAutoWhiteBalanceLock; }
}
