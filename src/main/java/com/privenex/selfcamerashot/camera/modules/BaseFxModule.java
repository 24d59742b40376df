/*
 * Extends the photo module with a filter plugin. The plugin is created in onInit, wired to the
 * camera view and preview plugins and registered after the base plugins in onPostInit, and it
 * reports back through mFxPluginListener. The filter list shows two category chips, then one item
 * per filter type. Clicking an item toggles it in the plugin's chosen filters, which starts or
 * stops the filtered preview and rebuilds the list and the sliders of the last chosen filter.
 * Taken photos are saved as JPEG directly, or rendered through the chosen filters first and then
 * saved.
 */
package com.privenex.selfcamerashot.camera.modules;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privenex.jnibitmap.JniBitmap;
import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.CameraSettings;
import com.privenex.selfcamerashot.camera.plugins.FxPlugin;
import com.privenex.selfcamerashot.camera.plugins.IFxPlugin;
import com.privenex.selfcamerashot.fx.filters.FxFilter;
import com.privenex.selfcamerashot.fx.filters.FxFilterParam;
import com.privenex.selfcamerashot.fx.ui.FilterType;
import com.privenex.selfcamerashot.prefs.FxFilterCategoriesValues;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo module with filters: a list of the filters (category chips first), the chosen ones drawn over
 * the live preview, the last chosen one's parameters on sliders, and each photo saved through them.
 */
public abstract class BaseFxModule extends BasePhotoModule {
    public static String TAG = BaseFxModule.class.getSimpleName();

    protected IFxPlugin mFxPlugin;
    protected ViewGroup mFilterList;
    protected ViewGroup mParamsPanel;

    /** The JPEG bytes of a photo object of the camera API. */
    protected abstract byte[] getByteArrayFromPhotoObject(Object obj);

    /** The photo object's pixels, turned upright. */
    protected abstract JniBitmap getBitmapFromPhotoObject(Object obj);

    @Override
    protected void onInit() {
        super.onInit();
        // Created here so the plugin exists before onPostInit gives it its dependencies.
        mFxPlugin = new FxPlugin();
    }

    @Override
    protected void onPostInit() {
        super.onPostInit();
        // super.onPostInit has already registered the camera view, preview and photo plugins, so
        // the filter plugin is registered last.
        mFxPlugin.setCameraViewPlugin(mCameraViewPlugin);
        mFxPlugin.setPreviewPlugin(mPreviewPlugin);
        registerPlugin(mFxPlugin);
    }

