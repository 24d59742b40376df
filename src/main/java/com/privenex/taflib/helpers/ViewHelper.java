/*
 * Static helpers that each change one view: its layout direction from the configured locale, its
 * background drawable, its bottom margin or height, or its layer type, plus a task that runs once
 * after the next layout pass. No method keeps any state between calls.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Locale;

/** Small operations on views and their layout params. */
public class ViewHelper {
    public static String TAG = ViewHelper.class.getSimpleName();

    /** Lays the view (and the children inheriting from it) out in the direction of the current language. */
    public static void fixViewGroupRtl(Context context, View view) {
        Locale locale = context.getResources().getConfiguration().locale;
        ViewCompat.setLayoutDirection(view, TextUtilsCompat.getLayoutDirectionFromLocale(locale));
    }

    public static void setBackground(Context context, View view, int drawableRes) {
        ViewCompat.setBackground(view, ContextCompat.getDrawable(context, drawableRes));
    }

    public static void setBottomMargin(View view, int margin) {
        // The cast needs params that are MarginLayoutParams, and the view must already have
        // params, or this throws. Setting the params back is what asks for a new layout with the
        // margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = margin;
        view.setLayoutParams(params);
    }

    public static void enableSoftwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public static void resizeViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /** Runs the task once, at the view's next global layout. */
    public static void addOnGlobalLayoutTask(final View view, final Runnable task) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps the task to one run, even if the task itself
                // causes another layout.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                task.run();
            }
        });
    }
}
