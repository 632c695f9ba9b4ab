package com.ixrazo.fancywidgets.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.dorroto.sdk.amberadsdk.manager.AmberNativeManager;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.dorroto.sdk.amberadsdk.utils.AmberAdBlocker;
import com.ixrazo.fancywidgets.R;
import com.ixrazo.fancywidgets.dialog.MoreToExploreDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    private static List<String> request(Activity a) {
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
    public void noAdComesAndThePaidStateBlocksTheRequest() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // no config server and no ad network: the default chain is empty
        assertEquals("[failed 广告请求链为空]", request(a).toString());
        AmberAdBlocker.setPayForBlockerAd(true);
        try {
            assertEquals("[failed blocker ad]", request(a).toString());
        } finally {
            AmberAdBlocker.setPayForBlockerAd(false);
        }
        // the feed ad row stays empty
        AdLinearLayout row = (AdLinearLayout) LayoutInflater.from(a).inflate(R.layout.fead_ad_parent, null);
        assertEquals(0, row.getChildCount());
    }

    @Test
    public void exploreDialogsShowAndClose() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MoreToExploreDialog more = new MoreToExploreDialog(a);
        more.show();
        assertTrue(((TextView) more.findViewById(R.id.tv_locker_push_title)).getText().length() > 0);
        more.findViewById(R.id.tv_locker_push_todo).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals("market", market.getData().getScheme());
        more.findViewById(R.id.iv_locker_push_close).performClick();
        assertFalse(more.isShowing());

        ExploreDialog explore = new ExploreDialog(a, LayoutInflater.from(a).inflate(R.layout.ad_dialog, null));
        explore.show();
        explore.findViewById(R.id.dialog_close).performClick();
        assertFalse(explore.isShowing());
    }
}
