/*
 * Flavor-specific settings kept as static fields: purchase and license identifiers, album names,
 * default preference choices, and the ad switch and ad IDs.
 */
package com.privenex.selfcamerashot;

public class FlavorConstants {
    public static final String SKU_PRO = "vivocamerav7.vivov7camerastyle.camerav7pro.permanent.pro";
    public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    public static String ALBUME_NAME = "QualityCamera";
    public static String ALBUME_NAME_LEGACY = "qualitycamera";

    /**
     * The array takes the two name references when the class loads, so reassigning ALBUME_NAME
     * later does not change its entries.
     */
    public static String[] ALBUME_NAMES = {ALBUME_NAME, ALBUME_NAME_LEGACY};


    public static int DEFAULT_PREF_MODULE = 1;
    public static int DEFAULT_PREF_SHOT_COUNTDOWN = 1;

    public static boolean HAS_FEATURE_ADS = true;
    public static String ADS_APPNEXT_PLACEMENT_1 = "YOUR_APPNEXT_PLACEMENT_ID";
    public static String ADS_STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID";

}
