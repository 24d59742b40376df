/*
 * Fixed integers grouped by use: activity request codes, ad waiting and free periods in days, and
 * the preview filter cap.
 */
package com.privenex.selfcamerashot;

public interface Constants
{
    interface RequestCodes{
        int MAIN_PERMISSIONS        = 10;
        int CUSTOM_STORAGE_FILE     = 11;
        int LOCATION_PERMISSIONS    = 12;
    }

    interface Ads{

        int ADS_LEVEL_2_WAIT_DAYS = 1;

        int ADS_FREE_DAYS = 0;

    }

    interface Fx{
        int MAX_PREVIEW_FILTERS = 4;
    }


}
