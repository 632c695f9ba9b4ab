/*
 * Tests of place search in LocationSettingsActivity, answered by the web server from
 * StandInWebServer.start(). Before each test the activity is built and geolocation is switched
 * off, which enables the search field. search types the text and taps search. The search finishes
 * off the main thread, so awaitChoice alternates looper idling with short sleeps until a result
 * dialog or a toast appears. The tests cover three cases: a two-match search whose pick is stored
 * in WeatherPreferences with a location update sent on pause, an empty query refused at once, and
 * a place with no match.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.web.StandInWebServer;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsActivityTest {

    private ActivityController<LocationSettingsActivity> controller;
    private LocationSettingsActivity activity;

    @Before
    public void open() {
        // The server is started before the activity exists, so the first search can reach it.
        StandInWebServer.start();
        controller = Robolectric.buildActivity(LocationSettingsActivity.class).setup();
        activity = controller.get();
        // Geolocation is on by default; turning it off enables the search field.
        ((CheckBox) activity.findViewById(R.id.geolocation)).performClick();
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.txt_location)).setText(text);
        activity.findViewById(R.id.btn_search).performClick();
    }

    /** Waits for the search task to hand its result back to the screen (a dialog or a toast). */
    private AlertDialog awaitChoice() throws InterruptedException {
        // 200 rounds of a 25 ms sleep give the search about five seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too; it is the search's own progress display, so it
            // is skipped while the loop waits for the result dialog.
            if (d != null && !(d instanceof ProgressDialog)) return d;
            // The dialog is checked before the toast, so a result dialog is returned even when a
            // toast has also appeared.
            if (ShadowToast.getLatestToast() != null) return null;
            Thread.sleep(25);
        }
        throw new AssertionError("search did not finish");
    }

    @Test
    public void searchedPlaceIsPickedStoredAndLocationUpdateSent() throws Exception {
        search("Springfield");
        AlertDialog choice = awaitChoice();
        assertNotNull(choice);
        CharSequence[] items = shadowOf(choice).getItems();
        // For "Springfield" the server answers with exactly two matches, in this order.
        assertEquals(2, items.length);
        assertEquals("Springfield, Illinois, US", items[0].toString());
        assertEquals("Springfield, Massachusetts, US", items[1].toString());

        shadowOf(choice).clickOnItem(1);
        WeatherPreferences prefs = new WeatherPreferences(activity);
        assertEquals("Springfield, Massachusetts, US", prefs.getLocation());
        // The stored query ("01103") is kept apart from the display name and comes with the chosen
        // match.
        assertEquals("01103", prefs.getQuery());
        assertEquals(activity.getString(R.string.set_location_success_msg), ShadowToast.getTextOfLatestToast());

        // Earlier service starts are dropped, so the next one read can only come from the pause.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The update is sent when the screen pauses, not when the place is picked.
        controller.pause();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.ixrazo.fancywidgets.UPDATE_LOCATION", sent.getAction());
        assertEquals(UpdateService.class.getName(), sent.getComponent().getClassName());
        // update_type 3 is the same value the settings screen's refresh-now sends.
        assertEquals(3, sent.getIntExtra("update_type", 0));
    }

    @Test
    public void emptySearchIsRefusedWithoutAQuery() {
        // Kept so the next check can compare by identity: if a search had started, its progress
        // dialog would be the latest one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        search("");
        assertEquals(activity.getString(R.string.empty_location_msg), ShadowToast.getTextOfLatestToast());
        // no search started: its progress dialog never shows
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void placeWithNoMatchGetsTheInvalidLocationMessage() throws Exception {
        search("Atlantis");
        assertNull(awaitChoice());
        // The message is formatted with the rejected query.
        assertEquals(activity.getString(R.string.invalid_location_msg, "Atlantis"), ShadowToast.getTextOfLatestToast());
    }
}
