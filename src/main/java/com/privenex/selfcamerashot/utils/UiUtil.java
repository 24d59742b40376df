package com.privenex.selfcamerashot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

/** Rotation of controls to the device orientation, icon shadows and insets. */
public class UiUtil {
    public static String TAG = UiUtil.class.getSimpleName();

    static final int SHADOW_COLOR = Color.argb(120, 0, 0, 0);
    static final long ROTATION_ANIM_MS = 300;

    /** The rotation that keeps a view upright on a screen turned by screenAngle when the device is turned by deviceOrientation. */
    static int uprightRotation(int screenAngle, int deviceOrientation) {
        return ((screenAngle - deviceOrientation) % 360 + 360) % 360;
    }

    public static void rotateView(View view, int screenAngle, int deviceOrientation) {
        if (view == null) return;
        view.animate().cancel();
        view.setRotation(uprightRotation(screenAngle, deviceOrientation));
    }

    /** Animates the view to its upright rotation the short way round. */
    public static void animateViewRotation(View view, int screenAngle, int deviceOrientation) {
        if (view == null) return;
        view.animate().cancel();
        float from = ((view.getRotation() % 360) + 360) % 360;
        view.setRotation(from);
        float delta = uprightRotation(screenAngle, deviceOrientation) - from;
        if (delta > 180) delta -= 360;
        else if (delta < -180) delta += 360;
        view.animate().rotation(from + delta).setDuration(ROTATION_ANIM_MS).start();
    }

    public static Drawable addShadow(Context context, int iconRes) {
        return addShadow(context, ContextCompat.getDrawable(context, iconRes));
    }

    /** The icon over a dark copy of itself moved 1dp down and right, so light icons read on light scenes. */
    public static Drawable addShadow(Context context, Drawable icon) {
        if (icon == null || icon.getConstantState() == null) return icon;
        Drawable shadow = icon.getConstantState().newDrawable(context.getResources()).mutate();
        shadow.setColorFilter(SHADOW_COLOR, PorterDuff.Mode.SRC_IN);
        int d = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        LayerDrawable layers = new LayerDrawable(new Drawable[]{shadow, icon});
        layers.setLayerInset(0, d, d, 0, 0);
        layers.setLayerInset(1, 0, 0, d, d);
        return layers;
    }

    /** Height of the navigation bar when the window is laid out beneath it, else 0. */
    public static int getNavbarInset(Activity activity, View view) {
        if (activity == null) return 0;
        boolean underNavbar = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0
                || (view.getRootView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0;
        if (!underNavbar) return 0;
        Resources res = activity.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
