/*
 * Restores settings from the backup file on external storage. The click checks that storage is
 * mounted and that the file exists, then asks for confirmation. Only the Yes button runs
 * PreferencesBase's RestoreSettingsTask, which does the import. The path is built as in
 * BackupSettingsClick, so restore looks where backup checks.
 */
package com.ixrazo.fancywidgets.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

import com.ixrazo.fancywidgets.settings.SettingsBackup;

import java.io.File;

public final class RestoreSettingsClick implements OnPreferenceClickListener {
    final PreferencesBase base;

    public RestoreSettingsClick(PreferencesBase base) {
        this.base = base;
    }

    /**
     * Restore needs mounted external storage and an existing backup file. Without the file the
     * user gets an error toast, and with it a confirmation comes before the import replaces the
     * current settings.
     */
    @Override public final boolean onPreferenceClick(Preference preference) {
        // Without mounted storage the file is not looked up at all; only the storage error toast
        // is shown.
        if (!WidgetUtils.isExternalStorageMounted()) {
            Toast.makeText(base, R.string.sd_card_error, Toast.LENGTH_SHORT).show();
        } else {
            try {
                File sd = Environment.getExternalStorageDirectory();
                // The path is storageDir and backupFileName joined as one string under the
                // external storage root, the same path BackupSettingsClick checks before a backup.
                File appDir = new File(sd, SettingsBackup.storageDir + SettingsBackup.backupFileName);
                // The file's existence is checked only here, at click time. Without the file no
                // dialog appears, and the restore error toast is shown.
                if (!appDir.exists()) {
                    Toast.makeText(base, R.string.restore_error_msg, Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(base)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.confirm_title)
                            .setMessage(R.string.restore_settings_msg)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int id) {
                                    // A new task object is made for each confirmation, created
                                    // through base so it belongs to this settings screen.
                                    base.new RestoreSettingsTask().execute();
                                }
                            })
                            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling starts no task, so the current settings stay
                                    // unchanged.
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            } catch (final Exception ex) {
                // Any exception from the storage lookup or from building the dialog ends up here
                // as a short error toast, instead of leaving the click handler.
                Toast.makeText(base, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
            }
        }
        // The click counts as handled on every path, including the error toasts.
        return true;
    }
}
