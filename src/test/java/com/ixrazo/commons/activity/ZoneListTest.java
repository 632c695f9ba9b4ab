/*
 * A Robolectric test opens ZoneList with a location key, finds the Berlin row by its label, and
 * clicks it. The activity must then finish with RESULT_OK and return both the key it was given and
 * the zone id of the picked row.
 */
package com.ixrazo.commons.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ZoneListTest {

    /** The zones come from xml/timezones; a pick returns its id with the location it was opened for. */
    @Test
    public void pickedZoneIsReturnedWithTheLocation() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ZoneList.class)
                .putExtra(ZoneList.EXTRA_LOCATION, "profile-1");
        ZoneList a = Robolectric.buildActivity(ZoneList.class, in).setup().get();
        ListView list = a.getListView();
        int berlin = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Only the start of the label is compared, so any offset beginning with GMT+0 matches;
            // when several rows match, the last one is used.
            if (String.valueOf(list.getItemAtPosition(i)).startsWith("Berlin (GMT+0")) berlin = i;
        }
        assertTrue("Berlin listed with its offset", berlin >= 0);

        shadowOf(list).performItemClick(berlin);

        ShadowActivity sa = shadowOf(a);
        // A pick finishes the activity at once, with no confirmation step.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals("profile-1", sa.getResultIntent().getStringExtra(ZoneList.EXTRA_LOCATION));
        assertEquals("Europe/Berlin", sa.getResultIntent().getStringExtra(ZoneList.EXTRA_TIME_ZONE));
    }
}
