package com.privenex.selfcamerashot.android.exif;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** EXIF data of a JPEG; parsing is handed to android.media.ExifInterface. */
public class ExifInterface {
    public static String TAG = ExifInterface.class.getSimpleName();

    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;

    private android.media.ExifInterface mExif;

    /** Reads the EXIF data of the JPEG bytes, replacing what was read before. */
    public void readExif(byte[] jpeg) throws IOException {
        mExif = new android.media.ExifInterface(new ByteArrayInputStream(jpeg));
    }

    /** The tag's integer value, or null when nothing was read or the tag is absent. */
    public Integer getTagIntValue(String tag) {
        if (mExif == null) return null;
        int v = mExif.getAttributeInt(tag, Integer.MIN_VALUE);
        return v == Integer.MIN_VALUE ? null : v;
    }
}
