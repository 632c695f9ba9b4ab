package com.dorroto.sdk.amberadsdk.natived.baidu;

import android.content.Context;
import android.text.TextUtils;

import com.dorroto.sdk.amberadsdk.natived.base.AmberController;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;
import com.dorroto.sdk.amberadsdk.utils.BaiduIDUtils;

import java.util.Map;

/**
 * Checks the IDs, then builds and loads a BaiduNativeAd for this chain step.
 */
public class BaiduController extends AmberController {

	public BaiduController(int step, Context context, String amberAppId,
	                       AmberViewBinder viewBinder,
	                       Map<String, String> map,
	                       AmberNativeEventListener listener,
	                       int loadMethod) {
		super(step, context, amberAppId, viewBinder, map, listener, loadMethod);

	}

	@Override
	public void loadNativeAd() {
		// Both IDs are required. On a missing ID no ad object is created, and the failure goes
		// through the same adapter as load failures.
		if (TextUtils.isEmpty(placementId)) {
			AmberAdLog.w("baidu native placementId is null");
			mAdListenerAdapter.onNativeAdFailed("placementId is null");
			return;
		}

		if (TextUtils.isEmpty(adUnitId)) {
			AmberAdLog.w("baidu adUnitId is null");
			mAdListenerAdapter.onNativeAdFailed("adUnitId is null");
			return;
		}

		// Runs before BaiduNativeAd is built, because its constructor creates the DuNativeAd.
		BaiduIDUtils.initBaiduID(context, placementId);
		BaiduNativeAd mAmberNativeAd = new BaiduNativeAd(
				step,
				context,
				amberAppId,
				viewBinder,
				adUnitId,
				placementId,
				mAdListenerAdapter,
				loadMethod,
				activityContext);
		mAmberNativeAd.setAdStep(step);
		mAmberNativeAd.loadAd();
	}
}
