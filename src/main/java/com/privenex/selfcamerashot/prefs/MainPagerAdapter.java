/*
 * Supplies the four settings pages to a view pager, creating a new fragment for each position:
 * general, photo, video, then remote control.
 */
package com.privenex.selfcamerashot.prefs;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.privenex.selfcamerashot.AppController;

public class MainPagerAdapter extends FragmentStatePagerAdapter
{


    /**
     * This count must match the cases in getItem. Positions 0 to 3 each map to a page, and any
     * other position gets null.
     */
    int TABS_COUNT = 4;

    AppController mAppController;
    public MainPagerAdapter(AppController appController, FragmentManager fm) {
        super(fm);
        mAppController = appController;

    }



    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new GeneralSettingsFragment();
            case 1:
                return new PhotoSettingsFragment();
            case 2:
                return new VideoSettingsFragment();
            case 3:
                return new RemoteControlSettingsFragment();

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return TABS_COUNT;
    }



    @Override
    public void restoreState(Parcelable ps, ClassLoader cl) {
        // Exceptions raised while restoring saved page state are caught and discarded, so a failed
        // restore does not propagate out of this call.
        try {
            super.restoreState(ps, cl);
        } catch (Exception e) {}
    }
}
