/*
 * Hosts the camera and the gallery as two pages of a ViewPager and tells the current camera module
 * when its page is entered or left. The module type is read from the settings when the view is
 * created. selectModule writes the new type back to the settings and installs a new PagesAdapter,
 * which builds a fresh module. The gallery page reloads its grid from the gallery manager when it
 * starts and after every GalleryChangedEvent. GalleryUi is registered on the event bus only
 * between onStart and onStop.
 */
package com.privenex.selfcamerashot.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.privenex.selfcamerashot.AppController;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.R;
import com.privenex.selfcamerashot.camera.CameraUi;
import com.privenex.selfcamerashot.camera.modules.Module;
import com.privenex.selfcamerashot.camera1.VideoModuleLegacy;
import com.privenex.selfcamerashot.camera2.FxModule;
import com.privenex.selfcamerashot.camera2.PhotoModule;
import com.privenex.selfcamerashot.events.GalleryChangedEvent;
import com.privenex.selfcamerashot.gallery.GalleryController;
import com.privenex.selfcamerashot.gallery.GalleryManager;
import com.privenex.taflib.helpers.LogHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: a pager whose first page shows the current camera module and whose second page
 * is the gallery.
 */
public class MainUi extends Fragment implements AppUi {
    public static String TAG = MainUi.class.getSimpleName();

    static final int PAGE_CAMERA = 0;
    static final int PAGE_GALLERY = 1;

    protected ViewPager mPager;
    /**
     * The module built most recently by PagesAdapter.getItem. It stays null until the pager asks
     * for page 0, so callers of getCameraUi must handle null.
     */
    protected Module mModule;
    protected GalleryUi mGalleryUi;
    /**
     * 2 selects VideoModuleLegacy and 3 selects FxModule. Any other value, 1 included, selects
     * PhotoModule.
     */
    protected int mModuleType;
    protected int mCurrentPage = PAGE_CAMERA;

    public static MainUi newInstance() {
        return new MainUi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_ui, container, false);
        // The saved module type is read again on every view creation, so a module chosen with
        // selectModule comes back after the view is recreated.
        mModuleType = App.getSettings().getModule();
        mPager = (ViewPager) view.findViewById(R.id.main_pager);
        mPager.setAdapter(new PagesAdapter(getChildFragmentManager()));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Settling comes before onPageSelected: the module hears the idle state after it instead.
                if (mModule != null && state != ViewPager.SCROLL_STATE_SETTLING) {
                    mModule.onUiChanging();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // wasCamera must be read before mCurrentPage is overwritten. Example: moving from
                // page 1 to page 0 gives wasCamera false and position==PAGE_CAMERA true, so the
                // module is told it is visible.
                boolean wasCamera = mCurrentPage == PAGE_CAMERA;
                mCurrentPage = position;
                // The module hears only when the camera page is entered or left.
                if (mModule != null && wasCamera != (position == PAGE_CAMERA)) {
                    mModule.onUiVisibilityChanged(position == PAGE_CAMERA);
                }
            }
        });
        return view;
    }

    /**
     * Page 0 is a new module of the current type, page 1 a new gallery page. A fresh adapter is
     * set on each module change, so no state of the old module passes to the new one.
     */
    class PagesAdapter extends FragmentStatePagerAdapter {
        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == PAGE_GALLERY) {
                mGalleryUi = new GalleryUi();
                return mGalleryUi;
            }
            // getItem can run again for the same adapter when the pager rebuilds a page, and each
            // call replaces mModule with a new instance.
            mModule = mModuleType == 2 ? new VideoModuleLegacy() : mModuleType == 3 ? new FxModule() : new PhotoModule();
            // Only stores the flag here: the module is not added yet.
            mModule.onUiVisibilityChanged(mCurrentPage == PAGE_CAMERA);
            return mModule;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public Object getCurrentUi() {
        // Before the pager has built the current page, this returns null.
        return mCurrentPage == PAGE_CAMERA ? getCameraUi() : getGalleryUi();
    }

    @Override
    public Object getGalleryUi() {
        return mGalleryUi;
    }

    @Override
    public CameraUi getCameraUi() {
        return mModule;
    }

    @Override
    public void showCameraUi() {
        mPager.setCurrentItem(PAGE_CAMERA);
    }

    @Override
    public void showGalleryUi() {
        mPager.setCurrentItem(PAGE_GALLERY);
    }

    @Override
    public int getCurrentModuleType() {
        return mModuleType;
    }

    @Override
    public void selectModule(int moduleType) {
        LogHelper.log(TAG, "selectModule " + moduleType);
        // mCurrentPage is reset before the adapter is set, so getItem tells the new module it is
        // visible, and the pager starts at page 0.
        mModuleType = moduleType;
        App.getSettings().setModule(moduleType);
        mCurrentPage = PAGE_CAMERA;
        // Setting a new adapter makes the pager drop the old pages and ask getItem again.
        mPager.setAdapter(new PagesAdapter(getChildFragmentManager()));
    }

    /** Gallery page: the album as a grid, newest first; a click opens the item in a viewer app. */
    public static class GalleryUi extends Fragment {
        protected GridView mGrid;
        protected View mEmptyView;
        /**
         * mEntries starts as an empty list, so the adapter's getCount is 0 until the first reload.
         */
        protected List<GalleryManager.GalleryEntry> mEntries = new ArrayList<GalleryManager.GalleryEntry>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_gallery, container, false);
            mEmptyView = view.findViewById(R.id.gallery_empty);
            mGrid = (GridView) view.findViewById(R.id.gallery_grid);
            mGrid.setAdapter(mAdapter);
            mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ((AppController) getActivity()).getGalleryController().showEntry(getActivity(), mEntries.get(position));
                }
            });
            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Registration is paired with unregister in onStop. The reload covers any gallery
            // changes made while the page was stopped and not listening.
            EventBus.getDefault().register(this);
            reload();
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onGalleryChanged(GalleryChangedEvent event) {
            reload();
        }

        protected void reload() {
            // The activity must implement AppController, or this cast fails.
            GalleryController controller = ((AppController) getActivity()).getGalleryController();
            // The field is replaced by the manager's list, not filled. The adapter reads mEntries
            // on every call, so notifyDataSetChanged makes the grid show the new list.
            mEntries = controller.getGalleryManager().getEntries();
            mEmptyView.setVisibility(mEntries.isEmpty() ? View.VISIBLE : View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        protected BaseAdapter mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mEntries.size();
            }

            @Override
            public Object getItem(int position) {
                return mEntries.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position serves as the id because entries carry no stable id of their own.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused as they are. Only new cells get their size, scale type
                // and grey placeholder background.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(parent.getContext());
                    // Square cells: the grid has worked out its column width before asking for views.
                    int size = ((GridView) parent).getColumnWidth();
                    view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setBackgroundColor(0xFF404040);
                }
                // Glide ties the request to this fragment's lifecycle. Loading into a reused view
                // replaces whatever request that view had before.
                Glide.with(GalleryUi.this).load(new File(mEntries.get(position).getPath())).centerCrop().into(view);
                return view;
            }
        };
    }
}
