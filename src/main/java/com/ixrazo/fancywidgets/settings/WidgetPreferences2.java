/*
 * Ties preferences to one widget: setWidgetId builds the profile by appending the id to
 * categoryPrefix, so id 7 gives "WidgetDataCategory7", and clearPreferences deletes the
 * Preference-table rows filed under that category.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.Context;

public final class WidgetPreferences2 extends BasePreferences {
    private static String categoryPrefix = "WidgetDataCategory";
    private int widgetId = 0;

    public WidgetPreferences2(Context context) {
        this(context, 0);
    }

    public WidgetPreferences2(Context context, int i) {
        super(context);
        setWidgetId(i);
        this.category = "Preference";
        this.remote = true;
    }

    public final void clearPreferences() {
        WidgetStore.deletePreference(this.store, this.profile);
    }

    public final void setWidgetId(int i) {
        this.widgetId = i;
        this.profile = categoryPrefix + String.valueOf(i);
    }
}
