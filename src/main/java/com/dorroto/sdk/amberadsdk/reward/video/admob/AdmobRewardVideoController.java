/*
 * Initializes the Mobile Ads SDK with the app id, or with null when no app id is set. It then
 * creates and loads an AdMob rewarded video ad for the placement, or reports an error instead when
 * the placement id is empty.
 */
package com.dorroto.sdk.amberadsdk.reward.video.admob;

import android.content.Context;
import android.text.TextUtils;

import com.dorroto.sdk.amberadsdk.reward.video.base.AmberRewardVideoControl;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;
import com.dorroto.sdk.amberadsdk.video.base.AmberRewardVideoAdListener;
import com.google.android.gms.ads.MobileAds;

import java.util.Map;

public class AdmobRewardVideoController extends AmberRewardVideoControl {
    public AdmobRewardVideoController(int step, Context context, String amberAppId, Map<String, String> platformList, AmberRewardVideoAdListener adListener) {
        super(step, context, amberAppId, platformList, adListener);
    }

    @Override
    public void loadAd() {
        // Initialization runs on every loadAd call and comes before the placement check. It
        // therefore still runs when the load then fails for lack of a placement id.
        if (TextUtils.isEmpty(appId)) {
            MobileAds.initialize(context, null);
        } else {
            MobileAds.initialize(context, appId);
        }
        if (TextUtils.isEmpty(placementId)) {
            AmberAdLog.w("admob placementId is null");
            mAdListenerAdapter.onError("placementId is null");
        }else {
            AdmobRewardVideoAd admobRewardVideoAd = new AdmobRewardVideoAd(step, context, amberAppId, adUnitId, placementId, mAdListenerAdapter, activityContext);
            admobRewardVideoAd.loadAd();
        }

    }
}
