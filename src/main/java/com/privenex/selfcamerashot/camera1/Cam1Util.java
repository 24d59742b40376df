/*
 * Translates between the app's camera model and Camera.Parameters. Capabilities reads a camera's
 * info and parameters into sets of sizes, formats, modes and features, and it matches each enum
 * constant against the camera's parameter strings through toParam. applySettingsToParameters goes
 * the other way: it writes a CameraSettings into a Parameters object and uses the same
 * capabilities to skip unsupported modes and formats. The caller gets the parameters from the
 * camera, passes them in, and sets them back.
 */
package com.privenex.selfcamerashot.camera1;

import android.hardware.Camera;
import android.location.Location;

import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.utils.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Between the camera model and android.hardware.Camera.Parameters.
 */
public class Cam1Util {
    public static String TAG = Cam1Util.class.getSimpleName();

    /** Capabilities read from the camera's info and parameters. */
    static class Capabilities extends CameraCapabilities {
        Capabilities(String camId, Camera.CameraInfo info, Camera.Parameters p) {
            super(camId);
            mFacingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mSensorOrientation = info.orientation;
            mPhotoSizes = toSizes(p.getSupportedPictureSizes());
            mPreviewSizes = toSizes(p.getSupportedPreviewSizes());
            // No own video sizes means video uses the preview sizes.
            mVideoSizes = p.getSupportedVideoSizes() == null ? new ArrayList<Size>(mPreviewSizes)
                    : toSizes(p.getSupportedVideoSizes());
            if (p.getSupportedPictureFormats() != null) mPhotoFormats.addAll(p.getSupportedPictureFormats());
            if (p.getSupportedPreviewFormats() != null) mPreviewFormats.addAll(p.getSupportedPreviewFormats());
            // Every constant of the enum is tried. A mode joins the set only when its toParam
            // string is in the camera's list, so a null list gives an empty set.
            addModes(mFlashModes, CameraCapabilities.FlashMode.values(), p.getSupportedFlashModes());
            addModes(mFocusModes, CameraCapabilities.FocusMode.values(), p.getSupportedFocusModes());
            addModes(mSceneModes, CameraCapabilities.SceneMode.values(), p.getSupportedSceneModes());
            addModes(mWhiteBalances, CameraCapabilities.WhiteBalance.values(), p.getSupportedWhiteBalance());
            // Each feature flag comes from its own Parameters query; a count of 0 focus or
            // metering areas leaves that feature out.
            if (p.isZoomSupported()) mFeatures.add(Feature.ZOOM);
            if (p.isAutoExposureLockSupported()) mFeatures.add(Feature.AUTO_EXPOSURE_LOCK);
            if (p.isAutoWhiteBalanceLockSupported()) mFeatures.add(Feature.AUTO_WHITE_BALANCE_LOCK);
            if (p.getMaxNumFocusAreas() > 0) mFeatures.add(Feature.FOCUS_AREA);
            if (p.getMaxNumMeteringAreas() > 0) mFeatures.add(Feature.METERING_AREA);
            if (p.isVideoStabilizationSupported()) mFeatures.add(Feature.VIDEO_STABILIZATION);
            // The exposure range and step are copied as the camera reports them, without any
            // check.
            mMinExposureCompensation = p.getMinExposureCompensation();
            mMaxExposureCompensation = p.getMaxExposureCompensation();
            mExposureCompensationStep = p.getExposureCompensationStep();
        }
    }

    /** The Camera.Parameters value of a mode: its name in lower case with dashes ("red-eye"). */
    static String toParam(Enum<?> mode) {
        // EXTENDED_DOF is mapped to FOCUS_MODE_EDOF directly rather than by the naming rule. For
        // other modes, CONTINUOUS_PICTURE becomes "continuous-picture", and Locale.US keeps the
        // lower-casing the same on every device locale.
        if (mode == CameraCapabilities.FocusMode.EXTENDED_DOF) return Camera.Parameters.FOCUS_MODE_EDOF;
        return mode.name().toLowerCase(Locale.US).replace('_', '-');
    }

