/*
 * Holds the server's ads count and provider entries. On each call, getEnabledProviders filters the
 * stored list into a new list that keeps the server's order.
 */
package com.privenex.tafad.server;

import com.privenex.tafad.settings.AdProviderResource;

import java.util.ArrayList;
import java.util.List;

/** Settings the ad server gives the client: its providers and how many ads each loads. */
public class SettingsRessource {
    public static String TAG = SettingsRessource.class.getSimpleName();

    private int mAdsCount;
    private List<AdProviderResource> mProviders;

    public SettingsRessource(int adsCount, List<AdProviderResource> providers) {
        mAdsCount = adsCount;
        // The list is kept as given, and a null list makes getEnabledProviders and toString's
        // output fail or show null.
        mProviders = providers;
    }

    public int getAdsCount() { return mAdsCount; }

    public List<AdProviderResource> getEnabledProviders() {
        List<AdProviderResource> enabled = new ArrayList<>();
        for (AdProviderResource p : mProviders) {
            if (p.isEnabled()) enabled.add(p);
        }
        return enabled;
    }

    @Override
    public String toString() {
        // Lists every provider, disabled ones included, unlike getEnabledProviders.
        return "Settings{adsCount=" + mAdsCount + ", providers=" + mProviders + "}";
    }
}
