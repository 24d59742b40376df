package com.privenex.selfcamerashot.camera;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.util.DisplayMetrics;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera helpers shared by both camera stacks: ids, orientations and default sizes.
 */
public class CamUtil {
    public static String TAG = CamUtil.class.getSimpleName();

    /** Largest aspect-ratio difference still taken as the same ratio. */
    private static final double RATIO_TOLERANCE = 0.05;

    public static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size a, Size b) {
            return Long.signum((long) a.width() * a.height() - (long) b.width() * b.height());
        }
    }

    /** Largest area first. */
    public static class SizeDescComparator implements Comparator<Size> {
        @Override
        public int compare(Size a, Size b) {
            return new CompareSizesByArea().compare(b, a);
        }
    }

    /** The ids of the device's cameras, as the camera service lists them. */
    public static List<String> getCameraList() {
        try {
            CameraManager manager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
            return Arrays.asList(manager.getCameraIdList());
        } catch (Exception e) {
            LogHelper.logx(e);
            return new ArrayList<String>();
        }
    }

    /** The display's rotation from its natural orientation, in degrees. */
    public static int getDisplayRotation() {
        return DisplayHelper.getRelativeScreenOrientationAngle(App.getContext());
    }

    /** Clockwise rotation that shows the preview upright on the display (front previews are mirrored). */
    public static int getPreviewOrientation(CameraCapabilities caps) {
        int display = getDisplayRotation();
        int sensor = caps.getSensorOrientation();
        if (caps.isFacingFront()) {
            return (360 - (sensor + display) % 360) % 360;
        }
        return (sensor - display + 360) % 360;
    }

    /** Rotation to give a picture taken with the device turned by deviceOrientation degrees (-1: unknown). */
    public static int getJpegOrientation(CameraCapabilities caps, int deviceOrientation) {
        if (deviceOrientation < 0) deviceOrientation = 0;
        int sensor = caps.getSensorOrientation();
        if (caps.isFacingFront()) {
            return (sensor - deviceOrientation + 360) % 360;
        }
        return (sensor + deviceOrientation) % 360;
    }

    /** True when camera sizes (sensor axes) are turned a quarter against the display. */
    public static boolean needSwapDimensions(CameraCapabilities caps) {
        return getPreviewOrientation(caps) % 180 != 0;
    }

    /** Modes whose focus is locked by an autoFocus call before a capture: all but unset, fixed, infinity and EDOF. */
    public static boolean needAutoFocusCall(CameraCapabilities.FocusMode mode) {
        return mode != null && mode != CameraCapabilities.FocusMode.UNSET
                && mode != CameraCapabilities.FocusMode.FIXED
                && mode != CameraCapabilities.FocusMode.INFINITY
                && mode != CameraCapabilities.FocusMode.EXTENDED_DOF;
    }

    public static void setGpsParameters(CameraSettings settings, Location location) {
        settings.setLocation(location);
    }

    /** The largest photo size. */
    public static Size getDefaultPictureSize(CameraCapabilities caps) {
        List<Size> sizes = caps.getSupportedPhotoSizes();
        return sizes.isEmpty() ? null : Collections.max(sizes, new CompareSizesByArea());
    }

    public static Size getDefaultPreviewSize(CameraCapabilities caps, Size viewSize) {
        return getDefaultPreviewSize(caps, viewSize, null);
    }

    /**
     * The preview size with the default picture's aspect ratio (any ratio when none has it) whose
     * short side is nearest the view's short side (the display's before layout). Sizes larger than
     * maxSize, when given, are left out.
     */
    public static Size getDefaultPreviewSize(CameraCapabilities caps, Size viewSize, Size maxSize) {
        List<Size> sizes = new ArrayList<Size>();
        for (Size s : caps.getSupportedPreviewSizes()) {
            if (maxSize == null || (s.width() <= maxSize.width() && s.height() <= maxSize.height())) {
                sizes.add(s);
            }
        }
        if (sizes.isEmpty()) return null;

        int target = Math.min(viewSize.width(), viewSize.height());
        if (target <= 0) {
            DisplayMetrics dm = App.getContext().getResources().getDisplayMetrics();
            target = Math.min(dm.widthPixels, dm.heightPixels);
        }
        Size picture = getDefaultPictureSize(caps);
        Size best = null;
        if (picture != null) {
            best = nearest(sizes, target, ratio(picture));
        }
        return best != null ? best : nearest(sizes, target, -1);
    }

    /** Long side over short side. */
    private static double ratio(Size s) {
        return (double) Math.max(s.width(), s.height()) / Math.min(s.width(), s.height());
    }

    private static Size nearest(List<Size> sizes, int shortSide, double ratio) {
        Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Size s : sizes) {
            if (ratio > 0 && Math.abs(ratio(s) - ratio) > RATIO_TOLERANCE) continue;
            int diff = Math.abs(Math.min(s.width(), s.height()) - shortSide);
            if (diff < bestDiff) {
                best = s;
                bestDiff = diff;
            }
        }
        return best;
    }
}
