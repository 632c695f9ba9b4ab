/*
 * Checks that WeatherPreferences keeps each profile's values as rows of the Forecast table, keyed
 * by Category and FieldName, and reads them back only for that profile. It also checks how
 * WidgetPreferences turns the refresh interval entry into milliseconds.
 */
package com.ixrazo.fancywidgets.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

    /**
     * Returns the first matching FieldValue, or null when no row matches; the cursor closes before
     * finally closes the database.
     */
    private String rowOf(String table, String category, String field) {
        SQLiteDatabase db = new WidgetDatabaseHelper(context).getReadableDatabase();
        // The table name is concatenated because SQL can't bind identifiers; category and field
        // are bound parameters.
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
        wp.setDayOfWeek(1, "Tuesday");
        // the fetchers store today's sun times under these keys
        wp.setLong("sunrise_time", 1000L);
        wp.setLong("sunset_time", 2000L);

        // The query lands under field name aw_query, in the profile's own category.
        assertEquals("cityId:1234", rowOf("Forecast", "store-test", "aw_query"));
        WeatherPreferences read = new WeatherPreferences(context, "store-test");
        // Written as "Tuesday" but read back as "Tue", so the day name comes back cut to three
        // letters.
        assertEquals("Tue", read.getDayOfWeek(1));
        // The values written under sunrise_time and sunset_time come back as day 0's sun times.
        assertEquals(1000L, read.getDaySunrise(0));
        assertEquals(2000L, read.getDaySunset(0));
        // A profile with nothing written yields null.
        assertNull(new WeatherPreferences(context, "other-profile").getQuery());
    }

    @Test
    public void refreshIntervalFollowsTheDefaultAndTheChosenEntry() {
        WidgetPreferences p = new WidgetPreferences(context);
        // Default is 2 h = 7,200,000 ms.
        assertEquals(2 * 60 * 60 * 1000L, p.getRefreshIntervalMillis());

        p.setString(context.getString(com.ixrazo.fancywidgets.core.R.string.pref_refresh_interval_key), "5");
        // Entry "5" yields 6 h = 21,600,000 ms, so the stored entry is not a count of hours.
        assertEquals(6 * 60 * 60 * 1000L, new WidgetPreferences(context).getRefreshIntervalMillis());
    }
}
