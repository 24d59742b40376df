/*
 * Exercises SettingsHelper through the App's shared instance. The first test checks that
 * per-camera values stay separate by camera id, that unset ids return defaults, and that a second
 * helper reads the stored values back. The second test checks which values loadDefaultPrefs resets
 * and which it keeps, for general settings and for cameras listed by the camera manager. The last
 * two tests cover filter parameters keyed by filter type and which changes a prefs listener is
 * told about.
 */
package com.privenex.selfcamerashot.prefs;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.camera.CameraCapabilities.FlashMode;
import com.privenex.selfcamerashot.camera.CameraCapabilities.FocusMode;
import com.privenex.selfcamerashot.camera.CameraCapabilities.SceneMode;
import com.privenex.selfcamerashot.camera.CameraCapabilities.WhiteBalance;
import com.privenex.selfcamerashot.fx.filters.FxFilter;
import com.privenex.selfcamerashot.fx.ui.FilterCatalog;
import com.privenex.selfcamerashot.fx.ui.FilterType;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.BasePrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlavoredSettingsHelperTest {
    private SettingsHelper mSettings;

    @Before
    public void setUp() {
        mSettings = App.getSettings();
    }

    @Test
    public void perCameraValuesAreKeptApartAndSurviveANewHelper() {
        mSettings.setFlashMode("0", FlashMode.TORCH);
        mSettings.setFlashMode("1", FlashMode.OFF);
        mSettings.setVideoFlashMode("0", FlashMode.ON);
        mSettings.setWhiteBalance("0", WhiteBalance.SHADE);
        mSettings.setSceneMode("1", SceneMode.NIGHT);
        mSettings.setFocusMode("1", FocusMode.MACRO);
        mSettings.setAECompensation("1", -0.5f);
        mSettings.setPictureSize("0", new Size(640, 480));
        // Passing a null size after a real one must not clear it; the picture size for "0" must
        // read back as 640 by 480.
        mSettings.setPictureSize("0", null);
        mSettings.setVideoSize("1", new Size(1280, 720));

        // A new helper built on the same context must see every value, so the values are read from
        // storage and not from the first object.
        SettingsHelper s = new SettingsHelper(App.getContext());
        assertEquals(FlashMode.TORCH, s.getFlashMode("0"));
        assertEquals(FlashMode.OFF, s.getFlashMode("1"));
        assertEquals(FlashMode.UNSET, s.getFlashMode("2"));
        assertEquals(FlashMode.ON, s.getVideoFlashMode("0"));
        assertEquals(WhiteBalance.SHADE, s.getWhiteBalance("0"));
        assertEquals(WhiteBalance.AUTO, s.getWhiteBalance("1"));
        assertEquals(SceneMode.NIGHT, s.getSceneMode("1"));
        assertEquals(SceneMode.AUTO, s.getSceneMode("0"));
        assertEquals(FocusMode.MACRO, s.getFocusMode("1"));
        assertEquals(FocusMode.UNSET, s.getFocusMode("0"));
        assertEquals(-0.5f, s.getAECompensation("1"), 0f);
        assertEquals(0f, s.getAECompensation("0"), 0f);
        assertEquals(new Size(640, 480), s.getPictureSize("0"));
        assertTrue(s.isPictureSizeSet("0"));
        assertFalse(s.isPictureSizeSet("1"));
        assertEquals(new Size(1280, 720), s.getVideoSize("1"));
        assertFalse(s.isVideoSizeSet("0"));
    }

    @Test
    public void loadDefaultPrefsResetsCamerasAndKeepsRemoteAndGeneralSettings() {
        // Only cameras "0" and "1" are registered, so camera "2" is outside the reset below.
        CameraManager manager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(manager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        mSettings.setCameraId("1");
        mSettings.setGridMode("off");
        mSettings.setRecordAudio(false);
        mSettings.setSoundStyle(SoundStyleValues.STYLE_1);
        mSettings.setModule(2);
        mSettings.setFxFilterCategory(FxFilterCategoriesValues.PRO);
        mSettings.setRemoteMode(FlavoredRemoteModeValues.CLAPPING);
        mSettings.setWhistleSensitivity(20);
        mSettings.setClappingSensitivity(30);
        mSettings.setLanguage("de");
        mSettings.setShotCountdown(3);
        for (String id : new String[]{"0", "1", "2"}) {
            mSettings.setFlashMode(id, FlashMode.ON);
            mSettings.setVideoFlashMode(id, FlashMode.TORCH);
            mSettings.setPictureSize(id, new Size(640, 480));
            mSettings.setVideoFps(id, 30);
            mSettings.setFlipH(id, true);
            mSettings.setAECompensation(id, 1f);
        }

        // After this call, the camera id, grid mode, audio recording, sound style, module and
        // filter category go back to their defaults, while the remote mode, both sensitivities,
        // language and countdown keep the values set above.
        mSettings.loadDefaultPrefs();

        assertNull(mSettings.getCameraId());
        assertEquals("on", mSettings.getGridMode());
        assertTrue(mSettings.getRecordAudio());
        assertEquals(SoundStyleValues.STYLE_3, mSettings.getSoundStyle());
        assertEquals(1, mSettings.getModule());
        assertEquals(FxFilterCategoriesValues.FREE, mSettings.getFxFilterCategory());
        assertEquals(FlavoredRemoteModeValues.CLAPPING, mSettings.getRemoteMode());
        assertEquals(20, mSettings.getWhistleSensitivity());
        assertEquals(30, mSettings.getClappingSensitivity());
        assertEquals("de", mSettings.getLanguage());
        assertEquals(3, mSettings.getShotCountdown());
        for (String id : new String[]{"0", "1"}) {
            assertEquals(FlashMode.UNSET, mSettings.getFlashMode(id));
            // The video flash mode is not reset: TORCH set above is still there.
            assertEquals(FlashMode.TORCH, mSettings.getVideoFlashMode(id));
            assertFalse(mSettings.isPictureSizeSet(id));
            assertEquals(DefaultPrefs.UNSET_INT, mSettings.getVideoFps(id));
            assertFalse(mSettings.getFlipH(id));
            assertEquals(0f, mSettings.getAECompensation(id), 0f);
        }
        // Camera "2" is not listed by CamUtil, so its values stay.
        assertEquals(FlashMode.ON, mSettings.getFlashMode("2"));
        assertTrue(mSettings.isPictureSizeSet("2"));
    }

    @Test
    public void filterParamsAreSavedAndLoadedPerFilterType() {
        FxFilter brightness = FilterCatalog.createFilter(FilterType.BRIGHTNESS);
        brightness.getAdjuster().getParams().get(0).setValue(-0.5f);
        mSettings.setFxPreviewFilterParams(brightness);
        // Saving a NORMAL filter afterwards must not overwrite the stored brightness value,
        // because parameters are stored per filter type.
        mSettings.setFxPreviewFilterParams(FilterCatalog.createFilter(FilterType.NORMAL));

        FxFilter loaded = FilterCatalog.createFilter(FilterType.BRIGHTNESS);
        mSettings.getFxPreviewFilterParams(loaded);
        assertEquals(-0.5f, loaded.getAdjuster().getParams().get(0).getValue(), 0f);
        FxFilter contrast = FilterCatalog.createFilter(FilterType.CONTRAST);
        mSettings.getFxPreviewFilterParams(contrast);
        // Contrast was never saved, so loading it must leave 1.5 in its first parameter.
        assertEquals(1.5f, contrast.getAdjuster().getParams().get(0).getValue(), 0f);
    }

    @Test
    public void prefsListenerHearsChangedKeysOnly() {
        final List<String> keys = new ArrayList<String>();
        BasePrefsHelper.PrefsListener listener = new BasePrefsHelper.PrefsListener() {
            @Override
            public void onPrefChanged(String key) {
                keys.add(key);
            }
        };
        mSettings.addPrefsListener(listener);
        // The listener is added twice and two of the sets below write a value the key already
        // holds, yet only two keys arrive. So a duplicate add is ignored and an unchanged value
        // sends no event.
        mSettings.addPrefsListener(listener);
        mSettings.setSoundStyle(SoundStyleValues.STYLE_1);
        mSettings.setSoundStyle(SoundStyleValues.STYLE_1);
        mSettings.setFlipV("0", true);
        mSettings.removePrefsListener(listener);
        // Sent after the listener was removed, so it is not counted.
        mSettings.setSoundStyle(SoundStyleValues.STYLE_2);

        assertEquals(2, keys.size());
        assertEquals(SettingsHelper.KEY_PREF_SOUND_STYLE, keys.get(0));
        // Per-camera keys are built from KEY_PREF_ID_FLIP_V plus more text, so the check matches
        // only the prefix.
        assertTrue(keys.get(1).startsWith(SettingsHelper.KEY_PREF_ID_FLIP_V));
    }
}
