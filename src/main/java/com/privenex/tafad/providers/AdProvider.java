/*
 * Base for ad networks. A subclass loads ads asynchronously and answers through LoadCallback, then
 * forwards impressions and clicks for the ads it produced. The key comes from the subclass
 * constructor, and the priority stays 0 until setPriority is called.
 */
package com.privenex.tafad.providers;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;

import java.util.List;
import java.util.Map;

/** An ad network: loads its ads and reports their impressions and clicks to the network. */
public abstract class AdProvider {
    public static String TAG = AdProvider.class.getSimpleName();

    protected Context mContext;
    protected String mKey;
    protected int mPriority;

    public interface LoadCallback {
        /**
         * The provider is passed back so one callback can tell several providers apart.
         */
        void onAdsLoaded(AdProvider provider, boolean success, List<AdResource> ads);
    }

    public AdProvider(Context context, String key) {
        mContext = context;
        mKey = key;
    }

    public String getKey() { return mKey; }
    public int getPriority() { return mPriority; }
    public void setPriority(int priority) { mPriority = priority; }

    public abstract void loadAds(Map<String, String> terms, int count, LoadCallback cb);

    public abstract void notifyAdImpression(AdResource ad);

    public abstract void notifyAdClick(AdResource ad);
}
