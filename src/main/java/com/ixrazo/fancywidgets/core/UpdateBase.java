/*
 * Runs a started service that turns intents into widget work. Three launch actions open an alarm
 * clock, a calendar or the power usage screen, then stop the service. Update actions decide from
 * settings and the last_refresh time whether performUpdate should fetch fresh data. Every other
 * path ends by starting at most one background thread, which drains widget ids queued through
 * enqueueWidgetIds, builds RemoteViews for each one, pushes them to AppWidgetManager and stops the
 * service. Static helpers set or cancel AlarmManager alarms that send these update intents back to
 * a given service class. setup must assign settings before anything else reads it.
 */
package com.ixrazo.fancywidgets.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

import java.util.LinkedList;
import java.util.Queue;

public abstract class UpdateBase extends Service implements Runnable {

	/**
	 * Rows are label, package and activity class; each row is probed in order.
	 */
	private static final String[][] alarmClockApps = { { "Desk Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock" },
			{ "Google Desk Clock", "com.google.android.deskclock", "com.android.deskclock.AlarmClock" }, { "Alarm Clock", "com.android.alarmclock", "com.android.alarmclock.AlarmClock" },
			{ "HTC Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" }, { "Samsung Clock", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage" },
			{ "Motorola Clock", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock" }, { "Sony Ericsson Clock", "com.sonyericsson.alarm", "com.sonyericsson.alarm.Alarm" }, };
	/**
	 * Same row layout as alarmClockApps.
	 */
	private static final String[][] calendarApps = { { "Android Calendar", "com.android.calendar", "com.android.calendar.LaunchActivity" },
			{ "Google Calendar", "com.google.android.calendar", "com.android.calendar.LaunchActivity" }, { "HTC Calendar", "com.htc.calendar", "com.htc.calendar.LaunchActivity" }, };

	/**
	 * All three statics are shared by every instance; lock guards draining and pendingWidgetIds
	 * together.
	 */
	private static Object lock = new Object();
	/**
	 * True while a drain thread is running, so handleIntent starts no second one.
	 */
	private static boolean draining = false;
	private static Queue<Integer> pendingWidgetIds = new LinkedList<Integer>();

	protected WidgetPreferences settings = null;
	private WeatherPreferences prefs = null;

	public UpdateBase() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only works through start intents.
		return null;
	}

	/**
	 * Launch an installed calendar application.
	 */
	private static void launchCalendarApp(Context context) {

		String appLabel = "";
		PackageManager packageManager = context.getPackageManager();
		boolean found = false;
		Intent launchIntent = new Intent();
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// getActivityInfo throws NameNotFoundException for missing apps; the loop has no break, so
		// the last installed row sets the component.
		for (int i = 0; i < calendarApps.length; i++) {

			appLabel = calendarApps[i][0];
			ComponentName componentName = new ComponentName(calendarApps[i][1], calendarApps[i][2]);
			try {
				packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
				launchIntent.setComponent(componentName);
				found = true;
			} catch (PackageManager.NameNotFoundException e) {
				// do nothing
			}
		}

		// When no listed app is installed, nothing is started.
		if (found) {
			try {
				context.startActivity(launchIntent);
			} catch (Exception e) {
				Log.w("UpdateService", "Failed to launch " + appLabel + "!");
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// setup must assign settings, which the next lines dereference.
		setup();

		CrashReporter.initDebug(this, settings.isUsageErrorReportingEnabled());

		WidgetUtils.setAppLocale(this, settings.getAppLocale());

		// handleIntent reads last_refresh from prefs.
		prefs = new WeatherPreferences(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// onStartCommand does not call super, so each start runs handleIntent only once.
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// With START_STICKY a restart can deliver a null intent, which skips straight to the drain
		// step.
		return START_STICKY;
	}

	private void handleIntent(Intent intent) {

		if (intent != null) {
			// updateSettings runs before any settings value is read below.
			updateSettings();

			String action = intent.getAction();

			/** Check for launching the alarm clock app */
			if ("com.ixrazo.fancywidgets.LAUNCH_ALARM_APP".equals(action)) {
				PackageManager packageManager = getPackageManager();
				Intent launchIntent = null;
				String appLabel = "";
				boolean found = false;
				launchIntent = new Intent();
				launchIntent.setAction(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				for (int i = 0; i < alarmClockApps.length; i++) {

					appLabel = alarmClockApps[i][0];
					try {
						ComponentName componentName = new ComponentName(alarmClockApps[i][1], alarmClockApps[i][2]);
						packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
						launchIntent.setComponent(componentName);
						found = true;
					} catch (PackageManager.NameNotFoundException e) {
						// do nothing
					}
				}

				if (found) {
					try {
						startActivity(launchIntent);
					} catch (Exception e) {
						Log.w("UpdateService", "Failed to launch " + appLabel + "!");
					}
				}

				// Returning here skips the drain step for launch actions.
				stopSelf();
				return;
			}

			/** Check for launching the calendar */
			if ("com.ixrazo.fancywidgets.LAUNCH_CALENDAR_APP".equals(action)) {
				launchCalendarApp(this);
				stopSelf();
				return;
			}

			/** Check for launching the power usage summary */
			if ("com.ixrazo.fancywidgets.LAUNCH_POWER_USAGE".equals(action)) {
				Intent launchIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(launchIntent);
				} catch (Exception e) {
					Log.w("UpdateService", "Failed to launch power usage!");
				}
				stopSelf();
				return;
			}

			boolean updateAllowed = settings.isBackgroundRefreshAllowed();
			long lastUpdatedTime = prefs.getLong("last_refresh");
			long interval = settings.getRefreshIntervalMillis();
			boolean exactTiming = settings.isWakeupRefreshEnabled();

			boolean updatePending = false;
			int updateType = intent.getIntExtra("update_type", 0);

			if (("com.ixrazo.fancywidgets.UPDATE_ALL".equals(action)) || ("com.ixrazo.fancywidgets.WEATHER_UPDATED".equals(action))) {
				if (settings.getExtraInfo() == 3) {
					WidgetUtils.logBatteryStatus(this);
				}

				// Two minutes of grace past the interval: with a 3600000 ms interval and last
				// refresh at T, an update is pending only after T + 3720000. refreshData runs
				// either way.
				if (updateAllowed && ((lastUpdatedTime + interval + 120000) < System.currentTimeMillis())) {
					updatePending = true;
				}

				refreshData();

			} else if ("com.ixrazo.fancywidgets.UPDATE_LOCATION".equals(action) || "com.ixrazo.fancywidgets.UPDATE_WEATHER".equals(action)) {

				// update_type defaults to 0, the scheduled case.
				switch (updateType) {
				case 0: // scheduled
					if (!updateAllowed) {
						Log.d("UpdateService", "Auto refresh disabled.");
						break;
					}

					Log.d("UpdateService", "Refresh on UPDATE_SCHED.");
					updatePending = true;
					break;

				case 1: // cached data may be used

					loadCache();

					// While cached data is still fresh, the next alarm is set for its expiry and
					// the method recurses with UPDATE_ALL to redraw; that call finds no grace
					// overrun, so no fetch follows.
					if (System.currentTimeMillis() < lastUpdatedTime + interval) {
						if (updateAllowed) {
							scheduleNext(lastUpdatedTime + interval, exactTiming);
						}

						Log.d("UpdateService", "Use cached data.");

						Intent nextIntent = new Intent("com.ixrazo.fancywidgets.UPDATE_ALL");
						handleIntent(nextIntent);
						break;
					}

					Log.d("UpdateService", "Refresh on UPDATE_CACHED.");
					updatePending = true;
					break;

				case 3: // on request
					Log.d("UpdateService", "Refresh on request.");
					updatePending = true;
					break;

				case 2: // on unlock
					// check refresh interval
					int refreshInterval = settings.getRefreshUnlockInterval();
					// Multiplying by 60000L keeps the product a long: a 30-minute setting is
					// 1800000 ms.
					if (System.currentTimeMillis() < lastUpdatedTime + refreshInterval * 60000L) {
						Log.d("UpdateService", "Last update less than " + refreshInterval + " minutes ago.");
						break;
					}
					Log.d("UpdateService", "Refresh on unlock.");
					updatePending = true;
					break;
				default:
					break;

				}
			}

			// performUpdate receives the original action and update type.
			if (updatePending) {
				performUpdate(action, updateType);
			}
		}

		// Reached by every non-launch intent, including a null one; the draining check keeps
		// repeated calls from starting extra threads.
		synchronized (lock) {
			if (!draining) {
				draining = true;
				new Thread(this).start();
			}
		}
	}

	/**
	 * Only appends ids, keeping order and duplicates, and ignores a null array; the next
	 * handleIntent starts the drain.
	 */
	public static void enqueueWidgetIds(int[] widgetIds) {
		synchronized (lock) {
			if (widgetIds != null) {
				for (int widgetId : widgetIds) {
					pendingWidgetIds.add(widgetId);
				}
			}
		}
	}

	/**
	 * Passing cleanup as true does nothing. Otherwise the three alarms are cancelled by rebuilding
	 * PendingIntents with the same action, class and request code 0, since AlarmManager matches on
	 * those.
	 */
	public static void cancelAlarms(Context context, boolean cleanup, Class<?> clazz) {
		if (!cleanup) {
			Log.d("UpdateService", "All widgets are removed. Cancel alarms.");
			try {
				AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent("com.ixrazo.fancywidgets.UPDATE_ALL");
				intent.setClass(context, clazz);
				PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
				alarm.cancel(pendingIntent);

				intent = new Intent("com.ixrazo.fancywidgets.UPDATE_LOCATION");
				intent.setClass(context, clazz);
				pendingIntent = PendingIntent.getService(context, 0, intent, 0);
				alarm.cancel(pendingIntent);

				intent = new Intent("com.ixrazo.fancywidgets.UPDATE_WEATHER");
				intent.setClass(context, clazz);
				pendingIntent = PendingIntent.getService(context, 0, intent, 0);
				alarm.cancel(pendingIntent);
			} catch (Exception e) {
				Log.w("UpdateService", "Fail to cancel the next update.");
			}
		}
	}

	public static void scheduleUpdate(Context context, long time, boolean exactTiming, Class<?> clazz) {
		// Times in the past are clamped to now, so the alarm fires at once.
		if (time < System.currentTimeMillis()) {
			time = System.currentTimeMillis();
		}

		WeatherPreferences prefs = new WeatherPreferences(context);
		String action = "com.ixrazo.fancywidgets.UPDATE_WEATHER";
		// Without a stored location, the alarm asks for a location update instead of weather.
		if (prefs.isLocationMissing()) {
			action = "com.ixrazo.fancywidgets.UPDATE_LOCATION";
		}

		Intent intent = new Intent(action);
		intent.setClass(context, clazz);
		try {
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP wakes the device; RTC waits until it is awake anyway.
			alarm.set(exactTiming ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, time, pendingIntent);
		} catch (Exception e) {
			Log.w("UpdateService", "Fail to schedule the next update.");
		}
	}

	public static void scheduleTimeUpdate(Context context, Class<?> clazz) {
		try {
			Time now = new Time();
			// Aims at the start of the next minute: at 10:15:42 it adds 60 s to get 10:16:42, then
			// zeroes the seconds to get 10:16:00.
			now.set(System.currentTimeMillis() + 60000);
			now.second = 0;
			long millis = now.toMillis(false);
			Intent intent = new Intent("com.ixrazo.fancywidgets.UPDATE_ALL");
			intent.setClass(context, clazz);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC, millis, pendingIntent);
		} catch (Exception e) {
			Log.w("UpdateService", "Fail to schedule the next time update.");
		}
	}

	/**
	 * Cancels only the location and weather alarms, leaving the per-minute UPDATE_ALL alarm in
	 * place.
	 */
	public static void cancelScheduledUpdates(Context context, Class<?> clazz) {
		try {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("com.ixrazo.fancywidgets.UPDATE_LOCATION");
			intent.setClass(context, clazz);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			alarm.cancel(pendingIntent);
			intent = new Intent("com.ixrazo.fancywidgets.UPDATE_WEATHER");
			intent.setClass(context, clazz);
			pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			alarm.cancel(pendingIntent);
		} catch (Exception e) {
			Log.w("UpdateService", "Fail to cancel the next update.");
		}
	}

	/**
	 * Clearing draining under the same lock as the emptiness check means ids queued afterwards get
	 * a fresh thread on the next handleIntent.
	 */
	private static boolean hasPendingWidgets() {
		boolean hasPendingWidgets = false;

		synchronized (lock) {
			hasPendingWidgets = !pendingWidgetIds.isEmpty();
			if (!hasPendingWidgets)
				draining = false;
		}
		return hasPendingWidgets;
	}

	private static int pollWidgetId() {
		int widgetId = 0;

		synchronized (lock) {
			// An empty queue yields widget id 0.
			if (pendingWidgetIds.peek() == null)
				widgetId = 0;
			else
				widgetId = pendingWidgetIds.poll();
		}

		return widgetId;
	}

	/**
	 * A widget whose build throws or returns null is skipped, so one failure does not block the
	 * rest of the queue.
	 */
	public void run() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		while (hasPendingWidgets()) {
			int widgetId = pollWidgetId();

			try {
				RemoteViews views = buildViews(widgetId);
				if (views != null)
					appWidgetManager.updateAppWidget(widgetId, views);
			} catch (Exception e) {
				// do nothing
			}
		}

		// The service stops once the queue is empty.
		stopSelf();
	}

	/** To be overrided **/
	public abstract void setup();

	/** To be overrided **/
	public abstract void loadCache();

	/** To be overrided **/
	public abstract void updateSettings();

	/** To be overrided **/
	public abstract void refreshData();

	/** To be overrided **/
	public abstract void performUpdate(String action, int updateType);

	/** To be overrided **/
	public abstract void scheduleNext(long time, boolean exactTiming);

	/** To be overrided **/
	public abstract RemoteViews buildViews(int widgetId);
}
