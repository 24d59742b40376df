/*
 * Runs the ad pipeline in fixed steps. loadProviders fetches the settings, loadAds asks each
 * provider for ads, approveAds registers them with the server and then asks for approval, and
 * onApprovals sorts the approved ads by provider priority and publishes them. setup must be called
 * before any server step, and settings must have arrived before loadAds. Results and errors are
 * posted to the main thread, where mSettings, mApprovedAds and mNextAd are changed. Readers then
 * pick ads in a round-robin through getNextAd.
 */
package com.privenex.tafad.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.server.AdServer;
import com.privenex.tafad.server.SettingsRessource;
import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the ads flow against the ad server: settings give the enabled providers, the providers load
 * ads, the server registers and approves them, and only approved ads are handed out, in turn, the
 * providers with a higher priority first. Listeners are called on the main thread.
 */
public class AdsManager {
    public static String TAG = AdsManager.class.getSimpleName();

    /**
     * One error code per failing server step. Each is delivered through Listener.onError.
     */
    public static final int ERROR_SETTINGS = 1;
    public static final int ERROR_REGISTER = 2;
    public static final int ERROR_APPROVALS = 3;

    private Handler mUiHandler;
    private AdServer mAdServer;
    private SettingsRessource mSettings;
    private WeakArrayList<Listener> mListeners;
    /**
     * Providers are keyed by getKey, and in insertion order. Adding a second provider with the
     * same key replaces the first.
     */
    private Map<String, AdProvider> mProviders;
    private List<AdResource> mApprovedAds;
    /**
     * Rotation index into mApprovedAds. It only grows and is taken modulo the list size, and it is
     * reset to 0 when a new approval result arrives.
     */
    private int mNextAd;

    public interface Listener {
        void onAdsReady(List<AdResource> ads);

        void onEnabledProvidersReceived(List<AdProviderResource> adProviderResources);

        void onError(int errorCode);
    }

    public AdsManager(Activity activity) {
        mUiHandler = new Handler(Looper.getMainLooper());
        mListeners = new WeakArrayList<>();
        mProviders = new LinkedHashMap<>();
        mApprovedAds = new ArrayList<>();
    }

    public void setup(AdServer adServer) {
        mAdServer = adServer;
        mAdServer.setup();
    }

