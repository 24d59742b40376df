package com.privenex.taflib.helpers;

import android.view.View;

/** View animations. */
public class AnimHelper {
    public static String TAG = AnimHelper.class.getSimpleName();

    /** Fades the shown view out (then GONE) while fading the hidden one in. */
    public static void switchViewsVisibilityByFade(final View shown, View hidden) {
        // Given one view for both, it stays shown.
        if (shown == hidden) return;
        long duration = shown.getResources().getInteger(android.R.integer.config_shortAnimTime);
        hidden.setAlpha(0f);
        hidden.setVisibility(View.VISIBLE);
        hidden.animate().alpha(1f).setDuration(duration);
        shown.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                shown.setVisibility(View.GONE);
                shown.setAlpha(1f);
            }
        });
    }
}
