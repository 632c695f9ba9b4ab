/*
 * Builds a flow native ad from FlowAdData once the ad unit id, placement id, data and network
 * access are all confirmed. It copies the icon, main image and jump link straight from the data.
 * The title, description and call-to-action come from a message parsed out of that data. Each
 * failed precondition logs a warning and reports onNativeAdFailed, and no ad is built. Base
 * timeout handling is turned off.
 */
package com.dorroto.sdk.amberadsdk.natived.flow;

import android.content.Context;
import android.text.TextUtils;

import com.dorroto.sdk.amberadsdk.data.FlowAdData;
import com.dorroto.sdk.amberadsdk.data.FlowMsg;
import com.dorroto.sdk.amberadsdk.natived.base.AmberController;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;
import com.dorroto.sdk.amberadsdk.utils.FlowAdUtils;

import java.util.Map;

public class FlowController extends AmberController {
    private FlowAdData mFlowAdData;

    public FlowController(int step, Context context, String appID, AmberViewBinder viewBinder,
                          Map<String, String> platformList, AmberNativeEventListener listener, int serialNumber, FlowAdData flowAdData) {
        super(step, context, appID, viewBinder, platformList, listener, serialNumber);
        mFlowAdData = flowAdData;

    }

    @Override
    protected boolean isNeedHandleTimeOut() {
        return false;
    }

    @Override
    public void loadNativeAd() {
        // The four checks run in order and stop at the first failure. For example, an empty
        // adUnitId reports "adUnitId is null" even when the placement id is also empty.
        if (TextUtils.isEmpty(adUnitId)) {
            AmberAdLog.w("flow adUnitId is null");
            mAdListenerAdapter.onNativeAdFailed("adUnitId is null");
        } else if (TextUtils.isEmpty(placementId)) {
            AmberAdLog.w("flow native placementId is null");
            mAdListenerAdapter.onNativeAdFailed("placementId is null");
        } else if (mFlowAdData == null) {
            AmberAdLog.w("FlowAdData is null");
            mAdListenerAdapter.onNativeAdFailed("Flow ad data is null");
        } else if (!FlowAdUtils.checkNetworkCanUse(context)) {
            AmberAdLog.w("the network is unavailable");
            mAdListenerAdapter.onNativeAdFailed("the network is unavailable");
        } else {
            FlowNativeAd flowNativeAd = new FlowNativeAd(step, context, amberAppId,
                    viewBinder, adUnitId, placementId, mAdListenerAdapter, loadMethod,
                    activityContext);
            flowNativeAd.setIconImageUrl(mFlowAdData.getIconImg());
            flowNativeAd.setMainImageUrl(mFlowAdData.getMainImg());
            flowNativeAd.setJumpLink(mFlowAdData.getJumpLink());
            // When parsing yields null, the text fields stay unset and the ad still loads with
            // only its images and link set.
            FlowMsg flowMsg = FlowAdUtils.parseFlowMsgFromFlowAdData(mFlowAdData);
            if (flowMsg != null) {
                flowNativeAd.setTitle(flowMsg.getTitle());
                flowNativeAd.setDescription(flowMsg.getDesc());
                flowNativeAd.setCallToAction(flowMsg.getCallToAction());
            }
            // Loading starts only after every setter has run, so the ad already carries its
            // content when the load begins.
            flowNativeAd.loadAd();
        }
    }
}
