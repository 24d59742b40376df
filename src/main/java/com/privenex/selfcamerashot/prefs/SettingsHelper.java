/*
 * Gives the app's settings type all of its behavior from FlavoredSettingsHelper, built from a
 * Context.
 */
package com.privenex.selfcamerashot.prefs;

import android.content.Context;

/** The app's settings, reached through App.getSettings(). */
public class SettingsHelper extends FlavoredSettingsHelper {
    public static String TAG = SettingsHelper.class.getSimpleName();

    public SettingsHelper(Context context) {
        super(context);
    }
}
