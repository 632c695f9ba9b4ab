/*
 * Checks that a placement id, flow ad data and a usable network are present before it builds a
 * flow interstitial ad and starts loading it. Each failed check logs a warning and reports the
 * error through the listener adapter, and no ad object is created. Base-class timeout handling is
 * turned off for this source.
 */
package com.dorroto.sdk.amberadsdk.interstitial.flow;

import android.content.Context;
import android.text.TextUtils;

import com.dorroto.sdk.amberadsdk.data.FlowAdData;
import com.dorroto.sdk.amberadsdk.interstitial.base.AmberInterstitialAdListener;
import com.dorroto.sdk.amberadsdk.interstitial.base.AmberInterstitialControl;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;
import com.dorroto.sdk.amberadsdk.utils.FlowAdUtils;

import java.util.Map;

public class FlowInterstitialControl extends AmberInterstitialControl {
    private FlowAdData mFlowAdData;

    public FlowInterstitialControl(int step, Context context, String amberAppId,
                                   Map<String, String> map, AmberInterstitialAdListener mAdListenerAdapter, int loadTimes, FlowAdData flowAdData) {
        super(step, context, amberAppId, map, mAdListenerAdapter, loadTimes);
        mFlowAdData = flowAdData;
    }

    @Override
    protected boolean isNeedHandleTimeOut() {
        return false;
    }

    @Override
    public void loadInterstitialAd() {
        // The checks run in order and stop at the first failure, so each load attempt makes at
        // most one onError call. Unlike the native flow controller, adUnitId is not checked here
        // and is passed on unchanged.
        if (TextUtils.isEmpty(placementId)) {
            AmberAdLog.w("flow interstitial placementId is null");
            mAdListenerAdapter.onError("placementId is null");
        } else if (mFlowAdData == null) {
            AmberAdLog.w("FlowAdData placementId is null");
            mAdListenerAdapter.onError("FlowAdData is null");
        } else if (!FlowAdUtils.checkNetworkCanUse(context)) {
            AmberAdLog.w("the network is unavailable");
            mAdListenerAdapter.onError("the network is unavailable");
        } else {
            // The whole flow ad data object goes to the ad, together with the ids and load
            // settings inherited from the base control.
            FlowInterstitialAd flowInterstitialAd = new FlowInterstitialAd(step, context,
                    amberAppId, adUnitId, placementId, mAdListenerAdapter, loadMethod,
                    activityContext, mFlowAdData);
            flowInterstitialAd.loadAd();
        }
    }
}
