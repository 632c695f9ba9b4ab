// Stand-in for the ad SDK's cache of loaded native ads (ad services are not rebuilt): no ad is
// ever loaded here, so the pool stays empty and caching is off.
package com.dorroto.sdk.amberadsdk.cache;

import android.content.Context;

import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;

public final class NativeCachePoolManager {
    private static final NativeCachePoolManager INSTANCE = new NativeCachePoolManager();

    public static NativeCachePoolManager getInstance() {
        return INSTANCE;
    }

    public boolean isAllUseCache() {
        return false;
    }

    public boolean hasCache(Context context) {
        return false;
    }

    public AmberNativeAd getCacheAd(Context context, AmberNativeEventListener listener) {
        return null;
    }
}
