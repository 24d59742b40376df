/*
 * Stores two app flags in their own preference file through BasePrefsHelper: whether the UI has
 * started before, and whether the app was upgraded to pro.
 */
package com.privenex.selfcamerashot.prefs;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelper;

/** App state kept apart from the settings: first UI start and the stored pro (upgraded) state. */
public class AppPrefsHelper extends BasePrefsHelper {
    public static String TAG = AppPrefsHelper.class.getSimpleName();

    /**
     * Renaming the file or either key leaves values stored under the old names unread, so the
     * first-start and pro flags fall back to their defaults.
     */
    public static String SHARED_PREFERENCES_NAME = "AppPrefsHelper";
    public static String KEY_UI_FIRST_TIME = "uiFirstTime";
    public static String KEY_IS_APP_UPGRADED = "isAppUpgraded";

    public AppPrefsHelper(Context context) {
        super(context);
    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    public boolean getUiFirstTime() {
        // True until something stores false, so a fresh install counts as a first start.
        return getBoolean(KEY_UI_FIRST_TIME, true);
    }

    public void setUiFirstTime(boolean firstTime) {
        putBoolean(KEY_UI_FIRST_TIME, firstTime);
    }

    public boolean getIsAppUpgraded() {
        // False unless stored, so pro stays locked until an upgrade is recorded.
        return getBoolean(KEY_IS_APP_UPGRADED, false);
    }

    public void setIsAppUpgraded(boolean upgraded) {
        putBoolean(KEY_IS_APP_UPGRADED, upgraded);
    }
}
