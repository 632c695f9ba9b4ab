/*
 * Extends the core location screen. Before the base setup runs, it copies the unlock state and the
 * stored location from BaseWidgetProvider. On finishing, it shows a toast and starts
 * UpdateWeatherService with the current forecast category, then hands back to the base finish.
 */
package com.ixrazo.fancywidgets;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class AddLocationActivity extends com.ixrazo.fancywidgets.core.AddLocationActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		showProviderSpinner = BaseWidgetProvider.isUnlocked(this);
		locationName = BaseWidgetProvider.locationName;
		location = BaseWidgetProvider.location;
		// The three fields are assigned before super.onCreate, so they are already set when the
		// base class's onCreate runs.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void finishWithResult() {
		Toast.makeText(this, R.string.updating_weather, Toast.LENGTH_SHORT).show();

		Intent updateWeatherIntent = new Intent(this, UpdateWeatherService.class);
		updateWeatherIntent.putExtra("update_type", 4);
		updateWeatherIntent.putExtra("update_forecast_category", settings.getForecastCategory());
		startService(updateWeatherIntent);
		
        super.finishWithResult();
	}
	
}
