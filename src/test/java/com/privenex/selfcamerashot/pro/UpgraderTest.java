package com.privenex.selfcamerashot.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privenex.selfcamerashot.App;
import com.privenex.taflib.iab.UpgraderBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgraderTest {
    @Test
    public void unpaidBillingKeepsAppNonProThroughSetupAndUpgrade() {
        // A stored "upgraded" flag alone does not survive the billing check.
        App.prefHelper().setIsAppUpgraded(true);
        ProHelper.applyProState(App.prefHelper().getIsAppUpgraded());
        Upgrader upgrader = new Upgrader(Robolectric.buildActivity(Activity.class).create().get());
        upgrader.setup();
        assertFalse(App.isPro());
        assertFalse(App.prefHelper().getIsAppUpgraded());

        upgrader.upgrade();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.isPro());

        // An OK result without purchase data for the SKU is not a purchase; other requests are not ours.
        assertTrue(upgrader.handleActivityResult(UpgraderBase.REQUEST_CODE_UPGRADE, Activity.RESULT_OK, new Intent()));
        assertFalse(App.isPro());
        assertFalse(upgrader.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
        upgrader.release();
    }
}
