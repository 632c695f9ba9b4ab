/*
 * Shows one native ad inside this layout. Each new instance either adds the ad view kept in the
 * static adView field or, while that field is null, requests an ad. The load callback builds,
 * renders and prepares the view, stores it in adView, and adds it unless the layout has already
 * left the window. All instances share that one view, so detaching removes it from this layout,
 * and clearAdView makes the next instance request a fresh ad.
 */
package com.ixrazo.fancywidgets.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dorroto.sdk.amberadsdk.manager.AmberNativeManager;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.ixrazo.fancywidgets.R;

import java.util.Collections;

public class AdLinearLayout extends LinearLayout {
    /**
     * Stays null until an ad loads, so every instance built before then sends its own request, and
     * each arriving ad replaces the stored view.
     */
    static View adView;
    /**
     * Inflated only to be the parent handed to createAdView; it is never added to this layout.
     */
    LinearLayout container;
    private boolean detached;

    public AdLinearLayout(Context context) {
        super(context);
        loadAd();
    }

    public AdLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAd();
    }

    public static void clearAdView() {
        adView = null;
    }

    private void loadAd() {
        container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.ad_parent, null);
        if (adView == null) {
            AmberViewBinder binder = new AmberViewBinder.Builder(R.layout.ad_fead)
                    .iconImageId(R.id.mopub_icon)
                    .callToActionId(R.id.mopub_action)
                    .titleId(R.id.mopub_title)
                    .textId(R.id.mopub_desc)
                    .privacyInformationIconImageId(R.id.mopub_ad_choices).build();

            new AmberNativeManager(getContext(), getContext().getString(R.string.amber_ad_app_id),
                    getContext().getString(R.string.main_page_feed_native), binder,
                    new AmberNativeEventListener() {
                        @Override
                        public final void onNativeAdFailed(String error) {
                        }

                        @Override
                        public final void onNativeAdLoaded(AmberNativeAd ad) {
                            AdLinearLayout.adView = ad.createAdView(AdLinearLayout.this.container);
                            View actionView = AdLinearLayout.adView.findViewById(R.id.mopub_action);
                            ad.renderAdView(AdLinearLayout.adView);
                            // The action button is looked up before prepare so it can be passed to
                            // prepare in a one-element list.
                            ad.prepare(AdLinearLayout.adView, Collections.singletonList(actionView));
                            // The callback can fire after onDetachedFromWindow; the view is still
                            // kept in adView for later instances but is not attached here.
                            if (!AdLinearLayout.this.detached) {
                                AdLinearLayout.this.addView(AdLinearLayout.adView);
                            }
                        }

                        @Override
                        public final void onNativeAdRequest(AmberNativeAd ad) {
                        }

                        @Override
                        public final void onNativeAdImpression(AmberNativeAd ad) {
                        }

                        @Override
                        public final void onNativeAdClick(AmberNativeAd ad) {
                        }
                    }).requestAd();

            return;
        }
        // addView throws while the shared view still belongs to another parent; the exception is
        // swallowed and this layout stays empty.
        try {
            addView(adView);
        } catch (Exception err) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        // Releasing the shared view from this parent lets the next instance add it.
        removeAllViews();
        super.onDetachedFromWindow();
    }
}
