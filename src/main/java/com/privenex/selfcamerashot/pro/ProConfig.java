/*
 * Holds the in-app product identifier and license key that Upgrader passes to its base class.
 */
package com.privenex.selfcamerashot.pro;

public final class ProConfig {
    public static final String SKU_PRO = "vivocamerav7.vivov7camerastyle.camerav7pro.permanent.pro";

    public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

}
