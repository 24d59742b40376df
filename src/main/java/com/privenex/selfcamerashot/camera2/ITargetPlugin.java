/*
 * Describes a plugin that supplies an output Surface to the preview plugin's capture session,
 * tagged with its mode and rebuildable when stale.
 */
package com.privenex.selfcamerashot.camera2;

import android.view.Surface;

import com.privenex.selfcamerashot.camera.plugins.IPlugin;
import com.privenex.selfcamerashot.camera.plugins.IPreviewPlugin;

public interface ITargetPlugin extends IPlugin {
    Surface getTarget();
    Surface getSurface();

    IPreviewPlugin.Mode getMode();
    void updateTarget();
    boolean targetNeedsUpdate();
}
