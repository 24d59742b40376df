/*
 * Checks that the language stored in the settings is applied to the application context and to
 * activities built after the app starts again.
 */
package com.privenex.selfcamerashot;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static String language(Context context) {
        // The language code of the first configured locale, for example "de".
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void storedLanguageIsAppliedAtStartAndToNewActivities() {
        // Before any language is stored, a new activity uses English.
        assertEquals("en", language(Robolectric.buildActivity(Activity.class).create().get()));
        App.getSettings().setLanguage("de");
        // The next start of the app.
        ((App) RuntimeEnvironment.getApplication()).onCreate();

        assertEquals("de", language(App.getContext()));
        assertEquals("de", language(Robolectric.buildActivity(Activity.class).create().get()));
    }
}
