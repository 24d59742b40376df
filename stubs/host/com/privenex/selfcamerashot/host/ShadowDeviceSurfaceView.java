package com.privenex.selfcamerashot.host;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stand-in for the device's window compositor, which gives a SurfaceView its surface: the surface is
 * created on the first frame after the view is attached to a window (surfaceCreated, then
 * surfaceChanged with the view's size) and destroyed when the view is detached. Robolectric's own
 * SurfaceView shadow never reports either. On for every run through robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView mView;
    private boolean mHasSurface;

    @Implementation
    protected void onAttachedToWindow() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mView.isAttachedToWindow() || mHasSurface) return;
                mHasSurface = true;
                for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks())) {
                    c.surfaceCreated(getFakeSurfaceHolder());
                }
                getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, mView.getWidth(), mView.getHeight());
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (!mHasSurface) return;
        mHasSurface = false;
        for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceDestroyed(getFakeSurfaceHolder());
        }
    }
}
