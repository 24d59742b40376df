package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** Language-level helpers: clamping, and applying the app's chosen language to resources. */
public class LangHelper {
    public static String TAG = LangHelper.class.getSimpleName();

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Makes the language (e.g. "de") the default locale and the locale of the context's resources
     * and of the application's resources, so views inflated from then on use its strings.
     */
    public static void applyLanguage(Context context, String language) {
        // The same language keeps the current locale with its country.
        Locale locale = Locale.getDefault();
        if (!language.equals(locale.getLanguage())) locale = new Locale(language);
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        updateLocale(context.getApplicationContext().getResources(), locale);
    }

    private static void updateLocale(Resources res, Locale locale) {
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
