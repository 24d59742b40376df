/*
 * Exercises the settings dialog and the gallery page through the started app, reusing
 * AppJobsTest's helpers for launching, waiting and clicking. Tests open the dialog with
 * openSettings and change values with radio clicks or spinner selections. They then check what the
 * settings store and what the camera screen shows. swipe moves between the camera and gallery
 * pages by sending touch events to the activity.
 */
package com.privenex.selfcamerashot;

import android.media.MediaActionSound;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.privenex.selfcamerashot.camera2.Camera2StandIn;
import com.privenex.selfcamerashot.host.Start;
import com.privenex.selfcamerashot.prefs.SettingsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static com.privenex.selfcamerashot.AppJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings dialog's jobs and the gallery page, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndGalleryTest {

    static View openSettings(MainActivity activity) {
        view(activity, R.id.iv_settings).performClick();
        // Idling lets the dialog fragment be added, so findFragmentByTag finds it and its view
        // exists.
        Start.idle();
        return activity.getSupportFragmentManager().findFragmentByTag(SettingsDialog.TAG).getView();
    }

    @Test
    public void folderPickedWithThePickersOkBecomesTheAlbum() throws Exception {
        // Created before the start, so the picker lists it.
        final File folder = new File(Environment.getExternalStorageDirectory(), "Trips");
        folder.mkdirs();
        MainActivity activity = launch();
        openSettings(activity).findViewById(R.id.radio_custom_storage_on).performClick();
        // The picker is started for a result. Its intent is replayed into a FilePickerActivity,
        // and the picker's result is handed back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        final FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The listing fills in through the picker's own work, so the test waits until the
                // folder's row shows.
                return find(picker.getWindow().getDecorView(), folder.getName()) != null;
            }
        });
        find(picker.getWindow().getDecorView(), folder.getName()).performClick();
        Start.idle();
        picker.findViewById(com.nononsenseapps.filepicker.R.id.nnf_button_ok).performClick();
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(App.getSettings().getEnableCustomStorage());
        assertEquals(folder.getPath(), App.getSettings().getCustomStorage());

        activity.getSupportFragmentManager().findFragmentByTag(SettingsDialog.TAG).getView()
                .findViewById(R.id.settings_close).performClick();
        Start.idle();
        Thread.sleep(1100); // shots in the module's first second are throttled
        view(activity, R.id.shutter_btn).performClick();
        // The next shot's file must sit directly in the picked folder.
        waitFor(albumHolds(activity, 1));
        File shot = new File(activity.getGalleryController().getGalleryManager().getEntries().get(0).getPath());
        assertEquals(folder, shot.getParentFile());
    }

    static int shown(View v, String text) {
        // Counts matches instead of finding one. Prefix matching also counts a title such as
        // "Grid: off", and every shown match in the whole tree adds one.
        int n = v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text) ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += shown(((ViewGroup) v).getChildAt(i), text);
        }
        return n;
    }

    @Test
    public void deutschThenEnglishLeaveOneWorkingMainMenu() throws Exception {
        MainActivity activity = launch();
        // Selects spinner position 1, then 0. Each change restarts the preview, which is awaited
        // after clearing sLastRepeating.
        for (int language = 1; language >= 0; language--) {
            Camera2StandIn.sLastRepeating = null;
            ((Spinner) openSettings(activity).findViewById(R.id.languages)).setSelection(language);
            waitFor(PREVIEW);
            Start.idle();
            String grid = activity.getString(R.string.menu_grid);
            // Exactly one Grid entry must show in the new language; a second main menu would make
            // the count two.
            assertEquals(1, shown(activity.getWindow().getDecorView(), grid));
            click(activity, grid);
            click(activity, activity.getString(language == 1 ? R.string.menu_off : R.string.menu_on));
            // The stored value is "off" or "on" whatever the menu's language.
            assertEquals(language == 1 ? "off" : "on", App.getSettings().getGridMode());
        }
    }

    static boolean checked(View root, int id) {
        return ((RadioButton) root.findViewById(id)).isChecked();
    }

    /** Changes on each tab, closing on the last, the camera toggled: the dialog opened again shows the stored values. */
    @Test
    public void reopenedDialogShowsTheStoredValues() throws Exception {
        MainActivity activity = launch();
        View root = openSettings(activity);
        int[] tabs = {R.id.tab_general, R.id.tab_photo, R.id.tab_video, R.id.tab_remote_control};
        // Runs parallel to tabs. The photo tab's 0 is never used, because picture_sizes is changed
        // by selection instead.
        int[] changes = {R.id.radio_shutter_sound_off, 0, R.id.radio_record_audio_off, R.id.radio_remote_clapping};
        for (int tab = 0; tab < 4; tab++) {
            root.findViewById(tabs[tab]).performClick();
            Start.idle();
            if (tab == 1) ((Spinner) root.findViewById(R.id.picture_sizes)).setSelection(1);
            else root.findViewById(changes[tab]).performClick();
        }
        Start.idle();
        root.findViewById(R.id.settings_close).performClick();
        // Cleared before the toggle, so the wait ends on the other camera's preview.
        Camera2StandIn.sLastRepeating = null;
        view(activity, R.id.iv_cameraToggle).performClick();
        waitFor(PREVIEW);
        Start.idle();

        root = openSettings(activity);
        assertTrue(checked(root, R.id.radio_shutter_sound_off));
        // Screen flash is never changed in this test, so off here is the value it already had.
        assertTrue(checked(root, R.id.radio_enableScreenFlash_off));
        root.findViewById(R.id.tab_photo).performClick();
        Start.idle();
        // The spinner shows position 0 for the camera now open, not the 1 picked before the
        // toggle.
        assertEquals(0, ((Spinner) root.findViewById(R.id.picture_sizes)).getSelectedItemPosition());
        root.findViewById(R.id.tab_remote_control).performClick();
        Start.idle();
        assertTrue(checked(root, R.id.radio_record_audio_off));
        // The audio and clapping choices made on the later tabs are kept.
        assertTrue(checked(root, R.id.radio_remote_clapping));
    }

    /** Standard and Classic shots sound their own tones, Modern the system's shutter click. */
    @Test
    public void eachSoundStylePlaysItsOwnShutterSound() throws Exception {
        MainActivity activity = launch();
        // Tones for styles 0 and 1; style 2 plays MediaActionSound's shutter click instead.
        final int[] tones = {ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_DTMF_D};
        for (int i = 0; i < 3; i++) {
            final int style = i;
            View root = openSettings(activity);
            ((Spinner) root.findViewById(R.id.sound_styles)).setSelection(style);
            root.findViewById(R.id.settings_close).performClick();
            Start.idle();
            Thread.sleep(1100); // shots in the module's first second are throttled
            view(activity, R.id.shutter_btn).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
                    // Styles 0 and 1 pass when the latest tone matches their entry in tones, and
                    // style 2 passes when the click count reaches one.
                    return style == 2 ? ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK) == 1
                            : played.size() > 0 && played.get(played.size() - 1).type() == tones[style];
                }
            });
        }
        // One click over three shots shows that styles 0 and 1 did not play it.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    /** A finger swipe across the pager, from and to fractions of its width, then the looper's run. */
    static void swipe(MainActivity activity, float from, float to) {
        View pager = activity.findViewById(R.id.main_pager);
        long t = SystemClock.uptimeMillis();
        // Twelve events 20 ms apart: a down at i 0, moves for i 1 to 10, and an up at i 11 held at
        // the end point by min(i, 10). For example, from 0.8 to 0.1 on a 1000 px pager, i 5 lands
        // at 450 px.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = (from + (to - from) * Math.min(i, 10) / 10) * pager.getWidth();
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, pager.getHeight() / 2f, 0));
        }
        // One second of clock lets the pager settle on its page.
        idleFor(1000);
        Start.idle();
    }

    @Test
    public void swipeToTheGalleryHidesTheCameraControlsAndBackShowsThem() throws Exception {
        MainActivity activity = launch();
        String grid = activity.getString(R.string.menu_grid);
        int[] controls = {R.id.shutter_btn, R.id.iv_menu, R.id.module_menu, R.id.iv_gallery, R.id.iv_settings, R.id.zoom_panel};
        for (int page = 1; page >= 0; page--) {
            // Page 1 is reached by swiping right to left, from 0.8 to 0.1 of the width, and page 0
            // by the reverse.
            swipe(activity, page == 1 ? 0.8f : 0.1f, page == 1 ? 0.1f : 0.8f);
            assertSame(page == 1 ? activity.getAppUi().getGalleryUi() : activity.getAppUi().getCameraUi(),
                    activity.getAppUi().getCurrentUi());
            for (int id : controls) {
                assertEquals(page == 1 ? View.GONE : View.VISIBLE, view(activity, id).getVisibility());
            }
            // The Grid entry shows once on the camera page and not at all on the gallery page.
            assertEquals(1 - page, shown(activity.getWindow().getDecorView(), grid));
        }
    }
}