    private static <E extends Enum<E>> void addModes(Set<E> modes, E[] all, List<String> values) {
        if (values == null) return;
        for (E mode : all) {
            // A list that also holds strings with no enum constant adds nothing for them; the set
            // also ignores duplicates.
            if (values.contains(toParam(mode))) modes.add(mode);
        }
    }

    private static List<Size> toSizes(List<Camera.Size> sizes) {
        List<Size> result = new ArrayList<Size>();
        // A null list becomes an empty list, so the capability size lists are never null.
        if (sizes != null) {
            for (Camera.Size s : sizes) result.add(new Size(s.width, s.height));
        }
        return result;
    }

    /** Index of the zoom ratio (percent list) nearest to ratio. */
    private static int zoomIndex(List<Integer> ratios, float ratio) {
        int best = 0;
        for (int i = 0; i < ratios.size(); i++) {
            if (Math.abs(ratios.get(i) - ratio * 100) < Math.abs(ratios.get(best) - ratio * 100)) best = i;
        }
        return best;
    }

    /**
     * Writes the settings into params; modes the camera does not support and unset sizes are left
     * as they are. Focus and metering areas are applied separately (applyFocusSettings).
     */
    public static void applySettingsToParameters(Camera1Wrapper camera, CameraCapabilities caps,
                                                 CameraSettings settings, Camera.Parameters params) {
        Size preview = settings.getCurrentPreviewSize();
        // A null size or a width of 0 counts as unset and keeps the size already in params.
        if (preview != null && preview.width() > 0) params.setPreviewSize(preview.width(), preview.height());
        Size photo = settings.getCurrentPhotoSize();
        if (photo != null && photo.width() > 0) params.setPictureSize(photo.width(), photo.height());
        // A format the capabilities don't list keeps the one already in params.
        if (caps.getSupportedPreviewFormats().contains(settings.getPreviewFormat())) {
            params.setPreviewFormat(settings.getPreviewFormat());
        }
        if (caps.getSupportedPhotoFormats().contains(settings.getPhotoFormat())) {
            params.setPictureFormat(settings.getPhotoFormat());
        }
        // JPEG quality, rotation and the recording hint are written every time, with no capability
        // check.
        params.setJpegQuality(settings.getPhotoJpegCompressionQuality());
        params.setRotation(settings.getJpegRotation());
        params.setRecordingHint(settings.isRecordingHintEnabled());
        if (caps.supports(CameraCapabilities.Feature.VIDEO_STABILIZATION)) {
            params.setVideoStabilization(settings.isVideoStabilizationEnabled());
        }
        if (caps.supports(settings.getCurrentFlashMode())) params.setFlashMode(toParam(settings.getCurrentFlashMode()));
        if (caps.supports(settings.getCurrentFocusMode())) params.setFocusMode(toParam(settings.getCurrentFocusMode()));
        if (caps.supports(settings.getCurrentSceneMode())) params.setSceneMode(toParam(settings.getCurrentSceneMode()));
        if (caps.supports(settings.getWhiteBalance())) params.setWhiteBalance(toParam(settings.getWhiteBalance()));
        if (caps.supportsExposureCompensation()) {
            // The index is passed as it is, and the camera checks it against its own range.
            params.setExposureCompensation(settings.getExposureCompensationIndex());
        }
        if (caps.supportsZoom()) {
            // The zoom index comes from the ratios of these same params, so it always falls within
            // their list.
            params.setZoom(zoomIndex(params.getZoomRatios(), settings.getZoomRatio()));
        }
        Location loc = settings.getLocation();
        if (loc != null) {
            params.setGpsLatitude(loc.getLatitude());
            params.setGpsLongitude(loc.getLongitude());
            params.setGpsAltitude(loc.getAltitude());
            // Location time is in milliseconds and the GPS timestamp is in seconds. Integer
            // division truncates, so 1999 ms becomes 1 s.
            params.setGpsTimestamp(loc.getTime() / 1000);
            params.setGpsProcessingMethod(loc.getProvider());
        } else {
            // Without a location, GPS data left in params from an earlier apply is removed, so
            // photos carry no old position.
            params.removeGpsData();
        }
    }
}
