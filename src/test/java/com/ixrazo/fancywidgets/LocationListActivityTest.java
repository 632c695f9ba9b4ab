/*
 * Tests of LocationListActivity, the screen that lists location profiles for the widget named by
 * EXTRA_APPWIDGET_ID. The first test binds widget 7 to the Widget24Provider component and
 * registers a profile through ProviderList with stored weather. It finds that profile's row,
 * clicks it, and checks three things: the profile key is written to widget 7's WidgetPreferences2,
 * AppWidgetManager receives new views for widget 7, and the screen finishes. The profile is
 * removed in a finally block so it is gone even when an assert fails. The second test checks that
 * without a widget id the screen finishes at once.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A widget tap lists the locations; the pick is written to that widget and the widget redrawn. */
    @Test
    public void pickedLocationIsWrittenAndWidgetRedrawn() {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // The provider is given by class name as a string.
        info.provider = new ComponentName(app, "com.ixrazo.fancywidgets.Widget24Provider");
        shadowOf(awm).addBoundWidget(7, info);
        ProviderList.addProvider(app, "berlin-profile");
        try {
            WeatherPreferences berlin = new WeatherPreferences(app, "berlin-profile");
            // The row is matched below on "Berlin" while the stored location is "Berlin, DE", so
            // the list shows a shortened name.
            berlin.setLocation("Berlin, DE");
            berlin.setString("current_condition", "Showers");
            LocationListActivity a = Robolectric.buildActivity(LocationListActivity.class,
                    new Intent(app, LocationListActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
            ListView list = a.getListView();
            View row = null;
            // Only the rows laid out as children are searched, so the Berlin row has to be among
            // them.
            for (int i = 0; i < list.getChildCount(); i++) {
                if ("Berlin".equals(((TextView) list.getChildAt(i).findViewById(R.id.location)).getText().toString())) row = list.getChildAt(i);
            }
            assertNotNull(row);
            // The row's condition text must be filled in from the stored weather ("Showers").
            assertTrue(((TextView) row.findViewById(R.id.condition)).getText().length() > 0);

            // No views exist for widget 7 before the pick, so the non-null views asserted later
            // can only come from the click.
            assertNull(shadowOf(awm).getViewFor(7));
            // The child index from indexOfChild is passed as the position; it equals the adapter
            // position only while the list is at its top.
            list.performItemClick(row, list.indexOfChild(row), 0);

            // The widget stores the profile key, not the shown place name.
            assertEquals("berlin-profile", new WidgetPreferences2(app, 7).getString("widget_location_category", null));
            assertNotNull(shadowOf(awm).getViewFor(7));
            assertTrue(a.isFinishing());
        } finally {
            ProviderList.removeProvider(app, "berlin-profile");
        }
    }

    @Test
    public void openedWithoutAWidgetClosesAtOnce() {
        // No intent extras at all, so there is no widget id.
        assertTrue(Robolectric.buildActivity(LocationListActivity.class).setup().get().isFinishing());
    }
}
