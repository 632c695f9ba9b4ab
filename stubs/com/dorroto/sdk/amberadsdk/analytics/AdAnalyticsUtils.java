// Stand-in for the ad SDK's analytics helper (ad services are not rebuilt): the default event
// parameters name the app.
package com.dorroto.sdk.amberadsdk.analytics;

import android.content.Context;

import java.util.HashMap;

public final class AdAnalyticsUtils {
    public static HashMap<String, String> getDefaultHashMap(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ad_app_package", context.getPackageName());
        return params;
    }
}
