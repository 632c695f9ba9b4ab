/*
 * Base broadcast receiver that turns system, connectivity and lock-screen broadcasts into work for
 * a service the subclass names. Each onReceive first calls initialize and sets up crash reporting.
 * It then stops if the subclass reports itself disabled; otherwise it copies the refresh settings
 * into fields and dispatches on the action. Time, time zone and power changes post an UPDATE_ALL
 * start of the service. Connectivity-related actions either reschedule the periodic refresh or
 * refresh the widgets at once. Unlock actions go through scheduleUpdate. The static screenLocked
 * flag lets a later broadcast see an earlier lock.
 */
package com.ixrazo.fancywidgets.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

public abstract class ReceiverBase extends BroadcastReceiver {

    /**
     * true while the screen is locked (WidgetLocker)
     */
    private static boolean screenLocked = false;

    /**
     * Created with no looper argument, so it uses the looper of the thread building the receiver.
     * Posted runnables run there after onReceive has returned.
     */
    private final Handler handler = new Handler();

    protected WidgetPreferences appSettings = null;

    /**
     * Rebuilt for every broadcast; only its last_refresh value is read here.
     */
    private WeatherPreferences settings = null;

    /**
     * Refresh mode on unlock: 0 none, 1 weather, otherwise location
     */
    private int updateType = 0;

    private boolean showActivityOnUpdate = false;

    /**
     * Seconds to wait before the unlock refresh. It is multiplied by 1000 for postDelayed, so 5
     * gives a 5000 ms delay.
     */
    private int refreshDelay = 0;

    public abstract Class<?> getServiceClass();

    public abstract boolean isReceiverEnabled(Context context);

    /**
     * Initialize app settings etc onto this object from the given {@link Context}
     *
     * @param context Current {@link Context}
     */
    public abstract void initialize(Context context);

    /**
     * Schedule the next automatic refresh of the weather.
     */
    public abstract void scheduleRefresh(Context context, long interval,
                                         boolean shouldWakeUp);

    /**
     * Retrieve the activity class started by this receiver on unlock, used only
     * when showing an activity on update is enabled.
     *
     * @return An activity {@link Class}
     */
    public abstract Class<?> getActivityClass();

    /**
     * Starts the delayed unlock refresh and, if enabled, the unlock activity.
     */
    private void scheduleUpdate(final Context context) {
        // With updateType 0 no refresh is sent, but the activity below may still be started.
        if (updateType != 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent refreshIntent = new Intent(context, getServiceClass());
                    // Any non-zero mode other than 1 sends the location update action. Both
                    // actions carry update_type 2.
                    if (updateType == 1) {
                        refreshIntent.setAction("com.ixrazo.fancywidgets.UPDATE_WEATHER");
                    } else {
                        refreshIntent.setAction("com.ixrazo.fancywidgets.UPDATE_LOCATION");
                    }
                    refreshIntent.putExtra("update_type", 2);
                    context.startService(refreshIntent);
                }
            }, refreshDelay * 1000L);
        }
        // Posted without a delay, so the activity normally starts before the delayed refresh
        // fires.
        if (showActivityOnUpdate) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent startIntent = new Intent(context,
                            getActivityClass());
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startIntent);
                }
            });
        }
    }

    public abstract void refreshWidgets(Context context);

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (null != intent) {
            // Must run first, because appSettings starts null and is read immediately afterwards.
            initialize(context);
            //default exception reporter
            CrashReporter.initRelease(context,
                    appSettings.isUsageErrorReportingEnabled());
            // A disabled receiver returns after crash reporting is set up but before any setting
            // is read or any action is handled.
            if (!isReceiverEnabled(context)) {
                return;
            }
            String action = intent.getAction();
            settings = new WeatherPreferences(context);

            final int extraInformation = appSettings.getExtraInfo();

            final int autoRefresh = appSettings.getAutoRefreshValue();

            // These values are kept in fields because scheduleUpdate reads them, including inside
            // its posted runnable.
            updateType = appSettings.getRefreshUnlockMode();

            refreshDelay = appSettings.getRefreshUnlockDelay();

            showActivityOnUpdate = appSettings.isUnlockAnimated();

            // Only exceptions thrown while dispatching are caught and logged; the posted runnables
            // run later, outside this try.
            try {
                if (Intent.ACTION_TIME_CHANGED.equals(action)
                        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                        || Intent.ACTION_POWER_CONNECTED.equals(action)
                        || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent updateIntent = new Intent(
                                    "com.ixrazo.fancywidgets.UPDATE_ALL");
                            updateIntent.setClass(context, getServiceClass());
                            context.startService(updateIntent);
                        }
                    });
                } else if ("android.intent.action.ALARM_CHANGED".equals(action)
                        && extraInformation == 4) {
                    // Same service start as the time-change branch, but delayed by 200 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent updateIntent = new Intent(
                                    "com.ixrazo.fancywidgets.UPDATE_ALL");
                            updateIntent.setClass(context, getServiceClass());
                            context.startService(updateIntent);
                        }
                    }, 200);
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                        || (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)
                        && (autoRefresh == 1 || autoRefresh == 2))
                        || ("com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(action) && autoRefresh == 2)) {
                    // When background refresh is allowed, the next refresh is scheduled at
                    // last_refresh plus the interval. For example, a last refresh at time T with a
                    // 3,600,000 ms interval gives T + 3,600,000. Otherwise the widgets are
                    // refreshed directly.
                    if (appSettings.isBackgroundRefreshAllowed()) {
                        scheduleRefresh(context, settings.getLong("last_refresh")
                                + appSettings.getRefreshIntervalMillis(), appSettings.isWakeupRefreshEnabled());
                    } else {
                        refreshWidgets(context);
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // While the external lock screen reports locked, the system unlock event is
                    // ignored, and that lock screen's own UNLOCKED action triggers the update
                    // instead.
                    if (!screenLocked) {
                        scheduleUpdate(context);
                    }
                } else if ("com.teslacoilsw.widgetlocker.intent.LOCKED".equals(action)) {
                    screenLocked = true;
                } else if ("com.teslacoilsw.widgetlocker.intent.UNLOCKED".equals(action)) {
                    screenLocked = false;
                    scheduleUpdate(context);
                }

            } catch (Exception e) {
                Log.e("ReceiverBase", "Failed to handle broadcast " + action, e);
            }
        }
    }
}
