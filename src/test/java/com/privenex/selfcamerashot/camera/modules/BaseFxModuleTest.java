/*
 * Drives the filter-camera sub-module inside a launched MainActivity over a single-colour scene
 * fed by Camera2StandIn. The first test covers the pro gate, filter choice, the filtered frame,
 * slider progress surviving a module switch and the saved JPEG with its media-store row. The
 * second test works on FxPlugin alone: category and pro status decide the offered filters, the
 * choice is capped, and a parameter's progress outlives the plugin instance. The pro flag and the
 * scene are process-wide, so the @After method resets both for later tests.
 */
package com.privenex.selfcamerashot.camera.modules;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppJobsTest;
import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.plugins.FxPlugin;
import com.privenex.selfcamerashot.camera2.Camera2StandIn;
import com.privenex.selfcamerashot.camera2.FxModule;
import com.privenex.selfcamerashot.fx.filters.FxFilterParam;
import com.privenex.selfcamerashot.fx.ui.FilterCatalog;
import com.privenex.selfcamerashot.fx.ui.FilterType;
import com.privenex.selfcamerashot.gallery.GalleryManager;
import com.privenex.selfcamerashot.host.Start;
import com.privenex.selfcamerashot.prefs.FxFilterCategoriesValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BaseFxModuleTest {

    /**
     * The ARGB colour the scene is filled with, and the one assertScene compares against.
     */
    static final int SCENE = 0xff3070c0;

    @After
    public void notPro() {
        // Restores free mode and a one-colour scene so the next test does not inherit pro or this
        // class's colour.
        App.setPro(false);
        Camera2StandIn.setScene(new int[]{0xff808080}, 1);
    }

    /** Opens the sub-module menu's entry i (0 photo, 1 filter camera); returns the module once its preview runs. */
    static FlavoredModule subModule(MainActivity activity, int i) throws Exception {
        // Opens the sub-module menu on the current camera UI, then clicks entry i. The UI is read
        // again afterwards because the click replaces the module.
        FlavoredModule module = (FlavoredModule) activity.getAppUi().getCameraUi();
        module.getView().findViewById(R.id.submodule_menu).performClick();
        Camera2StandIn.sLastRepeating = null;
        module.mSubModuleMenu.getDisplayedViews().get(i).performClick();
        AppJobsTest.waitFor(AppJobsTest.PREVIEW);
        // Runs the main-looper work queued once the preview is up, before the new camera UI is
        // read.
        Start.idle();
        return (FlavoredModule) activity.getAppUi().getCameraUi();
    }

    static void waitVisible(final View view) throws Exception {
        // Polls rather than asserting at once, because the view becomes visible later than the
        // call that caused it.
        AppJobsTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The bitmap's centre shows the scene's colour. */
    static void assertScene(Bitmap bitmap) {
        // Samples the centre pixel. The loop compares blue, green and red (shifts 0, 8 and 16)
        // with SCENE's, and alpha is never compared. Because >> binds tighter than &, each side is
        // (value >> shift) & 0xff. The delta of 16 absorbs rounding from filtering and JPEG
        // compression.
        int argb = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(SCENE >> shift & 0xff, argb >> shift & 0xff, 16);
        }
    }

    @Test
    public void filterCameraShowsTheFilteredSceneKeepsParamsAndSavesThePhoto() throws Exception {
        Camera2StandIn.setScene(new int[]{SCENE}, 1);
        MainActivity activity = AppJobsTest.launch();
        BaseFxModule fx = (BaseFxModule) subModule(activity, 1);
        assertTrue(fx instanceof FxModule);
        // Opening the filter camera stores module 3 as the current module in the settings.
        assertEquals(3, App.getSettings().getModule());

        // Items: the categories Free and Pro, then the free filters. Pro needs pro.
        fx.mFilterList.getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.fx_pro_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(FxFilterCategoriesValues.FREE, App.getSettings().getFxFilterCategory());
        // Children 3 and 4 are the second and third free filters. Start.idle after each click lets
        // one selection apply before the next.
        fx.mFilterList.getChildAt(3).performClick();
        Start.idle();
        fx.mFilterList.getChildAt(4).performClick();
        Start.idle();
        assertEquals(Arrays.asList(FilterType.BRIGHTNESS, FilterType.CONTRAST), fx.chosenTypes());
        // mFxView is private to the plugin, so it is read by reflection.
        ImageView fxView = ReflectionHelpers.getField(fx.mFxPlugin, "mFxView");
        // One delivered frame must yield a filtered image whose centre is still within 16 of SCENE
        // at the filters' starting parameters.
        Camera2StandIn.nextFrame();
        waitVisible(fxView);
        assertScene(((BitmapDrawable) fxView.getDrawable()).getBitmap());

        // The contrast slider moved near its end is kept when the module is left and opened again.
        SeekBar bar = (SeekBar) fx.mParamsPanel.getChildAt(0);
        // A press and release at 90% of the width. The check only needs progress above 80.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * 0.9f, bar.getHeight() / 2f, 0));
        }
        int progress = bar.getProgress();
        assertTrue(progress > 80);
        // Switching to the photo entry and back builds a new module, so the kept progress cannot
        // come from the old module's slider.
        subModule(activity, 0);
        fx = (BaseFxModule) subModule(activity, 1);
        fx.mFilterList.getChildAt(4).performClick();
        Start.idle();
        assertEquals(progress, ((SeekBar) fx.mParamsPanel.getChildAt(0)).getProgress());

        Thread.sleep(1100); // shots in the module's first second are throttled
        fx.getView().findViewById(R.id.shutter_btn).performClick();
        waitVisible(fx.mThumbnailView);
        // The thumbnail, the decoded file and the media-store row must all reflect the one photo,
        // and it must be the album's only entry.
        assertScene(((BitmapDrawable) fx.mThumbnailView.getDrawable()).getBitmap());
        List<GalleryManager.GalleryEntry> entries = activity.getGalleryController().getGalleryManager().getEntries();
        assertEquals(1, entries.size());
        GalleryManager.GalleryEntry photo = entries.get(0);
        byte[] jpeg = Files.readAllBytes(new File(photo.getPath()).toPath());
        // Joins the first two bytes big-endian. The & 0xff masks stop Java's signed bytes from
        // sign-extending.
        assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff); // a JPEG's start
        assertScene(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        // Asks the content resolver for the entry's MIME type. The cursor is closed after reading.
        Cursor c = activity.getContentResolver().query(photo.getUri(),
                new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("image/jpeg", c.getString(0));
        c.close();
    }

    @Test
    public void filtersFollowCategoryAndProAndKeepTheirParams() {
        List<FilterType> free = FilterCatalog.getFilterTypes(FilterCatalog.Category.FREE);
        // A new plugin offers nothing meaningful until onSettingsChanged has read the settings.
        FxPlugin plugin = new FxPlugin();
        plugin.onSettingsChanged();
        assertEquals(free, plugin.getFilterTypes());
        // Choosing the PRO category without pro still leaves the free list on offer.
        App.getSettings().setFxFilterCategory(FxFilterCategoriesValues.PRO);
        plugin.onSettingsChanged();
        assertEquals(free, plugin.getFilterTypes());

        // Up to four of the offered filters are chosen.
        plugin.selectFilters(Arrays.asList(FilterType.values()));
        // Asking for every type yields only the first four of the free list, in that order.
        assertEquals(free.subList(0, 4), types(plugin));
        App.setPro(true);
        // Turning pro on swaps the offered list to the PRO category and clears the filters chosen
        // before.
        plugin.onSettingsChanged();
        assertEquals(FilterCatalog.getFilterTypes(FilterCatalog.Category.PRO), plugin.getFilterTypes());
        assertTrue(plugin.getFilters().isEmpty());

        plugin.selectFilters(Collections.singletonList(FilterType.HUE));
        FxFilterParam hue = plugin.getFilters().get(0).getAdjuster().getParams().get(0);
        // HUE's first parameter is set to 80 and then deselected. A fresh plugin that picks HUE
        // again must read 80, so the progress is kept outside the plugin instance.
        hue.setProgress(80);
        plugin.selectFilters(new ArrayList<FilterType>());
        FxPlugin next = new FxPlugin();
        next.onSettingsChanged();
        next.selectFilters(Collections.singletonList(FilterType.HUE));
        assertEquals(80, next.getFilters().get(0).getAdjuster().getParams().get(0).getProgress());
    }

    static List<FilterType> types(FxPlugin plugin) {
        // Collects the chosen filters' types in list order, for comparison with expected sublists.
        List<FilterType> types = new ArrayList<FilterType>();
        for (int i = 0; i < plugin.getFilters().size(); i++) types.add(plugin.getFilters().get(i).getType());
        return types;
    }
}
