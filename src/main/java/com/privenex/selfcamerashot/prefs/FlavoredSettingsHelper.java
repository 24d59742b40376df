/*
 * Reads and writes camera and app settings in shared preferences through the key-value accessors
 * of BasePrefsHelper, falling back to DefaultPrefs when a key has no stored value. App-wide
 * settings use one key each, while camera-specific settings pair a key with a camera id so every
 * camera keeps its own flash, focus, size and similar values. Enum settings are saved as their
 * integer value and rebuilt with parse, sizes as text rebuilt with Size.fromString, and filter
 * parameters as one tab-separated string per filter type. loadDefaultPrefs resets most of these to
 * defaults.
 */
package com.privenex.selfcamerashot.prefs;

import android.content.Context;

import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.CamUtil;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.fx.filters.FxFilter;
import com.privenex.selfcamerashot.fx.filters.FxFilterParam;
import com.privenex.selfcamerashot.utils.Size;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelper;

import java.util.Arrays;
import java.util.List;

/**
 * The get, put, contains and commit accessors and the mContext field used here come from
 * BasePrefsHelper.
 */
public class FlavoredSettingsHelper extends BasePrefsHelper {

    public static String TAG = FlavoredSettingsHelper.class.getSimpleName();

    public static String SHARED_PREFERENCES_NAME = "CameraSettingsHelper";

