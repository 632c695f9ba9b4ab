/*
 * Acts as the central update service. performUpdate forwards the location and weather actions,
 * with their update type, to their own services. Scheduling goes through UpdateBase with this
 * class as the target, while view building and data refresh delegate to WidgetViewBuilder and
 * BaseWidgetProvider. Each onStartCommand refreshes all widgets and then sends usage statistics
 * before handing the command to UpdateBase. These cover at most one retention and day-activity
 * report per calendar date, plus one-time events when the time since first start falls inside
 * fixed windows, with state kept in default shared preferences and the "fancy_statical" file.
 */
package com.ixrazo.fancywidgets;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.renrafen.lib.statistical.StatisticalManager;
import com.ixrazo.fancywidgets.core.UpdateBase;
import com.ixrazo.fancywidgets.core.WidgetUtils;
import com.ixrazo.fancywidgets.util.AppPrefs;
import com.ixrazo.fancywidgets.util.tools.DateFormatter;

import java.util.HashMap;
import java.util.Map;

public class UpdateService extends UpdateBase {
    
	@Override
	public final void setup() {
		settings = new WidgetPreferences(this);
	}

	@Override
	public final void performUpdate(String action, int updateType) {
		// An unknown action leaves startSrv null, so nothing starts. The two checks can't both
		// match, because one string equals only one of the constants.
		Intent startSrv = null;
		if ("com.ixrazo.fancywidgets.UPDATE_LOCATION".equals(action)) {
			startSrv = new Intent(this, UpdateLocationService.class);
		}
		if ("com.ixrazo.fancywidgets.UPDATE_WEATHER".equals(action)) {
			startSrv = new Intent(this, UpdateWeatherService.class);
		}
		if (startSrv != null) {
			startSrv.putExtra("update_type", updateType);
			startService(startSrv);
		}
	}

	@Override
	public final void scheduleNext(long delay, boolean cancelFirst) {
		UpdateBase.scheduleUpdate(this, delay, cancelFirst, UpdateService.class);
	}

	@Override
	public final void updateSettings() {
		UpdateBase.scheduleTimeUpdate(this, UpdateService.class);
	}

	@Override
	public final RemoteViews buildViews(int widgetId) {
		return WidgetViewBuilder.buildViews(this, widgetId);
	}

	@Override
	public final void refreshData() {
		BaseWidgetProvider.updateAllWidgets(this);
	}
	
