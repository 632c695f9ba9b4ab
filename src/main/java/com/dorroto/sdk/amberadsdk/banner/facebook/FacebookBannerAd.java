/*
 * Wraps the Facebook Audience Network AdView as an AmberBannerAd. The constructor runs initAd,
 * which builds the view from placementId and bannerSize and attaches a listener that maps each
 * network callback onto mAdListener, normally the controller's AdapterEventListener. A successful
 * load sets the ad view, replaces the container's children with it and then reports onAdLoaded; an
 * error is reported to the listener before error analytics are sent. loadAd must come after
 * construction, because it uses the view initAd created.
 */
package com.dorroto.sdk.amberadsdk.banner.facebook;

import android.content.Context;
import android.view.ViewGroup;

import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerAd;
import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerAdListener;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;
import com.facebook.ads.AdView;
import com.facebook.ads.a_2;
import com.facebook.ads.b_2;
import com.facebook.ads.c;
import com.facebook.ads.e;

import java.lang.ref.WeakReference;

public class FacebookBannerAd extends AmberBannerAd {

    private final String TAG = FacebookBannerAd.class.getSimpleName();

    private AdView adView;

    protected FacebookBannerAd(int step, Context context, String amberAppId, String adUnitId,
                               String placementId, AmberBannerAdListener mAdListener,
                               int loadMethod, int bannerSize, WeakReference<Context> activityContext,
                               ViewGroup containerView) {
        super(step, context, amberAppId, adUnitId, placementId, mAdListener, loadMethod, activityContext,
                bannerSize, containerView);
        initAd();
    }

    @Override
    public int getPlatform() {
        // Fixed platform code reported for ads of this network.
        return 50001;
    }

    @Override
    public String getPlatformName() {
        return "facebook_banner";
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.a();
        }
    }

    @Override
    protected void initAd() {
        AmberAdLog.v(TAG + " initAd");
        e
                mAdSize;
        // 1003 selects e.e; 1001 and any other value fall back to e.c.
        switch (bannerSize) {
            case 1003:
                mAdSize = e.e;
                break;
            case 1001:
            default:
                mAdSize = e.c;
                break;
        }
        // Any view from an earlier initAd call is released before a new one replaces it.
        if (adView != null) {
            adView.a();
            adView = null;
        }
        adView = new AdView(mContext, placementId, mAdSize);
        AmberAdLog.i(TAG + " placementId = " + placementId);
        adView.setAdListener(new c() {
            @Override
            public void onError(a_2 ad, b_2 adError) {
                AmberAdLog.v(TAG + " onError " + adError.m);
                mAdListener.onError(adError.m);
                analyticsAdapter.sendAdError(adError.m);
            }

            @Override
            public void onAdLoaded(a_2 ad) {
                // Show the ad
                AmberAdLog.v(TAG + " onAdLoaded");
                setAdView(adView);
                // With no container, the view is only stored through setAdView and the caller must
                // place it.
                if (containerView != null) {
                    containerView.removeAllViews();
                    containerView.addView(adView);
                }
                mAdListener.onAdLoaded(FacebookBannerAd.this);
            }

            @Override
            public void onAdClicked(a_2 ad) {
                AmberAdLog.v(TAG + " onAdClicked");
                mAdListener.onAdClicked(FacebookBannerAd.this);
            }

            @Override
            public void onLoggingImpression(a_2 ad) {
                AmberAdLog.v(TAG + " onLoggingImpression");
                mAdListener.onLoggingImpression(FacebookBannerAd.this);
            }
        });
    }

    @Override
    protected void loadAd() {
        AmberAdLog.v(TAG + " loadAd");
        // Recorded before the request, then overwritten by AdapterEventListener.onAdRequest when
        // that is the listener.
        startRequestTime = System.currentTimeMillis();
        adView.a.b();
        mAdListener.onAdRequest(FacebookBannerAd.this);
    }
}
