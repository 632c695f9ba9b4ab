/*
 * Binds the alias list to this app's preferences and, on save, asks UpdateService to refresh every
 * widget through the UPDATE_ALL action.
 */
package com.ixrazo.fancywidgets;

import android.content.Intent;

import com.ixrazo.fancywidgets.core.AliasListBase;

public class AliasListActivity extends AliasListBase
{
	@Override
	protected final void applyTheme()
	{
		settings = new WidgetPreferences(this);
	}

	@Override
	protected final void saveAliases()
	{
		Intent intent = new Intent(this, UpdateService.class);
		intent.setAction("com.ixrazo.fancywidgets.UPDATE_ALL");
		startService(intent);
	}
}
