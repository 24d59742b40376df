/*
 * Turns the settings kept by the CameraSettings base into camera2 capture request keys for one
 * device. The inner RequestSettings reads the outer object's fields each time apply runs, so a
 * builder from createRequestBuilder carries the values current at that moment, and later changes
 * reach the camera only through a new builder. Zoom becomes a sensor crop region built from the
 * device characteristics, and focus and metering areas are mapped inside that crop, so neither is
 * set when no crop can be computed.
 */
package com.privenex.selfcamerashot.camera2;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.Surface;

import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;

import java.util.List;

import static android.hardware.camera2.CameraMetadata.*;

/**
 * Camera settings of one camera2 device; getRequestSettings() writes them into capture requests.
 */
@TargetApi(21)
public class Camera2Settings extends CameraSettings {
    public static String TAG = Camera2Settings.class.getSimpleName();

    protected CameraCharacteristics mCharacteristics;
    /**
     * One instance per settings object; as an inner class it reads this object's fields on every
     * apply call.
     */
    protected RequestSettings mRequestSettings = new RequestSettings();

    public Camera2Settings(CameraCharacteristics characteristics) {
        mCharacteristics = characteristics;
    }

    public RequestSettings getRequestSettings() {
        return mRequestSettings;
    }

    /** Turns the settings into capture request values. */
    public class RequestSettings {

        /** A request of the given template that targets surface and carries the settings. */
        public CaptureRequest.Builder createRequestBuilder(CameraDevice device, int template, Surface surface)
                throws CameraAccessException {
            CaptureRequest.Builder builder = device.createCaptureRequest(template);
            builder.addTarget(surface);
            apply(builder);
            return builder;
        }

        /**
         * Keys are set in sequence and a later set of the same key wins, so CONTROL_MODE starts as
         * auto and is replaced only when a scene mode applies.
         */
        protected void apply(CaptureRequest.Builder builder) {
            builder.set(CaptureRequest.CONTROL_MODE, CONTROL_MODE_AUTO);
            int i = Cam2Util.indexOf(Cam2Util.SCENE_MODES, mSceneMode);
            // Any index below 1, including the first table entry, leaves CONTROL_MODE_AUTO and
            // sets no scene mode key.
            if (i > 0) {
                builder.set(CaptureRequest.CONTROL_MODE, CONTROL_MODE_USE_SCENE_MODE);
                builder.set(CaptureRequest.CONTROL_SCENE_MODE, Cam2Util.CAM2_SCENE_MODES[i]);
            }
            i = Cam2Util.indexOf(Cam2Util.FOCUS_MODES, mFocusMode);
            if (i >= 0) {
                // FOCUS_MODES and AF_MODES are read at the same index, so their entries must stay
                // in matching order.
                builder.set(CaptureRequest.CONTROL_AF_MODE, Cam2Util.AF_MODES[i]);
            } else if (mFocusMode == CameraCapabilities.FocusMode.INFINITY) {
                // INFINITY has no AF mode of its own: AF is turned off and a focus distance of 0,
                // which camera2 treats as infinity, is set directly.
                builder.set(CaptureRequest.CONTROL_AF_MODE, CONTROL_AF_MODE_OFF);
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
            }
            // The flash fires through the AE mode; OFF and TORCH keep AE on and set the flash itself.
            i = Cam2Util.indexOf(Cam2Util.FLASH_MODES, mFlashMode);
            // Flash modes missing from FLASH_MODES still get plain AE on instead of keeping the
            // template's AE mode.
            builder.set(CaptureRequest.CONTROL_AE_MODE, i >= 0 ? Cam2Util.AE_FLASH_MODES[i] : CONTROL_AE_MODE_ON);
            if (mFlashMode == CameraCapabilities.FlashMode.OFF) {
                builder.set(CaptureRequest.FLASH_MODE, FLASH_MODE_OFF);
            } else if (mFlashMode == CameraCapabilities.FlashMode.TORCH) {
                builder.set(CaptureRequest.FLASH_MODE, FLASH_MODE_TORCH);
            }
            i = Cam2Util.indexOf(Cam2Util.WHITE_BALANCES, mWhiteBalance);
            if (i >= 0) {
                builder.set(CaptureRequest.CONTROL_AWB_MODE, Cam2Util.AWB_MODES[i]);
            }
            // The index is passed as is, so it must lie within the device's compensation range,
            // counted in the device's own steps.
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mExposureCompensationIndex);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, mAutoExposureLock);
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, mAutoWhiteBalanceLock);
            // When stabilization is off the key is not set and the template's default stays.
            if (mVideoStabilization) {
                builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CONTROL_VIDEO_STABILIZATION_MODE_ON);
            }

            // Null only when the device reports no active array: then there is no zoom and no AF
            // or AE regions, since regions are placed inside the crop.
            Rect crop = getCropRegion();
            if (crop != null) {
                builder.set(CaptureRequest.SCALER_CROP_REGION, crop);
                if (!mFocusAreas.isEmpty()) {
                    builder.set(CaptureRequest.CONTROL_AF_REGIONS, toRegions(mFocusAreas, crop));
                }
                if (!mMeteringAreas.isEmpty()) {
                    builder.set(CaptureRequest.CONTROL_AE_REGIONS, toRegions(mMeteringAreas, crop));
                }
            }

            // JPEG_QUALITY is a byte key; quality values up to 100 survive the cast unchanged.
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) mJpegQuality);
            if (mLocation != null) {
                builder.set(CaptureRequest.JPEG_GPS_LOCATION, mLocation);
            }
        }
    }

    /**
     * The centred part of the active sensor array the zoom ratio shows, the ratio clamped to
     * 1..max digital zoom: a 4000x3000 array at 2.0 gives (1000, 750, 3000, 2250).
     */
    protected Rect getCropRegion() {
        Rect active = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active == null) return null;
        Float max = mCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A missing maximum is treated as 1, so zoom is off; ratios under 1 rise to 1. With a
        // maximum of 4 and a ratio of 5, the ratio becomes 4.
        float ratio = Math.max(1f, Math.min(max == null ? 1f : max, mZoomRatio));
        int w = Math.round(active.width() / ratio);
        int h = Math.round(active.height() / ratio);
        // Coordinates are relative to the active array, and centring halves the leftover width and
        // height.
        int left = (active.width() - w) / 2;
        int top = (active.height() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /** Driver-space (-1000..1000) areas mapped onto the crop region in sensor pixels. */
    protected MeteringRectangle[] toRegions(List<Camera.Area> areas, Rect crop) {
        MeteringRectangle[] regions = new MeteringRectangle[areas.size()];
        for (int i = 0; i < regions.length; i++) {
            Rect r = areas.get(i).rect;
            // Each edge moves from -1000..1000 to 0..2000 and is scaled to the crop, multiplying
            // before dividing to keep precision; with crop (1000, 750, 3000, 2250) an area left of
            // 0 gives 1000 + 1000 * 2000 / 2000 = 2000, the crop's centre.
            regions[i] = new MeteringRectangle(new Rect(
                    crop.left + (r.left + 1000) * crop.width() / 2000,
                    crop.top + (r.top + 1000) * crop.height() / 2000,
                    crop.left + (r.right + 1000) * crop.width() / 2000,
                    crop.top + (r.bottom + 1000) * crop.height() / 2000), areas.get(i).weight);
        }
        return regions;
    }
}
