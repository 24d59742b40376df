package com.privenex.selfcamerashot.utils;

import com.privenex.taflib.helpers.LogHelper;

/** An immutable width x height pair; stored in the settings as "WxH". */
public class Size {
    public static String TAG = Size.class.getSimpleName();

    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** The same size turned by 90 degrees. */
    public Size swap() {
        return new Size(mHeight, mWidth);
    }

    /** Parses "WxH" as written by toString; null when the text is not such a pair. */
    public static Size fromString(String str) {
        if (str == null) return null;
        int x = str.indexOf('x');
        if (x < 0) return null;
        try {
            return new Size(Integer.parseInt(str.substring(0, x).trim()), Integer.parseInt(str.substring(x + 1).trim()));
        } catch (NumberFormatException e) {
            LogHelper.logx(e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) return false;
        Size s = (Size) o;
        return s.mWidth == mWidth && s.mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return mWidth * 32713 + mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