    public void release() {
        // Dropping pending posts means no listener is called with results after release.
        mUiHandler.removeCallbacksAndMessages(null);
        mAdServer.release();
        mListeners.clear();
    }

    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }

    public void addAdProvider(AdProvider provider) {
        mProviders.put(provider.getKey(), provider);
    }

    public AdProvider getProvider(String key) {
        return mProviders.get(key);
    }

    /** The settings request blocks, so it runs on its own thread. */
    public void loadProviders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mAdServer.getSettings(new AdServer.ServerCallback<SettingsRessource>() {
                    @Override
                    public void onResult(boolean success, final SettingsRessource ressource) {
                        if (!success) {
                            notifyError(ERROR_SETTINGS);
                            return;
                        }
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Settings are stored on the main thread before the listeners are
                                // told. loadAds reads the ads count from them.
                                mSettings = ressource;
                                for (Listener listener : mListeners) {
                                    listener.onEnabledProvidersReceived(ressource.getEnabledProviders());
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    public void loadAds(Map<String, String> terms) {
        // The provider list is copied, so providers added while loading do not change the count of
        // pending callbacks.
        final List<AdProvider> providers = new ArrayList<>(mProviders.values());
        final List<AdResource> loaded = new ArrayList<>();
        if (providers.isEmpty()) {
            // With no providers, the flow goes straight on to register an empty list.
            approveAds(loaded);
            return;
        }
        // A one-element array is used so the anonymous callbacks can decrement a shared counter.
        final int[] pending = {providers.size()};
        for (AdProvider provider : providers) {
            // mSettings is dereferenced here, so loadProviders must have delivered settings before
            // this is called.
            provider.loadAds(terms, mSettings.getAdsCount(), new AdProvider.LoadCallback() {
                @Override
                public void onAdsLoaded(AdProvider provider, boolean success, List<AdResource> ads) {
                    LogHelper.log(TAG, provider.getKey() + " loaded " + ads.size());
                    synchronized (loaded) {
                        loaded.addAll(ads);
                        // The decrement runs under the same lock as addAll. Only the callback that
                        // brings the count to 0 goes on to approval, and it does so outside the
                        // lock. With 3 providers, the counts run 2, 1, 0, and the third callback
                        // approves.
                        if (--pending[0] > 0) return;
                    }
                    approveAds(loaded);
                }
            });
        }
    }

    /** Registers the loaded ads with the server, then asks it to approve the registered ones. */
    private void approveAds(final List<AdResource> ads) {
        mAdServer.registerAds(ads, new AdServer.ServerCallback<List<String>>() {
            @Override
            public void onResult(boolean success, List<String> ids) {
                if (!success) {
                    notifyError(ERROR_REGISTER);
                    return;
                }
                List<AdSelectionResource> selections = new ArrayList<>();
                for (AdResource ad : ads) {
                    // Only ads whose id the server returned as registered are sent for approval.
                    if (ids.contains(ad.getId())) selections.add(new AdSelectionResource(ad.getId(), ad.getProviderKey()));
                }
                mAdServer.validateAds(selections, new AdServer.ServerCallback<List<ApprovalResource>>() {
                    @Override
                    public void onResult(boolean success, List<ApprovalResource> approvals) {
                        if (!success) {
                            notifyError(ERROR_APPROVALS);
                            return;
                        }
                        onApprovals(ads, approvals);
                    }
                });
            }
        });
    }

    private void onApprovals(List<AdResource> ads, List<ApprovalResource> approvals) {
        final List<AdResource> approved = new ArrayList<>();
        for (AdResource ad : ads) {
            for (ApprovalResource approval : approvals) {
                // An ad is added once for each approved entry carrying its id. Ads that were not
                // approved are left out.
                if (approval.isApproved() && approval.getAdId().equals(ad.getId())) approved.add(ad);
            }
        }
        // Collections.sort is stable, so ads with the same provider priority keep their load
        // order.
        Collections.sort(approved, new Comparator<AdResource>() {
            @Override
            public int compare(AdResource a, AdResource b) {
                // b minus a puts higher priorities first: an ad from a priority 5 provider comes
                // before one from priority 2.
                return mProviders.get(b.getProviderKey()).getPriority() - mProviders.get(a.getProviderKey()).getPriority();
            }
        });
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list and the index are swapped together on the main thread, so rotation
                // restarts at the first ad of the new list.
                mApprovedAds = approved;
                mNextAd = 0;
                for (Listener listener : mListeners) {
                    listener.onAdsReady(approved);
                }
            }
        });
    }

    private void notifyError(final int errorCode) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onError(errorCode);
                }
            }
        });
    }

    public boolean areAdsReady() {
        // Returns true only after an approval round that approved at least one ad.
        return !mApprovedAds.isEmpty();
    }

    public List<AdResource> getApprovedAds() {
        return mApprovedAds;
    }

    /**
     * Searches only the approved ads, and returns null for any other id.
     */
    public AdResource findAd(String adId) {
        for (AdResource ad : mApprovedAds) {
            if (ad.getId().equals(adId)) return ad;
        }
        return null;
    }

    public AdResource getNextAd() {
        if (mApprovedAds.isEmpty()) return null;
        // Round-robin: with 3 ads, successive calls return indexes 0, 1, 2, 0.
        return mApprovedAds.get(mNextAd++ % mApprovedAds.size());
    }

    public List<AdResource> getNextAds(int number) {
        List<AdResource> ads = new ArrayList<>();
        // Capped at the list size, so one call never returns the same ad twice. It continues the
        // rotation: with 3 ads and mNextAd at 2, getNextAds(5) returns indexes 2, 0, 1.
        for (int i = 0; i < Math.min(number, mApprovedAds.size()); i++) {
            ads.add(getNextAd());
        }
        return ads;
    }
}
