package com.privenex.selfcamerashot.ad;

/** A house ad: one of our own apps, keyed by its package name. */
public class AdInfo {
    public static String TAG = AdInfo.class.getSimpleName();

    private String mKey;
    private String mTitle;

    public AdInfo(String key, String title) {
        mKey = key;
        mTitle = title;
    }

    public String getKey() { return mKey; }
    public String getTitle() { return mTitle; }
}
