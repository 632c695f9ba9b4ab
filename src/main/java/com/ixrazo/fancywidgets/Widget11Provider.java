/*
 * Returns its own class from getProviderClass; UpdateService counts it as the 1x1 size.
 */
package com.ixrazo.fancywidgets;

public class Widget11Provider extends BaseWidgetProvider {

	@Override
	protected final Class<?> getProviderClass() {
		return Widget11Provider.class;
	}
}
