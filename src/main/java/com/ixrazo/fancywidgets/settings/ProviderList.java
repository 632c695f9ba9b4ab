/*
 * Holds process-wide static state for provider selection: a lazily loaded list of provider names
 * taken from the widget store's sorted categories, plus a provider index and a selected index that
 * callers set and read.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.Context;

import java.util.List;

public final class ProviderList
{
	/**
	 * Cached after the first load; addProvider and removeProvider change only this in-memory list,
	 * not the store.
	 */
	private static List<String> providers = null;
	private static int providerIndex = 0;
	private static int selectedIndex = -1;
	
	public static int getProviderIndex()
	{
		return providerIndex;
	}
	
	// loaded once from the widget store; "Default" is always first
	public static synchronized List<String> loadProviders(Context context)
	{
	    if (providers == null)
        {
            providers = WidgetStore.getSortedCategories(WidgetStore.getHelper(context));
            if (!providers.contains("Default"))
            {
                // Inserted at the front only when missing; if the store already has "Default" it
                // keeps its sorted position.
                providers.add(0,"Default");
            }
        }
		return providers;
	}
	
	public static void setProviderIndex(int index)
	{
		providerIndex = index;
	}
	
	public static synchronized void addProvider(Context context, String provider)
	{
	    List<String> p = loadProviders(context);
		// Appended at the end, so the list is no longer sorted after additions; names already
		// present are skipped.
		if (!p.contains(provider)) p.add(provider);
	}
	
	public static int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	public static void setSelectedIndex(int index)
	{
		selectedIndex = index;
	}
	
	public static synchronized void removeProvider(Context context, String provider)
	{
		List<String> p = loadProviders(context);
		if (p.contains(provider)) p.remove(provider);
	}
	
}