    public FlavoredSettingsHelper(Context context) {
        super(context);
    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    /**
     * Stored key names; renaming one leaves values saved under the old name unread. Keys used
     * together with a camera id or filter name go through the two-key accessors.
     */
    public static String KEY_PREF_CAMERA_ID = "prefCameraId";
    public static String KEY_PREF_FLASH_MODE = "prefFlashMode";
    public static String KEY_PREF_ENABLE_SHUTTER_SOUND = "prefEnableShutterSound";
    public static String KEY_PREF_WHITE_BALANCE = "prefWhiteBalance";
    public static String KEY_PREF_SHOT_COUNTDOWN = "prefShotCountdown";
    public static String KEY_PREF_ID_PICTURE_SIZE = "prefIdPictureSize";
    public static String KEY_PREF_ID_PREVIEW_SIZE = "prefIdPreviewSize";
    public static String KEY_PREF_ID_VIDEO_SIZE = "prefIdVideoSize";
    public static String KEY_PREF_EXPOSURE_COMPENSATION_FACTOR = "prefExposureCompensationFactor";
    public static String KEY_PREF_ID_FOCUS_MODE = "prefIdFocusMode";
    public static String KEY_PREF_ID_SCENE_MODE = "prefIdSceneMode";
    public static String KEY_PREF_CAM_FIRST_ID = "prefCamFirstId";
    public static String KEY_PREF_ID_FLIP_H = "prefIdFlipH";
    public static String KEY_PREF_ID_FLIP_V = "prefIdFlipV";

    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_ENABLE_LOCATION_RECORDING = "prefEnableLocationRecording";
    public static String KEY_PREF_CUSTOM_STORAGE = "prefCustomStorage";
    public static String KEY_PREF_ENABLE_CUSTOM_STORAGE = "prefEnableCustomStorage";
    public static String KEY_PREF_ACTIVATOR_VOLUME_BUTTONS = "prefActivatorVolumeButtons";
    public static String KEY_PREF_ENABLE_SCREEN_FLASH = "prefEnableScreenFlash";
    public static String KEY_PREF_GRID_MODE = "prefGridMode";

    public static String KEY_PREF_SOUND_STYLE = "prefSoundStyle";
    public static String KEY_PREF_REMOTE_MODE = "prefRemoteMode";
    public static String KEY_PREF_WHISLTE_SENSITIVITY = "preWhistleSensitivity";
    public static String KEY_PREF_CLAPPING_SENSITIVITY = "preClappingSensitivity";

    public static String KEY_PREF_FX_FILTER_CATEGORY = "prefFxFilterList";
    // Combined with the filter type name to store per-filter preview params
    public static String KEY_PREF_FX_PREVIEW_FILTER_PARAM = "prefFxPreviewFilterParam";

    //Video
    public static String KEY_PREF_ID_VIDEO_FLASH_MODE = "prefIdVideoFlashMode";
    public static String KEY_PREF_ID_VIDEO_QUALITY = "prefIdVideoQuality";
    public static String KEY_PREF_ID_VIDEO_FPS = "prefIdVideoFps";
    public static String KEY_PREF_RECORD_AUDIO = "prefRecordAudio";


    public static String KEY_PREF_MODULE = "prefModule";



    /**
     * Writes defaults for app-wide settings, then for each camera in CamUtil.getCameraList().
     * Language, custom storage, shutter sound, countdown, screen flash and similar settings are
     * left untouched.
     */
    public void loadDefaultPrefs(){
        setCameraId(DefaultPrefs.CAMERA_ID);
        // Remote mode and both sensitivities are written back with their current value, so a
        // user's choice survives the reset and a missing entry gets its default persisted.
        setRemoteMode(getRemoteMode());
        setWhistleSensitivity(getWhistleSensitivity());
        setClappingSensitivity(getClappingSensitivity());
        setGridMode(DefaultPrefs.GRID_MODE);
        setFxFilterCategory(DefaultPrefs.FX_FILTER_CATEGORY);
        setRecordAudio(DefaultPrefs.RECORD_AUDIO);
        setSoundStyle(DefaultPrefs.SOUND_STYLE);

        setModule(DefaultPrefs.MODULE);

        for (String id : CamUtil.getCameraList()){
            // Each call stores under this camera's id, so ids not returned by getCameraList keep
            // their old values.
            setVideoFps(id, DefaultPrefs.UNSET_INT);
            setVideoSize(id, DefaultPrefs.VIDEO_SIZE);
            setAECompensation(id, DefaultPrefs.EXPOSURE_COMPENSATION);
            setFlashMode(id, DefaultPrefs.FLASH_MODE);
            setFlipH(id, DefaultPrefs.FLIP_H);
            setFlipV(id, DefaultPrefs.FLIP_V);
            setFocusMode(id, DefaultPrefs.FOCUS_MODE);

            setPictureSize(id, DefaultPrefs.PICTURE_SIZE);
            setPreviewSize(id, DefaultPrefs.PREVIEW_SIZE);
            setSceneMode(id, DefaultPrefs.SCENE_MODE);
            setWhiteBalance(id, DefaultPrefs.WHITE_BALANCE);
        }


    }
    /**
     * Keeps the language from AppHelper only if it is listed in R.array.prefLanguageValues; any
     * other value becomes "en".
     */
    public String getDefaultLanguage(){
        String lang = AppHelper.getLanguage();
        String[] supportedLangs = mContext.getResources().getStringArray(R.array.prefLanguageValues);
        if(!Arrays.asList(supportedLangs).contains(lang)) {
            lang = "en";
        }
        return lang;
    }
    public int getModule(){
        return getInt(KEY_PREF_MODULE, DefaultPrefs.MODULE);
    }

    public void setModule(int module){
        putInt(KEY_PREF_MODULE, module);
    }


    public String getSoundStyle() {
        return getString(KEY_PREF_SOUND_STYLE, DefaultPrefs.SOUND_STYLE);
    }

    public void setSoundStyle(String style) {
        putString(KEY_PREF_SOUND_STYLE, style);
    }

    /**
     * Frame rate is per camera; with nothing stored, DefaultPrefs.VIDEO_FPS is returned.
     */
    public int getVideoFps(String cameraId) {
        return getInt(KEY_PREF_ID_VIDEO_FPS, cameraId, DefaultPrefs.VIDEO_FPS);
    }

    public void setVideoFps(String cameraId, int fps) {
        putInt(KEY_PREF_ID_VIDEO_FPS, cameraId, fps);
    }

    public boolean getRecordAudio(){
        return getBoolean(KEY_PREF_RECORD_AUDIO, DefaultPrefs.RECORD_AUDIO);
    }

    public void setRecordAudio(boolean record){
        putBoolean(KEY_PREF_RECORD_AUDIO, record);
    }


    /**
     * Fills the filter's params in place from the saved string; a filter with no params, with no
     * saved entry, or whose saved value count differs from its param count is left unchanged.
     */
    public void getFxPreviewFilterParams(FxFilter filter){
        List<FxFilterParam> paramsList = filter.getAdjuster().getParams();
        if (paramsList.size() == 0) return;
        String filterName = filter.getType().name();

        if ( contains(KEY_PREF_FX_PREVIEW_FILTER_PARAM, filterName)){
            String s = getString(KEY_PREF_FX_PREVIEW_FILTER_PARAM, filterName,"");
            // Splits on the tab separator that setFxPreviewFilterParams writes; a saved "a<TAB>b"
            // gives two values, parsed into params 0 and 1 in list order.
            String[] values = s.split("\\t");
            // A count mismatch, for example three saved values for a filter that now has two
            // params, skips parsing entirely rather than filling some params.
            if (values.length == paramsList.size()){
                for (int i = 0; i < values.length;i++){
                    paramsList.get(i).parse(values[i]);
                }
            }
        }
    }

    /**
     * Saves every param of the filter under its type name in list order, so the reader can match
     * values to params by position.
     */
    public void setFxPreviewFilterParams(FxFilter filter){
        List<FxFilterParam> paramsList = filter.getAdjuster().getParams();
        if (paramsList.size() == 0) return;
        String filterName = filter.getType().name();

        // Each value is followed by a tab; with params x and y the loop builds "x<TAB>y<TAB>".
        String s = "";
        for (FxFilterParam param: paramsList) {
            s += param.stringify() + "\t";
        }
        // trim drops the trailing tab left by the loop, so "x<TAB>y<TAB>" is stored as "x<TAB>y".
        putString(KEY_PREF_FX_PREVIEW_FILTER_PARAM, filterName, s.trim());
    }



    public String getFxFilterCategory() {
        return getString(KEY_PREF_FX_FILTER_CATEGORY, DefaultPrefs.FX_FILTER_CATEGORY);
    }

    public void setFxFilterCategory(String category) {
        putString(KEY_PREF_FX_FILTER_CATEGORY, category);
    }

    public String getGridMode() {
        return getString(KEY_PREF_GRID_MODE, DefaultPrefs.GRID_MODE);
    }

    public void setGridMode(String mode) {
        putString(KEY_PREF_GRID_MODE, mode);
    }

    /**
     * Returns null when no camera has been chosen.
     */
    public String getCameraId() {
        return getString(KEY_PREF_CAMERA_ID, null);
    }

    public void setCameraId(String cameraId) {
        putString(KEY_PREF_CAMERA_ID, cameraId);
    }

    /**
     * Enum settings are kept as ints via getValue and turned back with parse; with nothing stored,
     * the default mode's int value is parsed.
     */
    public CameraCapabilities.FlashMode getVideoFlashMode(String id) {
        return CameraCapabilities.FlashMode.parse(getInt(KEY_PREF_ID_VIDEO_FLASH_MODE, id, DefaultPrefs.FLASH_MODE.getValue()));
    }

    public void  setVideoFlashMode(String id, CameraCapabilities.FlashMode mode) {
        putInt(KEY_PREF_ID_VIDEO_FLASH_MODE, id, mode.getValue());
    }

    /**
     * Sizes round-trip through Size.toString and Size.fromString; with nothing stored, the default
     * size's text is parsed instead.
     */
    public Size getVideoSize(String id) {
        String str = getString(KEY_PREF_ID_VIDEO_SIZE, id, DefaultPrefs.VIDEO_SIZE.toString());
        return Size.fromString(str);
    }

    public void setVideoSize(String id, Size size) {
        String str = size.toString();
        putString(KEY_PREF_ID_VIDEO_SIZE, id, str);
    }

    /**
     * Not set means the stored or default size equals the UNSET_SIZE marker.
     */
    public boolean isVideoSizeSet(String id) {
        return !getVideoSize(id).equals(DefaultPrefs.UNSET_SIZE);
    }

    public String getRemoteMode() {
        return getString(KEY_PREF_REMOTE_MODE, DefaultPrefs.REMOTE_MODE);
    }

    public void setRemoteMode(String mode) {
        putString(KEY_PREF_REMOTE_MODE, mode);
    }


    public int getClappingSensitivity() {
        return getInt(KEY_PREF_CLAPPING_SENSITIVITY, DefaultPrefs.CLAPPING_SENSITIVITY);
    }

    /**
     * Also calls commit() after putInt; the settings fragment's slider calls this on every
     * progress change.
     */
    public void setClappingSensitivity(int sensitivity) {
        putInt(KEY_PREF_CLAPPING_SENSITIVITY, sensitivity);
        commit();
    }

    public int getWhistleSensitivity() {
        return getInt(KEY_PREF_WHISLTE_SENSITIVITY, DefaultPrefs.WHISTLE_SENSITIVITY);
    }

    /**
     * Called from the settings fragment on every slider change, then read back to build the slider
     * label.
     */
    public void setWhistleSensitivity(int sensitivity) {
        putInt(KEY_PREF_WHISLTE_SENSITIVITY, sensitivity);
    }

    public boolean getEnableScreenFlash() {
        return getBoolean(KEY_PREF_ENABLE_SCREEN_FLASH, DefaultPrefs.ENABLE_SCREEN_FLASH);
    }

    public void setEnableScreenFlash(boolean enable) {
        putBoolean(KEY_PREF_ENABLE_SCREEN_FLASH, enable);
    }

    /**
     * The fallback language is recomputed on each call, so it follows the device language until a
     * language is saved.
     */
    public String getLanguage() {
        return getString(KEY_PREF_LANGUAGE, getDefaultLanguage());
    }

    /**
     * Also calls commit() after saving the language.
     */
    public void setLanguage(String language) {
        putString(KEY_PREF_LANGUAGE, language);
        commit();
    }

    public String getVolumeButtonsActivator() {
        return getString(KEY_PREF_ACTIVATOR_VOLUME_BUTTONS, DefaultPrefs.ACTIVATOR_VOLUME_BUTTONS);
    }

    public void setVolumeButtonsActivator(String activator) {
        putString(KEY_PREF_ACTIVATOR_VOLUME_BUTTONS, activator);
    }

    public boolean getEnableCustomStorage() {
        return getBoolean(KEY_PREF_ENABLE_CUSTOM_STORAGE, DefaultPrefs.ENABLE_CUSTOM_STORAGE);
    }

    public void setEnableCustomStorage(boolean enable) {
        putBoolean(KEY_PREF_ENABLE_CUSTOM_STORAGE, enable);
    }

    /**
     * Returns empty text when no custom directory has been saved.
     */
    public String getCustomStorage() {
        return getString(KEY_PREF_CUSTOM_STORAGE, "");
    }

    public void setCustomStorage(String dir) {
        putString(KEY_PREF_CUSTOM_STORAGE, dir);
    }

    public boolean getEnableLocationRecording() {
        return getBoolean(KEY_PREF_ENABLE_LOCATION_RECORDING, DefaultPrefs.ENABLE_LOCATION_RECORDING);
    }

    public void setEnableLocationRecording(boolean enable) {
        putBoolean(KEY_PREF_ENABLE_LOCATION_RECORDING, enable);
    }


    /**
     * id+"" turns a null id into the text "null", so a null id still reads and writes its own
     * entry.
     */
    public boolean getFlipH(String id) {
        return getBoolean(KEY_PREF_ID_FLIP_H, id+"", DefaultPrefs.FLIP_H);
    }

    public void setFlipH(String id, boolean flip) {
        putBoolean(KEY_PREF_ID_FLIP_H, id+"", flip);
    }

    public boolean getFlipV(String id) {
        return getBoolean(KEY_PREF_ID_FLIP_V, id+"", DefaultPrefs.FLIP_V);
    }

    public void setFlipV(String id, boolean flip) {
        putBoolean(KEY_PREF_ID_FLIP_V, id+"", flip);
    }


    public CameraCapabilities.SceneMode getSceneMode(String id) {
        return CameraCapabilities.SceneMode.parse(getInt(KEY_PREF_ID_SCENE_MODE, id, DefaultPrefs.SCENE_MODE.getValue()));
    }

    public void setSceneMode(String id, CameraCapabilities.SceneMode mode) {
        putInt(KEY_PREF_ID_SCENE_MODE, id, mode.getValue());
    }

    public CameraCapabilities.FocusMode getFocusMode(String id) {
        return CameraCapabilities.FocusMode.parse(getInt(KEY_PREF_ID_FOCUS_MODE, id, DefaultPrefs.FOCUS_MODE.getValue()));
    }

    public void setFocusMode(String id, CameraCapabilities.FocusMode mode) {
        putInt(KEY_PREF_ID_FOCUS_MODE, id, mode.getValue());
    }

    /**
     * True when FocusMode.parse yields a non-null mode for the stored or default value.
     */
    public boolean isFocusModeSet(String id){
        return (getFocusMode(id) != null);
    }

    /**
     * Photo flash uses KEY_PREF_FLASH_MODE, separate from the video flash key, so each camera
     * keeps two flash choices.
     */
    public CameraCapabilities.FlashMode getFlashMode(String id) {
        return CameraCapabilities.FlashMode.parse(getInt(KEY_PREF_FLASH_MODE, id, DefaultPrefs.FLASH_MODE.getValue()));
    }

    public void setFlashMode(String id, CameraCapabilities.FlashMode mode) {
        putInt(KEY_PREF_FLASH_MODE, id, mode.getValue());
    }


    /**
     * Stored as a float per camera; loadDefaultPrefs resets it to
     * DefaultPrefs.EXPOSURE_COMPENSATION.
     */
    public float getAECompensation(String id) {
        return getFloat(KEY_PREF_EXPOSURE_COMPENSATION_FACTOR, id+"", DefaultPrefs.EXPOSURE_COMPENSATION);
    }

    public void setAECompensation(String id, float factor) {
        putFloat(KEY_PREF_EXPOSURE_COMPENSATION_FACTOR, id+"", factor);
    }


    public Size getPictureSize(String id) {
        String str = getString(KEY_PREF_ID_PICTURE_SIZE, id+"", DefaultPrefs.PICTURE_SIZE.toString());
        return Size.fromString(str);
    }

    /**
     * A null size is ignored, keeping any value already stored.
     */
    public void setPictureSize(String id, Size size) {
        if (size != null) {
            String str = size.toString();
            putString(KEY_PREF_ID_PICTURE_SIZE, id + "", str);
        }
    }

    /**
     * Same check as isVideoSizeSet, applied to this camera's picture size.
     */
    public boolean isPictureSizeSet(String id) {
        return (!getPictureSize(id).equals(DefaultPrefs.UNSET_SIZE));
    }


    public Size getPreviewSize(String id) {
        String str = getString(KEY_PREF_ID_PREVIEW_SIZE, id, DefaultPrefs.PREVIEW_SIZE.toString());
        return Size.fromString(str);
    }

    public void setPreviewSize(String id, Size size) {
        if (size != null) {
            String str = size.toString();
            putString(KEY_PREF_ID_PREVIEW_SIZE, id, str);
        }
    }
    public boolean isPreviewSizeSet(String id) {
        return (!getPreviewSize(id).equals(DefaultPrefs.UNSET_SIZE));
    }

    /**
     * The countdown is app-wide and is not reset by loadDefaultPrefs.
     */
    public int getShotCountdown() {
        return getInt(KEY_PREF_SHOT_COUNTDOWN, DefaultPrefs.SHOT_COUNTDOWN);
    }

    public void setShotCountdown(int countdown) {
        putInt(KEY_PREF_SHOT_COUNTDOWN, countdown);
    }

    public CameraCapabilities.WhiteBalance getWhiteBalance(String id) {
        return CameraCapabilities.WhiteBalance.parse(getInt(KEY_PREF_WHITE_BALANCE, id, DefaultPrefs.WHITE_BALANCE.getValue()));
    }

    public void setWhiteBalance(String id, CameraCapabilities.WhiteBalance balance) {
        putInt(KEY_PREF_WHITE_BALANCE, id, balance.getValue());
    }

    public boolean getEnableShutterSound() {
        return getBoolean(KEY_PREF_ENABLE_SHUTTER_SOUND, DefaultPrefs.ENABLE_SHUTTER_SOUND);
    }

    public void setEnableShutterSound(boolean enable) {
        putBoolean(KEY_PREF_ENABLE_SHUTTER_SOUND, enable);
    }
}
