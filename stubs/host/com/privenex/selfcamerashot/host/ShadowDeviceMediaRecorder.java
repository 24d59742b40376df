package com.privenex.selfcamerashot.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's video encoder: when a recording stops, the bytes given with
 * setRecordedBytes are written to the recorder's output file, as the encoder would have written the
 * video there. Robolectric's own MediaRecorder shadow writes no file.
 * Use with @Config(shadows = ShadowDeviceMediaRecorder.class).
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {

    private static byte[] sRecordedBytes = new byte[0];

    public static void setRecordedBytes(byte[] bytes) {
        sRecordedBytes = bytes;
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
    }
}
