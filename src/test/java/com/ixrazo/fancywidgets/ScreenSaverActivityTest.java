package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertTrue;

import android.app.Application;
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

        ScreenSaverActivity saver = Robolectric.buildActivity(ScreenSaverActivity.class).create().get();
        assertTrue(saver.isFinishing());
    }
}
