package com.privenex.tafad.ads;

/** An ad the client wants to show, sent to the server for approval. */
public class AdSelectionResource {
    public static String TAG = AdSelectionResource.class.getSimpleName();

    private String mAdId;
    private String mProviderKey;

    public AdSelectionResource(String adId, String providerKey) {
        mAdId = adId;
        mProviderKey = providerKey;
    }

    public String getAdId() { return mAdId; }
    public String getProviderKey() { return mProviderKey; }
}
