/*
 * A Robolectric test of AliasListActivity. The current location and an existing alias each show up
 * as a row titled by the location. Clicking a row opens an edit dialog, and a row's delete button
 * removes its alias after confirmation. After the activity is paused, the aliases are checked in
 * LocationAliasPreferences, and the next started service must be UpdateService with UPDATE_ALL.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrazo.fancywidgets.settings.LocationAliasPreferences;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AliasListActivityTest {

    private static View row(ListView list, String key) {
        // Only rows currently laid out as children are searched, so every row the test needs must
        // be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (key.equals(((TextView) v.findViewById(R.id.title)).getText().toString())) return v;
        }
        throw new AssertionError("no row for " + key);
    }

    /**
     * Confirms the latest dialog and runs whatever its click posted to the main thread.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An alias set on a location and a stray alias deleted are stored, and leaving redraws all widgets. */
    @Test
    public void aliasSetAndDeletedIsSavedAndWidgetsRedrawn() {
        new WeatherPreferences(RuntimeEnvironment.getApplication()).setLocation("Berlin, DE");
        LocationAliasPreferences aliases = new LocationAliasPreferences(RuntimeEnvironment.getApplication());
        aliases.setAlias("Lyon, FR", "Mum");
        ActivityController<AliasListActivity> c = Robolectric.buildActivity(AliasListActivity.class).setup();
        ListView list = (ListView) c.get().findViewById(R.id.alias_list);

        View berlin = row(list, "Berlin, DE");
        // The current location's row has no alias yet, and its delete button is hidden.
        assertEquals(View.GONE, berlin.findViewById(R.id.delete_button).getVisibility());
        list.performItemClick(berlin, list.indexOfChild(berlin), 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText(" Home ");
        yes();

        row(list, "Lyon, FR").findViewById(R.id.delete_button).performClick();
        yes();

        // Services started earlier are cleared, so the next started service can only come from the
        // pause.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        c.pause();
        Map<String, String> saved = aliases.getAliases();
        assertEquals("Home", saved.get("Berlin, DE"));
        assertFalse(saved.containsKey("Lyon, FR"));
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.ixrazo.fancywidgets.UPDATE_ALL", sent.getAction());
        assertEquals(UpdateService.class.getName(), sent.getComponent().getClassName());
    }
}
