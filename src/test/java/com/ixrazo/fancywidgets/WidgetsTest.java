/*
 * Robolectric tests of how placed widgets get drawn and redrawn. hostUpdate sends
 * ACTION_APPWIDGET_UPDATE to one provider. runStartedServices then runs by hand each UpdateService
 * start that followed, since Robolectric records service starts without running them, and waits
 * for the background redraw to finish. text then reads the TextViews the shadow AppWidgetManager
 * holds for a widget. Weather is stored per location name by storeWeather and app settings by
 * setPref before the broadcasts; other tests fire the time-change broadcast, the scheduled tick,
 * deletion, disabling, a clock tap, a scheduled refresh and the notification path.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrazo.fancywidgets.core.R;
import com.ixrazo.fancywidgets.core.UpdateBase;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences2;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);

    /** The host places a widget of this provider under this id. */
    private void place(int id, Class<?> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        shadowOf(awm).addBoundWidget(id, info);
    }

    /** Runs each service start the app asked for, as the system would, and waits for the redraws. */
    private void runStartedServices() throws Exception {
        // Idling the main looper first lets pending broadcasts reach their receivers, so the
        // service starts they ask for are queued before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Intents for services other than UpdateService are taken off the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (UpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each start gets a new service instance, run through create and one start command
                // with flags 0 and start id 1.
                Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
            }
        }
        // the redraws run on the service's own thread, which clears the flag once the queue is empty
        Field draining = UpdateBase.class.getDeclaredField("draining");
        draining.setAccessible(true);
        for (int i = 0; i < 500 && draining.getBoolean(null); i++) {
            Thread.sleep(10);
        }
        // A second idle runs main-thread work queued during the redraw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void hostUpdate(Class<?> provider, int... ids) throws Exception {
        // setClass makes the broadcast explicit, so only the named provider gets it, with the ids
        // in the same array extra a host uses.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        runStartedServices();
    }

    private String text(int widgetId, int viewId) {
        View root = shadowOf(awm).getViewFor(widgetId);
        // A widget that was never drawn fails with its id named rather than with a
        // NullPointerException.
        assertNotNull("widget " + widgetId + " was not drawn", root);
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /**
     * Booleans are stored as booleans and everything else as its toString, so 1 and 2 are saved as
     * the strings "1" and "2".
     */
    private void setPref(int keyId, Object value) {
        String key = app.getString(keyId);
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value.toString()).commit();
        }
    }

    /**
     * Writes one complete record under the location; day 1 gets the given values and the other
     * four days "Sun", 50 and 40, so seeing day 1's values shows the widget read this location.
     * The forecast time is the current time.
     */
    private static void storeWeather(Context context, String location, int temp, int day1High, int day1Low, String day1) {
        WeatherPreferences weather = new WeatherPreferences(context, location);
        weather.setString("current_condition", "Sunny");
        weather.setInt("current_temp", temp);
        weather.setLong("forecast_time", System.currentTimeMillis());
        for (int day = 0; day < 5; day++) {
            weather.setDayOfWeek(day, day == 1 ? day1 : "Sun");
            weather.setDayHigh(day, day == 1 ? day1High : 50);
            weather.setDayLow(day, day == 1 ? day1Low : 40);
        }
    }

    @Test
    public void weatherAndForecastWidgetsShowTheDataOfTheirLocation() throws Exception {
        storeWeather(app, "Default", 72, 80, 61, "Mon");
        storeWeather(app, "Paris", 55, 66, 47, "Tue");
        place(11, Widget11Provider.class);
        place(44, Widget44Provider.class);
        // Only widget 44 gets a location; widget 11 has none and is expected to show the "Default"
        // record.
        new WidgetPreferences2(app, 44).setString("widget_location_category", "Paris");

        hostUpdate(Widget11Provider.class, 11);
        hostUpdate(Widget44Provider.class, 44);

        // 72 comes from the Default record and 55 from Paris; the day-1 cell reads high over low,
        // 66 and 47 giving "66°/47°".
        assertEquals("72°", text(11, R.id.temp));
        assertEquals("55°", text(44, R.id.temp));
        assertEquals("Tue", text(44, R.id.dow_day1));
        assertEquals("66°/47°", text(44, R.id.temp_day1));
    }

    @Test
    public void clockShowsTheTimeInTheZoneOfItsLocation() throws Exception {
        // 24-hour display is set so the drawn hour can be compared with HOUR_OF_DAY.
        setPref(R.string.pref_use_24hr_key, true);
        setPref(R.string.pref_extended_hour_key, true);
        // The zone is kept in the Tokyo weather record, which the widget reaches through its
        // location category.
        new WeatherPreferences(app, "Tokyo").setString("time_zone", "Asia/Tokyo");
        place(24, Widget24Provider.class);
        new WidgetPreferences2(app, 24).setString("widget_location_category", "Tokyo");

        // The Tokyo hour is read before and after the update, so a redraw that straddles the turn
        // of the hour still passes.
        int before = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).get(Calendar.HOUR_OF_DAY);
        hostUpdate(Widget24Provider.class, 24);
        int after = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).get(Calendar.HOUR_OF_DAY);

        View root = shadowOf(awm).getViewFor(24);
        int tens = shadowOf(((ImageView) root.findViewById(R.id.hour_tens)).getDrawable()).getCreatedFromResId();
        int units = shadowOf(((ImageView) root.findViewById(R.id.hour_units)).getDrawable()).getCreatedFromResId();
        // Each digit is the drawable's resource id minus flip_n0's, which relies on the digit
        // drawables having consecutive ids: offsets 1 and 4 read as 14.
        int shown = (tens - R.drawable.flip_n0) * 10 + (units - R.drawable.flip_n0);
        assertTrue("shown " + shown + ", Tokyo hour " + before, shown == before || shown == after);
    }

    @Test
    public void deletingAWidgetClearsItsData() {
        place(12, Widget12Provider.class);
        new WidgetPreferences2(app, 12).setString("widget_location_category", "Paris");
        // The deleted broadcast carries a single id, not an array.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, Widget12Provider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12));
        shadowOf(Looper.getMainLooper()).idle();
        // A null default shows the key is gone, not merely emptied.
        assertNull(new WidgetPreferences2(app, 12).getString("widget_location_category", null));
    }

    @Test
    public void timeSetRedrawsEveryPlacedWidget() throws Exception {
        storeWeather(app, "Default", 72, 80, 61, "Mon");
        place(11, Widget11Provider.class);
        hostUpdate(Widget11Provider.class, 11);
        assertEquals("72°", text(11, R.id.temp));

        // The temperature changes to 68 before the broadcast, so 68 on screen shows the widget was
        // redrawn from fresh data.
        storeWeather(app, "Default", 68, 80, 61, "Mon");
        // The broadcast names no widget and no class, yet widget 11 is expected to be redrawn.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        runStartedServices();
        assertEquals("68°", text(11, R.id.temp));
    }

    @Test
    public void minuteTickRedrawsA2x5Widget() throws Exception {
        storeWeather(app, "Default", 72, 80, 61, "Mon");
        place(25, Widget25Provider.class);
        hostUpdate(Widget25Provider.class, 25);
        assertEquals("72°", text(25, R.id.temp));

        // the update booked the next minute's tick
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The earliest scheduled alarm is the next-minute tick, and its PendingIntent carries the
        // UPDATE_ALL action.
        ShadowAlarmManager.ScheduledAlarm tick = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals("com.ixrazo.fancywidgets.UPDATE_ALL", shadowOf(tick.operation).getSavedIntent().getAction());

        storeWeather(app, "Default", 64, 80, 61, "Mon");
        // Sending the PendingIntent does what the alarm would do when it goes off.
        tick.operation.send();
        runStartedServices();
        assertEquals("64°", text(25, R.id.temp));
    }

    @Test
    public void disablingTheLastWidgetCancelsTheAlarms() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Starting UpdateService with UPDATE_ALL directly books the tick with no widget placed;
        // exactly one alarm results.
        Robolectric.buildService(UpdateService.class, new Intent("com.ixrazo.fancywidgets.UPDATE_ALL")
                .setClass(app, UpdateService.class)).create().startCommand(0, 1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Disabled is what a provider receives when its last widget is removed; afterwards no
        // alarm remains.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, Widget11Provider.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void clockTapLaunchesTheAlarmApp() throws Exception {
        setPref(R.string.pref_clock_hour_tap_key, 1);
        ComponentName deskClock = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
        // Registering the clock activity in the shadow package manager gives the tap something to
        // resolve and launch.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(deskClock);
        place(24, Widget24Provider.class);
        hostUpdate(Widget24Provider.class, 24);

        shadowOf(awm).getViewFor(24).findViewById(R.id.hour_tab).performClick();
        // Services the tap started are run before reading which activity was launched.
        runStartedServices();

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertNotNull(launched);
        assertEquals(deskClock, launched.getComponent());
    }

    @Test
    public void scheduledRefreshHonoursTheAutoSyncSetting() throws Exception {
        // Auto refresh is set to 2 and background data is allowed, so the master auto-sync switch
        // is the only thing that differs between the two runs.
        setPref(R.string.pref_auto_refresh_key, 2);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        place(11, Widget11Provider.class);
        Intent scheduled = new Intent("com.ixrazo.fancywidgets.UPDATE_WEATHER").setClass(app, UpdateService.class);

        ContentResolver.setMasterSyncAutomatically(false);
        // With auto-sync off, the scheduled start queues no UpdateWeatherService.
        Robolectric.buildService(UpdateService.class, scheduled).create().startCommand(0, 1);
        // startedService drains the queue here, so the next check sees only starts from the second
        // run.
        assertNull(startedService(UpdateWeatherService.class));

        ContentResolver.setMasterSyncAutomatically(true);
        // A later start gets the next start id, 2, as the system would give it.
        Robolectric.buildService(UpdateService.class, scheduled).create().startCommand(0, 2);
        assertNotNull(startedService(UpdateWeatherService.class));
    }

    /**
     * Walks the recorded service starts and returns the first one for this service; starts it
     * passes over are consumed, and null means none matched.
     */
    private Intent startedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void temperatureNotificationStaysOffWithoutALicence() throws Exception {
        // The notification setting is on, yet with no licence the update posts nothing.
        setPref(R.string.pref_temp_notify_key, true);
        storeWeather(app, "Default", 72, 80, 61, "Mon");
        place(11, Widget11Provider.class);
        hostUpdate(Widget11Provider.class, 11);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
