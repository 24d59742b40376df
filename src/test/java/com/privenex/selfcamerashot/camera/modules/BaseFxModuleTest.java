package com.privenex.selfcamerashot.camera.modules;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.plugins.FxPlugin;
import com.privenex.selfcamerashot.camera.plugins.IFxPlugin;
import com.privenex.selfcamerashot.camera2.Camera2StandIn;
import com.privenex.selfcamerashot.camera2.FxModule;
import com.privenex.selfcamerashot.fx.filters.FxFilterParam;
import com.privenex.selfcamerashot.fx.ui.FilterCatalog;
import com.privenex.selfcamerashot.fx.ui.FilterType;
import com.privenex.selfcamerashot.prefs.FxFilterCategoriesValues;
import com.privenex.selfcamerashot.ui.MainUiTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BaseFxModuleTest {

    @After
    public void notPro() {
        App.setPro(false);
    }

    @Test
    public void subModuleMenuOpensFxModuleWhosePhotoGoesToTheFilters() throws Exception {
        MainActivity activity = MainUiTest.start();
        FlavoredModule photo = (FlavoredModule) activity.getAppUi().getCameraUi();
        photo.getView().findViewById(R.id.submodule_menu).performClick();
        photo.mSubModuleMenu.getDisplayedViews().get(1).performClick();
        MainUiTest.idle();
        BaseFxModule fx = (BaseFxModule) activity.getAppUi().getCameraUi();
        assertTrue(fx instanceof FxModule);
        assertEquals(3, App.getSettings().getModule());

        // Items: the categories Free and Pro, then the free filters. Pro needs pro.
        fx.mFilterList.getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.fx_pro_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(FxFilterCategoriesValues.FREE, App.getSettings().getFxFilterCategory());
        fx.mFilterList.getChildAt(3).performClick();
        MainUiTest.idle();
        assertEquals(FilterType.BRIGHTNESS, fx.mFxPlugin.getFilters().get(0).getType());
        assertTrue(fx.mFilterList.getChildAt(3).isSelected());

        final List<int[]> photos = new ArrayList<int[]>();
        final IFxPlugin plugin = fx.mFxPlugin;
        fx.mFxPlugin = (IFxPlugin) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IFxPlugin.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("processPhoto")) {
                            JniBitmap bmp = (JniBitmap) args[0];
                            photos.add(new int[]{bmp.getRotation(), bmp.getWidth(), bmp.getHeight()});
                        }
                        return method.invoke(plugin, args);
                    }
                });
        ShadowToast.reset();
        Thread.sleep(1100); // shots in the module's first second are throttled
        fx.getView().findViewById(R.id.shutter_btn).performClick();
        for (int i = 0; i < 50 && photos.isEmpty(); i++) MainUiTest.idle();
        assertEquals(1, photos.size());
        assertArrayEquals(new int[]{90, 960, 1280}, photos.get(0));
        // No GPU renderer here: an error, nothing saved, the gallery button back.
        assertEquals(activity.getString(R.string.fx_renderer_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getGalleryController().getGalleryManager().getEntries().isEmpty());
        assertSame(fx.mGalleryBtn, fx.mActiveGalleryBtn);
        assertFalse(fx.mFxPlugin.isFxPreviewRunning());
    }

    @Test
    public void filtersFollowCategoryAndProAndKeepTheirParams() {
        List<FilterType> free = FilterCatalog.getFilterTypes(FilterCatalog.Category.FREE);
        FxPlugin plugin = new FxPlugin();
        plugin.onSettingsChanged();
        assertEquals(free, plugin.getFilterTypes());
        App.getSettings().setFxFilterCategory(FxFilterCategoriesValues.PRO);
        plugin.onSettingsChanged();
        assertEquals(free, plugin.getFilterTypes());

        // Up to four of the offered filters are chosen.
        plugin.selectFilters(Arrays.asList(FilterType.values()));
        assertEquals(free.subList(0, 4), types(plugin));
        App.setPro(true);
        plugin.onSettingsChanged();
        assertEquals(FilterCatalog.getFilterTypes(FilterCatalog.Category.PRO), plugin.getFilterTypes());
        assertTrue(plugin.getFilters().isEmpty());

        plugin.selectFilters(Collections.singletonList(FilterType.HUE));
        FxFilterParam hue = plugin.getFilters().get(0).getAdjuster().getParams().get(0);
        hue.setProgress(80);
        plugin.selectFilters(new ArrayList<FilterType>());
        FxPlugin next = new FxPlugin();
        next.onSettingsChanged();
        next.selectFilters(Collections.singletonList(FilterType.HUE));
        assertEquals(80, next.getFilters().get(0).getAdjuster().getParams().get(0).getProgress());
    }

    static List<FilterType> types(FxPlugin plugin) {
        List<FilterType> types = new ArrayList<FilterType>();
        for (int i = 0; i < plugin.getFilters().size(); i++) types.add(plugin.getFilters().get(i).getType());
        return types;
    }
}
