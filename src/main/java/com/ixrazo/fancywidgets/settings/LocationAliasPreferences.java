/*
 * Stores location aliases, each alias name mapped to a query string, in a private
 * SharedPreferences file named "LocationAlias" and returns them as a map.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class LocationAliasPreferences extends BasePreferences
{
	public LocationAliasPreferences(Context context)
	{
		super(context);
		remote = false;
		if (context != null)
		{
			prefs = context.getSharedPreferences("LocationAlias", Context.MODE_PRIVATE);
		}
	}

	public final Map<String, String> getAliases()
	{
		Map<String, String> aliases = new HashMap<String, String>();
		Map<String, ?> all = prefs.getAll();
		// only non-empty aliases are returned
		for (String key : all.keySet())
		{
			Object o = all.get(key);
			if (o != null && o.toString().length() > 0)
			{
				// Values of any stored type are turned into text with toString.
				aliases.put(key, o.toString());
			}
		}
		
		return aliases;
	}
	
	public final void setAlias(String alias, String query)
	{
		// A null alias or query is ignored; an existing alias of the same name is overwritten.
		if (alias != null && query != null)
		{
			setString(alias, query);
		}
	}
}
