/*
 * Reads the default display's rotation through WindowManager and converts the Surface constant to
 * degrees.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/** Facts about the display. */
public class DisplayHelper {
    public static String TAG = DisplayHelper.class.getSimpleName();

    /** The screen's rotation from the device's natural orientation, in degrees (0, 90, 180, 270). */
    public static int getRelativeScreenOrientationAngle(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // ROTATION_0 and any other value fall to 0. A device turned to landscape gives 90 one way
        // and 270 the other.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }
}
