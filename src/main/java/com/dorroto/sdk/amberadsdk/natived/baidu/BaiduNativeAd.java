package com.dorroto.sdk.amberadsdk.natived.baidu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import apk.tool.patcher.RemoveAds;

import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberNativeViewHolder;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;
import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Wraps a DuNativeAd and receives its load, error and click callbacks.
 */
public class BaiduNativeAd extends AmberNativeAd implements DuAdListener {

    private final String PLATFORM_NAME = "baidu：";
    private BaiduAdRender mAdRender;
    private DuNativeAd mNativeAd;

    BaiduNativeAd(int step,
		  Context context,
		  String appId,
		  AmberViewBinder viewBinder,
		  String adUnitId,
		  String placementId,
		  AmberNativeEventListener listener,
		  int loadMethod,
		  WeakReference<Context> activityContext) {
	    super(step, context, appId, adUnitId, placementId, listener, loadMethod, activityContext);
        // The renderer gets the raw listener, so impressions bypass nothing added by this class.
        mAdRender = new BaiduAdRender(viewBinder, listener);
        initAd();
    }

    @Override
    public View createAdView(ViewGroup parent) {
        AmberAdLog.v(PLATFORM_NAME + "createAdView");
        if (mAdRender == null) {
            return null;
        } else {
            return mAdRender.createAdView(mContext, parent);
        }
    }

    @Override
    public int getPlatform() {
        // This value is what a disable-platform list must contain to exclude Baidu.
        return 50009;
    }

    @Override
    public String getPlatformName() {
        return "baidu_native";
    }

    @Override
    public void initAd() {
        AmberAdLog.v(PLATFORM_NAME + "initAd");
	    AmberAdLog.i(PLATFORM_NAME + "placementId = " + placementId);
        // A non-numeric placementId is logged and leaves id at 0; the DuNativeAd is still created
        // with it.
        int id = 0;
        try {
            id = Integer.valueOf(placementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mNativeAd = new DuNativeAd(mContext, id);
        // Without this, none of the DuAdListener callbacks below would reach this object.
        mNativeAd.setMobulaAdListener(this);
    }

    @Override
    public void loadAd() {
        if (mNativeAd != null) {
	        RemoveAds.Zero();
            mAdListener.onNativeAdRequest(this);
        } else {
            mAdListener.onNativeAdFailed("Failed to build NativeAd");
        }
    }

    @Override
    public AmberNativeViewHolder renderAdView(View convertView) {
        AmberAdLog.v(PLATFORM_NAME + "renderAdView");
        if (mAdRender == null) {
            return null;
        } else {
            return mAdRender.renderAdView(convertView, this);
        }
    }

    @Override
    public void prepare(View view) {
        AmberAdLog.v(PLATFORM_NAME + "prepare");
        if (mAdRender != null) {
            mAdRender.prepare(view, this);
        }
    }

    @Override
    public void prepare(View view, List<View> clickableViews) {
        AmberAdLog.v(PLATFORM_NAME + "prepare");
        if (mAdRender != null) {
            mAdRender.prepare(view, clickableViews, this);
        }
    }

    @Override
    public void setViewBinder(AmberViewBinder viewBinder) {
        // A null binder is ignored and the previous one is kept.
        if (mAdRender != null && viewBinder != null) {
            mAdRender.setViewBinder(viewBinder);
        }
    }

    @Override
    public void onAdLoaded(DuNativeAd duNativeAd) {
        AmberAdLog.v(PLATFORM_NAME + "onAdLoaded");
        // Fields are read from mNativeAd, not the callback argument. They are copied before
        // onNativeAdLoaded so the renderer sees them.
        if (mNativeAd != null) {
            // set AmberNativeAd
            setTitle(mNativeAd.getTitle());
            setDescription(mNativeAd.getShortDesc());
            setCallToAction(mNativeAd.getCallToAction());
            mAdListener.onNativeAdLoaded(this);
        }
    }

    @Override
    public void onError(DuNativeAd dunativeAd, AdError error) {
        // A null error is only logged; neither the listener nor analytics hear of it.
        if (error != null) {
            AmberAdLog.e(PLATFORM_NAME + error.getErrorMessage());
            mAdListener.onNativeAdFailed(error.getErrorMessage());
	        analyticsAdapter.sendAdError(error.getErrorMessage());
        } else {
            AmberAdLog.e("error info null");
        }
    }

    @Override
    public void onClick(DuNativeAd duNativeAd) {
        AmberAdLog.v(PLATFORM_NAME + "onAdClicked");
        mAdListener.onNativeAdClick(this);
    }

    /**
     * Package-private, for the renderer to register views and check that the ad loaded.
     */
    DuNativeAd getNativeAd() {
        return this.mNativeAd;
    }

}
