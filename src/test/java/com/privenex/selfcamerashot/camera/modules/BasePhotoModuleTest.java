/*
 * Runs the photo module in a launched MainActivity over a two-colour Camera2StandIn scene, with
 * helpers from AppJobsTest. The first test takes one photo with the shutter and one by clap after
 * changing the picture size in the Settings dialog. It then decodes both files and checks their
 * ratio, the colours' sides, the EXIF orientation and the GPS tags. The second test fills the
 * album with 3000 tiny JPEGs, then stops and restarts the activity five times, and expects each
 * shutter click to add exactly one file.
 */
package com.privenex.selfcamerashot.camera.modules;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera2.Camera2StandIn;
import com.privenex.selfcamerashot.gallery.GalleryManager;
import com.privenex.selfcamerashot.host.Start;
import com.privenex.selfcamerashot.prefs.SettingsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static com.privenex.selfcamerashot.AppJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BasePhotoModuleTest {

    /** Shutter at the first picture size, then a clap at the Photo tab's second: each photo is the scene, turned and placed. */
    @Test
    public void shutterThenClapSaveThePhotoTabsSizesWithOrientationAndLocation() throws Exception {
        Camera2StandIn.setScene(new int[]{0xffff0000, 0xff0000ff}, 2); // red left, blue right
        Context app = RuntimeEnvironment.getApplication();
        // Permission, the setting and a simulated GPS fix are all in place before launch, so the
        // saved photos can carry a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        App.getSettings().setEnableLocationRecording(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(-13.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        final MainActivity activity = launch();
        Thread.sleep(1100); // shots in the module's first second are throttled
        view(activity, R.id.shutter_btn).performClick();
        final ImageView thumb = (ImageView) view(activity, R.id.iv_thumbnail);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits for both conditions together, since the album entry and the thumbnail
                // appear separately.
                return albumHolds(activity, 1).call() && thumb.getDrawable() != null;
            }
        });
        assertEquals(View.VISIBLE, thumb.getVisibility());

        view(activity, R.id.iv_settings).performClick();
        Start.idle();
        SettingsDialog dialog = (SettingsDialog) activity.getSupportFragmentManager().findFragmentByTag(SettingsDialog.TAG);
        // Opens the Photo tab and selects picture size index 1. Each Start.idle lets the dialog's
        // and the module's queued work run before the next step.
        dialog.getView().findViewById(R.id.tab_photo).performClick();
        Start.idle();
        ((Spinner) dialog.getView().findViewById(R.id.picture_sizes)).setSelection(1);
        Start.idle();
        dialog.dismiss();
        Start.idle();
        // The shot ended, so a clap a second later takes the next photo after the remote delay.
        Thread.sleep(1100);
        FlavoredModule module = (FlavoredModule) activity.getAppUi().getCameraUi();
        // Calls the clap handler directly. idleFor then advances past REMOTE_SHOT_DELAY_MS so the
        // delayed shot fires.
        module.onClappingDetected();
        idleFor(module.REMOTE_SHOT_DELAY_MS);
        waitFor(albumHolds(activity, 2));

        // Summing the widths accepts the two sizes in either album order. The expected total is
        // 1280 + 640.
        int widths = 0;
        for (GalleryManager.GalleryEntry entry : activity.getGalleryController().getGalleryManager().getEntries()) {
            Bitmap photo = BitmapFactory.decodeFile(entry.getPath());
            widths += photo.getWidth();
            // Height is three quarters of the width, a 4:3 ratio: 1280 gives 960 and 640 gives
            // 480.
            assertEquals(photo.getWidth() * 3 / 4, photo.getHeight());
            // OR-ing 0x0f0f0f sets each channel's low four bits, so only the high nibbles are
            // compared. For example, a red of 0xf4 still reads as 0xff. Red at a quarter of the
            // width and blue at three quarters means the image is not mirrored.
            assertEquals(0xffff0f0f, photo.getPixel(photo.getWidth() / 4, photo.getHeight() / 2) | 0x0f0f0f);
            assertEquals(0xff0f0fff, photo.getPixel(photo.getWidth() * 3 / 4, photo.getHeight() / 2) | 0x0f0f0f);
            ExifInterface exif = new ExifInterface(entry.getPath());
            // Rotation is recorded as the EXIF rotate-90 tag rather than applied to the pixels,
            // which is why the files stay wider than tall.
            assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
            float[] latLong = new float[2];
            assertTrue(exif.getLatLong(latLong));
            // getLatLong converts EXIF's rational GPS fields into floats, so the values are
            // compared within 1e-4.
            assertEquals(52.5, latLong[0], 1e-4);
            assertEquals(-13.25, latLong[1], 1e-4);
        }
        assertEquals(1280 + 640, widths);
    }

    /** With a large album the camera comes back while the module still starts: each return leaves a working shutter. */
    @Test
    public void afterLeavingAndComingBackTheShutterTakesThePhoto() throws Exception {
        // Writes 3000 copies of a single 1x1 JPEG into the album directory, named old0 to old2999.
        final File album = new GalleryManager(RuntimeEnvironment.getApplication()).getAlbumDir();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (int i = 0; i < 3000; i++) {
            FileOutputStream out = new FileOutputStream(new File(album, "old" + i + ".jpg"));
            jpeg.writeTo(out);
            out.close();
        }
        MainActivity activity = launch();
        for (int n = 1; n <= 5; n++) {
            // Each round stops and restarts the activity through Start.sController, then waits for
            // a fresh preview and the one-second throttle.
            Start.sController.pause().stop();
            Camera2StandIn.sLastRepeating = null;
            Start.sController.restart().resume();
            waitFor(PREVIEW);
            Start.idle();
            Thread.sleep(1100); // shots in the module's first second are throttled
            view(activity, R.id.shutter_btn).performClick();
            // The count includes the 3000 preloaded files, and album.list() counts every file in
            // the directory.
            final int photos = 3000 + n;
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return album.list().length == photos;
                }
            });
        }
    }
}
