/*
 * A preference click handler that opens the color picker preset to the current widget text color.
 */
package com.ixrazo.fancywidgets.core;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.ixrazo.commons.activity.ColorPickerActivity;

public final class WidgetTextColorClick implements OnPreferenceClickListener {
    final PreferencesBase base;

    public WidgetTextColorClick(PreferencesBase base) {
        this.base = base;
    }

    @Override public final boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(base, ColorPickerActivity.class);
        int bg = base.settings.getWidgetTextColor();
        i.putExtra(ColorPickerActivity.EXTRA_INIT_COLOR, bg);
        // The result returns to PreferencesBase.onActivityResult, which saves the color and sends
        // the update-all request.
        base.startActivityForResult(i, PreferencesBase.GET_COLOR_FOR_WIDGET);
        return true;
    }
}
