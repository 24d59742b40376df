package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad network SDK's native ad loader: delivers, on the main thread, up to count of
 * the ads given to StartAppSDK. It does no targeting, so the keywords are only kept.
 */
public class StartAppNativeAd {
    private List<NativeAdDetails> mAds = new ArrayList<>();
    private String mKeywords;

    public interface AdEventListener {
        void onReceiveAd(StartAppNativeAd ad);
        void onFailedToReceiveAd(StartAppNativeAd ad);
    }

    public StartAppNativeAd(Context context) {
    }

    public void loadAd(final int count, String keywords, final AdEventListener listener) {
        mKeywords = keywords;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAds = StartAppSDK.sAppId == null ? new ArrayList<NativeAdDetails>() : StartAppSDK.takeAds(count);
                if (mAds.isEmpty()) listener.onFailedToReceiveAd(StartAppNativeAd.this);
                else listener.onReceiveAd(StartAppNativeAd.this);
            }
        });
    }

    public List<NativeAdDetails> getNativeAds() {
        return mAds;
    }
}
