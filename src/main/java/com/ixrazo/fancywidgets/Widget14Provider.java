/*
 * Returns its own class from getProviderClass; UpdateService counts it as the 4x1 size.
 */
package com.ixrazo.fancywidgets;

public class Widget14Provider extends BaseWidgetProvider {

	@Override
	protected final Class<?> getProviderClass() {
		return Widget14Provider.class;
	}

}
