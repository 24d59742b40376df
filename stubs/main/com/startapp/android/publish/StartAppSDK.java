package com.startapp.android.publish;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the StartApp ad network SDK (not available here): init, and the feed of ads this
 * stand-in delivers, which the start example or a test gives it through addAd.
 */
public class StartAppSDK {
    static String sAppId;
    static final List<NativeAdDetails> sAds = new ArrayList<>();

    public static void init(android.content.Context context, String appId) {
        sAppId = appId;
    }

    public static synchronized void addAd(NativeAdDetails ad) {
        sAds.add(ad);
    }

    public static synchronized void clearAds() {
        sAds.clear();
    }

    static synchronized List<NativeAdDetails> takeAds(int count) {
        return new ArrayList<>(sAds.subList(0, Math.min(count, sAds.size())));
    }
}
