/*
 * Tests that OtherLocationsActivity refuses to add a location without a licence: it shows a sorry
 * dialog, and its positive button leads to UnlockActivity and closes the screen.
 * checkActivities(true) makes Robolectric throw when no installed activity resolves a started
 * intent, so the next started activity asserted is UnlockActivity.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherLocationsActivityTest {

    /** Unlicensed, the screen refuses and Yes leads to the unlock screen (no store app here). */
    @Test
    public void withoutLicenceRefusesAndLeadsToUnlock() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        OtherLocationsActivity a = Robolectric.buildActivity(OtherLocationsActivity.class).setup().get();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.cant_add_location_msg), shadowOf(refusal).getMessage().toString());
        assertEquals(a.getString(R.string.sorry_title), shadowOf(refusal).getTitle().toString());

        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button's handler posted, so the start and finish are recorded
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnlockActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
