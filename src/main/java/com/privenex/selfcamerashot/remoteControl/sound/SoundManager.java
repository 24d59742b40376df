/*
 * startDetection starts one thread that runs listen. listen reads the microphone in 1024-sample
 * frames and passes each full frame to analyze. analyze windows and transforms the frame, measures
 * loudness and tonality, and feeds a run counter for whistles and a burst state machine for claps.
 * detected starts a hold period and posts the callback to the main looper. The volatile flags
 * carry settings from the caller's thread to the audio thread, while the detector fields are
 * touched only on the audio thread.
 */
package com.privenex.selfcamerashot.remoteControl.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Listens to the microphone on its own thread and reports whistles (a sustained narrow-band tone
 * of 1-4 kHz) and claps (a short, loud, broadband burst) to its listener on the main thread.
 */
public class SoundManager {
    public static String TAG = SoundManager.class.getSimpleName();

    static final int SAMPLE_RATE = 44100;
    /**
     * Each FFT bin spans SAMPLE_RATE / FRAME ≈ 43.07 Hz, so bin k sits at about k × 43 Hz.
     */
    static final int FRAME = 1024;                       // ~23 ms; a power of two for the FFT
    /**
     * Integer division gives 43 frames, about 43 × 23.2 ms ≈ 1.0 s.
     */
    static final int HOLD_FRAMES = SAMPLE_RATE / FRAME;  // ~1 s deaf after a detection
    static final int MAX_CLAP_FRAMES = 4;                // a clap has died away within ~90 ms

    /**
     * These are volatile because the setters run on the caller's thread and the audio thread reads
     * them each frame.
     */
    private volatile SoundControlListener mListener;
    private volatile boolean mWhistleEnabled;
    private volatile boolean mClappingEnabled;
    private volatile boolean mRunning;
    private volatile float mSensitivity = 0.5f;
    /**
     * Guarded by the synchronized start, stop and isDetecting methods.
     */
    private Thread mThread;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Detector state, used by the audio thread only.
    private double[] mRe = new double[FRAME];
    private double[] mIm = new double[FRAME];
    /**
     * Count of consecutive frames that passed the whistle test.
     */
    private int mTonalFrames;
    /**
     * Peak bin of the previous frame, used to require a steady pitch.
     */
    private int mLastPeakBin;
    /**
     * Frames since a burst began, where 0 means no burst is in progress.
     */
    private int mBurstFrames;
    private float mBurstPeak;
    /**
     * Smoothed RMS of the frames that were not burst onsets.
     */
    private float mBackground;
    /**
     * Number of frames still to skip after a detection.
     */
    private int mHoldFrames;

    public void setListener(SoundControlListener listener) {
        mListener = listener;
    }

    /** 0 (least) .. 1 (most sensitive); moves the level, tonality, duration and onset thresholds. */
    public void setSensitivity(float sensitivity) {
        mSensitivity = sensitivity;
    }

    public void enableWhistleDetection(boolean enable) {
        mWhistleEnabled = enable;
    }

    public void enableClappingDetection(boolean enable) {
        mClappingEnabled = enable;
    }

    public boolean isDetectingWhistle() {
        return mWhistleEnabled;
    }

    public boolean isDetectingClapping() {
        return mClappingEnabled;
    }

    /**
     * Stays true after the audio thread ended on an error, until stopDetection runs.
     */
    public synchronized boolean isDetecting() {
        return mThread != null;
    }

