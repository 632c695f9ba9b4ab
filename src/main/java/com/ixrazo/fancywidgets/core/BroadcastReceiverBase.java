/*
 * Turns system and lock-screen broadcasts into widget refreshes for subclasses that supply the
 * enable check, the refresh itself and alarm scheduling. On every broadcast, onReceive first reads
 * the refresh preferences into fields. It then posts a task to the handler, calls refresh or
 * scheduleAt directly, or only records the lock state. scheduleRefresh relies on those fields
 * having been read first.
 */
package com.ixrazo.fancywidgets.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ixrazo.fancywidgets.data.Settings;
import com.ixrazo.fancywidgets.data.WeatherCache;

public abstract class BroadcastReceiverBase extends BroadcastReceiver
{
	protected Context context = null;

	protected Settings settings = null;

	/**
	 * Static, so the lock state set by one broadcast is seen by the receiver instances that handle
	 * later broadcasts in the same process.
	 */
	private static boolean screenLocked = false;

	private final Handler handler = new Handler();

	int refreshMode = 0;

	private WeatherCache prefs = null;

	private boolean refreshOnUnlock = false;

	private int refreshIntervalSeconds = 0;

	protected abstract boolean isEnabled();

	protected abstract Class getWidgetClass();

	protected abstract void refresh();

	protected abstract void scheduleAt(long ts);

	protected abstract Class getProviderClass();

	private void scheduleRefresh()
	{
		if (refreshMode != 0)
		{
			// Seconds are widened to long before scaling, so 3600 s becomes 3,600,000 ms without
			// int overflow.
			handler.postDelayed(new DelayedRefreshTask(this), refreshIntervalSeconds * 1000L);
		}

		if (refreshOnUnlock)
		{
			handler.post(new UnlockRefreshTask(this));
		}
	}

	@Override
	public void onReceive(Context c, Intent intent)
	{
		if (intent != null && isEnabled())
		{
			try
			{
				String action = intent.getAction();

				prefs = new WeatherCache(c);

				int wifiMode = settings.getWifiMode();
				int gprsMode = settings.getGprsMode();
				refreshMode = settings.getRefreshMode();
				refreshIntervalSeconds = settings.getRefreshDelaySeconds();
				refreshOnUnlock = settings.isRefreshOnUnlock();

				if ("android.intent.action.TIME_SET".equals(action) || "android.intent.action.TIMEZONE_CHANGED".equals(action)
						|| ("android.intent.action.ALARM_CHANGED".equals(action) && wifiMode == 4))
				{
					handler.post(new TimeChangedTask(this));
				}
				else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)
						|| ("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED".equals(action) && (gprsMode == 1 || gprsMode == 2))
						|| (ConnectivityActions.ACTION_DATA_STATE.equals(action) && gprsMode == 2))
				{
					// In interval mode a connectivity change does not refresh at once. The next
					// run is scheduled at last_refresh plus the interval, and the early return
					// skips refresh().
					if (settings.isIntervalRefresh())
					{
						long delta = (prefs.getLong("last_refresh") + settings.getRefreshInterval());

						scheduleAt(delta);
						return;
					}
					refresh();
				}
				else if ("android.intent.action.USER_PRESENT".equals(action))
				{
					// While the lock-screen app reports locked, USER_PRESENT is ignored and the
					// refresh waits for its UNLOCKED broadcast.
					if (!screenLocked)
					{
						scheduleRefresh();
					}
				}
				else if ("com.teslacoilsw.widgetlocker.intent.LOCKED".equals(action))
				{
					screenLocked = true;
				}
				else if ("com.teslacoilsw.widgetlocker.intent.UNLOCKED".equals(action))
				{
					screenLocked = false;

					scheduleRefresh();
				}
			}
			catch (Exception ex)
			{
				Log.e("BroadcastReceiverBase", "Failed to handle broadcast " + intent.getAction(), ex);
			}
		}
	}
}
