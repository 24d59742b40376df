/*
 * Shows one ad at a time in a panel whose views are injected through setters, and reports the ad's
 * impression and clicks to AdsClient by ad id. The setters must run before showAd or hide, because
 * those use the panel, title and icon views without null checks. Each showAd replaces the ad that
 * the shared click listener reports.
 */
package com.privenex.tafad.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.privenex.tafad.ads.AdResource;

/**
 * Binds an ad to the header ad panel: title, icon, action button. Showing an ad reports its
 * impression; a click on the panel or the action button reports the click.
 */
public class AdsViewer {
    public static String TAG = AdsViewer.class.getSimpleName();

    private Context mContext;
    private AdsClient mClient;
    private AdResource mAd;

    private ViewGroup mAdsPanel;
    private TextView mTitleView;
    private ImageView mIconView;
    private ImageView mActionButton;

    public AdsViewer(Context context, AdsClient client) {
        mContext = context;
        mClient = client;
    }

    /**
     * The panel and the action button share this listener, so both report the same ad. Before the
     * first showAd, mAd is null and clicks are dropped.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAd != null) {
                mClient.notifyAdClick(mAd.getId());
            }
        }
    };

    public ViewGroup getAdsPanel() {
        return mAdsPanel;
    }

    public void setAdsPanel(ViewGroup adsPanel) {
        mAdsPanel = adsPanel;
        mAdsPanel.setOnClickListener(mClickListener);
    }

    public void setTitleView(TextView titleView) {
        mTitleView = titleView;
    }

    public void setIconView(ImageView iconView) {
        mIconView = iconView;
    }

    public void setActionButton(ImageView actionButton) {
        mActionButton = actionButton;
        mActionButton.setOnClickListener(mClickListener);
    }

    public void showAd(AdResource ad) {
        mAd = ad;
        mTitleView.setText(ad.getTitle());
        Glide.with(mContext).load(ad.getIconUrl()).into(mIconView);
        mAdsPanel.setVisibility(View.VISIBLE);
        // The impression is reported on every showAd call, so showing the same ad twice reports
        // two impressions.
        mClient.notifiyAdImpression(ad.getId());
    }

    public void hide() {
        mAdsPanel.setVisibility(View.GONE);
    }
}
