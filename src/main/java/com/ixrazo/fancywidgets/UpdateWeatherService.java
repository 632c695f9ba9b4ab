/*
 * Adapts UpdateWeatherBase. Alarms are scheduled through the shared static scheduler targeting
 * UpdateService, updateWidgets sends weather notifications, and getAnalyticsKey returns the fixed
 * key. clearRefreshState sets useCache from the license check and, only when it is valid, builds
 * the provider fields from substrings of the license manager's fields.
 */
package com.ixrazo.fancywidgets;

import com.ixrazo.fancywidgets.core.UpdateWeatherBase;
import com.ixrazo.fancywidgets.license.LicenseManager;

public class UpdateWeatherService extends UpdateWeatherBase {

    private static final String secretKey = "YOUR_API_KEY";

	@Override
	public final void setup() {
		settings = new WidgetPreferences(this);
	}
	
	@Override
	public final void scheduleAlarm(long delay, boolean cancelFirst) {
		// This is the same static scheduler that UpdateService.scheduleNext uses, so alarms from
		// both services target UpdateService.
		UpdateService.scheduleUpdate(this, delay, cancelFirst, UpdateService.class);
	}

	@Override
	public final Class<?> getServiceClass() {
		return UpdateService.class;
	}
	
	@Override
	public final void updateWidgets() {
		WeatherNotifier.sendWeatherNotifications(this);
	}
	
	@Override
	public final String getAnalyticsKey() {
		return secretKey;
	}
	
	@Override
	public final void clearRefreshState() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		useCache = licenseManager.isValid();
		if (useCache) {
			weatherBugLocation = licenseManager.deviceSeed;
			cityName = "wea" + licenseManager.tag+ "s";
			// secret must be non-empty and note and tag must each be at least three characters
			// long, or a substring call here throws StringIndexOutOfBoundsException.
			providerKey = licenseManager.secret.substring(1); 
			providerUser = licenseManager.note.substring(1, 2) + licenseManager.note.substring(3) + "g";
			providerStation = licenseManager.tag.substring(0,3);
			stationId = licenseManager.tag.substring(1,2) + "b" + licenseManager.secret.substring(0, 1);			
		}
	}

}
