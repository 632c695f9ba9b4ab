package com.ixrazo.fancywidgets;

import android.content.Context;

import com.ixrazo.fancywidgets.autosync.AutoSyncSettings;

public final class WidgetPreferences extends com.ixrazo.fancywidgets.settings.WidgetPreferences {
    public WidgetPreferences(Context context) {
    	super(context);
    }

	/**
	 * Refresh is allowed unless the auto-sync check is enabled and auto-sync is off.
	 */
	@Override
    public final boolean isDataRefreshAllowed() {
		// defer to the auto-sync state only when that check is enabled
		if (AutoSyncSettings.isAutoSyncCheckEnabled(context)) {
			return AutoSyncSettings.isAutoSyncOn(context);
		}
		return true;
    }
}
