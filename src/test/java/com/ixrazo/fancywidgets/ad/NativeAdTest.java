/*
 * Checks that the paid ad-free flag stops a native ad request. request builds the ad library's
 * native manager with the app's ad ids and the ad_dialog layout, records each listener callback as
 * a label, and returns the list once requestAd returns. With the flag set, the only event expected
 * is a failure naming the blocker.
 */
package com.ixrazo.fancywidgets.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dorroto.sdk.amberadsdk.manager.AmberNativeManager;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.dorroto.sdk.amberadsdk.utils.AmberAdBlocker;
import com.ixrazo.fancywidgets.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    private static List<String> request(Activity a) {
        // The list is returned as soon as requestAd returns, so it holds only callbacks made
        // during that call.
        final List<String> events = new ArrayList<>();
        new AmberNativeManager(a, a.getString(R.string.amber_ad_app_id), a.getString(R.string.main_page_dialog_native),
                new AmberViewBinder.Builder(R.layout.ad_dialog).build(), new AmberNativeEventListener() {
            public void onNativeAdLoaded(AmberNativeAd ad) { events.add("loaded"); }
            public void onNativeAdRequest(AmberNativeAd ad) { events.add("request"); }
            public void onNativeAdClick(AmberNativeAd ad) { events.add("click"); }
            public void onNativeAdImpression(AmberNativeAd ad) { events.add("impression"); }
            public void onNativeAdFailed(String s) { events.add("failed " + s); }
        }).requestAd();
        return events;
    }

    @Test
    public void paidAdFreeStateBlocksTheRequest() {
        // A plain Activity is enough as the host.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is static, so it is cleared in finally to keep it from leaking into other
        // tests.
        AmberAdBlocker.setPayForBlockerAd(true);
        try {
            // Exactly one event: no request, load or impression is reported.
            assertEquals("[failed blocker ad]", request(a).toString());
        } finally {
            AmberAdBlocker.setPayForBlockerAd(false);
        }
    }
}
