/*
 * Base class for one link in a chain of banner ad controllers. A subclass's loadBannerAd builds a
 * network ad and passes it mAdListenerAdapter, so every network event comes back through
 * AdapterEventListener. That listener forwards the event to the caller's listener and sends
 * analytics. When loadMethod is 1, a failure starts the next controller's loadBannerAd. Any other
 * loadMethod caches a loaded ad until this controller may deliver it: step 0 may deliver at once,
 * a later step after every earlier link has failed (through setCanResultNow), and any step after
 * setTimeOut.
 */
package com.dorroto.sdk.amberadsdk.banner.base;

import android.content.Context;
import android.view.ViewGroup;

import com.dorroto.sdk.amberadsdk.manager.AmberBannerManager;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Links form a singly linked list through mNextAdController, and each link keeps its own flags and
 * cached ad.
 */
public abstract class AmberBannerController {

    /**
     * Size code and target container are handed to each ad this controller builds; they are not
     * final, so subclasses may change them before loading.
     */
    protected int bannerSize;
    protected ViewGroup containerView;
    /**
     * Holds the application context, so it does not keep an Activity alive; the caller's own
     * context is kept only weakly in activityContext.
     */
    protected final Context context;
    protected final String appId;
    protected final String adUnitId;
    protected final String placementId;
    protected final WeakReference<Context> activityContext;
    protected final String amberAppId;
    protected final int loadMethod;
    /**
     * Listener handed to every ad this controller creates, so all network events pass through the
     * chain logic before reaching mAdListener.
     */
    protected final AdapterEventListener mAdListenerAdapter;
    private AmberBannerAdListener mAdListener;
    protected final int step;
    /**
     * Delivery flags for the non-serial mode: isResulted is set only by setResulted and blocks any
     * further delivery; canResultNow is true from the start only for step 0.
     */
    private boolean isTimeOut = false;
    private boolean isResulted = false;
    private boolean canResultNow = false;
    /**
     * Set on any failure, even one not yet reported, so that setCanResultNow can later walk past
     * this link.
     */
    private boolean hasError = false;
    /**
     * Last ad this controller loaded in non-serial mode, kept until it may be delivered.
     */
    private AmberBannerAd amberBannerAd;
    private AmberBannerManager.ParallelLoadListener parallelLoadListener;
    private AmberBannerController mNextAdController;

    /**
     * localExtras must be non-null; missing keys leave appId, adUnitId or placementId null, which
     * subclasses check before loading.
     */
    protected AmberBannerController(int step, Context context, String amberAppId, Map<String, String> localExtras,
                                    AmberBannerAdListener listener, int loadMethod, ViewGroup AdView,
                                    int bannerSize) {
        this.context = context.getApplicationContext();
        this.mAdListener = listener;
        this.amberAppId = amberAppId;
        this.step = step;
        mAdListenerAdapter = new AdapterEventListener();
        appId = localExtras.get("ad_extras_key_app_id");
        adUnitId = localExtras.get("ad_extras_key_unit_id");
        placementId = localExtras.get("ad_extras_key_placement_id");
        this.loadMethod = loadMethod;
        activityContext = new WeakReference<>(context);
        if (step == 0) {
            canResultNow = true;
        }
        this.containerView = AdView;
        this.bannerSize = bannerSize;
    }

    public abstract void loadBannerAd();

    public AmberBannerController getNextAdController() {
        return mNextAdController;
    }

