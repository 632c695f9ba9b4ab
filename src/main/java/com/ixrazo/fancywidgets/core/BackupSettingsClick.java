/*
 * Starts a settings backup from a preference click. It checks that external storage is mounted,
 * then builds the backup path from SettingsBackup's directory and file name. It runs
 * PreferencesBase's BackupSettingsTask directly when no backup exists, or only after a Yes when
 * one does. The task is an inner class of PreferencesBase, so it is created through base.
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

public final class BackupSettingsClick implements OnPreferenceClickListener {
    final PreferencesBase base;

    public BackupSettingsClick(PreferencesBase base) {
        this.base = base;
    }

    /**
     * Backup needs mounted external storage. With no existing file the backup starts at once. An
     * existing file is overwritten only after the user confirms. Errors while checking the path
     * show a toast.
     */
    @Override public final boolean onPreferenceClick(Preference preference) {
        // Without mounted storage no path is built and no task starts; the user only sees the
        // storage error toast.
        if (!WidgetUtils.isExternalStorageMounted()) {
            Toast.makeText(base, R.string.sd_card_error, Toast.LENGTH_SHORT).show();
        } else {
            try {
                File sd = Environment.getExternalStorageDirectory();
                // Same path that RestoreSettingsTask reads.
                File appDir = new File(sd, SettingsBackup.storageDir + SettingsBackup.backupFileName);
                // appDir names the backup file itself. The path is storageDir and backupFileName
                // joined as one string and resolved under the external storage root, so this
                // checks for the file.
                if (!appDir.exists()) {
                    // A new task object is made on each click, created through base so it belongs
                    // to this settings screen.
                    base.new BackupSettingsTask().execute();
                } else {
                    new AlertDialog.Builder(base)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.confirm_title)
                            .setMessage(R.string.backup_settings_msg)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int id) {
                                    base.new BackupSettingsTask().execute();
                                }
                            })
                            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling closes the dialog without starting a task, so the
                                    // existing backup file stays as it is.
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
        // The click counts as handled on every path, including errors.
        return true;
    }
}
