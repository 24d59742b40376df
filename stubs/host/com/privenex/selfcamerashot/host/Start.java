package com.privenex.selfcamerashot.host;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.camera2.Camera2StandIn;
import com.privenex.selfcamerashot.permission.PermissionUtil;
import com.privenex.tafad.host.AdServerStandIn;
import com.privenex.tafad.server.AdServer;
import com.startapp.android.publish.NativeAdDetails;
import com.startapp.android.publish.StartAppSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of launching the app under Robolectric and no more. It adds a back and a
 * front camera (camera2 and camera1 shadows; the back one has a flash), grants the main permissions, points
 * AdServer.API_URL at the ad server stand-in, gives the ad network stand-in one ad, launches MainActivity
 * through its lifecycle and writes a PNG of the screen to target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The ad the network stand-in is given. */
    public static NativeAdDetails sAd;

    /** The activity's lifecycle, for pausing, resuming or recreating it as a device would. */
    public static ActivityController<MainActivity> sController;

    /** The host's part: cameras, permissions and the ad stand-ins; then MainActivity, created and resumed. */
    public static MainActivity launch() throws Exception {
        return launch(true);
    }

    /** As launch(), the main permissions granted beforehand only when grant is true. */
    public static MainActivity launch(boolean grant) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (grant) shadowOf(app).grantPermissions(PermissionUtil.MAIN_PERMISSIONS);
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", Camera2StandIn.characteristics(CameraCharacteristics.LENS_FACING_BACK, 90,
                1280, 960, 640, 480));
        shadowOf(cm).addCamera("1", Camera2StandIn.characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270,
                640, 480));
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The back camera's flash, as camera1 shows it.
        Camera back = Camera.open(0);
        back.getParameters().set("flash-mode-values", "off,auto,on,torch");
        back.release();
        AdServer.API_URL = AdServerStandIn.start("stubs/host/com/privenex/tafad/host/ad-server.json").getUrl();
        StartAppSDK.clearAds();
        StartAppSDK.addAd(sAd = new NativeAdDetails("Sample app", "an ad from the network stand-in", null, "com.example.good"));
        sController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = sController.get();
        idle();
        return activity;
    }

    /** Runs the main looper while the app's background threads finish their work. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        idle();
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to target/start.png");
    }
}
