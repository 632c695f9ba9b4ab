/*
 * Opens the shared color picker from a preference, seeded with the stored notification text color
 * so the picker starts on the color now in use.
 */
package com.ixrazo.fancywidgets.core;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.ixrazo.commons.activity.ColorPickerActivity;

/**
 * Opens the color picker with the current notification text color. The result comes back under
 * GET_COLOR_FOR_NOTIFY.
 */
public final class NotifyTextColorClick implements OnPreferenceClickListener {
    final PreferencesBase base;

    public NotifyTextColorClick(PreferencesBase base) {
        this.base = base;
    }

    @Override public final boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(base, ColorPickerActivity.class);
        int bg = base.settings.getNotifyTextColor();
        i.putExtra(ColorPickerActivity.EXTRA_INIT_COLOR, bg);
        // startActivityForResult, not startActivity, so that the chosen color is delivered back to
        // base.
        base.startActivityForResult(i, PreferencesBase.GET_COLOR_FOR_NOTIFY);
        return true;
    }
}
