/*
 * Sets up process-wide state when the application starts. onCreate creates the context, settings
 * and app-state helper once, and the static getters return them, so callers must not use them
 * before onCreate has run. The stored language is applied to the application and then, through a
 * lifecycle callback, to each new activity, so a language saved later reaches activities created
 * after that. The pro flag starts false and changes only through setPro.
 */
package com.privenex.selfcamerashot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.privenex.selfcamerashot.prefs.AppPrefsHelper;
import com.privenex.selfcamerashot.prefs.SettingsHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

/**
 * The application: holds the settings, the app-state helper and the pro state, and applies the
 * chosen language to the app and to each activity as it is created.
 */
public class App extends Application {
    public static String TAG = App.class.getSimpleName();

    private static Context sContext;
    private static SettingsHelper sSettings;
    private static AppPrefsHelper sPrefHelper;
    /**
     * Volatile, so isPro() on any thread sees the latest value written by setPro.
     */
    private static volatile boolean sIsPro = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it in a static field
        // keeps no activity alive.
        sContext = getApplicationContext();
        sSettings = new SettingsHelper(sContext);
        sPrefHelper = new AppPrefsHelper(sContext);
        LogHelper.log(TAG, "onCreate language " + sSettings.getLanguage());
        LangHelper.applyLanguage(this, sSettings.getLanguage());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The language is read from the settings on every creation, not cached, so a
                // language changed after startup applies to activities created afterwards.
                LangHelper.applyLanguage(activity, sSettings.getLanguage());
            }

            // Only activity creation matters here; the other callbacks are required by the
            // interface and left empty.
            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return sContext;
    }

    public static SettingsHelper getSettings() {
        return sSettings;
    }

    public static AppPrefsHelper prefHelper() {
        return sPrefHelper;
    }

    public static boolean isPro() {
        return sIsPro;
    }

    /** Sets what isPro() answers; only ProHelper calls it. */
    public static void setPro(boolean isPro) {
        sIsPro = isPro;
    }
}
