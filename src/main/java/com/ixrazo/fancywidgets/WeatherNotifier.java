/*
 * Posts status-bar weather notifications when the license manager reports valid. The static entry
 * point refreshes an ongoing temperature notification under id 700 and posts alerts under ids
 * counting up from 530. Each notifier holds one Notification that is filled first and then posted
 * by showNotification, so building must come before showing. The number of alert ids posted is
 * saved in the "weather_alerts_count" preference, which lets the next run cancel exactly those ids
 * first. Alerts already notified are marked disabled and written back, so each alert is posted
 * only once.
 */
package com.ixrazo.fancywidgets;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ixrazo.fancywidgets.core.SkinManager;
import com.ixrazo.fancywidgets.core.WidgetUtils;
import com.ixrazo.fancywidgets.license.LicenseManager;
import com.ixrazo.fancywidgets.settings.LocationAliasPreferences;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.weather.WeatherAlert;
import com.ixrazo.fancywidgets.weather.WeatherUtils;

import java.util.List;

public final class WeatherNotifier {
	private Context context = null;
	private Notification notification = null;
	private NotificationManager notificationManager = null;

    public static void sendWeatherNotifications(Context context) {
    	LicenseManager lm = LicenseManager.getInstance();
    	if (lm.isValid()) {
            WeatherNotifier notifier = new WeatherNotifier(context);
            WidgetPreferences prefs = new WidgetPreferences(context);

            // When the temperature notification is off, id 700 is cancelled instead.
            if (prefs.isTempNotifyEnabled()) {
            	WidgetPreferences widgetPrefs = new WidgetPreferences(notifier.context);
            	WeatherPreferences weatherPrefs = new WeatherPreferences(notifier.context);
            	LocationAliasPreferences locationAliasPrefs = new LocationAliasPreferences(notifier.context);
            	Resources res = notifier.context.getResources();
            	SkinManager skinManager = new SkinManager(notifier.context, widgetPrefs);

            	// The stored temperature is treated as Fahrenheit and converted only for Celsius
            	// display. The text fields below format the raw stored values again, not this
            	// clamped one.
            	int temp = weatherPrefs.getCurrentTemp();
            	boolean isCelsius = widgetPrefs.isCelsius();
            	if (isCelsius) {
            		temp = WeatherUtils.fahrenheitToCelsius(temp);
            	}
            	int notifyTextColor = widgetPrefs.getNotifyTextColor();
                Intent intent = new Intent(notifier.context, ForecastActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(notifier.context, 0, intent, 0);
                notifier.notification = new Notification();

                // temperature icon, e.g. "tempnotify_n5_<color>", clamped to the range of available icons
                String iconColor = widgetPrefs.getTempIconColor();
                StringBuilder iconName = new StringBuilder("tempnotify_");
                // Integer.MIN_VALUE marks a missing reading and selects the "na" icon. With the
                // clamping below, -35 becomes -21 and gives "tempnotify_n21_" plus the colour,
                // while 72 gives "tempnotify_72_" plus the colour. getIdentifier returns 0 when no
                // drawable has the built name.
                if (temp == Integer.MIN_VALUE) {
                	iconName.append("na").append("_" + iconColor);
                } else {
                	if (temp < -20) {
                		temp = -21;
                	}
                	if (temp > 120) {
                		temp = 121;
                	}
                	if (temp < 0) {
                		iconName.append("n");
                	}
                	iconName.append(Math.abs(temp)).append("_" + iconColor);
                }
                notifier.notification.icon = notifier.context.getResources().getIdentifier(
                	iconName.toString(), "drawable", notifier.context.getPackageName());

                notifier.notification.when = System.currentTimeMillis();
                // The flags are assigned rather than or-ed, so FLAG_ONGOING_EVENT is the only flag
                // and the notification cannot be swiped away.
                notifier.notification.flags = Notification.FLAG_ONGOING_EVENT;
                notifier.notification.contentIntent = contentIntent;

                RemoteViews contentView = new RemoteViews(notifier.context.getPackageName(), R.layout.temp_notification);

                // location
                String location = weatherPrefs.getLocation();
                if (!TextUtils.isEmpty(location)) {
                	// A non-empty location is shown through the alias lookup, and an empty one
                	// blanks the field.
                	contentView.setTextViewText(R.id.location, WidgetUtils.resolveStringValue(location, locationAliasPrefs));
                } else {
                	contentView.setTextViewText(R.id.location, "");
                }
                contentView.setTextColor(R.id.location, notifyTextColor);

                // condition
                boolean isDayTime = WidgetUtils.isInTimeRange(notifier.context, "Default", widgetPrefs.isAutoSunTime(), widgetPrefs.getSunriseHour(), widgetPrefs.getSunsetHour());
                boolean isEnglishCondition = widgetPrefs.isEnglishWeather();
                int tempFormat = widgetPrefs.getTempFormat();
                String condition = weatherPrefs.getString("current_condition", null);
                String conditionDetail = weatherPrefs.getWeatherIcon();
                contentView.setTextViewText(R.id.condition, WeatherUtils.localizeCondition(res, condition, conditionDetail, isDayTime, widgetPrefs.getAppLocale(), isEnglishCondition));
                contentView.setTextColor(R.id.condition, notifyTextColor);

                // weather icon
                contentView.setImageViewResource(R.id.icon, skinManager.getWeatherIcon(condition, conditionDetail, isDayTime, widgetPrefs.isMoonPhaseWhenClear()).resourceId);

                // temperature
                if (condition != null && condition.trim().length() > 0) {
                	contentView.setTextViewText(R.id.temp, WidgetUtils.formatTemperature(weatherPrefs.getCurrentTemp(), isCelsius));
                    String high = WidgetUtils.formatTemperature(weatherPrefs.getCurrentHigh(), isCelsius);
                    String low = WidgetUtils.formatTemperature(weatherPrefs.getCurrentLow(), isCelsius);

                    String range;
                    if (tempFormat == 0) {
                        range = high + "/" + low;
                    } else {
                        range = low + "/" + high;
                    }
                    contentView.setTextViewText(R.id.range, range);
                } else {
                	contentView.setTextViewText(R.id.temp, "");
                	contentView.setTextViewText(R.id.range, "");
                }
                contentView.setTextColor(R.id.temp, notifyTextColor);
                contentView.setTextColor(R.id.range, notifyTextColor);

                notifier.notification.contentView = contentView;
                // The fixed id 700 makes each run replace the previous temperature notification.
                notifier.showNotification(700);
            } else {
            	notifier.cancelNotification(700);
            }

            // cancel all current alerts
            notifier.cancelAlerts(prefs.getInt("weather_alerts_count", 0));
            prefs.setInt("weather_alerts_count", 0);

            // check for alerts
            if (prefs.isWeatherAlertsEnabled()) {
                boolean allLocations = prefs.isAlertAllLocations();
                boolean aggregate = prefs.isAggregateAlerts();
            	WeatherPreferences weatherPrefs = new WeatherPreferences(context);
            	int alertCount = 0;
            	for (String profile : ProviderList.loadProviders(context)) {
            		// Only the "Default" profile is checked unless alerts for all locations are
            		// on. The shared WeatherPreferences is pointed at each profile before it is
            		// read.
            		if (allLocations || profile.equals("Default")) {
	                	weatherPrefs.setProfile(profile);
	                	List<WeatherAlert> alerts = WeatherAlert.parseAlerts(weatherPrefs.getString("weather_alert", null));
	                	if (alerts != null && alerts.size() > 0) {
	                		boolean setLed = false;
	                		for (WeatherAlert alert : alerts) {
		                		// ensure we haven't already notified
		                		if (alert.enabled) {
		                			setLed = true;
		                    		alert.enabled = false;
		                    		// Separate notifications are posted when aggregation is off or
		                    		// the list holds a single alert, each under the next id: 530,
		                    		// 531 and so on.
		                    		if (!aggregate || alerts.size() == 1) {
		                        		notifier.buildAlertNotification(alert.type, alert.title, profile);
		                        		notifier.showNotification(530 + alertCount++);
		                			}
		                		}
	                		}
	                		// With aggregation and two or more alerts, one summary is posted if
	                		// any alert was new; three alerts with one new one yield a single
	                		// summary.
	                		if (aggregate && alerts.size() > 1 && setLed) {
	                    		notifier.buildAlertNotification(context.getString(R.string.weather_alert), context.getString(R.string.notify_test_title), profile);
	                    		notifier.showNotification(530 + alertCount++);
	                		}
	                		weatherPrefs.setString("weather_alert", WeatherAlert.listToXml(alerts));
	                	}
	                }
            	}
            	// Saved so the next run's cancelAlerts removes exactly these ids.
            	prefs.setInt("weather_alerts_count", alertCount);
            }
    	}
    }

    /**
     * Cancels ids 530 through 530+count-1; a count of 0 cancels nothing.
     */
    private void cancelAlerts(int count) {
    	int id = 530;
    	while (id < 530 + count) {
            notificationManager.cancel(id++);
    	}
    }

    /**
     * Does nothing before a notification has been built; exceptions from the notification manager
     * are dropped.
     */
    public final void showNotification(int id) {
    	if (notification != null) {
    		try {
    			notificationManager.notify(id, notification);
    		} catch (Exception e) {
    		}
    	}
    }

    public WeatherNotifier(Context c) {
		context = c;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Indexed by the LED colour preference. Index 0 and any out-of-range index fall back to the
     * default lights in buildAlertNotification.
     */
    private static int[] ledColors = new int[] {
    	Color.TRANSPARENT,
    	Color.RED,
    	Color.BLUE,
    	Color.GREEN,
    	Color.CYAN,
    	Color.MAGENTA,
    	Color.YELLOW,
    };

    /**
     * Builds, but does not post, an alert that opens ForecastActivity for the profile. The profile
     * is set as the intent action because PendingIntent matching ignores extras. Without a
     * distinct action, every profile would share one PendingIntent carrying the first profile's
     * extra.
     */
    public final void buildAlertNotification(String title, String summary, String profile) {
    	WidgetPreferences widgetPrefs = new WidgetPreferences(context);
    	int notifyTextColor = widgetPrefs.getNotifyTextColor();
    	PendingIntent contentIntent = null;

		Intent intent = new Intent(context, ForecastActivity.class);
		intent.setAction(profile);
		intent.putExtra("category", profile);
		contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_warning;
        notification.tickerText = context.getString(R.string.weather_alert);
        notification.when = System.currentTimeMillis();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		if (contentIntent != null) {
			notification.contentIntent = contentIntent;
		}

        WidgetPreferences prefs = new WidgetPreferences(context);
        // A ringtone string that fails to parse falls back to the default sound.
        if (prefs.isAlertSound()) {
        	try {
        		notification.sound = Uri.parse(prefs.getAlertRingtone());
            } catch (Exception e) {
            	notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        if (prefs.isAlertVibrate()) {
        	notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (prefs.isAlertLed()) {
			int color = prefs.getLedColor();
			// The LED blinks 200 ms on and 2000 ms off in the chosen colour.
			if (color > 0 && color < ledColors.length) {

				notification.ledARGB = ledColors[color];
				notification.ledOnMS = 200;
				notification.ledOffMS = 2000;
			} else {
	        	notification.defaults |= Notification.DEFAULT_LIGHTS;
			}
        	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.alert_notification);
        contentView.setImageViewResource(R.id.icon, android.R.drawable.stat_sys_warning);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.text, summary);
        contentView.setTextColor(R.id.title, notifyTextColor);
        contentView.setTextColor(R.id.text, notifyTextColor);
        notification.contentView = contentView;
    }

    public final void cancelNotification(int id) {
		notificationManager.cancel(id);
    }
}
