/*
 * Declares the calls a camera module exposes to its host: view setup, viewport, tap handling and
 * menu icons.
 */
package com.privenex.selfcamerashot.camera.modules;

import android.view.MotionEvent;

import com.privenex.selfcamerashot.camera.ui.IViewPort;

public interface IModule {
    public void onViewInitialized();

    IViewPort getViewPort();

    public boolean onSingleTapUp(MotionEvent ev);
    public int getMenuIconRes();
    public int getSubMenuIconRes();

}
