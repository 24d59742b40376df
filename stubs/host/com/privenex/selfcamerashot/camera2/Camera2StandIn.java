package com.privenex.selfcamerashot.camera2;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import static android.hardware.camera2.CameraCharacteristics.*;
import static android.hardware.camera2.CameraMetadata.*;

/**
 * DEVICE STAND-IN (test classpath only) for a camera2 device, filling what Robolectric's shadows leave
 * out: a still capture encodes the scene (setScene) as a JPEG of its ImageReader's size, with the
 * request's JPEG_ORIENTATION and JPEG_GPS_LOCATION in its EXIF, and reports the capture callbacks and
 * AF/AE states a device reports; a repeating request gives its YUV readers one frame of the scene per
 * call, and one more after each capture. ImageReaders take these frames in either graphics mode (the
 * device's buffers, in place of Robolectric's native ones). A TextureView gets its SurfaceTexture on the
 * first frame after it is laid out. On for every run through robolectric.properties.
 */
public class Camera2StandIn {
    private static volatile int[] sScene = {0xff808080};
    private static volatile int sSceneWidth = 1;
    private static final Map<ImageReader, byte[][]> sData = Collections.synchronizedMap(new WeakHashMap<ImageReader, byte[][]>());
    public static volatile CaptureRequest sLastRepeating;
    private static volatile Session sStreaming;
    /** The last request that took a JPEG. */
    public static volatile CaptureRequest sLastStill;

    /** The scene the camera sees: ARGB pixels, rows of the given width. */
    public static void setScene(int[] argb, int width) {
        sScene = argb;
        sSceneWidth = width;
    }

