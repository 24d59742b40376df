package com.startapp.android.publish;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the ad network SDK's native ad: its data, and the impressions and clicks reported
 * to the network, which this stand-in counts. A click opens the advertised app's store page.
 */
public class NativeAdDetails {
    private String mTitle;
    private String mDescription;
    private String mImageUrl;
    private String mPackageName;
    private int mImpressions;
    private int mClicks;

    public NativeAdDetails(String title, String description, String imageUrl, String packageName) {
        mTitle = title;
        mDescription = description;
        mImageUrl = imageUrl;
        mPackageName = packageName;
    }

    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getImageUrl() { return mImageUrl; }
    public String getPackageName() { return mPackageName; }
    public synchronized int getImpressions() { return mImpressions; }
    public synchronized int getClicks() { return mClicks; }

    public synchronized void sendImpression(Context context) {
        mImpressions++;
    }

    public void sendClick(Context context) {
        synchronized (this) { mClicks++; }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
