/*
 * Tests of ForecastActivity in its three modes: a stored location chosen by the "category" extra,
 * the home location when no extra is given, and moon phases through the LAUNCH_MOON_PHASE action.
 * storeWeather writes a profile's current weather and a five-day forecast into WeatherPreferences.
 * shown reads the text of whichever child of a switcher is visible, so the asserts don't depend on
 * which child currently holds the text. open builds the activity from an intent and runs it
 * through setup. The tests check the menu items, the clock's pause and resume, and widget taps
 * that must open the tapped widget's location.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrazo.fancywidgets.core.MoonPhase;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForecastActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Day n gets a high of temp + n and a low of temp - 10. For example, temp 72 makes day 1 read
     * 73°/62°, as the Paris asserts expect. forecast_time is set to the current time.
     */
    static void storeWeather(Context context, String profile, String place, String condition, int temp) {
        WeatherPreferences weather = new WeatherPreferences(context, profile);
        weather.setLocation(place);
        weather.setString("current_condition", condition);
        weather.setInt("current_temp", temp);
        weather.setLong("forecast_time", System.currentTimeMillis());
        String[] days = {"Mon", "Tue", "Wed", "Thu", "Fri"};
        for (int day = 0; day < 5; day++) {
            weather.setDayOfWeek(day, days[day]);
            weather.setDayCondition(day, condition);
            weather.setDayHigh(day, temp + day);
            weather.setDayLow(day, temp - 10);
        }
    }

    /** The text a switcher shows: that of its visible child. */
    static String shown(ForecastActivity forecast, int id) {
        // The view with this id is taken to be a ViewGroup; the method returns null when no child
        // is VISIBLE, and a visible child that isn't a TextView fails the cast.
        ViewGroup switcher = forecast.findViewById(id);
        for (int i = 0; i < switcher.getChildCount(); i++) {
            if (switcher.getChildAt(i).getVisibility() == View.VISIBLE) {
                return ((TextView) switcher.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private ForecastActivity open(Intent intent) {
        // setClass changes and returns the caller's intent, so a caller that must keep its intent
        // unchanged passes a copy.
        return Robolectric.buildActivity(ForecastActivity.class, intent.setClass(app, ForecastActivity.class)).setup().get();
    }

    @Test
    public void showsTheConditionsAndDaysOfTheChosenLocation() {
        // Two profiles are stored so the asserts show that the category extra picks Paris and not
        // simply the first profile.
        storeWeather(app, "Oslo", "Oslo", "Rain", 50);
        storeWeather(app, "Paris", "Paris", "Cloudy", 72);
        ForecastActivity forecast = open(new Intent().putExtra("category", "Paris"));

        assertEquals("Paris", shown(forecast, R.id.location));
        assertEquals("Cloudy", shown(forecast, R.id.condition));
        assertEquals("72°", shown(forecast, R.id.temp));
        // dow_day1 shows "Tue", the second stored day, so day1 on screen is index 1 in
        // storeWeather.
        assertEquals("Tue", shown(forecast, R.id.dow_day1));
        assertEquals("73°/62°", shown(forecast, R.id.temp_day1));
        assertEquals(View.VISIBLE, forecast.findViewById(R.id.fc_day4).getVisibility());
        assertEquals(View.GONE, forecast.findViewById(R.id.empty_forecast).getVisibility());

        // sharing sends the location with today's and tomorrow's weather
        shadowOf(forecast).clickMenuItem(7);
        // The started activity is a chooser; the actual send intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text opens with the location and a blank line and holds day 1's condition and range:
        // 72 + 1 = 73 for the high, 72 - 10 = 62 for the low.
        assertTrue(text, text.startsWith("Paris\n\n") && text.contains("\nCloudy, 73°/62°\n"));
    }

    @Test
    public void moonPhaseModeShowsThePhaseOfTheDate() {
        // The action alone selects moon-phase mode; no category extra is given.
        ForecastActivity forecast = open(new Intent("com.ixrazo.fancywidgets.LAUNCH_MOON_PHASE"));

        assertEquals(View.VISIBLE, forecast.findViewById(R.id.moonphaseinfo).getVisibility());
        assertEquals(View.GONE, forecast.findViewById(R.id.forecastinfo).getVisibility());
        // The expected values come from MoonPhase for the current date, the same input the screen
        // uses, so the test holds on any day.
        int phase = MoonPhase.getPhaseIndex(new Date());
        assertEquals(MoonPhase.getPhaseName(phase, forecast), ((TextView) forecast.findViewById(R.id.mpname)).getText().toString());
        List<Integer> next = new ArrayList<>();
        // collectUpcomingPhases fills next with the coming phases; the first entry is the one
        // expected in mp_name_day0.
        MoonPhase.collectUpcomingPhases(next, new ArrayList<Date>(), phase, new Date());
        assertEquals(MoonPhase.getPhaseName(next.get(0), forecast), ((TextView) forecast.findViewById(R.id.mp_name_day0)).getText().toString());
    }

    @Test
    public void refreshStartsTheWeatherUpdateOfTheLocation() {
        storeWeather(app, "Paris", "Paris", "Cloudy", 72);
        ForecastActivity forecast = open(new Intent().putExtra("category", "Paris"));
        shadowOf(app).clearStartedServices(); // the app's start (MyApp) started UpdateService
        shadowOf(forecast).clickMenuItem(1);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWeatherService.class.getName(), update.getComponent().getClassName());
        // A named location is refreshed by UpdateWeatherService, which gets the location's profile
        // as the category extra.
        assertEquals("Paris", update.getStringExtra("category"));

        // the home location updates its place first
        forecast = open(new Intent());
        shadowOf(forecast).clickMenuItem(1);
        // The previous service start was already taken from the queue by getNextStartedService, so
        // this call returns the start caused by the second click.
        update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals("com.ixrazo.fancywidgets.UPDATE_LOCATION", update.getAction());
    }

    @Test
    public void clockStopsWhilePausedAndRunsAgainOnResume() {
        storeWeather(app, "Paris", "Paris", "Cloudy", 72);
        ActivityController<ForecastActivity> screen = Robolectric.buildActivity(ForecastActivity.class,
                new Intent(app, ForecastActivity.class).putExtra("category", "Paris")).setup();
        String clock = shown(screen.get(), R.id.clock);
        // With the default setting the clock uses the 12-hour AM/PM form, so its text ends in "M".
        assertTrue(clock, clock.endsWith("M"));
        screen.pause();
        // each tick reads the 24-hour setting
        new WidgetPreferences(app).setBoolean(app.getString(R.string.pref_use_24hr_key), true);
        // Two minutes would cover at least one tick; an unchanged clock shows that no tick ran
        // while the screen was paused, even though the format setting changed.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertEquals(clock, shown(screen.get(), R.id.clock));

        screen.resume();
        // Resuming restarts the tick; idling runs it, and it now reads the 24-hour setting, so the
        // AM/PM suffix is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(screen.get(), R.id.clock).endsWith("M"));
    }

    @Test
    public void temperatureTapOnALocationWidgetOpensThatLocationsForecast() throws Exception {
        storeWeather(app, "Oslo", "Oslo", "Rain", 50);
        storeWeather(app, "Paris", "Paris", "Cloudy", 72);
        // Oslo's widget is drawn first: Paris' tap must not reuse its pending intent
        View paris = null;
        // The widgets get ids 1001 for Oslo and 1002 for Paris.
        int id = 1000;
        for (String location : new String[] {"Oslo", "Paris"}) {
            id++;
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app, Widget44Provider.class);
            // Each id is bound to Widget44Provider so that buildViews can build views for it.
            shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
            new WidgetPreferences2(app, id).setString("widget_location_category", location);
            // buildViews returns RemoteViews and apply inflates them; only the last one, Paris, is
            // kept in paris.
            paris = WidgetViewBuilder.buildViews(app, id).apply(app, null);
        }
        paris.findViewById(R.id.temp).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        // The tap intent is copied because open calls setClass on the intent it is given, and tap
        // is reused below.
        ForecastActivity forecast = open(new Intent(tap));
        assertEquals(View.VISIBLE, forecast.findViewById(R.id.forecastinfo).getVisibility());
        assertEquals("Paris", shown(forecast, R.id.location));
        assertEquals("Cloudy", shown(forecast, R.id.condition));

        // the same tap reaching a forecast screen already on top (singleTop)
        ActivityController<ForecastActivity> onTop = Robolectric.buildActivity(ForecastActivity.class,
                new Intent(app, ForecastActivity.class).putExtra("category", "Oslo")).setup();
        // Delivered to a screen already showing Oslo, the same tap must switch the screen to
        // Paris.
        onTop.newIntent(tap);
        assertEquals(View.VISIBLE, onTop.get().findViewById(R.id.forecastinfo).getVisibility());
        assertEquals("Paris", shown(onTop.get(), R.id.location));
        assertEquals("Cloudy", shown(onTop.get(), R.id.condition));
    }
}
