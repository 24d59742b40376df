/*
 * Holds one ad as a provider delivered it. The id is what the ad server registers and approves,
 * and the provider key links the ad back to its AdProvider in AdsManager.
 */
package com.privenex.tafad.ads;

/** One ad delivered by a provider. */
public class AdResource {
    public static String TAG = AdResource.class.getSimpleName();

    private String mId;
    /**
     * This key must match an AdProvider's getKey, because AdsManager looks up priorities by it
     * when sorting approved ads.
     */
    private String mProviderKey;
    private String mTitle;
    private String mDescription;
    private String mIconUrl;
    private String mPackageName;

    public AdResource(String id, String providerKey, String title, String description,
                      String iconUrl, String packageName) {
        mId = id;
        mProviderKey = providerKey;
        mTitle = title;
        mDescription = description;
        mIconUrl = iconUrl;
        mPackageName = packageName;
    }

    public String getId() { return mId; }
    public String getProviderKey() { return mProviderKey; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getIconUrl() { return mIconUrl; }
    public String getPackageName() { return mPackageName; }

    @Override
    public String toString() {
        // The description and icon URL are left out of the text.
        return "AdResource{" + mId + ", " + mProviderKey + ", " + mTitle + ", " + mPackageName + "}";
    }
}