    public boolean isNextAdController() {
        if (getNextAdController() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the argument rather than this, so a.nextAdController(b).nextAdController(c) builds
     * the chain a, b, c.
     */
    public AmberBannerController nextAdController(AmberBannerController adController) {
        this.mNextAdController = adController;
        return adController;
    }

    public void setParallelLoadListener(AmberBannerManager.ParallelLoadListener parallelLoadListener) {
        this.parallelLoadListener = parallelLoadListener;
    }

    /**
     * set controller is resulted
     */
    public void setResulted() {
        isResulted = true;
    }

    /**
     * set the ad load is timeout
     */
    public void setTimeOut() {
        // A timeout lets this link deliver a cached ad even though earlier links have not failed
        // yet.
        isTimeOut = true;
        // With nothing cached, only the flag is set, and onAdLoaded will deliver as soon as an ad
        // arrives.
        if (isResulted == true || amberBannerAd == null) {
            return;
        }
        if (mAdListener != null) {
            mAdListener.onAdLoaded(amberBannerAd);
        }
        amberBannerAd.analyticsAdapter.sendAdFill(true);
        if (parallelLoadListener != null) {
            parallelLoadListener.onResulted();
        }
    }

    /**
     * Lets this controller deliver its result and, while controllers have failed,
     * passes on to the next one in the chain.
     */
    private void setCanResultNow() {
        // Walks forward from this link, for example with steps 0, 1 and 2: step 1 failed early and
        // only set hasError; when step 0 fails it calls this on step 1, which has no ad and
        // hasError, so the walk moves to step 2, delivers its cached ad if it has one, and stops
        // because step 2 has no error.
        AmberBannerController amberBannerController = this;
        do {
            amberBannerController.canResultNow = true;
            if (amberBannerController.isResulted || amberBannerController.amberBannerAd == null) {
                // no ad cache
            } else {
                if (amberBannerController.mAdListener != null) {
                    amberBannerController.mAdListener.onAdLoaded(amberBannerController.amberBannerAd);
                }
                amberBannerController.amberBannerAd.analyticsAdapter.sendAdFill(true);
                if (amberBannerController.parallelLoadListener != null) {
                    amberBannerController.parallelLoadListener.onResulted();
                }
            }
            // A link that has not failed stops the walk: it either delivered its cache above or
            // will deliver from onAdLoaded now that canResultNow is set.
            if (!amberBannerController.hasError) {
                break;
            } else if (!amberBannerController.isNextAdController()) {
                // Every link to the end of the chain has failed, so one error with an empty
                // message is reported.
                if (amberBannerController.mAdListener != null) {
                    amberBannerController.mAdListener.onError("");
                }
                break;
            } else {
                amberBannerController = amberBannerController.getNextAdController();
            }
        } while (true);
    }

    /**
     * Inner class, so each callback reads and updates the enclosing controller's flags and cached
     * ad.
     */
    public class AdapterEventListener implements AmberBannerAdListener {
        protected AdapterEventListener() {
        }

        @Override
        public void onAdRequest(AmberBannerAd amberBannerAd) {
            // Overwrites any start time the ad recorded itself, so timing is measured from this
            // callback.
            amberBannerAd.startRequestTime = System.currentTimeMillis();
            amberBannerAd.analyticsAdapter.sendAdRequest();
            if (mAdListener != null) {
                mAdListener.onAdRequest(amberBannerAd);
            }
        }

        @Override
        public void onError(String error) {
            // Recorded in both modes so that a later setCanResultNow walk can skip this link.
            hasError = true;
            // Serial mode: the next link starts loading only now; the caller hears the error only
            // from the last link.
            if (loadMethod == 1) {
                if (isNextAdController()) {
                    mNextAdController.loadBannerAd();
                } else if (mAdListener != null) {
                    mAdListener.onError(error);
                }
            } else {
                // A link that may not deliver yet stays silent; its failure is picked up when
                // earlier links fail and setCanResultNow reaches it.
                if (canResultNow) {
                    if (isNextAdController()) {
                        getNextAdController().setCanResultNow();
                    } else if (mAdListener != null) {
                        mAdListener.onError(error);
                    }
                }
            }
        }

        @Override
        public void onAdLoaded(AmberBannerAd amberBannerAd) {
            if (loadMethod == 1) {
                if (mAdListener != null) {
                    mAdListener.onAdLoaded(amberBannerAd);
                    amberBannerAd.analyticsAdapter.sendAdFill(true);
                }
            } else {
                // Cached first, so setTimeOut or setCanResultNow can deliver it later if it cannot
                // be delivered now.
                AmberBannerController.this.amberBannerAd = amberBannerAd;
                if (isResulted == false && (isTimeOut || canResultNow)) {
                    if (mAdListener != null) {
                        mAdListener.onAdLoaded(amberBannerAd);
                    }
                    amberBannerAd.analyticsAdapter.sendAdFill(true);
                    if (parallelLoadListener != null) {
                        parallelLoadListener.onResulted();
                    }
                }
            }
            // Sent after every load in both modes, in addition to the true fill sent only when the
            // ad is delivered.
            amberBannerAd.analyticsAdapter.sendAdFill(false);
        }

        @Override
        public void onLoggingImpression(AmberBannerAd amberBannerAd) {
            if (mAdListener != null) {
                mAdListener.onLoggingImpression(amberBannerAd);
            }
            amberBannerAd.analyticsAdapter.sendAdImpression();
        }

        @Override
        public void onAdClicked(AmberBannerAd amberBannerAd) {
            if (mAdListener != null) {
                mAdListener.onAdClicked(amberBannerAd);
            }
            amberBannerAd.analyticsAdapter.sendAdClick();
        }

        @Override
        public void onAdClose(AmberBannerAd amberBannerAd) {
            if (mAdListener != null) {
                mAdListener.onAdClose(amberBannerAd);
            }
        }
    }
}
