/*
 * Picks a sound Player for a SoundStyle and plays camera actions by index. The action constants
 * index the per-style tone arrays and the MediaActionSound table in the same order, so all of them
 * must change together. DEFAULT and CLASSIC get tone players; any other style, null included, gets
 * the system camera sounds. Each player is synchronized, ignores out-of-range actions and does
 * nothing after release.
 */
package com.privenex.selfcamerashot.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.ToneGenerator;

import com.privenex.taflib.helpers.LogHelper;

/** Camera sounds: a Player for the chosen SoundStyle, playing actions by number. */
public class SoundClips {
    public static String TAG = SoundClips.class.getSimpleName();

    /**
     * These values are array indexes, 0 to 3, for every player.
     */
    public static final int FOCUS_COMPLETE = 0;
    public static final int START_VIDEO_RECORDING = 1;
    public static final int STOP_VIDEO_RECORDING = 2;
    public static final int SHUTTER_CLICK = 3;

    public enum SoundStyle {
        DEFAULT, CLASSIC, MODERN
    }

    public interface Player {
        /** Plays the sound of the action (FOCUS_COMPLETE, ..., SHUTTER_CLICK); unknown actions are ignored. */
        void play(int action);

        void release();
    }

    /** No style ships sound files: Modern plays the system's camera sounds, Standard and Classic tones of their own. */
    public static Player getPlayer(Context context, SoundStyle style) {
        LogHelper.log(TAG, "getPlayer " + style);
        // DEFAULT uses STANDARD_TONES; MODERN and any other value fall through to
        // MediaActionSoundPlayer.
        if (style == SoundStyle.DEFAULT) return new TonePlayer(STANDARD_TONES);
        if (style == SoundStyle.CLASSIC) return new TonePlayer(CLASSIC_TONES);
        return new MediaActionSoundPlayer();
    }

    /** The tones of the Standard and Classic styles, by action (FOCUS_COMPLETE, ..., SHUTTER_CLICK). */
    static final int[] STANDARD_TONES = {ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK,
            ToneGenerator.TONE_PROP_PROMPT, ToneGenerator.TONE_PROP_BEEP2};
    static final int[] CLASSIC_TONES = {ToneGenerator.TONE_CDMA_PIP, ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_D};

    /** Plays through android.media.ToneGenerator on the system stream, 150 ms a tone. */
    static class TonePlayer implements Player {
        private final int[] mTones;
        private ToneGenerator mTone;

        TonePlayer(int[] tones) {
            mTones = tones;
            // The generator is created right away and held until release; it plays on the system
            // stream at full volume.
            mTone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }

        @Override
        public synchronized void play(int action) {
            // After release mTone is null, so later calls are only logged.
            if (mTone == null || action < 0 || action >= mTones.length) {
                LogHelper.log(TAG, "no sound for " + action);
                return;
            }
            mTone.startTone(mTones[action], 150);
        }

        @Override
        public synchronized void release() {
            if (mTone != null) {
                mTone.release();
                mTone = null;
            }
        }
    }

    /** Plays through android.media.MediaActionSound. */
    static class MediaActionSoundPlayer implements Player {
        /**
         * Ordered like the action constants, so that SOUNDS[action] maps each action to its system
         * sound.
         */
        private static final int[] SOUNDS = {
                MediaActionSound.FOCUS_COMPLETE,
                MediaActionSound.START_VIDEO_RECORDING,
                MediaActionSound.STOP_VIDEO_RECORDING,
                MediaActionSound.SHUTTER_CLICK};

        private MediaActionSound mSound;

        MediaActionSoundPlayer() {
            mSound = new MediaActionSound();
            // The shutter and focus sounds are loaded up front; the two video sounds load on their
            // first play, which adds some delay.
            mSound.load(MediaActionSound.SHUTTER_CLICK);
            mSound.load(MediaActionSound.FOCUS_COMPLETE);
        }

        @Override
        public synchronized void play(int action) {
            if (mSound == null || action < 0 || action >= SOUNDS.length) {
                LogHelper.log(TAG, "no sound for " + action);
                return;
            }
            mSound.play(SOUNDS[action]);
        }

        @Override
        public synchronized void release() {
            if (mSound != null) {
                mSound.release();
                mSound = null;
            }
        }
    }
}