    @Override
    public int getSubMenuIconRes() {
        return R.drawable.ic_action_fx_module;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.module_main, container, false);
        initView(view);
        // Focused, so that the volume keys reach onKey.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);
        return view;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        setModuleUi(R.layout.module_fx);
        mFilterList = (ViewGroup) mModuleUi.findViewById(R.id.fx_filter_list);
        mParamsPanel = (ViewGroup) mModuleUi.findViewById(R.id.fx_params);
        // The filter panel is added as a UI control of the module.
        addUiControl(mModuleUi.findViewById(R.id.fx_panel));
    }

    /** The filters work on the preview frames. */
    @Override
    protected synchronized void setupCameraSettings(CameraSettings settings) {
        super.setupCameraSettings(settings);
        // Preview frames are switched on every time settings are filled, so the filters always
        // receive frames.
        settings.setEnablePreviewFrames(true);
    }

    /** The plugin drops its listeners when stopped and loads its filters when started, so it is heard first. */
    @Override
    protected void onStartModule() {
        mFxPlugin.addListener(mFxPluginListener);
        super.onStartModule();
    }

    protected IFxPlugin.Listener mFxPluginListener = new IFxPlugin.Listener() {
        @Override
        public void onFiltersReady() {
            onFiltersChanged();
        }

        @Override
        public void onError(int error) {
            LogHelper.log(TAG, "fx plugin error " + error);
            // The toast and the button change must run on the UI thread. If the gallery spinner is
            // showing, it is swapped back for the gallery button.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    MsgHelper.toast(mContext, R.string.fx_renderer_failed);
                    if (mActiveGalleryBtn == mGallerySpinner) switchGalleryBtn(mGalleryBtn);
                }
            });
        }
    };

    protected IFxPlugin.FxPhotoListener mFxPhotoListener = new IFxPlugin.FxPhotoListener() {
        @Override
        public void onFxPhotoCompleted(JniBitmap bitmap) {
            // The Bitmap is taken before the native copy is freed. It is compressed at quality
            // 100, recycled, and the bytes are saved.
            Bitmap bmp = bitmap.getBitmap();
            bitmap.freeBitmap();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            bmp.recycle();
            savePhoto(out.toByteArray());
        }
    };

    /** Without a chosen filter the JPEG is saved as it is; otherwise it goes through the filters first. */
    @Override
    protected synchronized void onPictureTaken(Object obj) {
        super.onPictureTaken(obj);
        // super has already ended the shot; without the service nothing is saved.
        if (!isServiceAvailble()) return;

        // The spinner stays up until onPhotoSaved swaps it for the thumbnail or the gallery
        // button.
        showGallerySpinner();
        if (mFxPlugin.getFilters().isEmpty()) {
            savePhoto(getByteArrayFromPhotoObject(obj));
        } else {
            // The filtered result comes back in mFxPhotoListener.onFxPhotoCompleted.
            mFxPlugin.processPhoto(getBitmapFromPhotoObject(obj), mFxPhotoListener);
        }
    }

    /** The filtered preview runs while a filter is chosen; the list shows the choice. */
    protected void onFiltersChanged() {
        if (mFxPlugin.getFilters().isEmpty()) {
            mFxPlugin.stopFxPreview();
        } else {
            mFxPlugin.startFxPreview();
        }
        // The list is rebuilt through mUiHandler because its views must be touched on the UI
        // thread.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFilterList();
            }
        });
    }

    /** Pro filters need pro; another category reloads the plugin's filters. */
    protected void onCategoryClicked(String category) {
        if (category.equals(FxFilterCategoriesValues.PRO) && !App.isPro()) {
            MsgHelper.toast(mContext, R.string.fx_pro_needed);
            return;
        }
        App.getSettings().setFxFilterCategory(category);
        // The category is stored first, then the plugin is told the settings changed.
        mFxPlugin.onSettingsChanged();
    }

    /** A click adds the filter to the chosen ones, or takes it out. */
    protected void onFilterClicked(FilterType type) {
        // A fresh list in the plugin's order. For chosen [A,B], clicking B gives [A] and clicking
        // C gives [A,B,C].
        List<FilterType> chosen = chosenTypes();
        if (!chosen.remove(type)) chosen.add(type);
        mFxPlugin.selectFilters(chosen);
        onFiltersChanged();
    }

    protected List<FilterType> chosenTypes() {
        List<FilterType> types = new ArrayList<FilterType>();
        for (FxFilter filter : mFxPlugin.getFilters()) {
            types.add(filter.getType());
        }
        return types;
    }

    protected void updateFilterList() {
        mFilterList.removeAllViews();
        // Without pro, FREE is always the highlighted category, whatever is stored.
        String category = App.isPro() ? App.getSettings().getFxFilterCategory() : FxFilterCategoriesValues.FREE;
        // The two category chips always come first, before the filter items.
        for (final String value : new String[]{FxFilterCategoriesValues.FREE, FxFilterCategoriesValues.PRO}) {
            boolean free = value.equals(FxFilterCategoriesValues.FREE);
            addListItem(getString(free ? R.string.fx_category_free : R.string.fx_category_pro), value.equals(category),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCategoryClicked(value);
                        }
                    });
        }
        List<FilterType> chosen = chosenTypes();
        for (final FilterType type : mFxPlugin.getFilterTypes()) {
            addListItem(type.name(), chosen.contains(type), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFilterClicked(type);
                }
            });
        }
        // The sliders are rebuilt with the list, so they follow the last chosen filter.
        updateParamsPanel();
    }

    protected void addListItem(String title, boolean selected, View.OnClickListener listener) {
        TextView item = new TextView(getActivity());
        int padding = (int) getResources().getDimension(R.dimen.fx_item_padding);
        item.setPadding(padding, padding, padding, padding);
        item.setText(title);
        item.setTextColor(getResources().getColor(R.color.fx_item_text));
        item.setBackgroundColor(getResources().getColor(selected ? R.color.fx_item_selected : R.color.fx_item));
        item.setSelected(selected);
        item.setOnClickListener(listener);
        mFilterList.addView(item);
    }

    /** One slider per parameter of the last chosen filter; a change is stored when the slider is let go. */
    protected void updateParamsPanel() {
        mParamsPanel.removeAllViews();
        List<FxFilter> filters = mFxPlugin.getFilters();
        if (filters.isEmpty()) return;
        // Only the last chosen filter gets sliders.
        final FxFilter filter = filters.get(filters.size() - 1);
        for (final FxFilterParam param : filter.getAdjuster().getParams()) {
            SeekBar bar = new SeekBar(getActivity());
            bar.setMax(FxFilterParam.MAX_PROGRESS);
            bar.setProgress(param.getProgress());
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The parameter changes on every move; it is saved only when the slider is let
                    // go.
                    param.setProgress(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    App.getSettings().setFxPreviewFilterParams(filter);
                }
            });
            mParamsPanel.addView(bar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
