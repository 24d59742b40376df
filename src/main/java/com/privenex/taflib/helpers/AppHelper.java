package com.privenex.taflib.helpers;

import java.util.Locale;

/** Facts about the app's environment. */
public class AppHelper {
    public static String TAG = AppHelper.class.getSimpleName();

    /** The language code of the default locale, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
