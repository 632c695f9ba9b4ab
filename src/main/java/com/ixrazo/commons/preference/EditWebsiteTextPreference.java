package com.ixrazo.commons.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A Preference that displays a dialog and interacts with the user and stores an
 * user input of a String + appends a http:// if the user submitted a string
 * without http://
 */

public class EditWebsiteTextPreference extends EditTextPreference {

    public EditWebsiteTextPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditWebsiteTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EditWebsiteTextPreference(final Context context) {
        super(context);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String text = getEditText().getText().toString();
            if (!TextUtils.isEmpty(text) && !text.startsWith("http://") && !text.startsWith("https://")) {
                getEditText().setText("http://"+text);
            }
        }
        // The prefix is written into the field before the superclass handles the click, so the
        // stored value includes it.
        super.onClick(dialog, which);
    }
}
