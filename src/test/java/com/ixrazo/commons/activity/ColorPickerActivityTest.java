/*
 * A Robolectric test opens ColorPickerActivity with a starting colour and enters an invalid hex
 * code in the hex dialog. It checks that an error dialog appears, that the preview is unchanged,
 * and that cancelling gives no colour.
 */
package com.ixrazo.commons.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrazo.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerActivityTest {

    private ColorPickerActivity open(int color) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class)
                .putExtra(ColorPickerActivity.EXTRA_INIT_COLOR, color)
                .putExtra(ColorPickerActivity.EXTRA_ARGUMENT, "arg");
        return Robolectric.buildActivity(ColorPickerActivity.class, i).setup().get();
    }

    @Test
    public void badHexIsRefusedAndCancelReturnsNoColour() {
        // 0xff3366cc is opaque, and the preview shows only its RGB part, "#3366CC".
        ColorPickerActivity a = open(0xff3366cc);
        a.findViewById(R.id.btn_hex).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("#12345g");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work, so the error dialog becomes the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog err = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.invalid_hex_color_msg), shadowOf(err).getMessage().toString());
        assertEquals("#3366CC", ((TextView) a.findViewById(R.id.preview)).getText().toString());

        a.findViewById(R.id.btn_cancel).performClick();
        // Cancelling after a refused entry still gives RESULT_CANCELED, not a colour.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
