package com.privenex.selfcamerashot.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's video encoder: when a recording stops, the bytes given with
 * setRecordedBytes are written to the recorder's output file, as the encoder would have written the
 * video there; a decoder (MediaMetadataRetriever) then reads back the setRecordedFrame picture as the
 * middle frame, its size and the recording's length. Robolectric's own MediaRecorder shadow writes no file.
 * Use with @Config(shadows = ShadowDeviceMediaRecorder.class).
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {

    private static byte[] sRecordedBytes = new byte[0];
    private static Bitmap sFrame;
    private long mStartMs;

    public static void setRecordedBytes(byte[] bytes) {
        sRecordedBytes = bytes;
    }

    public static void setRecordedFrame(Bitmap frame) {
        sFrame = frame;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        mStartMs = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        boolean recording = getState() == STATE_RECORDING;
        super.stop();
        if (!recording || getOutputPath() == null) return;
        try {
            FileOutputStream out = new FileOutputStream(getOutputPath());
            out.write(sRecordedBytes);
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (sFrame == null) return;
        String path = getOutputPath();
        long ms = System.currentTimeMillis() - mStartMs;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + sFrame.getWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + sFrame.getHeight());
        // The middle frame, which thumbnail makers read.
        ShadowMediaMetadataRetriever.addFrame(path, ms * 1000 / 2, sFrame);
    }
}
