/*
 * Drives the whole app under Robolectric. Each test starts MainActivity through Start, waits until
 * a preview runs, then clicks views and sends keys and touches. It checks the stored settings,
 * capture requests, gallery entries and logged billing results. Camera2StandIn.sLastRepeating is
 * the shared signal: tests clear it before an action that must restart the preview, then wait
 * until it is set again. idleFor moves the looper's clock forward to reach delayed steps such as
 * countdowns and fades.
 */
package com.privenex.selfcamerashot;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaActionSound;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera1.Camera1Controller;
import com.privenex.selfcamerashot.camera1.Camera1Wrapper;
import com.privenex.selfcamerashot.camera2.Camera2StandIn;
import com.privenex.selfcamerashot.gallery.GalleryManager;
import com.privenex.selfcamerashot.host.Start;
import com.privenex.selfcamerashot.ui.MainUi;
import com.privenex.selfcamerashot.permission.PermissionUtil;
import com.privenex.selfcamerashot.prefs.SettingsDialog;
import com.privenex.selfcamerashot.ui.FragmentWrapperActivity;
import com.privenex.taflib.iab.UpgraderBase;
import com.privenex.taflib.ui.custom.CustomVerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaActionSound;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test per job through the app as it joins itself: MainActivity started, then clicks, keys and reads. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Holds once any repeating request has been recorded. It says nothing about which camera or
     * settings produced it, so callers clear the field first.
     */
    public static final Callable<Boolean> PREVIEW = new Callable<Boolean>() {
        public Boolean call() {
            return Camera2StandIn.sLastRepeating != null;
        }
    };

    @Before
    public void setUp() {
        // The field is static and outlives a test. It is cleared here, or an earlier test's
        // preview would satisfy PREVIEW at once.
        Camera2StandIn.sLastRepeating = null;
    }

    /** Runs the main looper, the app's background threads in real time, until done holds (10 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round runs the looper's due tasks, then sleeps 10 ms so other threads can progress.
        // 1000 rounds give at least 10 s.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so a timeout fails the test here instead of
        // returning quietly.
        assertTrue(done.call());
    }

    /** The start, then the looper run until the photo module's preview runs. */
    public static MainActivity launch() throws Exception {
        // Cleared before the start, so only this launch's preview ends the wait.
        Camera2StandIn.sLastRepeating = null;
        MainActivity activity = Start.launch();
        waitFor(PREVIEW);
        Start.idle();
        return activity;
    }

    public static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs the tasks due within that time,
        // without real waiting. Used for delays such as the 3 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Callable<Boolean> request(final CaptureRequest.Key<?> key, final Object value) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // value.equals compares boxed values by content, for example the Integer 3 for
                // exposure compensation.
                return Camera2StandIn.sLastRepeating != null && value.equals(Camera2StandIn.sLastRepeating.get(key));
            }
        };
    }

    public static View view(MainActivity activity, int id) {
        // Searches only the camera UI fragment's view, so ids elsewhere, such as the gallery grid,
        // are not found here.
        return ((Fragment) activity.getAppUi().getCameraUi()).getView().findViewById(id);
    }

    /** Opens the video module through the module menu; returns once its camera runs. */
    static void openVideo(final MainActivity activity) throws Exception {
        view(activity, R.id.module_menu).performClick();
        click(activity, "Video");
        // The wait ends only when the controller is a Camera1Controller that reports itself
        // available, not merely when the menu closes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getCameraController() instanceof Camera1Controller
                        && activity.getCameraController().isAvailable();
            }
        });
        Start.idle();
    }

    /** Clicks the shown menu entry titled text (a group's title shows its value after ": ") a frame later. */
    static void click(MainActivity activity, String text) {
        // Idling first lets a menu posted by the previous click appear before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View entry = find(activity.getWindow().getDecorView(), text);
        // The text doubles as the failure message, naming the entry that was not found.
        assertNotNull(text, entry);
        entry.performClick();
    }

    static View find(View v, String text) {
        // Only shown TextViews count, so hidden entries with the same title are skipped.
        if (v instanceof TextView && v.isShown()) {
            String t = ((TextView) v).getText().toString();
            // The label's parent row is what gets clicked. "Flash" matches "Flash" or "Flash: on"
            // but not "Flashlight".
            if (t.equals(text) || t.startsWith(text + ": ")) return (View) v.getParent();
        }
        // The search is depth-first in child order and the first match wins. A view that is not a
        // ViewGroup ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void startAsksForPermissionsThenShowsPreviewAndControls() throws Exception {
        // Set before the start, so the grid's GONE state at the end comes from the stored setting.
        App.getSettings().setGridMode("off");
        MainActivity activity = Start.launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PermissionUtil.MAIN_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertNull(Camera2StandIn.sLastRepeating);

        // The user grants them in the system's dialog, which paused the activity.
        shadowOf(activity.getApplication()).grantPermissions(PermissionUtil.MAIN_PERMISSIONS);
        Start.sController.pause();
        // new int[3] holds three zeros, and zero is PERMISSION_GRANTED, so the three results all
        // read as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        Start.sController.resume();
        waitFor(PREVIEW);
        Start.idle();
        // Each main control must be visible once the preview runs.
        for (int id : new int[]{R.id.shutter_btn, R.id.iv_menu, R.id.module_menu, R.id.submodule_menu, R.id.iv_gallery,
                R.id.iv_settings, R.id.iv_cameraToggle, R.id.zoom_panel}) {
            assertEquals(View.VISIBLE, view(activity, id).getVisibility());
        }
        assertEquals(View.GONE, view(activity, R.id.grid_overlay).getVisibility());
    }

    @Test
    public void twoVideosAreRecordedIntoTheAlbumEachEndingWithItsThumbnail() throws Exception {
        final MainActivity activity = launch();
        openVideo(activity);
        ImageView shutter = (ImageView) view(activity, R.id.shutter_btn);
        final ImageView thumb = (ImageView) view(activity, R.id.iv_thumbnail);
        for (int n = 1; n <= 2; n++) {
            // The drawable from before the take is kept so the wait below can tell when a new
            // thumbnail replaces it.
            final Drawable before = thumb.getDrawable();
            Thread.sleep(1100); // the shutter is throttled for a second
            shutter.performClick();
            idleFor(200); // recording starts 100 ms after the press
            assertEquals(View.VISIBLE, view(activity, R.id.chronometer_panel).getVisibility());
            LayerDrawable icon = (LayerDrawable) shutter.getDrawable();
            // Layer 1 of the shutter's LayerDrawable shows the stop icon while recording.
            assertEquals(R.drawable.ic_action_stop_recording, shadowOf(icon.getDrawable(1)).getCreatedFromResId());
            // A real sleep, so the recording made on other threads lasts at least 300 ms, which
            // the duration check below relies on.
            Thread.sleep(300);
            shutter.performClick();
            idleFor(400); // and stops 300 ms after
            assertEquals(View.GONE, view(activity, R.id.chronometer_panel).getVisibility());
            // The album must hold exactly n entries before the nth video's thumbnail is awaited.
            waitFor(albumHolds(activity, n));
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return thumb.getDrawable() != before;
                }
            });
            idleFor(1000); // the fade
            assertEquals(View.VISIBLE, thumb.getVisibility());
        }
        for (GalleryManager.GalleryEntry entry : activity.getGalleryController().getGalleryManager().getEntries()) {
            assertEquals(GalleryManager.MediaType.Video, entry.getMediaType());
            MediaMetadataRetriever video = new MediaMetadataRetriever();
            video.setDataSource(entry.getPath());
            // Each file is read back and checked: 640x480 frames, a MediaStore size equal to the
            // file's length, and a duration of at least the 300 ms recorded.
            assertEquals("640x480", video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + "x"
                    + video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            Cursor c = activity.getContentResolver().query(entry.getUri(),
                    new String[]{MediaStore.MediaColumns.SIZE, MediaStore.Video.VideoColumns.DURATION}, null, null, null);
            assertTrue(c.moveToFirst());
            assertEquals(new File(entry.getPath()).length(), c.getLong(0));
            assertTrue(c.getLong(1) >= 300);
            c.close();
        }
        // The gallery page shows each video's picture.
        MainUi ui = (MainUi) activity.getAppUi();
        ui.showGalleryUi();
        final GridView grid = (GridView) ((Fragment) ui.getGalleryUi()).getView().findViewById(R.id.gallery_grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The clock moves forward on each poll, so posted and delayed work for the grid
                // proceeds between checks. Both cells must be present, each with a picture.
                idleFor(20);
                boolean shown = grid.getChildCount() == 2;
                for (int i = 0; i < grid.getChildCount(); i++) shown &= ((ImageView) grid.getChildAt(i)).getDrawable() != null;
                return shown;
            }
        });
    }

    @Test
    public void cameraToggleOpensTheOtherCameraAndKeepsIt() throws Exception {
        MainActivity activity = launch();
        // The camera is "0" at the start, then "1" after the toggle, stored in the settings, and
        // still "1" in the recreated activity.
        assertEquals("0", activity.getCameraController().getCamId());
        Camera2StandIn.sLastRepeating = null;
        view(activity, R.id.iv_cameraToggle).performClick();
        waitFor(PREVIEW);
        assertEquals("1", activity.getCameraController().getCamId());
        assertEquals("1", App.getSettings().getCameraId());

        Camera2StandIn.sLastRepeating = null;
        // recreate builds a new MainActivity, which must reopen the stored camera.
        activity = Start.sController.recreate().get();
        waitFor(PREVIEW);
        assertEquals("1", activity.getCameraController().getCamId());
    }

    public static Callable<Boolean> albumHolds(final MainActivity activity, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Passes only at exactly n entries, so an extra capture fails too.
                return activity.getGalleryController().getGalleryManager().getEntries().size() == n;
            }
        };
    }

    @Test
    public void frontCameraCountdownShotLightsTheScreenSoundsAndVolumeKeyShoots() throws Exception {
        // All three are set before launch, so the activity starts on camera "1" with a 3 s
        // countdown and screen flash on.
        App.getSettings().setCameraId("1");
        App.getSettings().setShotCountdown(3);
        App.getSettings().setEnableScreenFlash(true);
        MainActivity activity = launch();
        Thread.sleep(1100); // shots in the module's first second are throttled
        view(activity, R.id.shutter_btn).performClick();
        TextView countdown = (TextView) view(activity, R.id.camera_overlay);
        assertEquals("3", countdown.getText().toString());
        // 2000 ms into the 3 s countdown the overlay reads "1" and the screen light is still off.
        idleFor(2000);
        assertEquals("1", countdown.getText().toString());
        View screenFlash = view(activity, R.id.screen_flash);
        assertEquals(View.GONE, screenFlash.getVisibility());
        idleFor(1000);
        // The front camera has no flash: the screen lights up, then the shot is taken.
        assertEquals(View.VISIBLE, screenFlash.getVisibility());
        // At 3000 ms the screen is lit but no shot is stored yet. The 300 ms after it lets the
        // shot go ahead.
        assertTrue(albumHolds(activity, 0).call());
        idleFor(300);
        waitFor(albumHolds(activity, 1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one shutter click counts this shot's sound.
                return ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK) == 1;
            }
        });

        Thread.sleep(1100);
        Start.idle(); // the shot's end, posted while the test slept, runs as a device's looper would run it
        // With the volume keys set to shutter, a down and up of volume down takes a second photo.
        App.getSettings().setVolumeButtonsActivator("shutter");
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        idleFor(300);
        waitFor(albumHolds(activity, 2));
    }

    @Test
    public void quickMenuStoresAndAppliesEachSetting() throws Exception {
        MainActivity activity = launch();
        // For each setting, the test opens the group, picks a value, then checks the stored value
        // and the repeating request the camera gets.
        click(activity, "Flash");
        click(activity, "on");
        assertEquals(CameraCapabilities.FlashMode.ON, App.getSettings().getFlashMode("0"));
        waitFor(request(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH));
        click(activity, "White balance");
        click(activity, "daylight");
        assertEquals(CameraCapabilities.WhiteBalance.DAYLIGHT, App.getSettings().getWhiteBalance("0"));
        waitFor(request(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT));
        click(activity, "Exposure");
        click(activity, "+1.0");
        // +1.0 EV is stored as 1f. With steps of 1/3 EV the request carries 1.0 / (1/3) = 3.
        assertEquals(1f, App.getSettings().getAECompensation("0"), 0);
        waitFor(request(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 3)); // steps of 1/3 EV
        click(activity, "Timer");
        click(activity, "3 s");
        assertEquals(3, App.getSettings().getShotCountdown());
        click(activity, "Grid");
        click(activity, "off");
        assertEquals("off", App.getSettings().getGridMode());
        assertEquals(View.GONE, view(activity, R.id.grid_overlay).getVisibility());
        // About starts FragmentWrapperActivity rather than opening a menu.
        click(activity, "About");
        assertEquals(FragmentWrapperActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        openVideo(activity);
        click(activity, "Flash");
        click(activity, "torch");
        // Video keeps its own flash setting. Choosing torch there leaves the photo setting at ON,
        // and the Camera1 parameters show torch.
        assertEquals(CameraCapabilities.FlashMode.TORCH, App.getSettings().getVideoFlashMode("0"));
        assertEquals(CameraCapabilities.FlashMode.ON, App.getSettings().getFlashMode("0"));
        Camera1Wrapper camera = (Camera1Wrapper) activity.getCameraController().getCameraWrapper();
        assertEquals("torch", camera.getRawCamera().getParameters().getFlashMode());
    }

    /** The preview's crop region shows the slider's zoom (0..100 = 1x..2x of the 1280 px wide sensor). */
    static Callable<Boolean> zoomShown(final CustomVerticalSeekBar slider) {
        return new Callable<Boolean>() {
            public Boolean call() {
                int width = Camera2StandIn.sLastRepeating.get(CaptureRequest.SCALER_CROP_REGION).width();
                // For example, progress 50 gives 1280 / 1.5 = 853.3, rounded to 853. Progress 0
                // gives 1280 and 100 gives 640.
                return width == Math.round(1280 / (1 + slider.getProgress() / 100f));
            }
        };
    }

    @Test
    public void zoomSliderAndVolumeKeyZoomThePreview() throws Exception {
        MainActivity activity = launch();
        CustomVerticalSeekBar slider = (CustomVerticalSeekBar) view(activity, R.id.zoom_slider);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at half the slider's height set the progress to the middle, 50 on a
            // 0..100 bar.
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, slider.getHeight() / 2f, 0));
        }
        assertEquals(50, slider.getProgress());
        waitFor(zoomShown(slider));

        // With the volume keys set to zoom, volume up raises the slider and the crop region
        // follows it.
        App.getSettings().setVolumeButtonsActivator("zoom");
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP));
        }
        assertTrue(slider.getProgress() > 50);
        waitFor(zoomShown(slider));
    }

    static Callable<Boolean> adShown(final MainActivity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return view(activity, R.id.ad_panel).getVisibility() == View.VISIBLE;
            }
        };
    }

    /** Whether the upgrader answered a purchase result that did not complete. */
    static boolean purchaseAnswered() {
        boolean answered = false;
        // Scans the logs under UpgraderBase.TAG for the message handleActivityResult writes when a
        // result is not a completed purchase.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UpgraderBase.TAG)) {
            answered |= item.msg.startsWith("purchase not completed");
        }
        return answered;
    }

    @Test
    public void adsOffStartsThePurchaseWhichStaysUnpaid() throws Exception {
        MainActivity activity = launch();
        view(activity, R.id.iv_settings).performClick();
        Start.idle();
        SettingsDialog dialog = (SettingsDialog) activity.getSupportFragmentManager().findFragmentByTag(SettingsDialog.TAG);
        // Ads off starts the purchase flow. Its result comes back unpaid, so the app stays non-pro
        // and the ad panel shows again after the dialog closes.
        dialog.getView().findViewById(R.id.enable_ads_off).performClick();
        Start.idle();
        assertTrue(purchaseAnswered());
        assertFalse(App.isPro());
        assertFalse(App.prefHelper().getIsAppUpgraded());
        dialog.dismiss();
        waitFor(adShown(activity));
    }

    /** A purchase result that reaches a new activity before its upgrader is set up in the background is answered. */
    @Test
    public void purchaseResultBeforeTheUpgraderSetupIsAnswered() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        synchronized (controller.get()) { // holds the background setup of the upgrader back
            controller.create();
            // With no data, the upgrader's callback gets response -1. So even before setup the
            // result is claimed and logged as not completed.
            controller.get().onActivityResult(UpgraderBase.REQUEST_CODE_UPGRADE, Activity.RESULT_CANCELED, null);
        }
        assertTrue(purchaseAnswered());
        assertFalse(App.isPro());
    }

    @Test
    public void adsShowInHeaderAndMenuReportingImpressionsAndClicks() throws Exception {
        MainActivity activity = launch();
        waitFor(adShown(activity));
        // The header shows Start.sAd's title and has counted at least one impression.
        assertEquals(Start.sAd.getTitle(), ((TextView) view(activity, R.id.ad_title)).getText().toString());
        int impressions = Start.sAd.getImpressions();
        assertTrue(impressions > 0);
        view(activity, R.id.ad_hide).performClick();
        assertEquals(View.GONE, view(activity, R.id.ad_panel).getVisibility());

        // Opening the Apps menu shows the ad again, adding one impression, next to the Photo
        // Editor entry. Clicking its title records one click.
        click(activity, "Apps");
        assertEquals(impressions + 1, Start.sAd.getImpressions());
        assertNotNull(find(activity.getWindow().getDecorView(), "Photo Editor"));
        click(activity, Start.sAd.getTitle());
        assertEquals(1, Start.sAd.getClicks());
    }
}