	@Override
	public final void loadCache() {
		WeatherNotifier.sendWeatherNotifications(this);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // onCreate runs before the first onStartCommand, so WidgetUtils.init is done before any
	    // widget refresh below.
	    WidgetUtils.init();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BaseWidgetProvider.updateAllWidgets(this);
		
		// Dates are compared as "yyyy-MM-dd" strings, so the report is tied to the calendar date
		// string rather than to 24 hours having passed.
		String lastRetentionTime = PreferenceManager.getDefaultSharedPreferences(this).getString("last_retention_day", "");

		// When no day is stored yet, the first-start date is used, so nothing is reported on the
		// day of first start.
		if(TextUtils.isEmpty(lastRetentionTime)) {
			lastRetentionTime = DateFormatter.formatDate(AppPrefs.getFirstStartTime(this), "yyyy-MM-dd");
		}

		String today = DateFormatter.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
		if(!lastRetentionTime.equals(today)) {
			// A first-start time that is not positive means none was saved. The else branch
			// records one now and skips reporting for this start.
			if(AppPrefs.getFirstStartTime(this) > 0) {
				// Counts whole days since first start, beginning at 1. For example, 36 hours in
				// gives 129600000 / 86400000 = 1, plus 1, which is day 2.
				long dayIndex = (System.currentTimeMillis() - AppPrefs.getFirstStartTime(this))/(24 * 60 * 60 * 1000) + 1;

				Map<String, String > params = new HashMap<String, String>();
				params.put("day_count", String.valueOf(dayIndex));
				StatisticalManager.a().a(this, "retention_N_day", params);

				// Stored right after the retention call, so later starts on the same date skip
				// this whole block.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString("last_retention_day", today).apply();

				// One map is reused for every size. Each size found overwrites widget_size and
				// makes its own call with using_widget "1", so a device with 1x1 and 4x4 widgets
				// produces two calls.
				Map<String, String > paramsDay = new HashMap<String, String>();
				if (BaseWidgetProvider.hasAnyWidget(this)) {
					paramsDay.put("using_widget", "1");

					if (BaseWidgetProvider.hasWidgets(this, Widget11Provider.class)) {
						paramsDay.put("widget_size", "1x1");
						StatisticalManager.a().a(this, "day_activite", paramsDay);
					}
					if (BaseWidgetProvider.hasWidgets(this, Widget12Provider.class)) {
						paramsDay.put("widget_size", "2x1");
						StatisticalManager.a().a(this, "day_activite", paramsDay);
					}
					if (BaseWidgetProvider.hasWidgets(this, Widget14Provider.class)) {
						paramsDay.put("widget_size", "4x1");
						StatisticalManager.a().a(this, "day_activite", paramsDay);
					}
					if (BaseWidgetProvider.hasWidgets(this, Widget24Provider.class)) {
						paramsDay.put("widget_size", "4x2");
						StatisticalManager.a().a(this, "day_activite", paramsDay);
					}
					if (BaseWidgetProvider.hasWidgets(this, Widget44Provider.class)) {
						paramsDay.put("widget_size", "4x4");
						StatisticalManager.a().a(this, "day_activite", paramsDay);
					}
				} else {
					// With no widgets there is a single call, carrying using_widget "0" and no
					// widget_size.
					paramsDay.put("using_widget", "0");
					StatisticalManager.a().a(this, "day_activite", paramsDay);
				}
			} else {
				AppPrefs.saveFirstStartTime(this);
			}
		}

		// One-time activity events, each sent once inside a time window after the first start
		if(!getSharedPreferences("fancy_statical", MODE_PRIVATE).getBoolean("active_10_min", false)) {
			// 480000 to 780000 ms is 8 to 13 minutes after first start. If no start command
			// arrives in that span, the flag stays false but the event can never fire later.
			if(System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) >= 480000L && System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) <= 780000L) {
				getSharedPreferences("fancy_statical", MODE_PRIVATE).edit().putBoolean("active_10_min", true).apply();
				StatisticalManager.a().a(this, "active_10m");
			}
		}
		if(!getSharedPreferences("fancy_statical", MODE_PRIVATE).getBoolean("active_1_H", false)) {
			// 3480000 to 3780000 ms is 58 to 63 minutes after first start.
			if(System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) >= 3480000L && System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) <= 3780000L) {
				getSharedPreferences("fancy_statical", MODE_PRIVATE).edit().putBoolean("active_1_H", true).apply();
				StatisticalManager.a().a(this, "active_1h");
			}
		}
		if(!getSharedPreferences("fancy_statical", MODE_PRIVATE).getBoolean("active_24_H", false)) {
			// 86280000 to 86580000 ms runs from 2 minutes before to 3 minutes after 24 hours
			// (86400000).
			if(System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) >= 86280000L && System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) <= 86580000L){
				getSharedPreferences("fancy_statical", MODE_PRIVATE).edit().putBoolean("active_24_H", true).apply();
				StatisticalManager.a().a(this, "active_24h");
			}
		}
		if(!getSharedPreferences("fancy_statical", MODE_PRIVATE).getBoolean("active_3_day", false)) {
			// 259140000 to 259320000 ms runs from 1 minute before to 2 minutes after 3 days
			// (259200000).
			if(System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) >= 259140000L && System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) <= 259320000L){
				getSharedPreferences("fancy_statical", MODE_PRIVATE).edit().putBoolean("active_3_day", true).apply();
				StatisticalManager.a().a(this, "active_3_day");
			}
		}
		if(!getSharedPreferences("fancy_statical", MODE_PRIVATE).getBoolean("active_7_day", false)) {
			// 604680000 to 604980000 ms runs from 2 minutes before to 3 minutes after 7 days
			// (604800000).
			if(System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) >= 604680000L && System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) <= 604980000L){
				getSharedPreferences("fancy_statical", MODE_PRIVATE).edit().putBoolean("active_7_day", true).apply();
				StatisticalManager.a().a(this, "active_7_day");
			}
		}
		if(!getSharedPreferences("fancy_statical", MODE_PRIVATE).getBoolean("active_14_day", false)) {
			// 1209480000 to 1209780000 ms brackets 14 days (1209600000) the same way, from 2
			// minutes before to 3 minutes after.
			if(System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) >= 1209480000L && System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) <= 1209780000L){
				getSharedPreferences("fancy_statical", MODE_PRIVATE).edit().putBoolean("active_14_day", true).apply();
				StatisticalManager.a().a(this, "active_14_day");
			}
		}
		if(!getSharedPreferences("fancy_statical", MODE_PRIVATE).getBoolean("active_30_day", false)) {
			// 2591880000 to 2592180000 ms brackets 30 days (2592000000). These exceed the int
			// range, so the L suffix is required for them to compile.
			if(System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) >= 2591880000L && System.currentTimeMillis() - AppPrefs.getFirstStartTime(this) <= 2592180000L){
				getSharedPreferences("fancy_statical", MODE_PRIVATE).edit().putBoolean("active_30_day", true).apply();
				StatisticalManager.a().a(this, "active_30_day");
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
