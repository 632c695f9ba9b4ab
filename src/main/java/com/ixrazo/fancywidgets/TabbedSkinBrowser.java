package com.ixrazo.fancywidgets;

import com.ixrazo.fancywidgets.core.TabbedSkinBrowserBase;
import com.ixrazo.fancywidgets.license.LicenseManager;

/**
 * Subclasses supply the skin type through readSkinType; both tabs open this app's list and browser
 * activities.
 */
public abstract class TabbedSkinBrowser extends TabbedSkinBrowserBase {

	@Override
	protected final void initSettings() {
		settings = new WidgetPreferences(this);
	}
	
	@Override
	protected final boolean isLicensed() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		return licenseManager.isValid();
	}

	@Override
	protected final Class<?> getSkinListClass() {
		return SkinListActivity.class;
	}
	
	@Override
	protected final Class<?> getSkinBrowserClass() {
		return SkinBrowserActivity.class;
	}
	
}
