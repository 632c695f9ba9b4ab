// Stand-in for the ad SDK's config service (ad services are not rebuilt): there is no config
// server, so loading fails, and the default chain for a unit names no ad network.
package com.dorroto.sdk.amberadsdk.config;

import android.content.Context;

import com.dorroto.sdk.amberadsdk.data.AdData;
import com.dorroto.sdk.amberadsdk.data.ControllerData;

import java.util.ArrayList;

public final class AdConfigManager {
    private static AdConfigManager instance;

    public interface AdConfigLoadListener {
        void onSuccess(ControllerData data);

        void onFailed(String errorMessage);
    }

    public static synchronized AdConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    public void loadAdConfig(String appId, String unitId, AdConfigLoadListener listener) {
        listener.onFailed("no ad config server");
    }

    public ControllerData getDefaultAdChain(String unitId) {
        return new ControllerData(1, 0L, new ArrayList<AdData>());
    }
}
