/*
 * Controller link for the Facebook network: it checks that a placement id was configured, then
 * builds a FacebookBannerAd wired to the chain's adapter listener and starts its load.
 */
package com.dorroto.sdk.amberadsdk.banner.facebook;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerAdListener;
import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerController;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;

import java.util.Map;

public class FacebookBannerController extends AmberBannerController {


    public FacebookBannerController(int step, Context context, String amberAppId,
                                    Map<String, String> localExtras, AmberBannerAdListener listener,
                                    int loadMethod, int bannerSize, ViewGroup amberBannerView) {
        super(step, context, amberAppId, localExtras, listener, loadMethod, amberBannerView, bannerSize);

    }

    @Override
    public void loadBannerAd() {
        // A missing placement id goes through the adapter rather than straight to the caller, so
        // hasError is set and the chain moves on to the next link as for a network failure.
        if (TextUtils.isEmpty(placementId)) {
            AmberAdLog.w("facebook placementId is null");
            mAdListenerAdapter.onError("placementId is null");
            return;
        }
        // The ad is not stored; the adapter's callbacks and the view placed in containerView keep
        // it reachable.
        FacebookBannerAd mAd = new FacebookBannerAd(step, context, amberAppId,
                adUnitId, placementId, mAdListenerAdapter, loadMethod, bannerSize, activityContext, containerView);
        mAd.loadAd();
    }
}
