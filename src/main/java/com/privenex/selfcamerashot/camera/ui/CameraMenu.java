package com.privenex.selfcamerashot.camera.ui;

import android.app.Activity;

import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.tafQuickMenu.Action;
import com.privenex.selfcamerashot.tafQuickMenu.MenuManager;

/**
 * Camera quick menu base; used as is it is the sub-module menu listing the photo sub-modules
 * (plain photo, filters). Ids match the module types of AppUi.selectModule.
 */
public class CameraMenu extends MenuManager {
    public static String TAG = CameraMenu.class.getSimpleName();

    public enum QMenu {
        ACTION_SUBMODULE_PHOTO(1),
        ACTION_SUBMODULE_FX(3);

        public final int val;

        QMenu(int val) {
            this.val = val;
        }
    }

    public CameraMenu(Activity activity) {
        super(activity);
    }

    public void setup(AppController appController) {
        Action root = new Action(0, null, null, 0);
        // The video module has no sub-modules.
        if (appController.getAppUi() == null || appController.getAppUi().getCurrentModuleType() != 2) {
            root.addSubAction(new Action(QMenu.ACTION_SUBMODULE_PHOTO.val, null,
                    getString(R.string.menu_submodule_photo), R.drawable.ic_action_default_module));
            root.addSubAction(new Action(QMenu.ACTION_SUBMODULE_FX.val, null,
                    getString(R.string.menu_submodule_fx), R.drawable.ic_action_fx_module));
        }
        setRoot(root);
    }

    protected String getString(int res) {
        return mActivity.getResources().getString(res);
    }
}
