/*
 * Binds UpdateLocationBase to this app: settings come from WidgetPreferences, UpdateWeatherService
 * is the service to restart, and this class is its own service class.
 */
package com.ixrazo.fancywidgets;

import com.ixrazo.fancywidgets.core.UpdateLocationBase;

public class UpdateLocationService extends UpdateLocationBase {
	
	@Override
	protected final void setup() {
		settings = new WidgetPreferences(this);
	}

	@Override
	protected final Class<?> getRestartServiceClass() {
		return UpdateWeatherService.class;
	}
	
	@Override
	protected final Class<?> getServiceClass() {
		return UpdateLocationService.class;
	}
	
}
