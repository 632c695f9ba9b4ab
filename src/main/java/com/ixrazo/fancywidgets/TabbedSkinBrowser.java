/*
 * Abstract TabbedSkinBrowserBase subclass. prepareWindow creates the settings, and
 * isFeaturedAllowed returns the license check. The installed-list and skin-list classes resolve to
 * SkinListActivity and SkinBrowserActivity, and WeatherSkinMarket extends it to set the skin type.
 */
package com.ixrazo.fancywidgets;

import com.ixrazo.fancywidgets.core.TabbedSkinBrowserBase;
import com.ixrazo.fancywidgets.license.LicenseManager;

public abstract class TabbedSkinBrowser extends TabbedSkinBrowserBase {

	@Override
	public final void prepareWindow() {
		settings = new WidgetPreferences(this);
	}
	
	@Override
	public final boolean isFeaturedAllowed() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		return licenseManager.isValid();
	}

	@Override
	public final Class<?> getInstalledListClass() {
		return SkinListActivity.class;
	}
	
	@Override
	public final Class<?> getSkinListClass() {
		return SkinBrowserActivity.class;
	}
	
}
