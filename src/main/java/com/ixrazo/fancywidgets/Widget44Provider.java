/*
 * Returns its own class from getProviderClass; UpdateService counts it as the 4x4 size.
 */
package com.ixrazo.fancywidgets;

public class Widget44Provider extends BaseWidgetProvider {

	@Override
	protected final Class<?> getProviderClass() {		
		return Widget44Provider.class;
	}
}
