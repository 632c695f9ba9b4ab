/*
 * Runs UpdateLocationService and UpdateWeatherService under Robolectric against StandInWebServer,
 * and checks what each stores in WeatherPreferences and which service or broadcast follows. A
 * location fix, or GeoIP after a 10 s timeout, is named and stored, and the weather update is
 * started once the location service is destroyed. The weather update stores current conditions,
 * five daily highs and the place's time zone, then sends WEATHER_UPDATED to UpdateService. It
 * keeps the old data when the server is down, and schedules the next refresh from the refresh mode
 * preference.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetStore;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.web.StandInWebServer;

/** Location and weather updates against the stand-in web server (places of stubs/standin/web/places.txt). */
@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateTest {

    /**
     * Both fields are rebuilt before each test, against that test's fresh application.
     */
    private Application app;
    private WeatherPreferences prefs;

    @Before
    public void setUp() {
        // Restarted before every test, because some tests stop it.
        StandInWebServer.start();
        app = RuntimeEnvironment.getApplication();
        // the store keeps a static cache that outlives each test's database
        WidgetStore.deleteForecast(WidgetStore.getHelper(app), "Default");
        prefs = new WeatherPreferences(app);
        // lookup tasks run where they are started; their results are posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // back up after the server-down case
        StandInWebServer.start();
    }

    /**
     * One start with update_type 1 (flags 0, start id 1). The controller is returned so the test
     * can destroy the service when the system would.
     */
    private ServiceController<UpdateLocationService> startLocationUpdate() {
        return Robolectric.buildService(UpdateLocationService.class, new Intent().putExtra("update_type", 1))
                .create().startCommand(0, 1);
    }

    @Test
    public void locationFixIsNamedStoredAndStartsWeatherUpdate() {
        ServiceController<UpdateLocationService> service = startLocationUpdate();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.81);
        fix.setLongitude(-89.65);
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the listener the service registered when it started.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // the geocoder finds nothing here, so the Google geocoder names the nearest place
        assertEquals("Springfield, Illinois", prefs.getLocation());
        assertEquals(39.81f, prefs.getFloat("latitude"), 0.0001f);
        // After storing the place, the service stops itself.
        assertEquals(UpdateLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices(); // the app's start (MyApp) started UpdateService
        service.destroy();
        // The weather update start is recorded only after destroy, so it is started when the
        // location service goes away.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(UpdateWeatherService.class.getName(), next.getComponent().getClassName());
        // The update type of the location update is passed on to the weather update.
        assertEquals(1, next.getIntExtra("update_type", 0));
    }

    @Test
    public void withoutFixTheTimeoutFallsBackToGeoIpOnEachUpdate() {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // each update on a new service instance, as the system creates it after the last one stopped
        for (int update = 0; update < 2; update++) {
            // The stored name is cleared, so the assertion below proves that this round wrote it.
            prefs.setLocation(null);
            ServiceController<UpdateLocationService> service = startLocationUpdate();
            shadowOf(app).clearStartedServices();
            // No fix arrives, so moving the clock 10 s fires the timeout and the GeoIP lookup.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);

            // the stand-in locates the loopback caller in Austin
            assertEquals("Austin, Texas", prefs.getLocation());
            assertEquals(30.27f, prefs.getFloat("latitude"), 0.0001f);
            // The location listener is removed once the fallback has run.
            assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
            // it stopped itself (each stop it asked for is recorded)
            for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
                assertEquals(UpdateLocationService.class.getName(), stopped.getComponent().getClassName());
            }
            // A fresh instance is used each round, so a second pass checks that the timeout is
            // armed anew on every update.
            service.destroy();
            assertEquals(UpdateWeatherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    /**
     * Starts a new UpdateWeatherService and polls for up to 10 s (400 tries of 25 ms), idling the
     * main looper each time. It returns the first started-service intent with action
     * WEATHER_UPDATED. Other started services are read and dropped. If none comes, it throws
     * AssertionError.
     */
    private Intent runWeatherUpdate(int updateType) throws InterruptedException {
        Robolectric.buildService(UpdateWeatherService.class, new Intent().putExtra("update_type", updateType)).create().startCommand(0, 1);
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && "com.ixrazo.fancywidgets.WEATHER_UPDATED".equals(started.getAction())) {
                return started;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no WEATHER_UPDATED");
    }

    @Test
    public void weatherUpdateStoresConditionsAndDaysOfTheNearestPlace() throws Exception {
        prefs.setCoordinates(39.80f, -89.64f);
        Intent updated = runWeatherUpdate(2);

        // WEATHER_UPDATED is addressed to UpdateService.
        assertEquals(UpdateService.class.getName(), updated.getComponent().getClassName());
        assertEquals("Sunny", prefs.getString("current_condition", null));
        assertEquals(75, prefs.getInt("current_temp", 0));
        assertEquals("40%", prefs.getString("current_humidity", null));
        assertEquals("accu_icon_01", prefs.getString("weather_icon", null));
        // The name taken from the weather data includes the country, unlike the name given to a
        // location fix.
        assertEquals("Springfield, Illinois, US", prefs.getLocation());
        // A place west of Greenwich gets a time zone id with a negative offset.
        assertTrue(prefs.getString("time_zone", "").startsWith("GMT-"));
        int[] highs = {80, 78, 70, 68, 74};
        for (int day = 0; day < 5; day++) {
            assertEquals(highs[day], prefs.getDayHigh(day));
        }
        assertEquals("accu_icon_12", prefs.getString("day2_weather_icon", null));
        assertTrue(prefs.getBoolean3("last_refresh_result", false));
        // The first broadcast recorded during the update is WEATHER_CHANGED.
        assertEquals("com.ixrazo.fancywidgets.WEATHER_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void halfHourTimeZoneOfThePlaceIsKept() throws Exception {
        prefs.setCoordinates(18.94f, 72.84f); // Mumbai, GMT+5:30
        runWeatherUpdate(2);

        // TimeZone parses the stored id, and 330 minutes is 5 h 30 min, so the half hour is not
        // rounded away.
        assertEquals(TimeUnit.MINUTES.toMillis(330), TimeZone.getTimeZone(prefs.getString("time_zone", "")).getRawOffset());
    }

    @Test
    public void weatherUpdateWithServerDownKeepsStoredData() throws Exception {
        prefs.setCoordinates(39.80f, -89.64f);
        prefs.setString("current_condition", "Fog");
        prefs.setInt("current_temp", 50);
        // With the server down, the update must still send WEATHER_UPDATED, which runWeatherUpdate
        // waits for.
        StandInWebServer.stop();
        runWeatherUpdate(2);

        assertEquals("Fog", prefs.getString("current_condition", null));
        assertEquals(50, prefs.getInt("current_temp", 0));
        // Setting coordinates stores no name, and a failed update adds none.
        assertNull(prefs.getLocation());
        // The default passed in is true, so reading false proves that false was stored.
        assertFalse(prefs.getBoolean3("last_refresh_result", true));
    }

    @Test
    public void nextRefreshFollowsTheAutomaticRefreshModeNotTheAutoSyncState() throws Exception {
        prefs.setCoordinates(39.80f, -89.64f);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        String mode = app.getString(R.string.pref_auto_refresh_key);
        // "Never": with auto-sync on, not even a manual refresh sets the next one
        ContentResolver.setMasterSyncAutomatically(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(mode, "3").commit();
        runWeatherUpdate(3);
        // After the manual update (type 3) no alarm is scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // "Always": with auto-sync off, the next refresh is set
        ContentResolver.setMasterSyncAutomatically(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(mode, "0").commit();
        runWeatherUpdate(1);
        // The next refresh is an alarm whose PendingIntent starts UpdateService.
        Intent next = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UpdateService.class.getName(), next.getComponent().getClassName());
    }
}
