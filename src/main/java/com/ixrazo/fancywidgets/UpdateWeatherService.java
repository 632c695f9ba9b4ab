package com.ixrazo.fancywidgets;

import com.ixrazo.fancywidgets.core.UpdateWeatherBase;
import com.ixrazo.fancywidgets.license.LicenseManager;

public class UpdateWeatherService extends UpdateWeatherBase {

    private static final String secretKey = "YOUR_API_KEY";

	@Override
	protected final void initSettings() {
		settings = new WidgetPreferences(this);
	}
	
	@Override
	protected final void scheduleNextUpdate(long delay, boolean cancelFirst) {
		// The next update is scheduled against UpdateService, not this service.
		UpdateService.scheduleUpdate(this, delay, cancelFirst, UpdateService.class);
	}

	@Override
	protected final Class<?> getUpdateServiceClass() {
		return UpdateService.class;
	}
	
	@Override
	protected final void sendNotifications() {
		WeatherNotifier.sendWeatherNotifications(this);
	}
	
	@Override
	protected final String getApiKey() {
		return secretKey;
	}
	
	@Override
	protected final void loadCredentials() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		// The fields below are set only when the license is valid; otherwise they keep their
		// earlier values.
		useCache = licenseManager.isValid();
		if (useCache) {
			weatherBugLocation = licenseManager.deviceSeed;
			cityName = "wea" + licenseManager.tag+ "s";
			// The substrings throw unless secret has at least 1 character, note at least 3, and
			// tag at least 3.
			providerKey = licenseManager.secret.substring(1); 
			providerUser = licenseManager.note.substring(1, 2) + licenseManager.note.substring(3) + "g";
			providerStation = licenseManager.tag.substring(0,3);
			stationId = licenseManager.tag.substring(1,2) + "b" + licenseManager.secret.substring(0, 1);			
		}
	}

}
