package com.privenex.selfcamerashot.media;

import android.content.Context;
import android.media.MediaActionSound;

import com.privenex.taflib.helpers.LogHelper;

/** Camera sounds: a Player for the chosen SoundStyle, playing actions by number. */
public class SoundClips {
    public static String TAG = SoundClips.class.getSimpleName();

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

    /** No style ships sound files of its own, so each style plays the system's camera sounds. */
    public static Player getPlayer(Context context, SoundStyle style) {
        LogHelper.log(TAG, "getPlayer " + style);
        return new MediaActionSoundPlayer();
    }

    /** Plays through android.media.MediaActionSound. */
    static class MediaActionSoundPlayer implements Player {
        private static final int[] SOUNDS = {
                MediaActionSound.FOCUS_COMPLETE,
                MediaActionSound.START_VIDEO_RECORDING,
                MediaActionSound.STOP_VIDEO_RECORDING,
                MediaActionSound.SHUTTER_CLICK};

        private MediaActionSound mSound;

        MediaActionSoundPlayer() {
            mSound = new MediaActionSound();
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
