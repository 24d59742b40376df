/*
 * Checks whether the device has a connected network.
 */
package com.privenex.tafad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Shared helpers of the ads library. */
public class TafadUtil {
    public static String TAG = TafadUtil.class.getSimpleName();

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Returns false when there is no connectivity service, no active network, or an active
        // network that is not connected.
        return info != null && info.isConnected();
    }
}
