// Stand-in for the ad SDK's native ad (ad services are not rebuilt): the members the app and the
// manager call on a loaded ad. No ad network is built here, so none is ever loaded.
package com.dorroto.sdk.amberadsdk.natived.base;

import android.view.View;
import android.view.ViewGroup;

import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;

import java.util.List;

public abstract class AmberNativeAd {
    private final AnalyticsAdapter analyticsAdapter = new AnalyticsAdapter();

    public static final class AnalyticsAdapter {
        public void setUsingCacheUnitId(String unitId) {
        }
    }

    public AnalyticsAdapter getAnalyticsAdapter() {
        return analyticsAdapter;
    }

    public abstract View createAdView(ViewGroup parent);

    public abstract void renderAdView(View view);

    public abstract void prepare(View view, List<View> clickableViews);

    public abstract void setViewBinder(AmberViewBinder viewBinder);
}
