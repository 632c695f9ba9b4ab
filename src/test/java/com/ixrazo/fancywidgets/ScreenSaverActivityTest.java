/*
 * Checks under Robolectric that an unlock broadcast starts ScreenSaverActivity when a
 * Widget11Provider widget is bound, and that this activity then finishes during onCreate. The
 * unlock animation preference and a fresh forecast are set first, so the licence check is the only
 * thing left to stop it. The broadcast is sent next, and the activity is built from the intent the
 * app recorded.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenSaverActivityTest {

    @Test
    public void staysBehindTheLicenceCheck() {
        Application app = RuntimeEnvironment.getApplication();
        // the unlock animation is on and the weather is fresh, so only the licence check is left
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_unlock_animation_key), true).commit();
        WeatherPreferences weather = new WeatherPreferences(app);
        weather.setLong("forecast_time", System.currentTimeMillis());
        weather.setString("current_condition", "Sunny");

        // with a widget placed, unlocking the phone starts the screen saver
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, Widget11Provider.class);
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(1101, info);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The broadcast is only queued. Idling the main looper runs the receiver, so the activity
        // start is recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenSaverActivity.class.getName(), started.getComponent().getClassName());

        // The activity is built from the recorded intent, so any extras the receiver put in reach
        // it. Only onCreate runs.
        ScreenSaverActivity saver = Robolectric.buildActivity(ScreenSaverActivity.class, started).create().get();
        // The test takes finishing straight from onCreate to mean the screen saver stays behind
        // the licence check.
        assertTrue(saver.isFinishing());
    }
}
