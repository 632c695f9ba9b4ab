// Stand-in for the ad SDK's native ad callbacks (ad services are not rebuilt).
package com.dorroto.sdk.amberadsdk.natived.base;

public interface AmberNativeEventListener {
    void onNativeAdLoaded(AmberNativeAd ad);

    void onNativeAdRequest(AmberNativeAd ad);

    void onNativeAdClick(AmberNativeAd ad);

    void onNativeAdImpression(AmberNativeAd ad);

    void onNativeAdFailed(String error);
}
