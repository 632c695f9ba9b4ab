/*
 * Returns its own class from getProviderClass; UpdateService counts it as the 4x2 size.
 */
package com.ixrazo.fancywidgets;

public class Widget24Provider extends BaseWidgetProvider {

	@Override
	protected final Class<?> getProviderClass() {		
		return Widget24Provider.class;
	}
}
