/*
 * Runs a notification test from a preference click. Clicking starts the test on PreferencesBase
 * and then shows an alert dialog. Both ways of closing that dialog call stopNotifyTest on the same
 * PreferencesBase. The listener keeps no state of its own beyond that screen.
 */
package com.ixrazo.fancywidgets.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

public final class AlertTestClick implements OnPreferenceClickListener {
    final PreferencesBase base;

    public AlertTestClick(PreferencesBase base) {
        this.base = base;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Starts the test before showing the dialog. Both the OK button and cancelling stop it, so
        // the test never keeps running after the dialog closes.
        base.startNotifyTest();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(base);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(R.string.notify_test_title);
        alertDialog.setMessage(R.string.notify_test_msg);
        // Only a positive button is set. Pressing back cancels the dialog instead, and the cancel
        // listener below covers that path.
        alertDialog.setPositiveButton(R.string.btn_ok, new OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                base.stopNotifyTest();
            }
        });
        alertDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                base.stopNotifyTest();
            }
        });
        alertDialog.show();
        // Returning true marks the click as handled, so the preference does no default action of
        // its own.
        return true;
    }
}
