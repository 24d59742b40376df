/*
 * Creates an ads client for one activity and runs its two-step loading. Providers are fetched
 * first; when the client reports ready, ads are requested with a keyword term taken from
 * resources. load() asks the client whether it is ready and starts at the matching step. So a
 * second load after providers are in only requests ads again. The header-ad flag is only stored
 * here for callers, and release() hands teardown to the client.
 */
package com.privenex.selfcamerashot.ad;

import android.app.Activity;

import com.privenex.selfcamerashot.FlavorConstants;
import com.privenex.selfcamerashot.R;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsProviderFactory;
import com.privenex.tafad.providers.StartappProvider;
import com.privenex.taflib.helpers.LogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the activity's ads client: load fetches the providers first, then their ads. The header ad,
 * once hidden by the user, stays hidden for this activity.
 */
public class AdHelper {
    public static String TAG = AdHelper.class.getSimpleName();

    private AdsClient mClient;
    private Map<String, String> mTerms;
    private boolean mHideHeaderAd;

    public AdHelper(Activity activity) {
        mClient = new AdsClient(activity, activity.getString(R.string.tafad_api_key),
                new AdsProviderFactory(activity, FlavorConstants.ADS_STARTAPP_APP_ID));
        mClient.setup(activity);
        // mClientListener is a field initializer, so it is already assigned when the constructor
        // body reaches this line.
        mClient.addListener(mClientListener);
        mTerms = new HashMap<>();
        mTerms.put(StartappProvider.TERM_KEYWORDS, activity.getString(R.string.ads_keywords));
    }

    private AdsClient.Listener mClientListener = new AdsClient.Listener() {
        @Override
        public void onClientReady() {
            // Second step of the chain that load() starts with loadProviders.
            mClient.loadAds(mTerms);
        }

        @Override
        public void onAdsReady(List<AdResource> ads) {
            // This listener only logs how many ads arrived.
            LogHelper.log(TAG, "onAdsReady " + ads.size());
        }
    };

    public void load() {
        if (mClient.isReady()) {
            mClient.loadAds(mTerms);
        } else {
            // Ads are requested from onClientReady once the providers are in.
            mClient.loadProviders();
        }
    }

    public AdsClient client() {
        return mClient;
    }

    public boolean getHideHeaderAd() {
        return mHideHeaderAd;
    }

    public void setHideHeaderAd(boolean hide) {
        mHideHeaderAd = hide;
    }

    public void release() {
        mClient.release();
    }
}
