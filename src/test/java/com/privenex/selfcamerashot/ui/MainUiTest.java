package com.privenex.selfcamerashot.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera1.VideoModuleLegacy;
import com.privenex.selfcamerashot.camera2.Camera2StandIn;
import com.privenex.selfcamerashot.camera2.PhotoModule;
import com.privenex.selfcamerashot.permission.PermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainUiTest {

    /** MainActivity with the main permissions, one back camera (camera2 and camera1) and its preview running. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.MAIN_PERMISSIONS);
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", Camera2StandIn.characteristics(CameraCharacteristics.LENS_FACING_BACK, 90,
                1280, 960, 640, 480));
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera2StandIn.sLastRepeating = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Until the photo module's preview runs.
        for (int i = 0; i < 50 && Camera2StandIn.sLastRepeating == null; i++) {
            idle();
        }
        idle();
        return activity;
    }

    /** Runs the main looper while the app's background thread finishes its work. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10000000); // real time, as the app's background thread needs
        }
    }

    @Test
    public void switchesModulesAndShowsTheGalleryPage() {
        MainActivity activity = start();
        MainUi ui = (MainUi) activity.getAppUi();
        assertTrue(ui.getCameraUi() instanceof PhotoModule);
        assertSame(ui.getCameraUi(), ui.getCurrentUi());

        ui.selectModule(2);
        idle();
        assertTrue(ui.getCameraUi() instanceof VideoModuleLegacy);
        assertTrue(((Fragment) ui.getCameraUi()).isResumed());
        assertEquals(2, App.getSettings().getModule());

        activity.getGalleryController().savePhoto(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, null);
        ui.showGalleryUi();
        idle();
        assertSame(ui.getGalleryUi(), ui.getCurrentUi());
        GridView grid = (GridView) ((Fragment) ui.getGalleryUi()).getView().findViewById(R.id.gallery_grid);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        activity.onBackPressed();
        idle();
        assertSame(ui.getCameraUi(), ui.getCurrentUi());
    }
}
