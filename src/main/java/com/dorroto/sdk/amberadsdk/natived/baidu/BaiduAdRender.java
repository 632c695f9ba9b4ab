package com.dorroto.sdk.amberadsdk.natived.baidu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import apk.tool.patcher.RemoveAds;

import com.dorroto.sdk.amberadsdk.analytics.impression.AmberImpressionInterface;
import com.dorroto.sdk.amberadsdk.analytics.impression.AmberImpressionTracker;
import com.dorroto.sdk.amberadsdk.natived.base.AmberAdRender;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberNativeRendererHelper;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberNativeViewHolder;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.duapps.ad.DuNativeAd;

import java.util.List;

/**
 * Inflates the binder layout for a Baidu ad, fills its texts and reports impressions to the
 * listener.
 */
public class BaiduAdRender implements AmberAdRender<BaiduNativeAd> {

	AmberNativeEventListener listener;
    private static final String TAG = "BaiduAdRender：";
    private AmberViewBinder mViewBinder;

    BaiduAdRender(AmberViewBinder viewBinder, AmberNativeEventListener listener) {
        mViewBinder = viewBinder;
	    this.listener = listener;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        // Without a binder there is no layout id, so the caller gets null.
        if (mViewBinder == null) {
            return null;
        }
        final LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot false, parent only supplies layout params; the caller adds the view.
        return inflater.inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void prepare(View view, BaiduNativeAd nativeAd) {
        // A null view gets neither click registration nor impression tracking.
        if (view != null) {
            DuNativeAd duNativeAd = nativeAd.getNativeAd();
            if (duNativeAd != null) {
                duNativeAd.registerViewForInteraction(view);
            }
            // Impression tracking is set up even when the DuNativeAd is missing.
            setRecordImpression(view, nativeAd);
        }
    }

    @Override
    public void prepare(View view, List<View> clickableViews, BaiduNativeAd nativeAd) {
        if (view != null) {
            DuNativeAd duNativeAd = nativeAd.getNativeAd();
            if (duNativeAd != null) {
                duNativeAd.registerViewForInteraction(view, clickableViews);
            }
            setRecordImpression(view, nativeAd);
        }
    }

    @Override
    public AmberNativeViewHolder renderAdView(View view, BaiduNativeAd nativeAd) {
        // Returns null for a missing binder, view or loaded ad, so callers must check the result.
        if (mViewBinder == null) {
            return null;
        }
        DuNativeAd adData = nativeAd.getNativeAd();
        if (view == null || adData == null) {
            return null;
        }

        AmberNativeViewHolder viewHolder = AmberNativeViewHolder
                .fromViewBinder(view, mViewBinder);

        // Texts come from the values BaiduNativeAd copied in onAdLoaded.
        AmberNativeRendererHelper.addTextView(viewHolder.mTitleView, nativeAd.getTitle());
        AmberNativeRendererHelper.addTextView(viewHolder.mDescriptionView, nativeAd.getDescription());
        AmberNativeRendererHelper.addTextView(viewHolder.mCallToActionView, nativeAd.getCallToAction());

        adData.getImageUrl();
        RemoveAds.Zero();

        adData.getIconUrl();
        RemoveAds.Zero();

        // The AdChoices view is always hidden for this platform.
        if (viewHolder.mAdChoicesImageView != null) {
            viewHolder.mAdChoicesImageView.setVisibility(View.GONE);
        }

        return viewHolder;
    }

    @Override
    public void setRecordImpression(View view, final BaiduNativeAd nativeAd) {
        // Every prepare call creates a new tracker, so preparing the same view twice tracks it
        // twice.
        AmberImpressionTracker impressionTracker = new AmberImpressionTracker(view.getContext());
        impressionTracker.addView(view, new AmberImpressionInterface() {
            @Override
            public int getImpressionMinPercentageViewed() {
                // An impression needs at least 50 percent of the view visible for 1000 ms.
                return 50;
            }

            @Override
            public int getImpressionMinTimeViewed() {
                return 1000;
            }

            @Override
            public boolean isImpressionRecorded() {
                // Always false and recordImpression does nothing; reporting goes only through
                // setImpressionRecorded.
                return false;
            }

            @Override
            public void recordImpression(View view)  {
            }

            @Override
            public void setImpressionRecorded() {
                listener.onNativeAdImpression(nativeAd);
            }
        });
    }

    @Override
    public void setViewBinder(AmberViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

}
