/*
 * Drives RemoteControl's whistle and clap detection with synthesized audio. Each signal is scaled
 * to 16-bit samples and queued into ShadowDeviceMicrophone, and the test waits until the detector
 * has read all of it. It then drains the main looper and compares the listener counts. Silence and
 * voiced speech must leave both counts unchanged, a 2 kHz tone must add one whistle, and two claps
 * must add two claps. The seeded Random makes every noise sample, and so every result, the same on
 * each run.
 */
package com.privenex.selfcamerashot.remoteControl;

import android.os.Looper;

import com.privenex.selfcamerashot.host.ShadowDeviceMicrophone;
import com.privenex.selfcamerashot.remoteControl.sound.SoundControlListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * Sample rate in Hz; every length is seconds times SR, so the 1.2 s of quiet written as SR * 6
     * / 5 is 52920 samples.
     */
    static final int SR = 44100;
    /**
     * Fixed seed 7, so the noise in tone, clap and speech repeats exactly.
     */
    final Random mRnd = new Random(7);
    /**
     * Whistle and clap counts, raised only by mListener and read by assertCounts.
     */
    int mWhistles;
    int mClaps;

    final SoundControlListener mListener = new SoundControlListener() {
        public void onWhistleDetected() { mWhistles++; }
        public void onClappingDetected() { mClaps++; }
        // A microphone failure fails the test, so it cannot pass with counts that simply stayed at
        // zero.
        public void onException() { throw new AssertionError("microphone failed"); }
    };

    @Test
    public void whistleAndClapsAreHeardSpeechAndSilenceAreNot() throws Exception {
        RemoteControl remote = new RemoteControl(RuntimeEnvironment.getApplication());
        remote.setSensitivity(0.6f);
        remote.startWhistleDetection();
        remote.startClappingDetection();
        remote.addListener(mListener);
        // setup runs after both detections are switched on and the listener is added, and
        // isDetecting must already be true when it returns.
        remote.setup(null, null);
        assertTrue(remote.isDetecting());

        feed(new double[2 * SR]);
        assertCounts(0, 0);
        feed(speech(3));
        assertCounts(0, 0);
        // 0.6 s at 2000 Hz is 26460 samples of a sine with amplitude 0.3.
        feed(tone(0.6, 2000));
        assertCounts(1, 0);
        // Two claps 1.2 s apart must count as two separate claps, not one.
        feed(cat(clap(), new double[SR * 6 / 5], clap()));
        assertCounts(1, 2);

        remote.release();
        assertEquals(false, remote.isDetecting());
    }

    void assertCounts(int whistles, int claps) {
        // Idles the main looper before reading the counts, so any callbacks posted there have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(whistles, mWhistles);
        assertEquals(claps, mClaps);
    }

    /** Plays the signal after 1.2 s of quiet and waits until the detector has taken all of it. */
    void feed(double[] signal) throws InterruptedException {
        // The leading quiet separates this signal from the one fed before it.
        double[] d = cat(new double[SR * 6 / 5], signal);
        short[] s = new short[d.length];
        // Clamps to ±32767 so that loud peaks saturate instead of wrapping: d = 1.2 gives 39320,
        // which is stored as 32767.
        for (int i = 0; i < d.length; i++) s[i] = (short) Math.max(-32767, Math.min(32767, d[i] * 32767));
        ShadowDeviceMicrophone.play(s);
        for (int t = 0; t < 2000; t++) {
            // Two silent reads mean the queued samples are used up. There are at most 2000 tries
            // of 5 ms, about 10 s.
            if (ShadowDeviceMicrophone.silentReads() >= 2) return;
            Thread.sleep(5);
        }
        throw new AssertionError("signal not consumed");
    }

    double[] tone(double sec, double freq) {
        double[] d = new double[(int) (sec * SR)];
        for (int i = 0; i < d.length; i++) d[i] = 0.3 * Math.sin(2 * Math.PI * freq * i / SR) + 0.01 * mRnd.nextGaussian();
        return d;
    }

    /** Noise burst dying away within a few ms, like a hand clap. */
    double[] clap() {
        double[] d = new double[SR / 12];
        // The decay constant is 0.015 * SR = 661.5 samples. By the last of the 3675 samples the
        // envelope is about exp(-5.6), roughly 0.4 % of its start.
        for (int i = 0; i < d.length; i++) d[i] = 0.9 * Math.exp(-i / (0.015 * SR)) * (mRnd.nextDouble() * 2 - 1);
        return d;
    }

    /** Voiced syllables: gliding 120-180 Hz pitch, harmonics shaped by two formants, 180 ms on, 120 ms off. */
    double[] speech(double sec) {
        double[] d = new double[(int) (sec * SR)];
        double phase = 0;
        for (int i = 0; i < d.length; i++) {
            // Position within each 0.3 s syllable cycle. The envelope ramps over 15 ms at both
            // ends of the 180 ms on-part, so syl = 0.005 gives env = 1/3.
            double syl = (double) i / SR % 0.3;
            double env = syl < 0.18 ? Math.min(1, Math.min(syl, 0.18 - syl) / 0.015) : 0;
            double f0 = 120 + 60 * syl / 0.18;
            // Accumulating the phase keeps the waveform continuous while f0 changes, which f0 * t
            // would not.
            phase += 2 * Math.PI * f0 / SR;
            double v = 0;
            for (int h = 1; h <= 20; h++) {
                double f = h * f0;
                // Each harmonic is weighted by bumps around 700 Hz and 1200 Hz, plus a 0.2 / h
                // floor.
                v += (Math.exp(-Math.pow((f - 700) / 200, 2)) + 0.6 * Math.exp(-Math.pow((f - 1200) / 250, 2)) + 0.2 / h)
                        * Math.sin(h * phase);
            }
            d[i] = 0.3 * env * v + 0.005 * mRnd.nextGaussian();
        }
        return d;
    }

    /**
     * Joins the parts end to end in argument order.
     */
    static double[] cat(double[]... parts) {
        int n = 0;
        for (double[] p : parts) n += p.length;
        double[] r = new double[n];
        int o = 0;
        for (double[] p : parts) {
            System.arraycopy(p, 0, r, o, p.length);
            o += p.length;
        }
        return r;
    }
}
