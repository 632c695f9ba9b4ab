/*
 * Returns its own class from getProviderClass; UpdateService counts it as the 2x1 size.
 */
package com.ixrazo.fancywidgets;

public class Widget12Provider extends BaseWidgetProvider {

	@Override
	protected final Class<?> getProviderClass() {
		return Widget12Provider.class;
	}

}
