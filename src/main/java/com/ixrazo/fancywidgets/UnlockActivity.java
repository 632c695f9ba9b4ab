/*
 * Gives UnlockBase its license helper, which is a WidgetPreferences built for this activity.
 */
package com.ixrazo.fancywidgets;

import com.ixrazo.fancywidgets.license.UnlockBase;

public class UnlockActivity extends UnlockBase {

	@Override
	protected final void initLicense() {
		licenseHelper = new WidgetPreferences(this);
	}
}
