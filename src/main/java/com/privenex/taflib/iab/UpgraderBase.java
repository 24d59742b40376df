/*
 * Tracks whether the in-app SKU is owned and runs its purchase. setup connects to
 * InAppBillingService and reports ownership through updateProState. Once a service is stored,
 * upgrade starts the purchase flow with REQUEST_CODE_UPGRADE. The host hands the activity results
 * to handleActivityResult, which sets the pro state only for a completed purchase of mSku. release
 * disposes of the service, and upgrade then only logs until setup runs again. mService is volatile
 * so that a service stored or cleared on one thread is seen by the others.
 */
package com.privenex.taflib.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONObject;

import java.util.ArrayList;

/** Pro upgrade through in-app billing: asks whether the SKU is owned and runs its purchase. */
public abstract class UpgraderBase {
    public static String TAG = UpgraderBase.class.getSimpleName();

    public static final int REQUEST_CODE_UPGRADE = 10001;
    static final String ITEM_TYPE_INAPP = "inapp";

    protected Activity mActivity;
    protected String mKey;
    protected String mSku;
    private volatile InAppBillingService mService;

    public UpgraderBase(Activity activity, String key, String sku) {
        mActivity = activity;
        mKey = key;
        mSku = sku;
    }

    protected abstract boolean isPro();

    protected abstract void updateProState(boolean state);

    /** Connects to the billing service and takes the pro state from what it says is owned. */
    public void setup() {
        mService = new InAppBillingService(mActivity.getApplicationContext(), mKey);
        Bundle purchases = mService.getPurchases(ITEM_TYPE_INAPP);
        // When the owned list can't be read, the pro state is left as it was rather than set to
        // false.
        if (purchases.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            LogHelper.log(TAG, "purchases not available");
            return;
        }
        ArrayList<String> owned = purchases.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
        // A missing list counts as not owned.
        updateProState(owned != null && owned.contains(mSku));
    }

    public void release() {
        if (mService != null) {
            mService.dispose();
            mService = null;
        }
    }

    /** Starts the purchase of the SKU; its result comes back through handleActivityResult. */
    public void upgrade() {
        if (isPro()) return;
        // The field is read once, so the null check and the call see the same service even if
        // release runs in between.
        InAppBillingService service = mService;
        if (service == null) {
            LogHelper.log(TAG, "billing not set up");
            return;
        }
        service.launchPurchaseFlow(mActivity, mSku, REQUEST_CODE_UPGRADE, mUpgradeCallback);
    }

    public InAppBillingService.ResultReceiver getUpgradeCallback() {
        return mUpgradeCallback;
    }

    /** True when the result belonged to the purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mUpgradeCallback.handleActivityResult(requestCode, resultCode, data);
    }

    private InAppBillingService.ResultReceiver mUpgradeCallback = new InAppBillingService.ResultReceiver() {
        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE_UPGRADE) return false;
            // With no data the response is -1, which fails the OK check below before data is read
            // again. An intent without a response code counts as OK.
            int response = data == null ? -1
                    : data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
            if (resultCode == Activity.RESULT_OK && response == InAppBillingService.BILLING_RESPONSE_RESULT_OK
                    && isPurchaseOfSku(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA))) {
                updateProState(true);
            } else {
                LogHelper.log(TAG, "purchase not completed: result " + resultCode + ", response " + response);
            }
            // Every result carrying REQUEST_CODE_UPGRADE is claimed, whether or not the purchase
            // completed.
            return true;
        }
    };

    private boolean isPurchaseOfSku(String purchaseData) {
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            // The product id must equal mSku and purchaseState must be 0. A missing purchaseState
            // reads as -1 and fails, and any exception while parsing gives false.
            return mSku.equals(purchase.optString("productId")) && purchase.optInt("purchaseState", -1) == 0;
        } catch (Exception e) {
            LogHelper.logx(e);
            return false;
        }
    }
}
