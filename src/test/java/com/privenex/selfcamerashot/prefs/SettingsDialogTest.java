/*
 * Drives SettingsDialog inside a MainActivity started by AppJobsTest.launch and settles the UI
 * with Start.idle after each click. The first test switches tabs, checks that the picture size
 * spinner and remote mode radios write their settings, and checks that picking a language closes
 * the dialog and rebuilds the AppUi with German strings. The second test follows location
 * recording through the permission request and grant to the location manager that runs once the
 * dialog is closed.
 */
package com.privenex.selfcamerashot.prefs;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppJobsTest;
import com.privenex.selfcamerashot.MainActivity;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.host.Start;
import com.privenex.selfcamerashot.ui.AppUi;
import com.privenex.selfcamerashot.utils.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    @Test
    public void tabsWriteTheirSettingsAndLanguageRestartsTheUi() throws Exception {
        MainActivity activity = AppJobsTest.launch();
        // Read before any change, because the picture size is stored for this camera id.
        String camId = App.getSettings().getCameraId();
        SettingsDialog dialog = new SettingsDialog();
        dialog.show(activity.getSupportFragmentManager(), SettingsDialog.TAG);
        Start.idle();
        View root = dialog.getView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.settings_pager);

        root.findViewById(R.id.tab_photo).performClick();
        Start.idle();
        // The photo tab opens page index 1 of the pager.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(root.findViewById(R.id.tab_photo).isSelected());
        Spinner sizes = (Spinner) pager.findViewById(R.id.picture_sizes);
        // The spinner offers two sizes, and the one at position 1 is stored as 640 by 480.
        assertEquals(2, sizes.getCount());
        sizes.setSelection(1);
        Start.idle();
        assertEquals(new Size(640, 480), App.getSettings().getPictureSize(camId));

        root.findViewById(R.id.tab_remote_control).performClick();
        Start.idle();
        pager.findViewById(R.id.radio_remote_clapping).performClick();
        assertEquals(FlavoredRemoteModeValues.CLAPPING, App.getSettings().getRemoteMode());
        pager.findViewById(R.id.radio_remote_disabled).performClick();
        assertEquals(FlavoredRemoteModeValues.DISABLED, App.getSettings().getRemoteMode());

        // Kept so the UI rebuilt after the language change can be told apart by identity.
        AppUi ui = activity.getAppUi();
        root.findViewById(R.id.tab_general).performClick();
        Start.idle();
        ((Spinner) pager.findViewById(R.id.languages)).setSelection(1);
        Start.idle();
        assertEquals("de", App.getSettings().getLanguage());
        // Picking a language dismisses the dialog and replaces the AppUi with a new object that
        // has a camera UI.
        assertFalse(dialog.isAdded());
        assertNotSame(ui, activity.getAppUi());
        assertNotNull(activity.getAppUi().getCameraUi());
        assertEquals("Allgemein", activity.getString(R.string.settings_tab_general));
        assertEquals("Klassisch", activity.getString(R.string.soundStyle_2));
    }

    /** Location: "on" asks for the permission and stays off until it is granted; closing then starts recording. */
    @Test
    public void locationRecordingFollowsItsPermission() throws Exception {
        MainActivity activity = AppJobsTest.launch();
        ((Fragment) activity.getAppUi().getCameraUi()).getView().findViewById(R.id.iv_settings).performClick();
        Start.idle();
        SettingsDialog dialog = (SettingsDialog) activity.getSupportFragmentManager().findFragmentByTag(SettingsDialog.TAG);
        dialog.getView().findViewById(R.id.radio_location_on).performClick();
        // Choosing "on" only asks for the permission; the setting stays false until the permission
        // is granted.
        assertFalse(App.getSettings().getEnableLocationRecording());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int[2] is two zeros, and PackageManager.PERMISSION_GRANTED is 0, so this reports
        // both permissions granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
        assertTrue(App.getSettings().getEnableLocationRecording());
        // Closing also stops the microphone, which later tests' audio source would feed.
        App.getSettings().setRemoteMode(FlavoredRemoteModeValues.DISABLED);
        dialog.dismiss();
        Start.idle();
        // After the dialog is dismissed, the location manager is running.
        assertTrue(activity.getLocationManager().isEnabled());
    }
}
