/*
 * Reads house ads from a string-array resource and hands them out in turn. load() must run before
 * getAds, which reads the list directly; isLoaded tells callers whether it has run. A click opens
 * the store URI for the package, and when no app can handle it the error is only logged.
 */
package com.privenex.selfcamerashot.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.R;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/** House ads: our own apps from R.array.house_apps ("package|title"), handed out in turn. */
public class AdHouse {
    public static String TAG = AdHouse.class.getSimpleName();

    private List<AdInfo> mAds;
    private int mNext;

    public boolean isLoaded() {
        return mAds != null;
    }

    public void load() {
        List<AdInfo> ads = new ArrayList<>();
        for (String item : App.getContext().getResources().getStringArray(R.array.house_apps)) {
            // split takes a regex, so the pipe is escaped; part 0 is the package and part 1 the
            // title.
            String[] parts = item.split("\\|");
            ads.add(new AdInfo(parts[0], parts[1]));
        }
        mAds = ads;
    }

    public List<AdInfo> getAds(int n) {
        List<AdInfo> ads = new ArrayList<>();
        // n is capped at the list size, so one call never repeats an ad, and mNext carries over
        // between calls. With 3 ads and n = 2, the first call gives ads 0 and 1 and the next gives
        // 2 and 0.
        for (int i = 0; i < Math.min(n, mAds.size()); i++) {
            ads.add(mAds.get(mNext++ % mAds.size()));
        }
        return ads;
    }

    /** Opens the store page of the app. */
    public void onAddClicked(String pkg) {
        Context context = App.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        // The application context has no activity task of its own, so starting an activity from it
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.logx(e);
        }
    }
}
