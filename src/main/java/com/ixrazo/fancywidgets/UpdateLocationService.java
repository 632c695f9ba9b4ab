package com.ixrazo.fancywidgets;

import com.ixrazo.fancywidgets.core.UpdateLocationBase;

public class UpdateLocationService extends UpdateLocationBase {
	
	@Override
	protected final void initSettings() {
		settings = new WidgetPreferences(this);
	}

	@Override
	protected final Class<?> getWeatherServiceClass() {
		return UpdateWeatherService.class;
	}
	
	@Override
	protected final Class<?> getLocationServiceClass() {
		// Returns its own class, so location updates are routed back to this service.
		return UpdateLocationService.class;
	}
	
}
