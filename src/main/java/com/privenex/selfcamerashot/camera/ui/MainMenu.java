/*
 * Builds the camera quick-menu tree from scratch on each setup, reading the current camera's
 * capabilities and the stored settings. Each group action holds value actions, and the group
 * selects the value that matches the stored setting. When an ad helper exists, the ads listener
 * calls setup again once ads arrive, so the whole tree is rebuilt with the new ads.
 */
package com.privenex.selfcamerashot.camera.ui;

import android.app.Activity;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.ad.AdInfo;
import com.privenex.selfcamerashot.camera.CameraCapabilities;
import com.privenex.selfcamerashot.camera.ICameraController;
import com.privenex.selfcamerashot.tafQuickMenu.Action;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main quick menu of the camera screen: flash mode, shot countdown, grid, white balance and
 * exposure compensation (values the current camera supports), network and house ads for non-pro
 * users, about.
 * Sub-action ids are the group id * 100 + index, so they never equal a group id.
 */
public class MainMenu extends CameraMenu {
    public static String TAG = MainMenu.class.getSimpleName();

    public enum QMenu {
        ACTION_FLASH_MODE(1),
        ACTION_SHOT_COUNTDOWN(2),
        ACTION_GRID_MODE(3),
        ACTION_WHITE_BALANCE(4),
        ACTION_EXPOSURE_COMPENSATION(5),
        ACTION_ADS(6),
        ACTION_ABOUT(7);

        public final int val;

        QMenu(int val) {
            this.val = val;
        }
    }

    /**
     * Countdown values in seconds; 0 is shown as off.
     */
    public static final int[] SHOT_COUNTDOWNS = {0, 3, 5, 10};

    protected List<AdInfo> mAds;
    protected AppController mAppController;
    protected AdsClient.Listener mAdsListener = new AdsClient.Listener() {
        @Override
        public void onClientReady() {
        }

        @Override
        public void onAdsReady(List<AdResource> ads) {
            // Rebuilds only if setup has already run; mAppController is set in setup.
            if (isSetup()) setup(mAppController);
        }
    };

    public MainMenu(Activity activity) {
        super(activity);
    }

    /** House ads listed under the ads entry at the next setup. */
    public void setAds(List<AdInfo> ads) {
        mAds = ads;
    }

    @Override
    public void setup(AppController appController) {
        ICameraController controller = appController.getCameraController();
        // Flash, white balance and exposure settings are stored for each camera id.
        String camId = controller.getCamId();
        CameraCapabilities caps = controller.getCamCapabilities();
        Action root = new Action(0, null, null, 0);

        if (caps.supportsFlash()) {
            Action group = addGroup(root, QMenu.ACTION_FLASH_MODE, R.string.menu_flash);
            for (CameraCapabilities.FlashMode m : caps.getSupportedFlashModes()) {
                if (offersFlashMode(m)) {
                    addValue(group, m, label(m.name()));
                }
            }
            // Selects the flash mode stored for this camera.
            group.selectByValue(getFlashMode(camId));
        }

        Action countdown = addGroup(root, QMenu.ACTION_SHOT_COUNTDOWN, R.string.menu_countdown);
        for (int s : SHOT_COUNTDOWNS) {
            addValue(countdown, s, s == 0 ? getString(R.string.menu_off) : s + " s");
        }
        countdown.selectByValue(App.getSettings().getShotCountdown());

        Action grid = addGroup(root, QMenu.ACTION_GRID_MODE, R.string.menu_grid);
        addValue(grid, "on", getString(R.string.menu_on));
        addValue(grid, "off", getString(R.string.menu_off));
        grid.selectByValue(App.getSettings().getGridMode());

        if (!caps.getSupportedWhiteBalance().isEmpty()) {
            Action group = addGroup(root, QMenu.ACTION_WHITE_BALANCE, R.string.menu_white_balance);
            for (CameraCapabilities.WhiteBalance wb : caps.getSupportedWhiteBalance()) {
                if (wb != CameraCapabilities.WhiteBalance.UNSET) {
                    addValue(group, wb, label(wb.name()));
                }
            }
            group.selectByValue(App.getSettings().getWhiteBalance(camId));
        }

        if (caps.supportsExposureCompensation()) {
            Action group = addGroup(root, QMenu.ACTION_EXPOSURE_COMPENSATION, R.string.menu_exposure);
            // Values are EV: whole stops across the camera's range, half stops when it is narrow.
            float minEv = caps.getMinExposureCompensation() * caps.getExposureCompensationStep();
            float maxEv = caps.getMaxExposureCompensation() * caps.getExposureCompensationStep();
            // For example, indices -2..2 with step 0.5 give -1..1 EV. The range is 2, so the unit
            // is 0.5 and the menu lists -1.0, -0.5, +0.0, +0.5, +1.0.
            float unit = maxEv - minEv >= 4 ? 1f : 0.5f;
            // The 0.01 margins absorb float error, so an EV end that rounds slightly off a
            // multiple of the unit is still included.
            for (int k = (int) Math.ceil(minEv / unit - 0.01f); k * unit <= maxEv + 0.01f; k++) {
                float ev = k * unit;
                // Always shows a sign and one decimal, for example +0.5 or -1.0.
                addValue(group, ev, String.format(Locale.US, "%+.1f", ev));
            }
            group.selectByValue(App.getSettings().getAECompensation(camId));
        }

        // The ad network's ads (keyed by ad id), then the house ads; set up again when the ads arrive.
        List<AdInfo> ads = new ArrayList<AdInfo>();
        if (appController.adHelper() != null) {
            mAppController = appController;
            appController.adHelper().client().addListener(mAdsListener);
            // Asks the client for three ads; the list it returns is read straight away.
            for (AdResource ad : appController.adHelper().client().requestAds(3)) {
                ads.add(new AdInfo(ad.getId(), ad.getTitle()));
            }
        }
        if (mAds != null) ads.addAll(mAds);
        // Pro users get no ads group, even when ads exist.
        if (!App.isPro() && !ads.isEmpty()) {
            Action group = addGroup(root, QMenu.ACTION_ADS, R.string.menu_ads);
            for (AdInfo ad : ads) {
                addValue(group, ad.getKey(), ad.getTitle());
            }
        }

        // About is a plain entry with no values.
        root.addSubAction(new Action(QMenu.ACTION_ABOUT.val, null, getString(R.string.menu_about), 0));
        setRoot(root);
    }

    protected boolean offersFlashMode(CameraCapabilities.FlashMode mode) {
        // UNSET is never offered.
        return mode != CameraCapabilities.FlashMode.UNSET;
    }

    protected CameraCapabilities.FlashMode getFlashMode(String camId) {
        return App.getSettings().getFlashMode(camId);
    }

    protected Action addGroup(Action root, QMenu id, int titleRes) {
        return root.addSubAction(new Action(id.val, null, getString(titleRes), 0));
    }

    protected void addValue(Action group, Object value, String title) {
        // For example, the exposure group (id 5) with seven values gets ids 500 to 506.
        group.addSubAction(new Action(group.getId() * 100 + group.getSubActions().size(), value, title, 0));
    }

    protected static String label(String enumName) {
        // A name such as RED_EYE becomes "red eye".
        return enumName.toLowerCase(Locale.US).replace('_', ' ');
    }
}
