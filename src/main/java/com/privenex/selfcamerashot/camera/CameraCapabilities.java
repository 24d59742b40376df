/*
 * Describes one camera's abilities as plain data: sizes, image formats, feature flags, the flash,
 * focus, scene and white-balance modes it offers, and its exposure-compensation range. The getters
 * copy the size lists but return the sets themselves. Each supports method is a set lookup, so a
 * camera whose subclass never added a mode reports it unsupported. UNSET in each enum carries -1,
 * apart from every real mode's positive code.
 */
package com.privenex.selfcamerashot.camera;

import com.privenex.selfcamerashot.utils.Size;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What one camera supports. Each camera stack fills the protected fields in a subclass. The mode
 * enums are stored in the settings as their int getValue() and read back with parse(), which answers
 * null for an unknown value.
 */
public class CameraCapabilities {
    public static String TAG = CameraCapabilities.class.getSimpleName();

    public enum Feature {
        ZOOM, AUTO_EXPOSURE_LOCK, AUTO_WHITE_BALANCE_LOCK, FOCUS_AREA, METERING_AREA, VIDEO_STABILIZATION
    }

    public enum FlashMode {
        /**
         * Stored codes depend on these numbers, not on declaration order: reordering constants is
         * harmless, but renumbering one makes parse return null for values saved before.
         */
        UNSET(-1), AUTO(1), OFF(2), ON(3), TORCH(4), RED_EYE(5);

        private final int mValue;
        FlashMode(int value) { mValue = value; }
        public int getValue() { return mValue; }
        /**
         * A linear scan over values(); for example, parse(3) gives ON, and parse(0) gives null
         * because no constant has 0.
         */
        public static FlashMode parse(int value) {
            for (FlashMode m : values()) if (m.mValue == value) return m;
            return null;
        }
    }

    public enum FocusMode {
        /**
         * EXTENDED_DOF, FIXED and INFINITY are the modes, besides UNSET, for which
         * CamUtil.needAutoFocusCall answers false.
         */
        UNSET(-1), AUTO(1), CONTINUOUS_PICTURE(2), CONTINUOUS_VIDEO(3), EXTENDED_DOF(4), FIXED(5),
        INFINITY(6), MACRO(7);

        private final int mValue;
        FocusMode(int value) { mValue = value; }
        public int getValue() { return mValue; }
        public static FocusMode parse(int value) {
            for (FocusMode m : values()) if (m.mValue == value) return m;
            return null;
        }
    }

    public enum SceneMode {
        UNSET(-1), AUTO(1), ACTION(2), BARCODE(3), BEACH(4), CANDLELIGHT(5), FIREWORKS(6), HDR(7),
        LANDSCAPE(8), NIGHT(9), NIGHT_PORTRAIT(10), PARTY(11), PORTRAIT(12), SNOW(13), SPORTS(14),
        STEADYPHOTO(15), SUNSET(16), THEATRE(17);

        private final int mValue;
        SceneMode(int value) { mValue = value; }
        public int getValue() { return mValue; }
        public static SceneMode parse(int value) {
            for (SceneMode m : values()) if (m.mValue == value) return m;
            return null;
        }
    }

    public enum WhiteBalance {
        UNSET(-1), AUTO(1), CLOUDY_DAYLIGHT(2), DAYLIGHT(3), FLUORESCENT(4), INCANDESCENT(5), SHADE(6),
        TWILIGHT(7), WARM_FLUORESCENT(8);

        private final int mValue;
        WhiteBalance(int value) { mValue = value; }
        public int getValue() { return mValue; }
        public static WhiteBalance parse(int value) {
            for (WhiteBalance m : values()) if (m.mValue == value) return m;
            return null;
        }
    }

    /**
     * Set once by the constructor; no setter exists.
     */
    protected String mCameraId;
    protected boolean mFacingFront;
    /** Clockwise angle the sensor image must turn to be upright on the device's natural orientation. */
    protected int mSensorOrientation;

    protected List<Size> mPhotoSizes = new ArrayList<Size>();
    protected List<Size> mPreviewSizes = new ArrayList<Size>();
    protected List<Size> mVideoSizes = new ArrayList<Size>();
    /**
     * LinkedHashSet keeps the order in which the subclass added the formats, so iteration follows
     * it.
     */
    protected Set<Integer> mPhotoFormats = new LinkedHashSet<Integer>();
    protected Set<Integer> mPreviewFormats = new LinkedHashSet<Integer>();

