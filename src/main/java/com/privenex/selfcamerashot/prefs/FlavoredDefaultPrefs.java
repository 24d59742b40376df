/*
 * Holds fallback values for camera and app settings as interface constants, paired with the
 * preference readers that return them when nothing is stored. UNSET_INT, UNSET_STRING and the 0x0
 * UNSET_SIZE are marker values meaning no choice has been made yet, so code can tell a saved value
 * from an absent one.
 */
package com.privenex.selfcamerashot.prefs;

import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.utils.Size;

public interface FlavoredDefaultPrefs {
    int UNSET_INT = -99999;
    String UNSET_STRING = "" ;

    String CAMERA_ID = null;
    String REMOTE_MODE = FlavoredRemoteModeValues.WHISTLE;

    CameraCapabilities.FlashMode FLASH_MODE = CameraCapabilities.FlashMode.UNSET;
    CameraCapabilities.FocusMode FOCUS_MODE = CameraCapabilities.FocusMode.UNSET;
    CameraCapabilities.WhiteBalance WHITE_BALANCE =  CameraCapabilities.WhiteBalance.AUTO;
    /**
     * 0x0 marker; the picture, preview and video size defaults below all refer to this same
     * instance.
     */
    Size UNSET_SIZE = new Size(0,0);
    String GRID_MODE = "on";


    Size PICTURE_SIZE =  UNSET_SIZE;
    Size PREVIEW_SIZE =  UNSET_SIZE;
    Size VIDEO_SIZE =  UNSET_SIZE;


    CameraCapabilities.SceneMode SCENE_MODE =  CameraCapabilities.SceneMode.AUTO;
    float EXPOSURE_COMPENSATION = 0.0f;
    boolean RECORD_AUDIO = true;
    int VIDEO_FPS = UNSET_INT;
    String VIDEO_QUALITY  = UNSET_STRING;
    String FX_FILTER_CATEGORY = FxFilterCategoriesValues.FREE;

    boolean FLIP_H = false;
    boolean FLIP_V = false;

    boolean KEEP_MENU_OPEN = true;
    boolean SHOW_ZOOM_UI = true;
    boolean ENABLE_SHUTTER_SOUND = true;
    String SOUND_STYLE = SoundStyleValues.STYLE_3;
    boolean ENABLE_CUSTOM_STORAGE = false;
    String ACTIVATOR_VOLUME_BUTTONS = "disabled";
    boolean ENABLE_TOUCH_TO_fOCUS = true;
    int MODULE = 1;
    boolean ENABLE_SCREEN_FLASH = false;
    boolean ENABLE_LOCATION_RECORDING = false;
    boolean ENABLE_FULLSCREEN = false;
    int WHISTLE_SENSITIVITY = 60;
    int CLAPPING_SENSITIVITY = 70;
    int SHOT_COUNTDOWN = 0;
    /**
     * Interface constants are initialised once, when the interface is first loaded, so this holds
     * the clock reading of that moment rather than of each use.
     */
    long DEVAPP_PREV_SHOW_DATE = System.currentTimeMillis();

}
