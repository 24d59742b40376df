package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the in-app billing service (the store app's purchase service and purchase screen).
 * It owns nothing and every purchase is cancelled by the user: the app always stays unpaid.
 */
public class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** Where the purchase screen's result goes, as Android hands it to onActivityResult. */
    public interface ResultReceiver {
        boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    }

    public InAppBillingService(Context context, String publicKey) {
    }

    /** The SKUs the user owns: none. */
    public Bundle getPurchases(String itemType) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
        return bundle;
    }

    /** Shows no purchase screen: the user cancels at once and the result comes back on the main thread. */
    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode, final ResultReceiver receiver) {
        final Intent data = new Intent().putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receiver.handleActivityResult(requestCode, Activity.RESULT_CANCELED, data);
            }
        });
    }

    public void dispose() {
    }
}