    /** The scene scaled to w x h. */
    public static Bitmap scene(int w, int h) {
        Bitmap scene = Bitmap.createBitmap(sScene, sSceneWidth, sScene.length / sSceneWidth, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(scene, w, h, false);
    }

    /** The next frame of the running preview, as a streaming device gives it. */
    public static void nextFrame() {
        if (sStreaming != null) sStreaming.next();
    }

    /** A back (autofocus, flash) or front (fixed focus) camera with these output sizes (w, h pairs, largest first). */
    public static CameraCharacteristics characteristics(int facing, int sensorOrientation, int... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        boolean back = facing == LENS_FACING_BACK;
        // IMPLEMENTATION_DEFINED (views, recorders), BLOB (JPEG), YUV
        int[] formats = {0x22, 0x21, ImageFormat.YUV_420_888};
        StreamConfiguration[] configs = new StreamConfiguration[sizes.length / 2 * 3];
        for (int i = 0; i < configs.length; i++) {
            configs[i] = new StreamConfiguration(formats[i % 3], sizes[i / 3 * 2], sizes[i / 3 * 2 + 1], false);
        }
        StreamConfigurationDuration[] none = {};
        s.set(SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configs, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        s.set(LENS_FACING, facing);
        s.set(SENSOR_ORIENTATION, sensorOrientation);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, sizes[0], sizes[1]));
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(FLASH_INFO_AVAILABLE, back);
        s.set(CONTROL_AE_AVAILABLE_MODES, back ? new int[]{CONTROL_AE_MODE_ON, CONTROL_AE_MODE_ON_AUTO_FLASH,
                CONTROL_AE_MODE_ON_ALWAYS_FLASH} : new int[]{CONTROL_AE_MODE_ON});
        s.set(CONTROL_AF_AVAILABLE_MODES, back ? new int[]{CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_PICTURE}
                : new int[]{CONTROL_AF_MODE_OFF});
        s.set(CONTROL_AWB_AVAILABLE_MODES, new int[]{CONTROL_AWB_MODE_AUTO, CONTROL_AWB_MODE_DAYLIGHT,
                CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, CONTROL_AWB_MODE_INCANDESCENT});
        s.set(CONTROL_AE_COMPENSATION_RANGE, new Range<Integer>(-6, 6));
        s.set(CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        s.set(CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        s.set(CONTROL_MAX_REGIONS_AE, 1);
        return c;
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSession mSession;
        private CaptureRequest mRepeating;
        private CameraCaptureSession.CaptureCallback mRepeatingCallback;
        private Handler mRepeatingHandler;
        private boolean mAfLocked, mPrecaptured;
        private int mSequence;

        @Implementation
        protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            sLastRepeating = mRepeating = request;
            sStreaming = this;
            mRepeatingCallback = callback;
            mRepeatingHandler = handler;
            return frame(request, callback, handler, false);
        }

        @Implementation
        protected synchronized int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            int sequence = frame(request, callback, handler, true);
            next();
            return sequence;
        }

        synchronized void next() {
            if (mRepeating != null) frame(mRepeating, mRepeatingCallback, mRepeatingHandler, false);
        }

        @Implementation
        protected synchronized void stopRepeating() {
            mRepeating = null;
        }

        @Override
        @Implementation
        protected void close() {
            stopRepeating();
            super.close();
        }

        private int frame(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler, final boolean single) {
            final int sequence = ++mSequence;
            Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            Integer aeTrigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
            if (afTrigger != null && afTrigger != CONTROL_AF_TRIGGER_IDLE) mAfLocked = afTrigger == CONTROL_AF_TRIGGER_START;
            int aeState = CONTROL_AE_STATE_CONVERGED;
            if (aeTrigger != null && aeTrigger == CONTROL_AE_PRECAPTURE_TRIGGER_START) {
                mPrecaptured = true;
                aeState = CONTROL_AE_STATE_PRECAPTURE;
            } else if (!mPrecaptured && Integer.valueOf(CONTROL_AE_MODE_ON_ALWAYS_FLASH).equals(request.get(CaptureRequest.CONTROL_AE_MODE))) {
                aeState = CONTROL_AE_STATE_FLASH_REQUIRED;
            }
            final TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), sequence);
            // The values go into the copy the result moved its metadata to.
            CameraMetadataNative metadata = ReflectionHelpers.getField(result, "mResults");
            metadata.set(CaptureResult.CONTROL_AF_STATE, mAfLocked ? CONTROL_AF_STATE_FOCUSED_LOCKED : CONTROL_AF_STATE_INACTIVE);
            metadata.set(CaptureResult.CONTROL_AE_STATE, aeState);
            if (callback != null) handler.post(new Runnable() {
                public void run() {
                    callback.onCaptureStarted(mSession, request, sequence, sequence);
                }
            });
            for (Surface surface : request.getTargets()) {
                if (deliver(surface, request, single)) sLastStill = request;
            }
            if (callback != null) handler.post(new Runnable() {
                public void run() {
                    callback.onCaptureCompleted(mSession, request, result);
                    if (single) callback.onCaptureSequenceCompleted(mSession, sequence, sequence);
                }
            });
            return sequence;
        }

        /** The JPEG for a still into a JPEG ImageReader, a scene frame into a YUV one. */
        private boolean deliver(Surface surface, CaptureRequest request, boolean still) {
            if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) return false;
            ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
            boolean jpeg = reader.getImageFormat() == ImageFormat.JPEG;
            if (jpeg && !still) return false;
            if (jpeg) mPrecaptured = false;
            sData.put(reader, jpeg ? new byte[][]{jpeg(request, reader.getWidth(), reader.getHeight())}
                    : yuv(reader.getWidth(), reader.getHeight()));
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            return jpeg;
        }
    }

    /** The scene as the device's JPEG encoder makes it: w x h, the request's orientation and location in its EXIF. */
    static byte[] jpeg(CaptureRequest request, int w, int h) {
        try {
            File file = File.createTempFile("still", ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            scene(w, h).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ExifInterface exif = new ExifInterface(file);
            Integer degrees = request.get(CaptureRequest.JPEG_ORIENTATION);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + new int[]{ExifInterface.ORIENTATION_NORMAL,
                    ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180,
                    ExifInterface.ORIENTATION_ROTATE_270}[degrees == null ? 0 : degrees / 90 % 4]);
            Location location = request.get(CaptureRequest.JPEG_GPS_LOCATION);
            if (location != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(location.getLatitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(location.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
            }
            exif.saveAttributes();
            byte[] bytes = Files.readAllBytes(file.toPath());
            file.delete();
            return bytes;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Degrees, minutes and seconds as EXIF rationals. */
    private static String rational(double value) {
        long seconds = Math.round(Math.abs(value) * 3600 * 1000);
        return seconds / 3600000 + "/1," + seconds / 60000 % 60 + "/1," + seconds % 60000 + "/1000";
    }

    /** The scene scaled to w x h as full-range (JFIF) Y, U and V planes, as camera devices give YUV_420_888. */
    static byte[][] yuv(int w, int h) {
        byte[][] planes = {new byte[w * h], new byte[w / 2 * (h / 2)], new byte[w / 2 * (h / 2)]};
        int[] argb = new int[w * h];
        scene(w, h).getPixels(argb, 0, w, 0, 0, w, h);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int p = argb[r * w + c];
                int red = (p >> 16) & 0xff, green = (p >> 8) & 0xff, blue = p & 0xff;
                planes[0][r * w + c] = (byte) ((77 * red + 150 * green + 29 * blue + 128) >> 8);
                if (r % 2 == 0 && c % 2 == 0 && r / 2 < h / 2 && c / 2 < w / 2) {
                    planes[1][r / 2 * (w / 2) + c / 2] = (byte) (((-43 * red - 84 * green + 127 * blue + 128) >> 8) + 128);
                    planes[2][r / 2 * (w / 2) + c / 2] = (byte) (((127 * red - 106 * green - 21 * blue + 128) >> 8) + 128);
                }
            }
        }
        return planes;
    }

    /** The device's image buffers: the ImageReader takes its frames from the session in either graphics mode. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
    }

    /** Images carry the planes the session delivered. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class SurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image mImage;

        @Implementation
        protected Image.Plane[] getPlanes() {
            ImageReader reader = ReflectionHelpers.getField(mImage, "this$0");
            byte[][] data = sData.get(reader);
            Image.Plane[] planes = new Image.Plane[data.length];
            for (int i = 0; i < data.length; i++) {
                final ByteBuffer buffer = ByteBuffer.wrap(data[i]);
                final int pixelStride = data.length == 1 ? 0 : 1;
                final int rowStride = data.length == 1 ? 0 : i == 0 ? reader.getWidth() : reader.getWidth() / 2;
                planes[i] = new Image.Plane() {
                    public int getRowStride() { return rowStride; }
                    public int getPixelStride() { return pixelStride; }
                    public ByteBuffer getBuffer() { return buffer; }
                };
            }
            return planes;
        }
    }

    /**
     * The display gives a TextureView a SurfaceTexture on the first frame after it is laid out and shown, never
     * inside the call that shows it, and again when it is attached anew; a new size is reported at once.
     */
    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @Implementation
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            texture(true);
        }

        @Implementation
        protected void onVisibilityChanged(View changedView, int visibility) {
            if (visibility == View.VISIBLE && realView.isAttachedToWindow()) texture(false);
        }

        private void texture(boolean resized) {
            final TextureView view = (TextureView) realView;
            SurfaceTexture texture = view.getSurfaceTexture();
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (view.getWidth() == 0 || view.getHeight() == 0) return;
            if (texture == null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!view.isAttachedToWindow() || view.getSurfaceTexture() != null) return;
                        SurfaceTexture texture = new SurfaceTexture(false);
                        view.setSurfaceTexture(texture);
                        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                        if (listener != null) listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                    }
                });
            } else if (resized && listener != null) {
                listener.onSurfaceTextureSizeChanged(texture, view.getWidth(), view.getHeight());
            }
        }
    }
}
