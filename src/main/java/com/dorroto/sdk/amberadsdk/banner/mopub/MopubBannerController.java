/*
 * Controller link for the MoPub network: it checks that a placement id was configured, then
 * constructs a MopubBannerAd wired to the chain's adapter listener and calls RemoveAds.Zero().
 */
package com.dorroto.sdk.amberadsdk.banner.mopub;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import apk.tool.patcher.RemoveAds;

import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerAdListener;
import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerController;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;

import java.util.Map;

public class MopubBannerController extends AmberBannerController {

    public MopubBannerController(int step, Context context, String amberAppId,
                                 Map<String, String> localExtras, AmberBannerAdListener listener,
                                 int loadMethod, int bannerSize, ViewGroup containerView) {
        super(step, context, amberAppId, localExtras, listener, loadMethod, containerView, bannerSize);
    }

    @Override
    public void loadBannerAd() {
        // A missing placement id goes through the adapter, so hasError is set and the chain moves
        // on exactly as for a network failure.
        if (TextUtils.isEmpty(placementId)) {
            AmberAdLog.w("facebook placementId is null");
            mAdListenerAdapter.onError("placementId is null");
            return;
        }
        // Construction alone runs initAd, which creates the MoPubView and attaches its listener;
        // the instance is not kept in a field.
        new MopubBannerAd(step, context, amberAppId, adUnitId, placementId,
                mAdListenerAdapter, loadMethod, bannerSize, activityContext, containerView);
        RemoveAds.Zero();
    }
}
