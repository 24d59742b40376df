package com.privenex.selfcamerashot.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import com.privenex.selfcamerashot.camera2.Camera2StandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's video encoder and decoder. When a recording stops, the encoder writes the
 * scene the cameras see (Camera2StandIn.scene) at the recorder's video size into the output file, as one
 * JPEG frame in place of a video stream; the decoder (MediaMetadataRetriever, see Retriever) then reads
 * that frame back as the middle frame, whole or scaled, with the video's size and the recording's
 * length. Robolectric's own MediaRecorder shadow writes no file. On for every run through robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {

    private long mStartMs;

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
        String path = getOutputPath();
        Bitmap frame = Camera2StandIn.scene(getVideoWidth(), getVideoHeight());
        try {
            FileOutputStream out = new FileOutputStream(path);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        long ms = System.currentTimeMillis() - mStartMs;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + frame.getWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + frame.getHeight());
        // The middle frame, which thumbnail makers read.
        ShadowMediaMetadataRetriever.addFrame(path, ms * 1000 / 2, frame);
    }

    /** The decoder's scaled frames: the frame scaled to fit the asked size, as the device's decoder gives it. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height, MediaMetadataRetriever.BitmapParams params) {
            Bitmap frame = getFrameAtTime(timeUs, option);
            if (frame == null) return null;
            float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
            return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
        }
    }
}
