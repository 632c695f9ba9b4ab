/*
 * Wraps an AdMob rewarded video ad for the SDK's reward video flow. The constructor creates the ad
 * object and attaches a listener, loadAd builds a request and starts loading, and showAd, isAdLoad
 * and destroy all act on that same object. AdMob callbacks are forwarded to the SDK listener:
 * loaded, started, completed, rewarded, closed and left-application become onAdLoaded,
 * onVideoStarted, onVideoCompleted, onRewarded, onAdClose and onAdClicked. A load failure becomes
 * onError plus an analytics error report, and the open event is only logged.
 */
package com.dorroto.sdk.amberadsdk.reward.video.admob;

import android.content.Context;
import android.os.Bundle;

import com.renrafen.lib.statistical.privacy.PrivacyManager;
import com.dorroto.sdk.amberadsdk.reward.video.base.AmberRewardVideoAdImpl;
import com.dorroto.sdk.amberadsdk.utils.AmberAdLog;
import com.dorroto.sdk.amberadsdk.video.base.AmberRewardVideoAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.internal.ads.apq;

import java.lang.ref.WeakReference;

public class AdmobRewardVideoAd extends AmberRewardVideoAdImpl {
    private final String TAG = AdmobRewardVideoAd.class.getSimpleName() + ":";

    private RewardedVideoAd mRewardedVideoAd;

    public AdmobRewardVideoAd(int step, Context context, String amberAppId, String adUnitId, String placementId, AmberRewardVideoAdListener adListener,
                              WeakReference<Context> preferredContext) {
        super(step, context, amberAppId, adUnitId, placementId, adListener, preferredContext);
        // initAd must run here, before any loadAd, showAd or destroy call, because each of those
        // dereferences the ad object that initAd assigns.
        initAd();
    }

    @Override
    public int getPlatform() {
        return 50002;

    }

    @Override
    public String getPlatformName() {
        return "admob_rewardvideo";
    }

    @Override
    protected void loadAd() {
        AmberAdLog.v(TAG + " loadAd");
        // Records when this request began, before the request is built.
        startRequestTime = System.currentTimeMillis();
        PrivacyManager.getInstance();
        AdRequest adRequest;
        // When the privacy setting asks for non-personalized ads, the request carries an extras
        // bundle with npa set to "1" for the AdMob adapter. Otherwise a plain request is sent.
        if (PrivacyManager.isNonPersonalizedAds(context)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        AmberAdLog.i(TAG + " placementId = " + placementId);
        mRewardedVideoAd.loadAd(placementId, adRequest);
        // onAdRequest is reported right after loadAd is called, before any load result arrives
        // through the listener.
        mAdListener.onAdRequest(this);

    }

    @Override
    public void showAd() {
        // Calling this before the ad has loaded does nothing and reports no error.
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void destroy() {
        mRewardedVideoAd.destroy();
    }

    @Override
    public boolean isAdLoad() {
        return mRewardedVideoAd.isLoaded();
    }

    @Override
    protected void initAd() {
        AmberAdLog.v(TAG + " initAd");
        mRewardedVideoAd = apq.a().a(context);
        // The listener is set once and reports AdmobRewardVideoAd.this, so every callback refers
        // to the same wrapper object.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                AmberAdLog.v(TAG + " onRewardedVideoAdLoaded");
                mAdListener.onAdLoaded(AdmobRewardVideoAd.this);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                AmberAdLog.v(TAG + "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                AmberAdLog.v(TAG + "onRewardedVideoStarted");
                mAdListener.onVideoStarted(AdmobRewardVideoAd.this);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                AmberAdLog.v(TAG + "onRewardedVideoAdClosed");
                mAdListener.onAdClose(AdmobRewardVideoAd.this);
                mRewardedVideoAd.a(context);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                AmberAdLog.v(TAG + "onRewarded");
                mAdListener.onRewarded(AdmobRewardVideoAd.this);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                AmberAdLog.v(TAG + "onRewardedVideoAdLeftApplication");
                // Leaving the application is the only event that is reported as a click.
                mAdListener.onAdClicked(AdmobRewardVideoAd.this);
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int error) {
                AmberAdLog.v(TAG + "onRewardedVideoAdFailedToLoad");
                // The numeric AdMob error code is turned into a string and sent to both the
                // listener and analytics.
                mAdListener.onError(String.valueOf(error));
                analyticsAdapter.sendAdError(String.valueOf(error));
            }

            @Override
            public void onRewardedVideoCompleted() {
                AmberAdLog.v(TAG + "onRewardedVideoCompleted");
                mAdListener.onVideoCompleted(AdmobRewardVideoAd.this);
            }
        });
    }
}
