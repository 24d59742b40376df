package com.privenex.selfcamerashot.fx.filters;

import com.privenex.taflib.helpers.LogHelper;

/** A filter parameter: a float between min and max, with a default; a SeekBar sets it as progress 0..100. */
public class FxFilterParam {
    public static String TAG = FxFilterParam.class.getSimpleName();

    public static final int MAX_PROGRESS = 100;

    private final String mName;
    private final float mMin, mMax, mDefault;
    private float mValue;

    public FxFilterParam(String name, float min, float max, float def) {
        mName = name;
        mMin = min;
        mMax = max;
        mDefault = def;
        mValue = def;
    }

    public String getName() {
        return mName;
    }

    public float getValue() {
        return mValue;
    }

    /** Sets the value, kept within min..max. */
    public void setValue(float value) {
        mValue = Math.max(mMin, Math.min(mMax, value));
    }

    public void reset() {
        mValue = mDefault;
    }

    public int getProgress() {
        return Math.round((mValue - mMin) * MAX_PROGRESS / (mMax - mMin));
    }

    public void setProgress(int progress) {
        setValue(mMin + (mMax - mMin) * progress / MAX_PROGRESS);
    }

    public String stringify() {
        return Float.toString(mValue);
    }

    /** Reads a value written by stringify; text that is no number leaves the value as it is. */
    public void parse(String s) {
        try {
            setValue(Float.parseFloat(s.trim()));
        } catch (NumberFormatException e) {
            LogHelper.log(TAG, "bad value for " + mName + ": " + s);
        }
    }
}
