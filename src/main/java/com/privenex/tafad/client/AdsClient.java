/*
 * Wraps an AdsManager and an AdServer behind a listener-based client API for loading, serving and
 * reporting ads. setup creates the manager and server, attaches an internal AdsManager.Listener
 * and hands the server to the manager. The load, request, report and manager calls use the
 * manager, which is null until setup, so setup must run first. Manager callbacks become client
 * events: enabled-provider lists are turned into AdProvider instances added to the manager and
 * then announced through onClientReady, and ready ads are forwarded as onAdsReady. release tears
 * this down and drops every registered listener.
 */
package com.privenex.tafad.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privenex.tafad.TafadUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdsManager;
import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.server.AdServer;
import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsClient {
    public static String TAG = AdsClient.class.getSimpleName();

    /**
     * Set only after the enabled providers have been received and registered with the manager;
     * cleared by release.
     */
    private boolean mIsReady;
    private boolean mIsSetup;
    private Handler mUiHandler;
    private Context mContext;
    /**
     * A WeakReference, so this field alone does not keep the activity reachable; release drops it.
     */
    private WeakReference<Activity> mActivityPtr;
    private String mApiKey;
    protected WeakArrayList<Listener> mListeners;
    private AdsProviderFactory mAdProviderFactory;


    AdsManager mAdManager;


    public AdsClient(Context context, String apiKey,
                     AdsProviderFactory adProviderFactory) {
        mContext = context;
        mApiKey = apiKey;
        mListeners = new WeakArrayList<>();
        mIsReady = false;
        mIsSetup = false;
        mUiHandler = new Handler(Looper.getMainLooper());
        mAdProviderFactory = adProviderFactory;
    }


    /**
     * The listener is attached before the server is handed to the manager, so manager events from
     * that point on reach this client.
     */
    public void setup(Activity activity) {
        mActivityPtr = new WeakReference<Activity>(activity);
        mAdManager = new AdsManager(activity);
        AdServer adServer = new AdServer(activity, mApiKey);


        mAdManager.addListener(mAdManagerListener);
        mAdManager.setup(adServer);

        mIsSetup = true;
    }


    /**
     * A second call, or a call before setup, returns at once. A null token removes every pending
     * main-thread message. Listeners are cleared here, so callers must register again after a new
     * setup.
     */
    public void release() {
        if (!mIsSetup) {
            return;
        }
        mIsSetup = false;
        mActivityPtr = null;

        mUiHandler.removeCallbacksAndMessages(null);
        if (mAdManager != null) {
            mAdManager.release();
        }
        mListeners.clear();
        mIsReady = false;
    }

    public boolean isReady() {
        return mIsReady;
    }

    public boolean isOnline() {
        return TafadUtil.isOnline(mContext);
    }

    public boolean areAdsReady() {
        return mAdManager.areAdsReady();
    }

    /**
     * An id the manager does not know is ignored; otherwise the event goes to the provider whose
     * key is stored on the ad, the same lookup notifyAdClick uses.
     */
    public void notifiyAdImpression(String adId) {
        AdResource adResource = mAdManager.findAd(adId);
        if (adResource != null) {
            AdProvider provider = mAdManager.getProvider(adResource.getProviderKey());
            provider.notifyAdImpression(adResource);
        }
    }

    public void notifyAdClick(String adId) {
        AdResource adResource = mAdManager.findAd(adId);
        if (adResource != null) {
            AdProvider provider = mAdManager.getProvider(adResource.getProviderKey());
            provider.notifyAdClick(adResource);
        }
    }


    public AdsManager manager() {
        return mAdManager;
    }


    /**
     * Returns false without touching the manager when offline; true only means the request was
     * handed to the manager, not that providers loaded.
     */
    public boolean loadProviders() {
        if (!TafadUtil.isOnline(mContext)) {
            LogHelper.log(TAG, "loadAds Not connected to Internet");
            return false;
        }
        mAdManager.loadProviders();
        return true;
    }


    public boolean loadAds(Map<String, String> terms) {
        if (!TafadUtil.isOnline(mContext)) {
            LogHelper.log(TAG, "loadAds Not connected to Internet");
            return false;
        }
        mAdManager.loadAds(terms);
        return true;
    }

    public AdResource requestAd() {
        return mAdManager.getNextAd();

    }

    public List<AdResource> requestAds(int number) {
        return mAdManager.getNextAds(number);

    }


    public void addListener(AdsClient.Listener listener) {
        mListeners.addUnique(listener);
    }

    public void removeListener(AdsClient.Listener listener) {

        mListeners.remove(listener);
    }


    protected void notifyClientReady() {
        LogHelper.log(TAG, "notifyClientReady");
        for (AdsClient.Listener listener : mListeners) {
            listener.onClientReady();
        }
    }


    protected void notifyAdsReady(List<AdResource> ads) {
        LogHelper.log(TAG, "notifyAdsReady");
        for (AdsClient.Listener listener : mListeners) {
            listener.onAdsReady(ads);
        }
    }


    public interface Listener {
        public void onClientReady();

        public void onAdsReady(List<AdResource> ads);
    }


    AdsManager.Listener mAdManagerListener = new AdsManager.Listener() {
        @Override
        public void onAdsReady(List<AdResource> ads) {
            // The approved list is only logged; listeners receive the ads argument itself.
            List<AdResource> approvedAds = mAdManager.getApprovedAds();
            for (AdResource adResource : approvedAds) {
                LogHelper.log(TAG, "approved ad  " + adResource.toString());
            }
            // ready to receive ads requests
            notifyAdsReady(ads);
        }


        @Override
        public void onEnabledProvidersReceived(List<AdProviderResource> adProviderResources) {
            LogHelper.log(TAG, "getEnabledProviders " + adProviderResources.size());

            HashMap<String, String> idsMap = new HashMap<>();

            // Each enabled key becomes a concrete provider through the factory, and keys it
            // returns null for are skipped, so three keys with one unknown add two providers.
            for (AdProviderResource adProviderResource : adProviderResources) {
                AdProvider adProvider = mAdProviderFactory.createAdProvider(adProviderResource.getKey());

                if(adProvider != null) {
                    adProvider.setPriority(adProviderResource.getPriority());
                    mAdManager.addAdProvider(adProvider);
                }
            }

            // Readiness is set and announced even when no provider was created, for example for an
            // empty list.
            mIsReady = true;
            notifyClientReady();
        }


        @Override
        public void onError(int errorCode) {
            // Errors are only logged; listeners are not told and mIsReady is unchanged.
            LogHelper.log(TAG, "onError " + errorCode);
        }
    };


}
