package com.privenex.selfcamerashot.android.exif;

/** Reading of EXIF values the camera needs. */
public class Exif {
    public static String TAG = Exif.class.getSimpleName();

    /** The clockwise rotation in degrees the EXIF orientation asks for, or -1 when it has none. */
    public static int getOrientation(ExifInterface exif) {
        Integer val = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);
        if (val == null) return -1;
        switch (val) {
            case android.media.ExifInterface.ORIENTATION_NORMAL:
                return 0;
            case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return -1;
        }
    }
}
