// Stand-in for the ad SDK's entry point (ad services are not rebuilt): initSDK does nothing, so
// the app's start can run.
package com.dorroto.sdk.amberadsdk;

import android.content.Context;

public final class AmberAdSdk {
    public static final AmberAdSdk INSTANCE = new AmberAdSdk();

    private AmberAdSdk() {
    }

    public void initSDK(Context context, String appId, long firstStartTime) {
    }
}
