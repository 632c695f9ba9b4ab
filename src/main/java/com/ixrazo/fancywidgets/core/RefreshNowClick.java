/*
 * A preference click handler that shows a toast, asks the update service for a location and
 * weather update with type 3, as onCreate does for a stale forecast, and closes the screen.
 */
package com.ixrazo.fancywidgets.core;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

public final class RefreshNowClick implements OnPreferenceClickListener {
    final PreferencesBase base;

    public RefreshNowClick(PreferencesBase base) {
        this.base = base;
    }

    @Override public final boolean onPreferenceClick(Preference preference) {
        Toast.makeText(base, R.string.updating_location_weather, Toast.LENGTH_SHORT).show();
        Intent ui = new Intent(base, base.getUpdateServiceClass());
        ui.setAction("com.ixrazo.fancywidgets.UPDATE_LOCATION");
        ui.putExtra("update_type", 3);
        base.startService(ui);
        // Closing the screen triggers onPause, which also sends update-all if changes were
        // pending.
        base.finish();
        return true;
    }
}
