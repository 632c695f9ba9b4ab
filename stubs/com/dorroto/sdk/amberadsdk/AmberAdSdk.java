// Stand-in for the ad SDK's entry point (ad services are not rebuilt): initSDK only keeps what
// it is handed, so the app's start can run.
package com.dorroto.sdk.amberadsdk;

import android.content.Context;

public final class AmberAdSdk {
    public static final AmberAdSdk INSTANCE = new AmberAdSdk();

    private Context context;
    private String appId;
    private long firstStartTime;

    private AmberAdSdk() {
    }

    public void initSDK(Context context, String appId, long firstStartTime) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.firstStartTime = firstStartTime;
    }
}
