package com.privenex.selfcamerashot.host;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's microphone behind AudioRecord, on for every test (robolectric.properties): the
 * newest started recording hears the samples given to play(), as fast as it reads them; after them, and for
 * older recordings, it hears silence in real time, as a microphone delivers it.
 */
@Implements(AudioRecord.class)
public class ShadowDeviceMicrophone {
    private static AudioRecord sActive;
    private static short[] sSamples = new short[0];
    private static int sPos;
    private static int sSilentReads;

    @RealObject
    private AudioRecord mRecord;

    /** The newest recording hears these samples next, once it has started. */
    public static synchronized void play(short[] samples) {
        sSamples = samples;
        sPos = 0;
        sSilentReads = 0;
    }

    /** Reads of silence by the newest recording since the samples ran out. */
    public static synchronized int silentReads() {
        return sSilentReads;
    }

    @Resetter
    public static synchronized void reset() {
        sActive = null;
        play(new short[0]);
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return 4096;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        synchronized (ShadowDeviceMicrophone.class) {
            sActive = mRecord;
        }
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_short_array(short[] buf, int off, int len, boolean blocking) {
        boolean silent;
        synchronized (ShadowDeviceMicrophone.class) {
            silent = mRecord != sActive || sPos >= sSamples.length;
            for (int i = 0; i < len; i++) {
                buf[off + i] = silent || sPos >= sSamples.length ? 0 : sSamples[sPos++];
            }
            if (silent && mRecord == sActive) sSilentReads++;
        }
        if (silent) {
            int rate = mRecord.getSampleRate() > 0 ? mRecord.getSampleRate() : 44100;
            try {
                Thread.sleep(len * 1000L / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return len;
    }
}
