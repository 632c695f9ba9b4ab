/*
 * Wraps an AdMob AdView as a banner ad for the AmberBannerAd flow. The constructor calls initAd,
 * which hands any previous view to c(), picks a size from bannerSize, creates a view for
 * placementId and attaches a listener that forwards SDK events to mAdListener and
 * analyticsAdapter. loadAd then builds a request, adding the "npa" extra when PrivacyManager
 * reports personalized ads disabled, and starts the load. On a successful load the view is
 * registered with setAdView and placed into containerView, and destroy hands the current view to
 * c().
 */
package com.dorroto.sdk.amberadsdk.banner.admob;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.renrafen.lib.statistical.privacy.PrivacyManager;
import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerAd;
import com.dorroto.sdk.amberadsdk.banner.base.AmberBannerAdListener;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class AdmobBannerAd extends AmberBannerAd {
    private final String TAG = AdmobBannerAd.class.getSimpleName();
    /**
     * Current AdMob view; a new one is made on every initAd call, and it only goes into
     * containerView after a successful load.
     */
    private AdView adView;

    protected AdmobBannerAd(int showTime, Context context, String srcAppId, String srcAdId, String adId, AmberBannerAdListener listener, int
            loadMethod, int bannerSize, WeakReference<Context> activityContext, ViewGroup containerView) {
        super(showTime, context, srcAppId, srcAdId, adId, listener, loadMethod, activityContext, bannerSize, containerView);

        // initAd runs at the end of construction so adView exists before loadAd, which uses adView
        // without a null check.
        initAd();
    }

    @Override
    protected void initAd() {
        AmberAdLog.v(TAG + " initAd");

        // On a repeated initAd the previous view goes through c() and the reference is dropped, so
        // only one view is held at a time.
        if (adView != null) {
            adView.c();
            adView = null;
        }

        AdSize adSize;
        // Only 1003 selects AdSize.e; 1001 and every other value, for example 1002, fall to
        // AdSize.a.
        switch (bannerSize){
            case 1001:
                adSize = AdSize.a;
                break;
            case 1003:
                adSize = AdSize.e;
                break;
            default:
                adSize = AdSize.a;
                break;
        }

        adView = new AdView(mContext);
        adView.setAdSize(adSize);
        adView.setAdUnitId(placementId);

        AmberAdLog.i(TAG + " placementId = " + placementId);

        // Clicks reach mAdListener through onAdOpened; onAdClicked and onAdLeftApplication only
        // log and defer to the base listener.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                AmberAdLog.v(TAG + " onAdClicked");
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                AmberAdLog.v(TAG + " onAdClosed");
                mAdListener.onAdClose(AdmobBannerAd.this);
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AmberAdLog.v(TAG + " onError " + errorCode);
                // The numeric error code is turned into a string and sent both to the listener and
                // to analytics.
                mAdListener.onError(String.valueOf(errorCode));
                analyticsAdapter.sendAdError(String.valueOf(errorCode));
            }

            @Override
            public void onAdImpression() {
                AmberAdLog.v(TAG + " onLoggingImpression");
                mAdListener.onLoggingImpression(AdmobBannerAd.this);
            }

            @Override
            public void onAdLeftApplication() {
                AmberAdLog.v(TAG + " onAdLeftApplication");
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                AmberAdLog.v(TAG + " onAdLoaded");
                // The view is registered with the base class first; containerView is then emptied
                // so it holds only this banner, and when it is null the view is only registered.
                setAdView(adView);
                if (containerView != null) {
                    containerView.removeAllViews();
                    containerView.addView(adView);
                }
                mAdListener.onAdLoaded(AdmobBannerAd.this);
            }

            @Override
            public void onAdOpened() {
                AmberAdLog.v(TAG + " onAdOpened");
                mAdListener.onAdClicked(AdmobBannerAd.this);
                super.onAdOpened();
            }
        });

    }

    @Override
    protected void loadAd() {
        AmberAdLog.v(TAG + " loadAd");
        // The timestamp is taken before the request is built and sent.
        startRequestTime = System.currentTimeMillis();
        AdRequest adRequest;
        if(PrivacyManager.getInstance().isPersonalizedAdsDisabled(mContext)){
            // request non-personalized ads
            Bundle bundle = new Bundle();
            // The flag is attached as extras keyed to AdMobAdapter, so it travels with the AdMob
            // network request.
            bundle.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class,bundle)
                    .a();
        }else{
            adRequest = new AdRequest.Builder().a();
        }
        adView.loadAd(adRequest);
        // onAdRequest fires as soon as the load is issued, before any load or failure callback.
        mAdListener.onAdRequest(this);

    }

    @Override
    public void destroy() {
        // The reference is kept after c(), and nothing happens when initAd never created a view.
        if(adView != null) {
            adView.c();
        }
    }

    @Override
    public int getPlatform() {
        return 50003;
    }

    @Override
    public String getPlatformName() {
        return "mopub_banner";
    }
}
