/*
 * Supplies the dialog for id 1: a spinner progress dialog titled please_wait, showing the
 * processing message, which the user cannot dismiss. Any other id goes to Activity's default
 * handling.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * pre-requirements: define the following strings in strings.xml: please_wait,
 * processing
 */
public abstract class LVLActivityBase extends Activity {

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 1: // progress dialog shown while processing
                // Indeterminate and non-cancelable, so it stays on screen until code dismisses it.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ((ProgressDialog) dialog).setTitle(R.string.please_wait);
                ((ProgressDialog) dialog).setMessage(getString(R.string.processing));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(false);
                break;
            default:
                // Unknown ids fall through to Activity, which returns null for ids it does not
                // handle.
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

}
