/*
 * Supplies the screen-saver hooks that ScreenSaverBase calls. prepare creates the
 * WidgetPreferences settings. refresh builds a WeatherEffects over the root view from the saved
 * condition and icon, then applies it. stopUpdates clears whatever refresh last built. refresh
 * reads settings, so prepare must run before it, and onCreate closes the activity when the license
 * check fails.
 */
package com.ixrazo.fancywidgets;

import android.os.Bundle;
import android.view.ViewGroup;

import com.ixrazo.fancywidgets.core.ScreenSaverBase;
import com.ixrazo.fancywidgets.core.WidgetUtils;
import com.ixrazo.fancywidgets.license.LicenseManager;
import com.b.a.b_2;

public class ScreenSaverActivity extends ScreenSaverBase {

	/**
	 * Stays null until the first refresh, and each later refresh replaces it with a new instance.
	 */
	private WeatherEffects screenWidget = null;  
    
	@Override
	public final void prepare() {
		settings = new WidgetPreferences(this);
	}
	
	@Override
	public final void refresh() {
		boolean effectsEnabled = WidgetUtils.isInTimeRange(ScreenSaverActivity.this, 
											  prefs.getProfile(), settings.isAutoSunTime(), settings.getSunriseHour(), settings.getSunsetHour());
		screenWidget = new WeatherEffects (this, (ViewGroup)rootView, settings, prefs.getString("current_condition", null), 
						   				   prefs.getWeatherIcon(), effectsEnabled, true);
		screenWidget.applyEffects();	
	}

	@Override
	public final void stopUpdates() {
		// Guards against stopUpdates being called before refresh has created the widget.
		if (screenWidget != null){
			screenWidget.clearEffects();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);        
        LicenseManager licenseManager = LicenseManager.getInstance();
        // finish() only asks for the activity to close, so onCreate still returns normally after
        // calling it.
        if(!licenseManager.isValid()) {
        	finish();
        }        
    }

	
	@Override
	public void onResume() {
		super.onResume();
		b_2.b(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		b_2.a(this);
	}

}