    /**
     * EnumSet iterates in enum declaration order, whatever order modes were added in.
     */
    protected Set<Feature> mFeatures = EnumSet.noneOf(Feature.class);
    protected Set<FlashMode> mFlashModes = EnumSet.noneOf(FlashMode.class);
    protected Set<FocusMode> mFocusModes = EnumSet.noneOf(FocusMode.class);
    protected Set<SceneMode> mSceneModes = EnumSet.noneOf(SceneMode.class);
    protected Set<WhiteBalance> mWhiteBalances = EnumSet.noneOf(WhiteBalance.class);

    /** Exposure compensation index range; the index times the step gives EV. */
    protected int mMinExposureCompensation;
    protected int mMaxExposureCompensation;
    protected float mExposureCompensationStep;

    public CameraCapabilities(String cameraId) {
        mCameraId = cameraId;
    }

    public String getCameraId() { return mCameraId; }
    public boolean isFacingFront() { return mFacingFront; }
    public int getSensorOrientation() { return mSensorOrientation; }

    /**
     * A new list on each call, so callers such as CamUtil.getDefaultPreviewSize can filter or sort
     * it without changing what is stored.
     */
    public List<Size> getSupportedPhotoSizes() { return new ArrayList<Size>(mPhotoSizes); }
    public List<Size> getSupportedPreviewSizes() { return new ArrayList<Size>(mPreviewSizes); }
    public List<Size> getSupportedVideoSizes() { return new ArrayList<Size>(mVideoSizes); }
    /**
     * Unlike the size lists, the sets are returned themselves, not copied.
     */
    public Set<Integer> getSupportedPhotoFormats() { return mPhotoFormats; }
    public Set<Integer> getSupportedPreviewFormats() { return mPreviewFormats; }
    public Set<FlashMode> getSupportedFlashModes() { return mFlashModes; }
    public Set<FocusMode> getSupportedFocusModes() { return mFocusModes; }
    public Set<WhiteBalance> getSupportedWhiteBalance() { return mWhiteBalances; }

    public int getMinExposureCompensation() { return mMinExposureCompensation; }
    public int getMaxExposureCompensation() { return mMaxExposureCompensation; }
    public float getExposureCompensationStep() { return mExposureCompensationStep; }

    public boolean supports(Feature feature) { return mFeatures.contains(feature); }
    /**
     * A null mode answers false, so the result of a failed parse() can be passed straight in.
     */
    public boolean supports(FlashMode mode) { return mode != null && mFlashModes.contains(mode); }
    public boolean supports(FocusMode mode) { return mode != null && mFocusModes.contains(mode); }
    public boolean supports(SceneMode mode) { return mode != null && mSceneModes.contains(mode); }
    public boolean supports(WhiteBalance wb) { return wb != null && mWhiteBalances.contains(wb); }

    public boolean supportsZoom() { return supports(Feature.ZOOM); }
    public boolean supportsFocusAreas() { return supports(Feature.FOCUS_AREA); }
    public boolean supportsMeteringAreas() { return supports(Feature.METERING_AREA); }
    /** A flash that does more than stay off. */
    public boolean supportsFlash() {
        // Any mode other than OFF counts: {OFF} gives false, {OFF, TORCH} gives true, and an empty
        // set gives false.
        for (FlashMode m : mFlashModes) if (m != FlashMode.OFF) return true;
        return false;
    }
    /** A focus mode other than a fixed one. */
    public boolean supportsFocus() {
        // Only FIXED and INFINITY are skipped, so EXTENDED_DOF or AUTO alone gives true; an empty
        // set gives false.
        for (FocusMode m : mFocusModes) if (m != FocusMode.FIXED && m != FocusMode.INFINITY) return true;
        return false;
    }
    public boolean supportsExposureCompensation() {
        // Any non-zero bound counts. For example, -2..2 and 0..3 give true; only 0..0 gives false.
        return mMinExposureCompensation != 0 || mMaxExposureCompensation != 0;
    }
}
