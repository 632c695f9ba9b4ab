/*
 * Application start-up: records the first start time, starts the ad SDK with it, registers
 * UpdateService with AppLiveManager, and sets up Facebook, Firebase and Umeng event tracking. The
 * first_open event is sent at most once, guarded by a stored flag, and only when all three
 * trackers registered.
 */
package com.ixrazo.fancywidgets;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.renrafen.lib.applive.AppLiveManager;
import com.renrafen.lib.statistical.StatisticalManager;
import com.renrafen.lib.statistical.facebook.FacebookEvent;
import com.renrafen.lib.statistical.firebase.FirebaseEvent;
import com.renrafen.lib.statistical.umeng.UmengEvent;
import com.dorroto.sdk.amberadsdk.AmberAdSdk;
import com.ixrazo.fancywidgets.util.AppPrefs;
import com.b.a.a.ar;
import com.b.a.b_2;
import com.b.a.d;

public class MyApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        boolean facebookReady;
        boolean firebaseReady;
        boolean umengReady;
        // The time is saved only when none is stored (zero or less), so later launches keep the
        // first value, which the ad SDK call below reads back.
        if(AppPrefs.getFirstStartTime(this) <= 0){
            AppPrefs.saveFirstStartTime(getApplicationContext());
        }
        super.onCreate();
        AmberAdSdk.INSTANCE.initSDK(this, getResources().getString(R.string.amber_ad_app_id), AppPrefs.getFirstStartTime(this));

        //applive
        AppLiveManager appLiveManager = AppLiveManager.a(this).a(UpdateService.class);
        AppLiveManager.a = new AppLiveManager.ServiceLauncher() {
            @Override
            public final boolean a(Intent intent) {
                try {
                    // Start failures are printed and swallowed so they do not crash the app; the
                    // launcher returns false in every case.
                    MyApp.this.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        appLiveManager.a();
        //statical init
        FacebookEvent.c().a(this, "YOUR_FACEBOOK_APP_ID");
        facebookReady = StatisticalManager.a().a(FacebookEvent.c());
        firebaseReady = StatisticalManager.a().a(FirebaseEvent.a(this));
        //umeng initalize
        d.a_2.a();
        ar.a = true;
        b_2.a_2 scenarioType = b_2.a_2.E_UM_NORMAL;
        d.a_2.a().a(this, scenarioType);
        String packageName = getPackageName();
        UmengEvent umengEvent = UmengEvent.c();
        umengEvent.a(this, packageName, "YOUR_UMENG_APP_KEY");
        umengReady = StatisticalManager.a().a(umengEvent);

        if (facebookReady && firebaseReady && umengReady) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (!sharedPreferences.getBoolean("statical_first_open", false)) {
                // If any tracker failed to register, this block is skipped and the flag stays
                // unset, so a later launch can still send the event.
                StatisticalManager.a().a(this, "first_open");
                sharedPreferences.edit().putBoolean("statical_first_open", true).apply();
            }
        }
    }

}
