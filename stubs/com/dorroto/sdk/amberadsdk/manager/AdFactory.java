// Stand-in for the ad SDK's factory of chain nodes (ad services are not rebuilt): no ad network
// is built here, so no platform gets a controller.
package com.dorroto.sdk.amberadsdk.manager;

import android.content.Context;

import com.dorroto.sdk.amberadsdk.data.AdData;
import com.dorroto.sdk.amberadsdk.natived.base.AmberController;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;

final class AdFactory {
    static AmberController createNativeAd(int step, AdData adData, Context context, String appId,
                                          AmberViewBinder viewBinder, AmberNativeEventListener listener, int loadMethod) {
        return null;
    }
}
