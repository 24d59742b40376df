/*
 * Adapts the StartApp native-ad SDK to AdProvider. The constructor initializes the SDK, and
 * loadAds turns each returned NativeAdDetails into an AdResource. The impression and click methods
 * look the SDK object up again by the ad's id. The map is filled only by successful loads and
 * never cleared, so reports reach the network only for ads this instance loaded.
 */
package com.privenex.tafad.providers;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;
import com.privenex.taflib.helpers.LogHelper;
import com.startapp.android.publish.NativeAdDetails;
import com.startapp.android.publish.StartAppNativeAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** StartApp native ads; keeps each loaded ad's SDK object to report its impressions and clicks. */
public class StartappProvider extends AdProvider {
    public static String TAG = StartappProvider.class.getSimpleName();

    public static String KEY = "startapp";
    public static String TERM_KEYWORDS = "keywords";

    private Map<String, NativeAdDetails> mNativeAds = new HashMap<>();

    public StartappProvider(Context context, String appId) {
        super(context, KEY);
        // The SDK is initialized on every construction, so each provider the factory makes
        // initializes it again.
        StartAppSDK.init(context, appId);
    }

    @Override
    public void loadAds(Map<String, String> terms, int count, final LoadCallback cb) {
        final StartAppNativeAd nativeAd = new StartAppNativeAd(mContext);
        // A null terms map throws here. A missing "keywords" entry hands null to the SDK.
        nativeAd.loadAd(count, terms.get(TERM_KEYWORDS), new StartAppNativeAd.AdEventListener() {
            @Override
            public void onReceiveAd(StartAppNativeAd ad) {
                List<AdResource> ads = new ArrayList<>();
                for (NativeAdDetails details : nativeAd.getNativeAds()) {
                    // The id is "startapp:" plus the package name, so two ads for one package
                    // share an id, and the later one replaces the earlier in the map.
                    String id = KEY + ":" + details.getPackageName();
                    mNativeAds.put(id, details);
                    ads.add(new AdResource(id, KEY, details.getTitle(), details.getDescription(),
                            details.getImageUrl(), details.getPackageName()));
                }
                cb.onAdsLoaded(StartappProvider.this, true, ads);
            }

            @Override
            public void onFailedToReceiveAd(StartAppNativeAd ad) {
                LogHelper.log(TAG, "onFailedToReceiveAd");
                // Failure also calls back, with success false and an empty list, never null.
                cb.onAdsLoaded(StartappProvider.this, false, new ArrayList<AdResource>());
            }
        });
    }

    @Override
    public void notifyAdImpression(AdResource ad) {
        NativeAdDetails details = mNativeAds.get(ad.getId());
        if (details != null) details.sendImpression(mContext);
    }

    @Override
    public void notifyAdClick(AdResource ad) {
        NativeAdDetails details = mNativeAds.get(ad.getId());
        if (details != null) details.sendClick(mContext);
    }
}
