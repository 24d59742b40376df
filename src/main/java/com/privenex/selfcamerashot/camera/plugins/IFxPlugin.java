/*
 * Declares the contract for a live filter-effects plugin: it exposes the available filters and
 * their types, applies a chosen set, runs or stops an effects preview and processes a captured
 * bitmap. Progress and failures are reported through Listener callbacks.
 */
package com.privenex.selfcamerashot.camera.plugins;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.fx.filters.FxFilter;
import com.privenex.selfcamerashot.fx.ui.FilterType;
import com.privenex.selfcamerashot.utils.Size;

import java.util.List;

public interface IFxPlugin extends IPlugin {
    int STATE_IDLE = 0;
    int STATE_READY = 1;
    int STATE_FX_PREVIEW = 2;
    int STATE_FX_IMAGE = 3;

    enum Filters{
        
    }
    /**
     * Every callback has an empty default body, so a listener overrides only the ones it needs.
     */
    class Listener {
        public void onFiltersReady(){}
        public void onFxPreviewStarted() {};
        public void onFxPreviewStopped() {};
        public void onError(int error){}

    }

    public interface FxPhotoListener{
        void onFxPhotoCompleted(JniBitmap bitmap);
    }


    void addListener(Listener listener);
    void removeListener(Listener listener);

    void setCameraViewPlugin(ICameraViewPlugin plugin);

    void setPreviewPlugin(IPreviewPlugin plugin);

    List<FxFilter> getFilters();
    List<FilterType> getFilterTypes();
    void selectFilters(List<FilterType> filters);

    /**
     * The result comes back through FxPhotoListener.onFxPhotoCompleted rather than as a return
     * value.
     */
    void processPhoto(JniBitmap bitmap, FxPhotoListener listener);

    void startFxPreview();
    void stopFxPreview();
    boolean isFxPreviewRunning();

    Size getFrameSize();
}
