/*
 * Returns its own class from getProviderClass, the only behavior it adds to BaseWidgetProvider.
 */
package com.ixrazo.fancywidgets;

public class Widget25Provider extends BaseWidgetProvider {

	@Override
	protected final Class<?> getProviderClass() {		
		return Widget25Provider.class;
	}
}
