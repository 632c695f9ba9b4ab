/*
 * Robolectric tests that run the widget setup and settings screens the way a home screen would.
 * place binds a widget id to a provider in the shadow AppWidgetManager, and an intent carrying
 * that id in EXTRA_APPWIDGET_ID builds the activity. Each test then checks the result code, the
 * page label read by pageNumber, any dialog, and what was written to WidgetPreferences2 for that
 * id. No licence is set up, so types the licence locks show a lock and cannot be chosen. The 1x1
 * configure screen finishes by itself, the 4x2 one waits for a choice, and a settings screen
 * reached again for another widget restarts itself for that widget.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetChooserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A widget of the given provider placed by the host, as it is before its configure activity runs.
     * Ids apart from other tests': the widget data cache is static and outlives a test.
     */
    private int place(int id, Class<?> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        // Binding lets the code under test find the provider for the id, and lets getViewFor later
        // return the views last pushed for it.
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, info);
        return id;
    }

    /**
     * putExtra returns the same intent, so the call can wrap a new intent inline; the id rides in
     * the standard widget-id extra.
     */
    private static Intent forWidget(Intent intent, int id) {
        return intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    /**
     * Reads the page label, such as "(2 / 6)": the pagenumber view holds several TextViews, and
     * the text of the first visible one is returned, or null when none is visible.
     */
    private static String pageNumber(Activity activity) {
        ViewGroup switcher = activity.findViewById(R.id.pagenumber);
        for (int i = 0; i < switcher.getChildCount(); i++)
            if (switcher.getChildAt(i).getVisibility() == View.VISIBLE)
                return ((TextView) switcher.getChildAt(i)).getText().toString();
        return null;
    }

    @Test
    public void newOneByOneWidgetWithoutLicenceGetsDefaultTypeAndIsDrawn() {
        int id = place(211, Widget11Provider.class);
        Intent configure = forWidget(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE), id);
        // setup() runs create, start and resume, so whatever the activity decides on launch has
        // happened before the asserts.
        WidgetSetupActivity setup = Robolectric.buildActivity(WidgetSetupActivity.class, configure).setup().get();

        // The 1x1 screen finishes during launch with no user input, taking the default type.
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // -1 as the default makes a missing id extra fail instead of matching.
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        WidgetPreferences2 stored = new WidgetPreferences2(context, id);
        assertEquals("Fancy Weather", stored.getString("widget_type", ""));
        assertEquals("Default", stored.getString("widget_location_category", ""));
        assertEquals(Widget11Provider.class.getName(), stored.getString("widget_class", ""));
        // The id is stored as its decimal text, here "211".
        assertEquals(String.valueOf(id), stored.getString("widget_id", ""));
        // A drawn view shows the widget was updated through AppWidgetManager before the screen
        // closed.
        assertNotNull(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id));
    }

    @Test
    public void setupWithoutWidgetIdCancels() {
        // With no id extra there is no widget to configure; a cancelled configure result tells the
        // host to drop the widget.
        WidgetSetupActivity setup = Robolectric.buildActivity(WidgetSetupActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
    }

    @Test
    public void fourByTwoSetupPagesThroughTypesAndKeepsLockedOnesLocked() {
        int id = place(224, Widget24Provider.class);
        // An empty location makes choosing a type raise the location warning later in this test.
        new WeatherPreferences(context).setLocation("");
        WidgetSetupActivity setup = Robolectric.buildActivity(WidgetSetupActivity.class,
                forWidget(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE), id)).setup().get();
        // Unlike the 1x1 case, the 4x2 screen stays open, on page 1 of six types.
        assertFalse(setup.isFinishing());
        assertEquals("(1 / 6)", pageNumber(setup));

        setup.findViewById(R.id.next).performClick();
        assertEquals("(2 / 6)", pageNumber(setup));
        setup.findViewById(R.id.previous).performClick();
        assertEquals("(1 / 6)", pageNumber(setup));
        // back from the first page wraps to the last, a clock type the licence locks
        setup.findViewById(R.id.previous).performClick();
        assertEquals("(6 / 6)", pageNumber(setup));
        // With no licence set up, page 6 shows the lock.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.lock).getVisibility());
        setup.findViewById(R.id.select).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing a locked type raises this message instead of saving; the screen stays open and
        // widget_type is still unwritten.
        assertEquals(context.getString(R.string.cant_select_widget_msg), shadowOf(prompt).getMessage().toString());
        assertFalse(setup.isFinishing());
        assertEquals("", new WidgetPreferences2(context, id).getString("widget_type", ""));

        // a free type is taken; with no location set the user is warned first, and "No" keeps it
        setup.findViewById(R.id.next).performClick();
        // Next from page 6 wraps to page 1, which carries no lock; the following click moves to
        // page 2.
        assertEquals(View.GONE, setup.findViewById(R.id.lock).getVisibility());
        setup.findViewById(R.id.next).performClick();
        setup.findViewById(R.id.select).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.location_null_warning_msg), shadowOf(warning).getMessage().toString());
        // The negative button is the "No" answer, which keeps the chosen type and saves it.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Draining the main looper lets work queued by the click run before the stored values are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        WidgetPreferences2 stored = new WidgetPreferences2(context, id);
        // Page 2's type is stored with the default location, and the screen closes with RESULT_OK.
        assertEquals("Fancy Home 4x2 Classic", stored.getString("widget_type", ""));
        assertEquals("Default", stored.getString("widget_location_category", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void widgetTapOpensSettingsForThatWidgetAtItsStoredType() {
        int id = place(225, Widget24Provider.class);
        // The widget gets a class and type directly, as a finished setup would leave them.
        WidgetPreferences2 stored = new WidgetPreferences2(context, id);
        stored.setString("widget_class", Widget24Provider.class.getName());
        stored.setString("widget_type", "Fancy Home 4x2 Classic");
        // the user's weather tap opens the widget's own settings (tap action 3)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_weather_tap_key), "3").commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Views are built and pushed as an update would, so the shadow manager holds an inflated
        // view whose click targets can be fired.
        manager.updateAppWidget(id, WidgetViewBuilder.buildViews(context, id));

        // Clicking the icon fires its pending intent, and Robolectric records the activity it
        // starts on the application shadow.
        shadowOf(manager).getViewFor(id).findViewById(R.id.icon).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetSettingsActivity.class.getName(), tap.getComponent().getClassName());
        // The settings screen is built from the exact tap intent, extras included.
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, tap).setup().get();
        assertFalse(settings.isFinishing());
        // It opens on page 2, where the stored 4x2 type lies, the same page the setup test saved
        // from.
        assertEquals("(2 / 6)", pageNumber(settings));
        assertEquals(context.getString(R.string.fancy_widgets24_name), settings.getTitle().toString());

        // clickMenuItem takes a menu item id; items 0 and 1 lead to the preferences and clock skin
        // screens.
        shadowOf(settings).clickMenuItem(0);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        shadowOf(settings).clickMenuItem(1);
        assertEquals(ClockSkinMarket.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsOpenedAgainForAnotherWidgetShowAndSaveThatWidgetsTypes() {
        int wide = place(252, Widget25Provider.class);
        int small = place(212, Widget11Provider.class);
        // With a location set, choosing a type skips the warning and saves at once.
        new WeatherPreferences(context).setLocation("Austin, Texas");
        Intent first = forWidget(new Intent(context, WidgetSettingsActivity.class), wide).putExtra("from_widget", true);
        ActivityController<WidgetSettingsActivity> open = Robolectric.buildActivity(WidgetSettingsActivity.class, first).setup();
        assertEquals(context.getString(R.string.fancy_widgets25_name), open.get().getTitle().toString());

        // the 1x1's settings tap reaches the screen on top (singleTop), which starts over for it
        open.newIntent(forWidget(new Intent(context, WidgetSettingsActivity.class), small).putExtra("from_widget", true));
        // Receiving the other widget's intent, the open screen finishes and starts a fresh copy of
        // itself with that intent, read back from its shadow.
        assertTrue(open.get().isFinishing());
        Intent again = shadowOf(open.get()).getNextStartedActivity();
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, again).setup().get();
        assertEquals(context.getString(R.string.fancy_widgets11_name), settings.getTitle().toString());
        // The 1x1 offers five types and opens on the first.
        assertEquals("(1 / 5)", pageNumber(settings));
        // Select on page 1 saves the 1x1's class and first type under its own id.
        settings.findViewById(R.id.select).performClick();
        assertEquals(Widget11Provider.class.getName(), new WidgetPreferences2(context, small).getString("widget_class", ""));
        assertEquals("Fancy Weather", new WidgetPreferences2(context, small).getString("widget_type", ""));
        // The 2x5's type stays empty: only the restarted screen saved anything, and only for the
        // 1x1.
        assertEquals("", new WidgetPreferences2(context, wide).getString("widget_type", ""));
    }
}
