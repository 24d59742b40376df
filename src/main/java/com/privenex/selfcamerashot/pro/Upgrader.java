/*
 * Links the billing base class to this app: it supplies the key and product id from ProConfig,
 * reads pro state from App and hands changes to ProHelper.
 */
package com.privenex.selfcamerashot.pro;

import android.app.Activity;

import com.privenex.selfcamerashot.App;
import com.privenex.taflib.iab.UpgraderBase;

public class Upgrader extends UpgraderBase {
    static String TAG = Upgrader.class.getSimpleName();

    public Upgrader(Activity activity) {
        super(activity, ProConfig.GOOGLE_PLAY_KEY, ProConfig.SKU_PRO);
    }

    @Override
    protected boolean isPro() {
        return App.isPro();
    }

    @Override
    protected void updateProState(boolean state) {
        ProHelper.updateProState(state);
    }

}
