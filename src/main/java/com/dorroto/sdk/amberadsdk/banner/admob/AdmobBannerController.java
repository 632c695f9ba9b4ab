/*
 * Starts an AdMob banner: it first passes the app id, or null when empty, to g.a, then rejects an
 * empty placementId through mAdListenerAdapter. Otherwise it builds an AdmobBannerAd, whose
 * constructor creates the view.
 */
package com.dorroto.sdk.amberadsdk.banner.admob;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import apk.tool.patcher.RemoveAds;

import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerAdListener;
import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerController;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;
import com.google.android.gms.ads.g;

import java.util.Map;

public class AdmobBannerController extends AmberBannerController {
    public AdmobBannerController(int showTime, Context context, String srcAppId, Map<String, String> srcAdIdList, AmberBannerAdListener
            listener,
                                 int loadMethod, int bannerSize, ViewGroup contentView) {
        super(showTime, context, srcAppId, srcAdIdList, listener, loadMethod, contentView, bannerSize);
    }

    @Override
    public void loadBannerAd() {
        // An empty appId is passed as null rather than as an empty string.
        if (TextUtils.isEmpty(appId)) {
            g.a(context, null);
        } else {
            g.a(context, appId);
        }
        if (TextUtils.isEmpty(placementId)) {
            AmberAdLog.w("facebook placementId is null");
            mAdListenerAdapter.onError("placementId is null");
            // Returning here means no AdmobBannerAd is built for an empty unit id.
            return;
        }
        // The instance is not stored here; step is passed in the showTime position.
        new AdmobBannerAd(step, context, amberAppId, adUnitId, placementId, mAdListenerAdapter, loadMethod,
                bannerSize, activityContext, containerView);
        RemoveAds.Zero();
    }
}
