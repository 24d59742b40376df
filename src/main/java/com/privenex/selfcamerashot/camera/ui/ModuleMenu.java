/*
 * Builds the menu for switching modules: a root action with two children, photo and video, whose
 * ids come from the QMenu values so a click handler can tell the entries apart by id.
 */
package com.privenex.selfcamerashot.camera.ui;

import android.app.Activity;

import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.tafQuickMenu.Action;

/**
 * Module menu: photo (module type 1) and video (module type 2).
 */
public class ModuleMenu extends CameraMenu {
    public static String TAG = ModuleMenu.class.getSimpleName();

    /**
     * val is the id each entry's Action is built with: 1 for photo and 2 for video.
     */
    public enum QMenu {
        ACTION_MODULE_PHOTO(1),
        ACTION_MODULE_VIDEO(2);

        public final int val;

        QMenu(int val) {
            this.val = val;
        }
    }

    public ModuleMenu(Activity activity) {
        super(activity);
    }

    @Override
    public void setup(AppController appController) {
        // The root's id of 0 differs from both entry ids, 1 and 2.
        Action root = new Action(0, null, null, 0);
        root.addSubAction(new Action(QMenu.ACTION_MODULE_PHOTO.val, null,
                getString(R.string.menu_module_photo), R.drawable.ic_action_module_photo));
        root.addSubAction(new Action(QMenu.ACTION_MODULE_VIDEO.val, null,
                getString(R.string.menu_module_video), R.drawable.ic_action_module_video));
        setRoot(root);
    }
}
