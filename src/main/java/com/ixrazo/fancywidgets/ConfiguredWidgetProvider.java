/*
 * Per-widget settings backup: the constructor hands the context and widget id to SettingsBackup,
 * and the initialize hook installs a WidgetPreferences as prefs.
 */
package com.ixrazo.fancywidgets;

import android.content.Context;

import com.ixrazo.fancywidgets.settings.SettingsBackup;

/**
 * A per-widget SettingsBackup whose preferences are WidgetPreferences.
 */
public final class ConfiguredWidgetProvider extends SettingsBackup {
	protected ConfiguredWidgetProvider(Context context, int widgetId) {
		super(context, widgetId);
	}

	@Override
	protected final void initialize() {
		prefs = new WidgetPreferences(context);
	}
}
