/*
 * Serves as the base broadcast receiver for the app's widgets. An update broadcast has its widget
 * ids, or else all ids of this provider, queued through UpdateBase, and then the subclass's update
 * service is started to process them. A delete broadcast clears the stored per-widget preferences
 * for that id. Crash reporting is configured from the subclass's preferences before each broadcast
 * is handled, and any failure is logged.
 */
package com.ixrazo.fancywidgets.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences2;

abstract public class WidgetProviderBase extends AppWidgetProvider {
    abstract public WidgetPreferences getPreferences(Context context);

    abstract public Class<?> getUpdateServiceClass();

    abstract protected Class<?> getProviderClass();

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        CrashReporter.initRelease(context, getPreferences(context).isUsageErrorReportingEnabled());

        try {
            // One preference object is pointed at each id in turn and cleared. Any exception ends
            // the loop without a report.
            WidgetPreferences2 appPrefs = new WidgetPreferences2(context);
            for (int id : appWidgetIds) {
                appPrefs.setWidgetId(id);
                appPrefs.clearPreferences();
            }
        } catch (Exception e) {
            // Ignore error
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        CrashReporter.initRelease(context, getPreferences(context).isUsageErrorReportingEnabled());

        try {
            String action = intent.getAction();
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                Bundle extras = intent.getExtras();

                int[] appWidgetIds = null;
                if (extras != null) {
                    appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                }
                // Without explicit ids, the update falls back to all widgets of getProviderClass;
                // if that lookup also fails, the ids may still be null when queued.
                if (appWidgetIds == null) {
                    try {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        // Fall back to all widgets of this provider
                        appWidgetIds = appWidgetManager
                                .getAppWidgetIds(new ComponentName(context, getProviderClass()));
                    } catch (Exception e) {
                        // Ignore error
                    }
                }

                // Ids are queued before the service starts, then the service is started with the
                // location-update action and update_type 1 to process them.
                UpdateBase.enqueueWidgetIds(appWidgetIds);

                Intent updateIntent = new Intent(context, getUpdateServiceClass());
                updateIntent.setAction("com.ixrazo.fancywidgets.UPDATE_LOCATION");
                updateIntent.putExtra("update_type", 1);
                context.startService(updateIntent);
            } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
                // A single EXTRA_APPWIDGET_ID is handled here instead of through super, and an
                // invalid id is ignored.
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            AppWidgetManager.INVALID_APPWIDGET_ID);
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        onDeleted(context, new int[] { appWidgetId });
                    }
                }
            } else {
                // All other actions go to the standard AppWidgetProvider dispatch.
                super.onReceive(context, intent);
            }
        } catch (Exception e) {
            // Failures are logged instead of rethrown, so a bad broadcast does not end the
            // receiver with an exception.
            Log.e("WidgetProviderBase", "Failed to handle widget broadcast", e);
        }
    }
}
