/*
 * Camera2 helpers shared by the controller. The paired arrays map app modes to camera2 constants
 * by position: Capabilities walks an int array, checks each value against the camera's list and
 * adds the app mode at the same index, so any addition or reordering must keep both arrays in
 * step. getCamInfo looks up characteristics through the app context. readImageBuffer and
 * consumeLatestImage handle ImageReader images, and applyQualityPresets asks for high-quality
 * processing where the camera lists it.
 */
package com.privenex.selfcamerashot.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.camera.CameraCapabilities.FlashMode;
import com.privenex.selfcamerashot.camera.CameraCapabilities.FocusMode;
import com.privenex.selfcamerashot.camera.CameraCapabilities.SceneMode;
import com.privenex.selfcamerashot.camera.CameraCapabilities.WhiteBalance;
import com.privenex.taflib.helpers.LogHelper;

import java.nio.ByteBuffer;

import static android.hardware.camera2.CameraMetadata.*;

/**
 * Camera2 helpers: characteristics, image buffers, quality presets and the mode tables between the
 * app's modes and camera2's values (same index in both arrays).
 */
@TargetApi(21)
public class Cam2Util {
    public static String TAG = Cam2Util.class.getSimpleName();

    /**
     * FIXED pairs with AF_MODE_OFF, so a camera that lists AF off is reported as having fixed
     * focus.
     */
    static final FocusMode[] FOCUS_MODES = {FocusMode.AUTO, FocusMode.CONTINUOUS_PICTURE,
            FocusMode.CONTINUOUS_VIDEO, FocusMode.EXTENDED_DOF, FocusMode.MACRO, FocusMode.FIXED};
    static final int[] AF_MODES = {CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            CONTROL_AF_MODE_CONTINUOUS_VIDEO, CONTROL_AF_MODE_EDOF, CONTROL_AF_MODE_MACRO, CONTROL_AF_MODE_OFF};

    /**
     * Same positions as AWB_MODES; for example, SHADE at index 5 pairs with
     * CONTROL_AWB_MODE_SHADE.
     */
    static final WhiteBalance[] WHITE_BALANCES = {WhiteBalance.AUTO, WhiteBalance.CLOUDY_DAYLIGHT,
            WhiteBalance.DAYLIGHT, WhiteBalance.FLUORESCENT, WhiteBalance.INCANDESCENT, WhiteBalance.SHADE,
            WhiteBalance.TWILIGHT, WhiteBalance.WARM_FLUORESCENT};
    static final int[] AWB_MODES = {CONTROL_AWB_MODE_AUTO, CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
            CONTROL_AWB_MODE_DAYLIGHT, CONTROL_AWB_MODE_FLUORESCENT, CONTROL_AWB_MODE_INCANDESCENT,
            CONTROL_AWB_MODE_SHADE, CONTROL_AWB_MODE_TWILIGHT, CONTROL_AWB_MODE_WARM_FLUORESCENT};

    /**
     * Index 0 pairs AUTO with SCENE_MODE_DISABLED; Capabilities adds index 0 unconditionally, so
     * AUTO is always offered.
     */
    static final SceneMode[] SCENE_MODES = {SceneMode.AUTO, SceneMode.ACTION, SceneMode.BARCODE,
            SceneMode.BEACH, SceneMode.CANDLELIGHT, SceneMode.FIREWORKS, SceneMode.HDR, SceneMode.LANDSCAPE,
            SceneMode.NIGHT, SceneMode.NIGHT_PORTRAIT, SceneMode.PARTY, SceneMode.PORTRAIT, SceneMode.SNOW,
            SceneMode.SPORTS, SceneMode.STEADYPHOTO, SceneMode.SUNSET, SceneMode.THEATRE};
    static final int[] CAM2_SCENE_MODES = {CONTROL_SCENE_MODE_DISABLED, CONTROL_SCENE_MODE_ACTION,
            CONTROL_SCENE_MODE_BARCODE, CONTROL_SCENE_MODE_BEACH, CONTROL_SCENE_MODE_CANDLELIGHT,
            CONTROL_SCENE_MODE_FIREWORKS, CONTROL_SCENE_MODE_HDR, CONTROL_SCENE_MODE_LANDSCAPE,
            CONTROL_SCENE_MODE_NIGHT, CONTROL_SCENE_MODE_NIGHT_PORTRAIT, CONTROL_SCENE_MODE_PARTY,
            CONTROL_SCENE_MODE_PORTRAIT, CONTROL_SCENE_MODE_SNOW, CONTROL_SCENE_MODE_SPORTS,
            CONTROL_SCENE_MODE_STEADYPHOTO, CONTROL_SCENE_MODE_SUNSET, CONTROL_SCENE_MODE_THEATRE};

    /** Flash modes and the AE modes that fire them; OFF and TORCH use AE_MODE_ON with FLASH_MODE. */
    static final FlashMode[] FLASH_MODES = {FlashMode.AUTO, FlashMode.ON, FlashMode.RED_EYE};
    /**
     * Same order as FLASH_MODES: AUTO with ON_AUTO_FLASH, ON with ON_ALWAYS_FLASH, and RED_EYE
     * with ON_AUTO_FLASH_REDEYE.
     */
    static final int[] AE_FLASH_MODES = {CONTROL_AE_MODE_ON_AUTO_FLASH, CONTROL_AE_MODE_ON_ALWAYS_FLASH,
            CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE};

    /** Position of mode in modes, -1 when absent. */
    static int indexOf(Object[] modes, Object mode) {
        for (int i = 0; i < modes.length; i++) if (modes[i] == mode) return i;
        return -1;
    }

    /**
     * A null array, such as a characteristic the camera doesn't report, counts as not containing
     * the value.
     */
    static boolean contains(int[] values, int value) {
        if (values != null) for (int v : values) if (v == value) return true;
        return false;
    }

    /** The characteristics of a camera, null when the camera service can't give them. */
    public static CameraCharacteristics getCamInfo(String camId) {
        try {
            // Failures to look up the characteristics, such as an unknown id or a camera access
            // error, are logged and turned into null.
            CameraManager manager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
            return manager.getCameraCharacteristics(camId);
        } catch (Exception e) {
            LogHelper.logx(e);
            return null;
        }
    }

    /** Copies the bytes of the image's first plane, the whole stream of a JPEG image. */
    public static byte[] readImageBuffer(Image image) {
        // The copy starts at the buffer's current position and moves it to the end. The image must
        // still be open, and closing it is left to the caller.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    /** Takes the newest image out of the reader and drops it, so the reader's queue never fills. */
    public static void consumeLatestImage(ImageReader reader) {
        // acquireLatestImage discards older queued images too, and returns null when none are
        // waiting.
        Image image = reader.acquireLatestImage();
        if (image != null) {
            image.close();
        }
    }

    /** Asks for high-quality noise reduction, edges and aberration correction where the camera has them. */
    public static void applyQualityPresets(String camId, CaptureRequest.Builder builder) {
        CameraCharacteristics info = getCamInfo(camId);
        // Without characteristics, nothing is set and the builder keeps its template values.
        if (info == null) return;
        if (contains(info.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES),
                NOISE_REDUCTION_MODE_HIGH_QUALITY)) {
            builder.set(CaptureRequest.NOISE_REDUCTION_MODE, NOISE_REDUCTION_MODE_HIGH_QUALITY);
        }
        if (contains(info.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES), EDGE_MODE_HIGH_QUALITY)) {
            builder.set(CaptureRequest.EDGE_MODE, EDGE_MODE_HIGH_QUALITY);
        }
        if (contains(info.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES),
                COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY)) {
            builder.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
        }
    }
}