    public synchronized void startDetection() {
        if (mThread != null) return;
        // Set before the thread starts so that its loop runs at once.
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, TAG);
        mThread.start();
    }

    public synchronized void stopDetection() {
        if (mThread == null) return;
        // Clearing the flag ends both read loops. join then waits until the recorder is released,
        // and the lock stays held during the wait.
        mRunning = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            LogHelper.logx(e);
        }
        mThread = null;
    }

    private void listen() {
        AudioRecord record = null;
        try {
            // At least 8 frames (8192 samples ≈ 186 ms), or the platform minimum if that is
            // larger.
            int size = Math.max(FRAME * 8, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not available");
            }
            record.startRecording();
            // Resets the detector so nothing carries over from an earlier run.
            mTonalFrames = mBurstFrames = mHoldFrames = 0;
            mBackground = 0;
            short[] buf = new short[FRAME];
            while (mRunning) {
                int n = 0;
                // read may return fewer samples than asked, so this keeps reading until a frame is
                // full. A partial frame left when stopping is dropped.
                while (n < FRAME && mRunning) {
                    int read = record.read(buf, n, FRAME - n);
                    if (read < 0) throw new IllegalStateException("microphone read error " + read);
                    n += read;
                }
                if (n == FRAME) analyze(buf);
            }
        } catch (Exception e) {
            LogHelper.logx(e);
            // A failure is reported only while detection is still wanted.
            if (mRunning) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) mListener.onException();
                    }
                });
            }
        } finally {
            if (record != null) {
                // stop is called only if recording actually began, for example not when
                // startRecording threw.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
                record.release();
            }
        }
    }

    void analyze(short[] buf) {
        // Frames in the hold are skipped completely, and the background level is not updated
        // during them.
        if (mHoldFrames > 0) {
            mHoldFrames--;
            return;
        }
        double sum = 0;
        for (int i = 0; i < FRAME; i++) {
            double v = buf[i] / 32768.0;
            sum += v * v;
            // The window keeps a tone's energy in a few bins, which the tonality ratio relies on.
            mRe[i] = v * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME - 1))); // Hann window
            mIm[i] = 0;
        }
        float rms = (float) Math.sqrt(sum / FRAME);
        fft(mRe, mIm);

        // Dominant bin and the share of the spectrum's energy around it (1 = a pure tone).
        int peak = 1;
        double total = 0;
        // Bins 1..511 skip DC and stop below Nyquist. mRe is reused to hold power.
        for (int k = 1; k < FRAME / 2; k++) {
            mRe[k] = mRe[k] * mRe[k] + mIm[k] * mIm[k];
            total += mRe[k];
            if (mRe[k] > mRe[peak]) peak = k;
        }
        double around = 0;
        // Sums five bins around the peak, clipped at the ends: a peak at bin 1 sums bins 1..3.
        for (int k = Math.max(1, peak - 2); k <= Math.min(FRAME / 2 - 1, peak + 2); k++) {
            around += mRe[k];
        }
        // A silent frame has a total of 0 and gets tonality 0.
        float tonality = total > 0 ? (float) (around / total) : 0;
        float insensitivity = 1 - mSensitivity;

        if (mWhistleEnabled) {
            // The 1000–4000 Hz range covers bins 24..92: bin 24 is about 1034 Hz and bin 93 about
            // 4005 Hz.
            float freq = peak * (float) SAMPLE_RATE / FRAME;
            // At sensitivity 0.5 this needs rms > 0.03 and tonality > 0.55, and after the first
            // tonal frame a peak within 5 bins (about 215 Hz) of the previous one.
            boolean tonal = rms > 0.01f + 0.04f * insensitivity
                    && tonality > 0.35f + 0.4f * insensitivity
                    && freq >= 1000 && freq <= 4000
                    && (mTonalFrames == 0 || Math.abs(peak - mLastPeakBin) <= 5);
            mTonalFrames = tonal ? mTonalFrames + 1 : 0;
            mLastPeakBin = peak;
            // Required run is 4 + round(10 × insensitivity): 9 frames (about 209 ms) at 0.5, 4 at
            // 1, and 14 at 0.
            if (mTonalFrames >= 4 + Math.round(10 * insensitivity)) {
                detected(true);
                // Returning here skips the clap check for this frame.
                return;
            }
        }

        if (mClappingEnabled) {
            if (mBurstFrames > 0) {
                // A burst is over once it fell 14 dB below its peak; only a short one is a clap.
                if (rms < mBurstPeak * 0.2f) {
                    // The onset frame counts as 1. A burst that stays loud for 3 more frames and
                    // then drops is a clap, but one more loud frame rules it out.
                    boolean clap = mBurstFrames <= MAX_CLAP_FRAMES;
                    mBurstFrames = 0;
                    if (clap) detected(false);
                } else {
                    mBurstFrames++;
                    mBurstPeak = Math.max(mBurstPeak, rms);
                }
            } else if (rms > 0.05f + 0.3f * insensitivity
                    && rms > Math.max(mBackground, 0.001f) * (3 + 8 * insensitivity)
                    && tonality < 0.3f) {
                mBurstFrames = 1;
                mBurstPeak = rms;
            } else {
                // Moving average of quiet frames: a background of 0.02 and rms of 0.05 give 0.023.
                mBackground = 0.9f * mBackground + 0.1f * rms;
            }
        }
    }

    private void detected(final boolean whistle) {
        LogHelper.log(TAG, whistle ? "whistle detected" : "clap detected");
        // Clears both detectors so a detection cannot trigger again from the same run.
        mTonalFrames = 0;
        mBurstFrames = 0;
        mHoldFrames = HOLD_FRAMES;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the listener once, so a setListener call made between the check and the
                // call has no effect.
                SoundControlListener listener = mListener;
                if (listener == null) return;
                if (whistle) listener.onWhistleDetected();
                else listener.onClappingDetected();
            }
        });
    }

    /** In-place radix-2 FFT; the length must be a power of two. */
    static void fft(double[] re, double[] im) {
        // Bit-reversal reorder, where j is i with its bits reversed. For n = 8, i = 1 pairs with j
        // = 4 and i = 3 with j = 6, and each pair swaps once because i < j.
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterfly passes double their span each time, with twiddle e^(-2πik/len). The output is
        // unscaled.
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int k = 0; k < len / 2; k++) {
                double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
                for (int i = k; i < n; i += len) {
                    int b = i + len / 2;
                    double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[i] - xr;
                    im[b] = im[i] - xi;
                    re[i] += xr;
                    im[i] += xi;
                }
            }
        }
    }
}
