package com.privenex.selfcamerashot.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/** Small screen helpers. */
public class Util {
    public static String TAG = Util.class.getSimpleName();

    /** Puts the activity's window at full brightness, so the subject lit by the screen is seen. */
    public static void boostBrightness(Activity activity) {
        if (activity == null) return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (lp.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL) return;
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        activity.getWindow().setAttributes(lp);
    }

    /** The display size in pixels, as the system resources report it. */
    public static Size getDisplaySize() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }
}
