/*
 * Drives UnlockActivity under Robolectric by filling the key fields, clicking the unlock button
 * and reading the resulting dialogs through Robolectric's shadows. A blank key must be refused
 * with an error dialog and no ProgressDialog. A full key must show a progress dialog, then end
 * with the not-found error and leave LicenseManager invalid.
 */
package com.ixrazo.fancywidgets.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.ixrazo.fancywidgets.UnlockActivity;
import com.ixrazo.fancywidgets.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.web.StandInWebServer;

@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

    private static String message() {
        // Reads the message of the most recently shown AlertDialog, so it needs an alert to have
        // been shown first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void emptyKeyShowsErrorDialogAndStartsNoCheck() {
        UnlockActivity a = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.txt_key2)).setText("   ");
        a.findViewById(R.id.btn_unlock_license_key).performClick();
        // Runs the main-thread work the click posted, so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.invalid_license_key_error), message());
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog);
    }

    @Test
    public void typedKeyIsRefusedByLicenceServer() throws Exception {
        StandInWebServer.start();
        UnlockActivity a = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.txt_key1)).setText("ABCD");
        ((EditText) a.findViewById(R.id.txt_key2)).setText("EFGH");
        ((EditText) a.findViewById(R.id.txt_key3)).setText("IJKL");
        a.findViewById(R.id.btn_unlock_license_key).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Polls at most 200 times, 50 ms apart (about 10 s), idling the main looper on each pass,
        // until the latest dialog is no longer the progress dialog.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(a.getString(R.string.unlock_key_not_found_error), message());
        assertFalse(LicenseManager.getInstance().isValid());
    }
}
