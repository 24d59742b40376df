/*
 * Launches MainActivity and walks its UI. It switches the camera module, saves one photo, opens
 * the gallery page and its item, then goes back. After each switch it checks which UI is current.
 * Start.idle runs pending work after each transition so that fragment state is settled before the
 * asserts.
 */
package com.privenex.selfcamerashot.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppJobsTest;
import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera1.VideoModuleLegacy;
import com.privenex.selfcamerashot.camera2.PhotoModule;
import com.privenex.selfcamerashot.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainUiTest {

    @Test
    public void switchesModulesAndShowsTheGalleryPage() throws Exception {
        MainActivity activity = AppJobsTest.launch();
        MainUi ui = (MainUi) activity.getAppUi();
        // Launch starts with the photo module, which is also the current UI.
        assertTrue(ui.getCameraUi() instanceof PhotoModule);
        assertSame(ui.getCameraUi(), ui.getCurrentUi());

        // Module 2 must load VideoModuleLegacy as a resumed fragment and store 2 in the settings.
        ui.selectModule(2);
        Start.idle();
        assertTrue(ui.getCameraUi() instanceof VideoModuleLegacy);
        assertTrue(((Fragment) ui.getCameraUi()).isResumed());
        assertEquals(2, App.getSettings().getModule());

        // A single saved payload, with null as the second argument, must give the gallery grid
        // exactly one item.
        activity.getGalleryController().savePhoto(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, null);
        ui.showGalleryUi();
        Start.idle();
        assertSame(ui.getGalleryUi(), ui.getCurrentUi());
        GridView grid = (GridView) ((Fragment) ui.getGalleryUi()).getView().findViewById(R.id.gallery_grid);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        // Back from the gallery returns to the camera UI.
        activity.onBackPressed();
        Start.idle();
        assertSame(ui.getCameraUi(), ui.getCurrentUi());
    }
}
