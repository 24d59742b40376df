/*
 * One provider entry from the settings response: its key, priority and enabled flag, all fixed at
 * construction.
 */
package com.privenex.tafad.settings;

/** A provider entry of the server settings. */
public class AdProviderResource {
    public static String TAG = AdProviderResource.class.getSimpleName();

    private String mKey;
    private int mPriority;
    private boolean mEnabled;

    public AdProviderResource(String key, int priority, boolean enabled) {
        mKey = key;
        mPriority = priority;
        mEnabled = enabled;
    }

    public String getKey() { return mKey; }
    public int getPriority() { return mPriority; }
    public boolean isEnabled() { return mEnabled; }

    @Override
    public String toString() {
        // Disabled entries are marked. For example, startapp with priority 2 prints "startapp(2)"
        // when enabled and "startapp(2, off)" when not.
        return mKey + "(" + mPriority + (mEnabled ? ")" : ", off)");
    }
}
