/*
 * Handles widget service intents and refreshes app widgets on a background thread. Static helpers
 * set and cancel AlarmManager alarms whose PendingIntents target the given service class with one
 * of three actions. handleIntent launches a clock or calendar app for launch actions and returns
 * early. For refresh actions it decides from settings, the cache and update_type whether to call
 * performUpdate, then starts a drain thread if none is running. run takes widget ids from the
 * static queue filled by addWidgetIds, builds views for each through the subclass, pushes them to
 * AppWidgetManager and then stops the service.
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

import com.ixrazo.commons.util.AppSetup;
import com.ixrazo.fancywidgets.data.Settings;
import com.ixrazo.fancywidgets.data.WeatherCache;

import java.util.LinkedList;
import java.util.Queue;

public abstract class UpdateServiceBase extends Service implements Runnable {

	/**
	 * Guards threadRunning and pendingWidgetIds, so at most one drain thread is started at a time.
	 */
	private static Object lock = new Object();
	private static boolean threadRunning = false;
	/**
	 * Holds boxed Integer widget ids; duplicates are allowed, so an id added twice is rebuilt
	 * twice.
	 */
	private static Queue pendingWidgetIds = new LinkedList();

	private Settings settings = null;
	private WeatherCache cache = null;

	/**
	 * Clamps a past time to now and picks the location or weather action from the my-location
	 * flag; the alarm wakes the device only when wake-up is enabled.
	 */
	public static void scheduleUpdate(Context context,
			long scheduledTime,
			Class serviceClass) {

		if (scheduledTime < System.currentTimeMillis()) {
			scheduledTime = System.currentTimeMillis();
		}

		Settings settings = new Settings(context);
		WeatherCache cache = new WeatherCache(context);

		boolean wakeUp = settings.isWakeUpEnabled();

		String action = "com.ixrazo.fancywidgets.UPDATE_WEATHER";
		if (cache.isMyLocationEnabled()) {
			action = "com.ixrazo.fancywidgets.UPDATE_LOCATION";
		}

		Intent msgIntent = new Intent(action);
		msgIntent.setClass(context, serviceClass);

		try {
			// Request code 0 with the same action and class matches an existing PendingIntent, so
			// setting an alarm replaces the earlier alarm for that action and the cancel methods
			// can find it.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 

			int alarmType = wakeUp ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;

			alarmManager.set(alarmType, scheduledTime, pendingIntent);

		} catch (Exception e) {

			Log.w("UpdateService", "Fail to schedule the next update.");
		}
	}

	/**
	 * Targets the start of the next minute: at 10:15:42 the time becomes 10:16:42, and zeroing the
	 * seconds gives 10:16:00; it uses a non-waking RTC alarm.
	 */
	public static void scheduleTimeUpdate(Context context, Class serviceClass) {

		try {
			Time now = new Time();
			now.set(System.currentTimeMillis() + 60000L);
			now.second = 0;

			long nextTime = now.toMillis(false);

			Intent msgIntent = new Intent("com.ixrazo.fancywidgets.UPDATE_ALL");
			msgIntent.setClass(context, serviceClass);

			PendingIntent pendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
			alarmManager.set(AlarmManager.RTC, nextTime, pendingIntent);

		} catch (Exception e) {

			Log.w("UpdateService", "Fail to schedule the next time update.");
		}
	}

	/**
	 * Cancels all three alarm actions, but only when no widgets remain.
	 */
	public static void cancelAlarms(Context context, boolean hasWidgets, Class serviceClass) {

		if (! hasWidgets) {
			Log.d("UpdateService", "All widgets are removed. Cancel alarms.");

			try {
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 

				Intent msgIntent = new Intent("com.ixrazo.fancywidgets.UPDATE_ALL");
				msgIntent.setClass(context, serviceClass);
				
				PendingIntent pendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);
				alarmManager.cancel(pendingIntent);

				msgIntent = new Intent("com.ixrazo.fancywidgets.UPDATE_LOCATION");
				msgIntent.setClass(context, serviceClass);

				pendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);
				alarmManager.cancel(pendingIntent);

				msgIntent = new Intent("com.ixrazo.fancywidgets.UPDATE_WEATHER");
				msgIntent.setClass(context, serviceClass);

				pendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);
				alarmManager.cancel(pendingIntent);

			} catch (Exception e) {

				Log.w("UpdateService", "Fail to cancel the next update.");
			}
		}
	}

	/**
	 * Cancels the location and weather alarms but leaves the UPDATE_ALL minute tick scheduled.
	 */
	public static void cancelUpdates(Context context, Class serviceClass) {

		try {
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 

			Intent msgIntent = new Intent("com.ixrazo.fancywidgets.UPDATE_LOCATION");
			msgIntent.setClass(context, serviceClass);

			PendingIntent pendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);
			alarmManager.cancel(pendingIntent);

			msgIntent = new Intent("com.ixrazo.fancywidgets.UPDATE_WEATHER");
			msgIntent.setClass(context, serviceClass);

			pendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);
			alarmManager.cancel(pendingIntent);

		} catch (Exception e) {

			Log.w("UpdateService", "Fail to cancel the next update.");
		}
	}

	/**
	 * Checking for emptiness and clearing threadRunning under one lock means that ids added
	 * afterwards either reach a thread still looping or find the flag cleared, so the next
	 * handleIntent starts a new thread.
	 */
	private static boolean hasPendingWidgets() {

		synchronized(lock) {
			boolean b = !pendingWidgetIds.isEmpty();
			if (!b) {
				threadRunning = false;
			}
			return b;
		}
	}

	/**
	 * Returns 0 when the queue is empty.
	 */
	private static int pollWidgetId() {

		synchronized(lock) {
			Object o = pendingWidgetIds.peek();
			if (o == null) {
				return 0;
			}
			return (Integer)pendingWidgetIds.poll();
		}
	}

	public static void addWidgetIds(int[] widgetIds) {

		synchronized(lock) {
			if (widgetIds != null) {
				for (int id : widgetIds) {
					pendingWidgetIds.add(id);
				}
			}
		}
	}

	/**
	 * For a non-null intent, prepareUpdate runs before any action is read; a null intent skips
	 * straight to the thread start.
	 */
	private void handleIntent(Intent intent) {

		if (intent != null) {
			this.prepareUpdate();

			String action = intent.getAction();

			// Tries a fixed list of clock activities in order. getActivityInfo throws
			// NameNotFoundException for a missing one, which moves on to the next; if none exists,
			// nothing launches. The early return skips the drain thread.
			if ("com.ixrazo.fancywidgets.LAUNCH_ALARM_APP".equals(action)) {
				PackageManager packageManager = getPackageManager();
				
				try {
					// try Google deskclock
					packageManager.getActivityInfo(new ComponentName("com.google.android.deskclock",
							"com.android.deskclock.AlarmClock"), 0);
					Intent appIntent = new Intent();
					appIntent.setClassName("com.google.android.deskclock",
							"com.android.deskclock.AlarmClock");
					appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(appIntent);
				} catch (PackageManager.NameNotFoundException e) {
					try {
						// try Android deskclock
						packageManager.getActivityInfo(new ComponentName("com.android.deskclock",
								"com.android.deskclock.AlarmClock"), 0);
						Intent appIntent = new Intent();
						appIntent.setClassName("com.android.deskclock",
								"com.android.deskclock.AlarmClock");
						appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(appIntent);
					} catch (PackageManager.NameNotFoundException e2) {
						try {
							// try HTC clock package
							packageManager.getActivityInfo(new ComponentName("com.htc.android.worldclock",
									"com.htc.android.worldclock.WorldClockTabControl"), 0);
							Intent appIntent = new Intent();
							appIntent.setClassName("com.htc.android.worldclock",
									"com.htc.android.worldclock.WorldClockTabControl");
							appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							startActivity(appIntent);
						} catch (PackageManager.NameNotFoundException e3) {
							try {
								// try Android alarm clock package
								packageManager.getActivityInfo(new ComponentName("com.android.alarmclock",
										"com.android.alarmclock.AlarmClock"), 0);
								Intent appIntent = new Intent();
								appIntent.setClassName("com.android.alarmclock",
										"com.android.alarmclock.AlarmClock");
								appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
								startActivity(appIntent);
							} catch (PackageManager.NameNotFoundException e4) {
								try {
									// try Motorola clock package
									packageManager.getActivityInfo(new ComponentName("com.motorola.blur.alarmclock",
											"com.motorola.blur.alarmclock.AlarmClock"), 0);
									Intent appIntent = new Intent();
									appIntent.setClassName("com.motorola.blur.alarmclock",
											"com.motorola.blur.alarmclock.AlarmClock");
									appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
									startActivity(appIntent);
								} catch (PackageManager.NameNotFoundException e5) {
								}
							}
						}
					}
				}
				stopSelf();
				return;
			}
			
			// Tries two calendar packages in the same way, then stops without starting the drain
			// thread.
			if ("com.ixrazo.fancywidgets.LAUNCH_CALENDAR_APP".equals(action)) {
				PackageManager packageManager = getPackageManager();
				
				try {
					packageManager.getActivityInfo(new ComponentName("com.android.calendar",
							"com.android.calendar.LaunchActivity"), 0);
					Intent appIntent = new Intent();
					appIntent.setClassName("com.android.calendar",
							"com.android.calendar.LaunchActivity");
					appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(appIntent);
				} catch (PackageManager.NameNotFoundException e) {
					try {
						packageManager.getActivityInfo(new ComponentName("com.google.android.calendar",
								"com.android.calendar.LaunchActivity"), 0);
						Intent appIntent = new Intent();
						appIntent.setClassName("com.google.android.calendar",
								"com.android.calendar.LaunchActivity");
						appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(appIntent);
					} catch (PackageManager.NameNotFoundException e2) {
					}
				}
				stopSelf();
				return;
			}

			boolean performUpdate = false;

			boolean autoRefresh = settings.isAutoRefreshEnabled();
			long lastUpdate = cache.getLong("last_refresh");
			long intervalMs = settings.getRefreshInterval();

			int updateType = intent.getIntExtra("update_type", 0);
			
			if ("com.ixrazo.fancywidgets.UPDATE_ALL".equals(action)) {
				if (settings.getClockMode() == 3) {
					LocationHelper.onTimeTick(this);
				}
				// A refresh runs when auto refresh is on and the last one is older than the
				// interval plus 120,000 ms. With a one-hour interval, a refresh 61 minutes ago
				// waits and one 63 minutes ago runs. updateAll runs in every case.
				if (autoRefresh && lastUpdate + intervalMs + 120000L < System.currentTimeMillis()) {
					performUpdate = true;
				}
				this.updateAll();
			
			} else if ("com.ixrazo.fancywidgets.UPDATE_LOCATION".equals(action) 
					|| "com.ixrazo.fancywidgets.UPDATE_WEATHER".equals(action)) {
				
				// Types 0, 1, 2 and 3 are handled; any other value leaves performUpdate false.
				switch (updateType) {
				case 0:
					if (autoRefresh) {
						Log.d("UpdateService", "Refresh on UPDATE_SCHED.");
						performUpdate = true;
					} else {
						Log.d("UpdateService", "Auto refresh disabled.");
					}
					break;
				case 2:
					int unlockMinutes = settings.getUnlockRefreshMinutes();
					// With a 15-minute unlock setting, an update 10 minutes ago skips the refresh,
					// while one 20 minutes ago runs it.
					performUpdate = (System.currentTimeMillis() >= lastUpdate + (unlockMinutes * 60000L));
					if (performUpdate) {
						Log.d("UpdateService", "Refresh on unlock.");
					} else {
						Log.d("UpdateService", "Last update less than " + unlockMinutes + " minutes ago.");
					}
					break;
				case 3:
					Log.d("UpdateService", "Refresh on request.");
					performUpdate = true;
					break;
				case 1:
					// Cached data is loaded first. Once the interval has passed, a refresh runs.
					// Otherwise the next update is scheduled when auto refresh is on, and a nested
					// UPDATE_ALL is handled with update_type 0. That nested call runs
					// prepareUpdate and updateAll and may start the drain thread, which the outer
					// call then finds running.
					this.loadCachedData();

					if (System.currentTimeMillis() >= lastUpdate + intervalMs) {
						Log.d("UpdateService", "Refresh on UPDATE_CACHED.");
						performUpdate = true;
					} else {
						if (autoRefresh){
							this.scheduleNextUpdate(lastUpdate + intervalMs);
						}
						Log.d("UpdateService", "Use cached data.");

						Intent updateAllIntent = new Intent("com.ixrazo.fancywidgets.UPDATE_ALL");
						this.handleIntent(updateAllIntent);
					}
					break;
				}

			}
			if (performUpdate) { 
				// Receives the original action and update type, not the nested UPDATE_ALL.
				this.performUpdate(action, updateType);
			}
		}

		synchronized(lock) {
			if (threadRunning == false) {
				threadRunning = true;
				new Thread(this).start();
			}
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.settings = this.getSettings();
		AppSetup.applyServiceLanguage(this, settings.getLanguage());

		// Language is applied before the settings are loaded, and the cache is created only after
		// both.
		this.settings.load();

		this.cache = new WeatherCache(this);
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);	
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return START_STICKY;
	}

	/** (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		// Each id is built and sent on its own; an exception for one widget is swallowed so the
		// rest still update, and null views are skipped.
		while (hasPendingWidgets()) {
			int appWidgetId = pollWidgetId();
			try {
				RemoteViews updateViews = buildViews(appWidgetId);
				if (updateViews != null) {
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		// Reached only after hasPendingWidgets finds the queue empty and clears threadRunning.
		this.stopSelf();
	}

	protected abstract Settings getSettings();
	protected abstract RemoteViews buildViews(int appWidgetId);

	protected abstract void scheduleNextUpdate(long nextUpdateTime);
	protected abstract void prepareUpdate();
	protected abstract void loadCachedData();
	protected abstract void updateAll();
	protected abstract void performUpdate(String action, int updateType);
}
