package com.privenex.selfcamerashot.prefs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.selfcamerashot.App;
import com.privenex.selfcamerashot.AppController;
import com.privenex.selfcamerashot.R;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Settings dialog: the four tabs of MainPagerAdapter in a pager, chosen with a row of buttons.
 * Each tab writes its settings at once; whoever set the dismiss listener applies them on close.
 */
public class SettingsDialog extends DialogFragment {
    public static String TAG = SettingsDialog.class.getSimpleName();

    public interface Listener {
        void onRequireRestart();
    }

    static final int[] TAB_IDS = {R.id.tab_general, R.id.tab_photo, R.id.tab_video, R.id.tab_remote_control};

    protected ViewPager mPager;
    protected View mView;
    protected DialogInterface.OnDismissListener mOnDismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.dialog_settings, container, false);
        mPager = (ViewPager) mView.findViewById(R.id.settings_pager);
        // The dialog is shown again as the same fragment: its tabs keep no state of the last showing.
        mPager.setSaveEnabled(false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int page = i;
            mView.findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(page);
                }
            });
        }
        mView.findViewById(R.id.settings_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        setupPages(0);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** A new adapter builds every tab again from the stored settings. */
    protected void setupPages(int page) {
        mPager.setAdapter(new MainPagerAdapter((AppController) getActivity(), getChildFragmentManager()));
        mPager.setCurrentItem(page);
        selectTab(page);
    }

    protected void selectTab(int position) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            mView.findViewById(TAB_IDS[i]).setSelected(i == position);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    /** The folder picker started by the general tab answers here. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.log(TAG, "onActivityResult " + requestCode);
        if (GeneralSettingsFragment.handleActivityResult(requestCode, resultCode, data)) {
            setupPages(mPager.getCurrentItem());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Applies the chosen language, closes the dialog and builds the main UI again (the old module applies nothing). */
    public void restart() {
        LogHelper.log(TAG, "restart");
        AppController appController = (AppController) getActivity();
        LangHelper.applyLanguage(getActivity(), App.getSettings().getLanguage());
        mOnDismissListener = null;
        dismissAllowingStateLoss();
        appController.reloadUi();
    }
}
