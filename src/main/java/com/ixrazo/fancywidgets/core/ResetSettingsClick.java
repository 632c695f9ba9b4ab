/*
 * Guards a settings reset behind a warning dialog. The click only builds and shows the dialog. The
 * reset itself is PreferencesBase's ResetSettingsTask, started from the Yes button. Unlike backup
 * and restore, it makes no storage check first.
 */
package com.ixrazo.fancywidgets.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

public final class ResetSettingsClick implements OnPreferenceClickListener {
    final PreferencesBase base;

    public ResetSettingsClick(PreferencesBase base) {
        this.base = base;
    }

    /**
     * Resetting is run only after the warning dialog is confirmed. "No" closes the dialog and
     * keeps the current settings.
     */
    @Override public final boolean onPreferenceClick(Preference preference) {
        try {
            new AlertDialog.Builder(base)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.reset_settings_msg)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            // A new task object is made for each confirmation, created through
                            // base so it belongs to this settings screen.
                            base.new ResetSettingsTask().execute();
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            // Cancelling closes the dialog and starts no task.
                            dialog.cancel();
                        }
                    })
                    .show();
        } catch (final Exception ex) {
            // A failure while building or showing the dialog gives an error toast instead of
            // leaving the click handler.
            Toast.makeText(base, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
        }
        // The click is reported as handled whether or not the dialog appeared.
        return true;
    }
}
