package com.ixrazo.fancywidgets.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrazo.fancywidgets.WidgetPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String rowOf(String table, String category, String field) {
        SQLiteDatabase db = new WidgetDatabaseHelper(context).getReadableDatabase();
        try (Cursor c = db.rawQuery("select FieldValue from " + table + " where Category=? and FieldName=?", new String[]{category, field})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void weatherPreferencesKeepEachProfileInTheForecastTable() {
        WeatherPreferences wp = new WeatherPreferences(context, "store-test");
        wp.setProvider("2");
        wp.setQuery("cityId:1234");
        wp.setCoordinates(51.5f, -0.12f);
        wp.setDayHigh(1, 71);
        wp.setDayOfWeek(1, "Tuesday");
        // the fetchers store today's sun times under these keys
        wp.setLong("sunrise_time", 1000L);
        wp.setLong("sunset_time", 2000L);

        assertEquals("cityId:1234", rowOf("Forecast", "store-test", "aw_query"));
        WeatherPreferences read = new WeatherPreferences(context, "store-test");
        assertEquals(2, read.getProvider());
        assertEquals("cityId:1234", read.getQuery());
        assertEquals(51.5f, read.getFloat("latitude"), 0f);
        assertEquals(71, read.getDayHigh(1));
        assertEquals(Integer.MIN_VALUE, read.getDayLow(1));
        assertEquals("Tue", read.getDayOfWeek(1));
        assertEquals(1000L, read.getDaySunrise(0));
        assertEquals(2000L, read.getDaySunset(0));
        assertNull(new WeatherPreferences(context, "other-profile").getQuery());
    }

    @Test
    public void widgetDataIsFiledPerWidgetAndClearedWithIt() {
        WidgetPreferences2 w = new WidgetPreferences2(context, 42);
        w.setString("widget_type", "Fancy Weather");
        w.setInt("widget_id", 42);
        assertEquals("Fancy Weather", rowOf("Preference", "WidgetDataCategory42", "widget_type"));
        assertEquals("Fancy Weather", new WidgetPreferences2(context, 42).getString("widget_type", null));
        assertNull(new WidgetPreferences2(context, 43).getString("widget_type", null));
        assertTrue(WidgetStore.getWidgetIds(WidgetStore.getHelper(context)).contains("42"));

        w.clearPreferences();
        assertNull(rowOf("Preference", "WidgetDataCategory42", "widget_type"));
        // the store's cache forgets the deleted widget too
        assertNull(new WidgetPreferences2(context, 42).getString("widget_type", null));
    }

    @Test
    public void appSettingsReadTheirDefaultsFromResources() {
        WidgetPreferences p = new WidgetPreferences(context);
        assertEquals(2 * 60 * 60 * 1000L, p.getRefreshIntervalMillis());
        assertFalse(p.is24HourFormat());
        assertTrue(p.isBackgroundRefreshAllowed());

        p.setString(context.getString(com.ixrazo.fancywidgets.core.R.string.pref_refresh_interval_key), "5");
        p.setString(context.getString(com.ixrazo.fancywidgets.core.R.string.pref_auto_refresh_key), "3");
        p.setBoolean(context.getString(com.ixrazo.fancywidgets.core.R.string.pref_use_24hr_key), true);
        WidgetPreferences read = new WidgetPreferences(context);
        assertEquals(6 * 60 * 60 * 1000L, read.getRefreshIntervalMillis());
        assertTrue(read.is24HourFormat());
        assertFalse(read.isBackgroundRefreshAllowed());
    }
}
