// Stand-in for the ad SDK's analytics helper (ad services are not rebuilt): no default event
// parameters.
package com.dorroto.sdk.amberadsdk.analytics;

import android.content.Context;

import java.util.HashMap;

public final class AdAnalyticsUtils {
    public static HashMap<String, String> getDefaultHashMap(Context context) {
        return new HashMap<>();
    }
}
