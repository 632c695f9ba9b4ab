/*
 * Receiver glue that gives ReceiverBase UpdateService, this app's preferences and
 * ScreenSaverActivity. It counts as enabled only while some widget is placed, delegates scheduling
 * to UpdateService.scheduleUpdate, and its refreshWidgets cancels scheduled updates rather than
 * redrawing.
 */
package com.ixrazo.fancywidgets;

import android.content.Context;

import com.ixrazo.fancywidgets.core.ReceiverBase;

public class MyBroadcastReceiver extends ReceiverBase
{
	@Override
	public final Class<?> getServiceClass()
	{
		return UpdateService.class;
	}

	@Override
	public final void initialize(Context context)
	{
		appSettings = new WidgetPreferences(context);
	}

	@Override
	public final void scheduleRefresh(Context context, long timeLastUpdated, boolean forceUpdate)
	{
		UpdateService.scheduleUpdate(context, timeLastUpdated, forceUpdate, UpdateService.class);
	}

	@Override
	public final Class<?> getActivityClass()
	{
		return ScreenSaverActivity.class;
	}

	@Override
	public final boolean isReceiverEnabled(Context context)
	{
		return BaseWidgetProvider.hasAnyWidget(context);
	}

	@Override
	public final void refreshWidgets(Context context)
	{
		UpdateService.cancelScheduledUpdates(context, UpdateService.class);
	}
}
