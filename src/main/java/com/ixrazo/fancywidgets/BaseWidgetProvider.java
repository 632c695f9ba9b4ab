/*
 * Shared widget provider base that knows the six widget-size providers, tells whether any instance
 * of them is placed, and hands their widget ids to UpdateService. hasAnyWidget also drives
 * onDisabled, which re-initialises crash reporting and passes the remaining-widget flag to
 * UpdateService.cancelAlarms.
 */
package com.ixrazo.fancywidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.core.WidgetProviderBase;

public abstract class BaseWidgetProvider extends WidgetProviderBase
{
	/**
	 * Every provider listed here is checked by hasAnyWidget and refreshed by updateAllWidgets; a
	 * new widget size left out of this list is ignored by both.
	 */
	private static Class<?>[] widgetProviderClasses = {
		Widget11Provider.class,
		Widget12Provider.class,
		Widget14Provider.class,
		Widget24Provider.class,
		Widget25Provider.class,
		Widget44Provider.class
	};
	
	public static boolean hasWidgets(Context context, Class<?> providerClass)
	{
		try
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, providerClass);
			return (appWidgetManager.getAppWidgetIds(cn).length > 0);
		}
		catch (Exception e)
		{
			// Any failure while looking up ids is treated as having no widgets, so a single bad
			// provider cannot stop hasAnyWidget from returning.
			return false;
		}
	}
	
	public static boolean hasAnyWidget(Context context)
	{
		for (Class<?> c : widgetProviderClasses)
		{
			if (hasWidgets(context, c)) return true;
		}
		return false;
	}
	
	public static void updateAllWidgets(Context context)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		for (Class<?> c : widgetProviderClasses)
		{
			try
			{
				// A provider whose lookup throws is skipped so the remaining providers are still
				// enqueued.
				int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, c));
				UpdateService.enqueueWidgetIds(allWidgetIds);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public final WidgetPreferences getPreferences(Context context)
	{
		return new com.ixrazo.fancywidgets.WidgetPreferences(context);
	}

	@Override
	public final Class<?> getUpdateServiceClass()
	{
		return UpdateService.class;
	}

	@Override
	public void onDisabled(Context context)
	{
		WidgetPreferences preferences = new com.ixrazo.fancywidgets.WidgetPreferences(context);
		CrashReporter.initRelease(context, preferences.isUsageErrorReportingEnabled());
		UpdateService.cancelAlarms(context, hasAnyWidget(context), UpdateService.class);
	}
}
