/*
 * Builds MainMenu and VideoMainMenu for capabilities and settings set by hand, and compares the
 * titles of the entries they show. An AppController made of dynamic proxies hands the menus the
 * camera id and capabilities. The expectations show entries appearing or expanding according to
 * flash modes, exposure range, settings and whether ads were given.
 */
package com.privenex.selfcamerashot.camera.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.ad.AdInfo;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.CameraCapabilities.FlashMode;
import com.privenex.selfcamerashot.camera.ICameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void entriesFollowCapabilitiesAndSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An anonymous subclass with an instance initializer fills the capability fields. The
        // range -6..6 at a step of 1/3 spans -2.0 to +2.0 EV, which are the ends of the expected
        // choice list.
        CameraCapabilities caps = new CameraCapabilities("1") {{
            mFlashModes.addAll(Arrays.asList(FlashMode.OFF, FlashMode.AUTO, FlashMode.TORCH));
            mMinExposureCompensation = -6;
            mMaxExposureCompensation = 6;
            mExposureCompensationStep = 1 / 3f;
        }};
        // Settings are kept per camera id, here "1": auto flash and a compensation of 1.0, which
        // shows as "+1.0".
        App.getSettings().setFlashMode("1", FlashMode.AUTO);
        App.getSettings().setAECompensation("1", 1f);

        MainMenu menu = new MainMenu(activity);
        // Giving an ad list is what adds the "Apps" entry. The menu at the end gets none and shows
        // no "Apps".
        menu.setAds(Arrays.asList(new AdInfo("com.privenex.other", "Other app")));
        menu.setup(app(caps));
        menu.showAtPos();
        assertEquals(Arrays.asList("Flash: auto", "Timer: off", "Grid: on", "Exposure: +1.0", "Apps", "About"),
                titles(menu.getDisplayedViews()));
        // Clicking Exposure (index 3) inserts its choices right after it and keeps the other
        // entries in place.
        menu.getDisplayedViews().get(3).performClick();
        assertEquals(Arrays.asList("Flash: auto", "Timer: off", "Grid: on", "Exposure: +1.0",
                "-2.0", "-1.0", "+0.0", "+1.0", "+2.0", "Apps", "About"), titles(menu.getDisplayedViews()));

        // The video flash setting is stored apart from the photo one. The expanded list shows off
        // and torch but not the AUTO that the capabilities offer.
        App.getSettings().setVideoFlashMode("1", FlashMode.TORCH);
        VideoMainMenu video = new VideoMainMenu(activity);
        video.setup(app(caps));
        video.showAtPos();
        video.getDisplayedViews().get(0).performClick();
        assertEquals(Arrays.asList("Flash: torch", "off", "torch"), titles(video.getDisplayedViews()).subList(0, 3));

        // Camera "2" supports only flash OFF and keeps the default exposure fields, so neither
        // Flash nor Exposure is shown.
        CameraCapabilities plain = new CameraCapabilities("2") {{ mFlashModes.add(FlashMode.OFF); }};
        MainMenu front = new MainMenu(activity);
        front.setup(app(plain));
        front.showAtPos();
        assertEquals(Arrays.asList("Timer: off", "Grid: on", "About"), titles(front.getDisplayedViews()));
    }

    static List<String> titles(List<View> views) {
        List<String> out = new ArrayList<String>();
        // Each entry is a ViewGroup whose last child is its title TextView.
        for (View v : views) {
            ViewGroup g = (ViewGroup) v;
            out.add(((TextView) g.getChildAt(g.getChildCount() - 1)).getText().toString());
        }
        return out;
    }

    static AppController app(final CameraCapabilities caps) {
        // Every method but the two named returns null. A menu call to any other method with a
        // primitive return type would therefore throw NullPointerException.
        final Object controller = proxy(ICameraController.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                return m.getName().equals("getCamId") ? caps.getCameraId() : m.getName().equals("getCamCapabilities") ? caps : null;
            }
        });
        return (AppController) proxy(AppController.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                return m.getName().equals("getCameraController") ? controller : null;
            }
        });
    }

    static Object proxy(Class<?> c, InvocationHandler h) {
        // A single-interface dynamic proxy, loaded by the interface's own class loader.
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, h);
    }
}
