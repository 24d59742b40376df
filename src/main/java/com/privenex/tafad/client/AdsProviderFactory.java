/*
 * Turns a provider key from the server settings into a new provider instance, handing it the
 * application context and the StartApp app id given here.
 */
package com.privenex.tafad.client;

import android.content.Context;

import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.providers.StartappProvider;

/** Makes the provider for a key the server enables; null for an unknown key. */
public class AdsProviderFactory {
    public static String TAG = AdsProviderFactory.class.getSimpleName();

    private Context mContext;
    private String mStartappAppId;

    public AdsProviderFactory(Context context, String startappAppId) {
        // Keeping only the application context means an Activity passed in is not held by the
        // providers built here.
        mContext = context.getApplicationContext();
        mStartappAppId = startappAppId;
    }

    public AdProvider createAdProvider(String key) {
        if (StartappProvider.KEY.equals(key)) {
            return new StartappProvider(mContext, mStartappAppId);
        }
        // Only "startapp" matches. Any other key, null included, gives null, so callers must check
        // the result.
        return null;
    }
}
