package com.privenex.selfcamerashot.pro;

import com.privenex.selfcamerashot.App;
import com.privenex.taflib.helpers.LogHelper;

/** Keeps the pro state: App.isPro() answers it and the app prefs store it. */
public class ProHelper {
    public static String TAG = ProHelper.class.getSimpleName();

    /** Makes App.isPro() answer the given state (for instance the stored one at start). */
    public static void applyProState(boolean isPro) {
        LogHelper.log(TAG, "pro " + isPro);
        App.setPro(isPro);
    }

    /** Stores the state the billing service reported and applies it. */
    public static void updateProState(boolean isPro) {
        App.prefHelper().setIsAppUpgraded(isPro);
        applyProState(isPro);
    }
}
