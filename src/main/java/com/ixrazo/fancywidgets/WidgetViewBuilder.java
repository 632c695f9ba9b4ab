/*
 * Builds the RemoteViews for one home-screen widget instance. buildViews asks AppWidgetManager for
 * the instance's provider class, reads the stored widget_type preference, and picks a layout for
 * that provider size and type. Each branch fills the layout through the inherited apply* helpers
 * or one of the private build* methods, which read settings, prefs, forecastData and skinRenderer
 * from the base class. The date builders work out the weekday and day number in the forecast
 * profile's time zone. The battery builder picks an icon by level and charging state, preferring a
 * skin PNG on disk.
 */
package com.ixrazo.fancywidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixrazo.fancywidgets.core.BaseWidget;
import com.ixrazo.fancywidgets.core.MoonPhase;
import com.ixrazo.fancywidgets.core.SkinManager;
import com.ixrazo.fancywidgets.core.ThumbnailRef;
import com.ixrazo.fancywidgets.core.WidgetUtils;
import com.ixrazo.fancywidgets.license.LicenseManager;
import com.ixrazo.fancywidgets.settings.ProviderList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class WidgetViewBuilder extends BaseWidget {

	/**
	 * Sunday-first string ids indexed 0 to 6, the same range as currentDay in buildShortDateViews,
	 * so index 0 is Sunday and 6 is Saturday.
	 */
	private static final int[] weekdayShortIds = {
		R.string.week_sunday_short, R.string.week_monday_short,
		R.string.week_tuesday_short, R.string.week_wednesday_short,
		R.string.week_thursday_short, R.string.week_friday_short,
		R.string.week_saturday_short
	};
	
	/**
	 * Long weekday names in the same Sunday-first 0 to 6 order, read by buildDateViews.
	 */
	private static final int[] weekdayLongIds = {
		R.string.week_sunday_long, R.string.week_monday_long,
		R.string.week_tuesday_long, R.string.week_wednesday_long,
		R.string.week_thursday_long, R.string.week_friday_long,
		R.string.week_saturday_long
	};

	/**
	 * Private, so instances only come from buildViews, which makes a fresh builder for each call.
	 */
	private WidgetViewBuilder(Context context, int widgetId) {
		super(context, widgetId);
	}

    /**
     * Returns null when there is no AppWidgetManager, no provider info, an empty or unknown
     * provider class name, or a widget_type that no branch of that provider matches. Callers must
     * handle that null.
     */
    public static RemoteViews buildViews(Context context, int widgetId) {
        WidgetViewBuilder builder = new WidgetViewBuilder(context, widgetId);
        LicenseManager licenseMgr = LicenseManager.getInstance();
        licenseMgr.isValid();

        // awInfo and className stay null unless each lookup succeeds, which sends the call
        // straight to the final return with views still null.
        AppWidgetManager awMgr = AppWidgetManager.getInstance(builder.context);
        AppWidgetProviderInfo awInfo = null;
		RemoteViews views = null;
		String widgetType = null;
        String className = null;
        if (awMgr != null) {
            awInfo = awMgr.getAppWidgetInfo(builder.widgetId);
        }
        if (awInfo != null) {
            className = awInfo.provider.getClassName();
        }
        if (!TextUtils.isEmpty(className)) 
        {
            // The 4x2 providers share one branch. A widget_type matching one of the three clock
            // names gets a clock-only layout; every other type gets a home layout with a clock and
            // current conditions.
            if (className.equals(Widget24Provider.class.getName()) || className.equals(Widget25Provider.class.getName())) {
            	widgetType = builder.prefs.getString("widget_type", "Fancy Home 4x2 Flip");
            	if (widgetType.equals(licenseMgr.appPackage + " Clock Classic") || widgetType.equals(licenseMgr.appPackage + " Clock New") || 
            			widgetType.equals(licenseMgr.appPackage + " Clock " + licenseMgr.clockFallbackKey)) {
	    			// Inside the clock branch the literal names pick the classic or new layout,
	    			// and any other matching type falls through to the flip layout.
	    			if (widgetType.equals("Fancy Clock Classic")) {
						views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_24_clock_classic);
                    } else if (widgetType.equals("Fancy Clock New")) {
                        views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_24_clock_new);
	    			} else {
						views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_24_clock_flip);
	    			}
					// The 4x2 and 4x4 layouts pass false as the first applyBackground flag, while
					// the 1x1, 1x2 and 1x4 layouts pass true.
					builder.applyBackground(views, false, false);
	    			// isFlipWidget gives true only for the three flip names, so only "Fancy Clock
	    			// Flip"-style types get flip handling in applyClock.
	    			builder.applyClock(views, isFlipWidget(widgetType));
	    		} else {
	    			// Home types: "Fancy Home 4x2 Flip" may switch to its compact layout, "Fancy
	    			// Home 4x2 New" gets its own layout, and any other type gets the classic one.
	    			if (widgetType.equals("Fancy Home 4x2 Flip")) {
	    				int layoutId = R.layout.widget_24_home_flip;
	    				// Layout size 0 means compact only under
	    				// WidgetUtils.isTwLauncher, 2 always means compact, and any
	    				// other value keeps the regular layout.
	    				int layoutSize = builder.settings.getWidgetLayoutSize();
		    			if (layoutSize == 0) {
		    				if (WidgetUtils.isTwLauncher(builder.context)) {
		    					layoutId = R.layout.widget_24_home_flip_compact;
		    				}
		    			} else if (layoutSize == 2) {
	    					layoutId = R.layout.widget_24_home_flip_compact;
		    			}		    			
						views = new RemoteViews(builder.context.getPackageName(), layoutId);
	    			} else if (widgetType.equals("Fancy Home 4x2 New")) {
	    				views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_24_home_new);
					} else {
						views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_24_home_classic);
	    			}
					builder.applyBackground(views, false, false);
	    			builder.applyClock(views, isFlipWidget(widgetType));
					builder.applyCurrentConditions(views, true, true, true, true, true,
							false, false, false);
	    		}
    			return views;
            } else if (className.equals(Widget11Provider.class.getName())) {
            	// The 1x1 branches are tested in order and the first match wins. Because
            	// matchesToken is tried after the exact string tests, a type equal to an earlier
            	// string never reaches it. An unmatched type returns null.
            	widgetType = builder.prefs.getString("widget_type", "Fancy Weather");
                if (widgetType.equals("Fancy Weather")) {
                    views = builder.buildWeatherViews(false);
                } else if (widgetType.equals(licenseMgr.appPackage + " " + licenseMgr.serialKey + " Icon")) {
                	views = builder.buildWeatherViews(true);
                } else if (widgetType.equals(licenseMgr.appPackage + " Moon Phase")) {
                	views = builder.buildMoonPhaseViews();
                } else if (licenseMgr.matchesToken(widgetType)) {
                	views = builder.buildShortDateViews();
                } else if (widgetType.equals(licenseMgr.appPackage + " " + licenseMgr.sessionKey)) {
                    views = builder.buildBatteryViews();
                }
    			return views;
            } else if (className.equals(Widget12Provider.class.getName())) {
            	widgetType = builder.prefs.getString("widget_type", "Fancy Weather");
            	// Clock types get the flip layout only for the exact name "Fancy Clock Flip";
            	// every other clock-key match gets the digital layout.
            	if (licenseMgr.matchesClockKey(widgetType)) {
            		if (LicenseManager.getInstance().matchesClockKey(widgetType)) {
            			if (widgetType.equals("Fancy Clock Flip")) {
            				views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_12_clock_flip);
            			} else {
            				views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_12_clock_digital);
            			}
                        builder.applyBackground(views, true, false);
                        builder.applyClock(views, isFlipWidget(widgetType));
            		}
    			} else if (widgetType.equals("Fancy Weather")) {
					views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_12_weather);
					builder.applyBackground(views, true, false);
                    builder.applyCurrentConditions(views, true, true, true, true, false, 
                    		false, false, false);
                    // Visibility is set in both directions, so the range view follows the current
                    // setting rather than whatever the layout declares.
                    if (builder.settings.isRangeHidden()) {
                        views.setViewVisibility(R.id.temprange, View.GONE);
                    } else {
                    	views.setViewVisibility(R.id.temprange, View.VISIBLE);
                    }
            	} else if (licenseMgr.matchesHashKey(widgetType)) {
            		// Forecast variants differ only in the layout chosen by the boolean. Types
            		// matching neither key nor matchesToken leave views null.
            		views = builder.buildForecastViews(false);
                } else if (licenseMgr.matchesAlternativeKey(widgetType)) {
            		views = builder.buildForecastViews(true);
                } else if (licenseMgr.matchesToken(widgetType)) {
                	views = builder.buildDateViews();
                }
            	return views;
            } else if (className.equals(Widget14Provider.class.getName())) {
            	widgetType = builder.prefs.getString("widget_type", "Fancy Weather");
            	if (licenseMgr.matchesClockKey(widgetType)) {
            		if (widgetType.equals("Fancy Clock Flip")) {
            			views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_14_clock_flip);
            		} else {
            			views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_14_clock_digital);
            		}
                    builder.applyBackground(views, true, false);
                    builder.applyClock(views, isFlipWidget(widgetType));
    			} else if (widgetType.equals("Fancy Weather")) {
					views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_14_weather);
					builder.applyBackground(views, true, false);
                    builder.applyCurrentConditions(views, true, true, true, true, true, 
                    		true, true, false);
            	} else if (licenseMgr.matchesHashKey(widgetType)) {
            		views = builder.buildWidget14ForecastViews(false);
                } else if (licenseMgr.matchesAlternativeKey(widgetType)) {
            		views = builder.buildWidget14ForecastViews(true);
                } else {
                	// Types not caught by the earlier tests qualify as a 4x1 home widget only when
                	// they equal the package prefix plus " Home 4x1 " plus clockKey or
                	// clockFallbackKey. Otherwise views stays null.
                	LicenseManager homeLicenseMgr = LicenseManager.getInstance();
                	if ((widgetType.equals(homeLicenseMgr.appPackage + " Home 4x1 " + homeLicenseMgr.clockKey) ||
                			widgetType.equals(homeLicenseMgr.appPackage + " Home 4x1 " + homeLicenseMgr.clockFallbackKey))) {
                		// Only the literal "Fancy Home 4x1 Flip" gets the flip layout; the other
                		// matching name gets the digital one.
                		if (widgetType.equals("Fancy Home 4x1 Flip")) {
                			views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_14_home_flip);
                		} else {
                			views = new RemoteViews(builder.context.getPackageName(), R.layout.widget_14_home_digital);
                		}
                        builder.applyBackground(views, true, false);
                        builder.applyClock(views, isFlipWidget(widgetType));
                        builder.applyCurrentConditions(views, true, true, true, true, true, 
                        		false, false, false);
                	}
            	}
            	return views;
            } else if (className.equals(Widget44Provider.class.getName())) {
            	// The 4x4 provider supports only "Fancy Forecast". Its layout size rule matches
            	// the 4x2 flip home: 0 gives compact only under isTwLauncher, and 2 always gives
            	// compact.
            	widgetType = builder.prefs.getString("widget_type", "Fancy Forecast");
                if (widgetType.equals("Fancy Forecast")) {
    				int layoutId = R.layout.widget_44_forecast;
	    			int layoutSize = builder.settings.getWidgetLayoutSize();
	    			if (layoutSize == 0) {
	    				if (WidgetUtils.isTwLauncher(builder.context)) {
	    					layoutId = R.layout.widget_44_forecast_compact;
	    				}
	    			} else if (layoutSize == 2) {
    					layoutId = R.layout.widget_44_forecast_compact;
	    			}
					views = new RemoteViews(builder.context.getPackageName(), layoutId);
                    builder.applyBackground(views, false, false);
                    builder.applyCurrentConditions(views, true, true, true, false, false, 
                    		true, true, true);
                    // applyCommonViews runs after current conditions and before applyForecast;
                    // this order is only used for the 4x4 layout.
                    builder.applyCommonViews(views);
                    builder.applyForecast(views, true, false);
                }
            	return views;
            }
        }
		return views;
	}
	
	/**
	 * isIcon selects the icon-only layout. It also turns off the third and fourth flags of
	 * applyCurrentConditions and skips the temperature range view, which only the plain weather
	 * layout touches.
	 */
	private RemoteViews buildWeatherViews(boolean isIcon) {
		RemoteViews views = new RemoteViews(this.context.getPackageName(),
				!isIcon ? R.layout.widget_11_weather : R.layout.widget_11_icon);
		this.applyBackground(views, true, false);
		this.applyCurrentConditions(views, false, false, 
				!isIcon, !isIcon, 
				false, 
				false, false, false);
		if (!isIcon) {
			if (this.settings.isRangeHidden()) {
				views.setViewVisibility(R.id.temprange, View.GONE);
			} else {
				views.setViewVisibility(R.id.temprange, View.VISIBLE);
			}
		}
		return views;
	}
	
	/**
	 * True for exactly six literal names. The check calls equals on widgetType, so a null argument
	 * throws NullPointerException.
	 */
	public static boolean isDigitalClockWidget(String widgetType) {
		return 	widgetType.equals("Fancy Clock Digital") || widgetType.equals("Fancy Clock Classic") || widgetType.equals("Fancy Clock New") || 
				widgetType.equals("Fancy Home 4x1 Digital") || 
				widgetType.equals("Fancy Home 4x2 Classic") || widgetType.equals("Fancy Home 4x2 New");
	}

	/**
	 * A hidden "today" setting is inverted into the first applyForecast flag. The third argument
	 * is true here for the 1x2 forecast and false in the 1x4 builder, which is the only other
	 * difference between the two.
	 */
	private RemoteViews buildForecastViews(boolean alternative) {
		RemoteViews views = new RemoteViews(this.context.getPackageName(),
				!alternative ? R.layout.widget_12_forecast : R.layout.widget_12_forecast_alt);
		this.applyBackground(views, true, false);
        boolean todayHidden = this.settings.isTodayHidden();
        this.applyForecast(views, !todayHidden, true);
		return views;
	}

	/**
	 * True for exactly three literal names, which buildViews passes to applyClock. A null argument
	 * throws NullPointerException.
	 */
	public static boolean isFlipWidget(String widgetType) {
		return widgetType.equals("Fancy Clock Flip") || widgetType.equals("Fancy Home 4x1 Flip") ||
				widgetType.equals("Fancy Home 4x2 Flip");
	}

	private RemoteViews buildWidget14ForecastViews(boolean alternative) {
		RemoteViews views = new RemoteViews(this.context.getPackageName(),
				!alternative ? R.layout.widget_14_forecast : R.layout.widget_14_forecast_alt);
		this.applyBackground(views, true, false);
        boolean todayHidden = this.settings.isTodayHidden();
        this.applyForecast(views, !todayHidden, false);
		return views;
	}

	/**
	 * Reuses the 1x1 icon layout and computes the phase index for the current moment. A skin URI
	 * from getMoonIcon wins over the bundled resource id.
	 */
	private RemoteViews buildMoonPhaseViews() {
		RemoteViews views = new RemoteViews(this.context.getPackageName(), 
				R.layout.widget_11_icon);
		this.applyBackground(views, true, false);
        Date date = new Date();
        int moonPhaseIndex = MoonPhase.getPhaseIndex(date);
		ThumbnailRef thumbnailRef = this.skinRenderer.getMoonIcon(moonPhaseIndex);
		if(thumbnailRef.iconUri != null) {
			views.setImageViewUri(R.id.icon, thumbnailRef.iconUri);
		} else {
			views.setImageViewResource(R.id.icon, thumbnailRef.resourceId);
		}
		// If building the click intent throws, the views are still returned, just without a tap
		// action on the icon.
		try {
			views.setOnClickPendingIntent(R.id.icon, createMoonPhaseClickIntent(null));
		} catch (Exception e) {}
		return views;
	}

	private RemoteViews buildShortDateViews() {
		int textColor = this.settings.getWidgetTextColor();
		RemoteViews views = new RemoteViews(this.context.getPackageName(), 
				R.layout.widget_11_today);
		this.applyBackground(views, true, false);
        Locale locale = WidgetUtils.toLocale(this.settings.getAppLocale());
        // A "Default" profile blanks the zone, so every zone step below is skipped and the
        // formatter and Calendar keep the device zone.
        String tz = this.forecastData.getTimeZone();
        if (this.forecastData.getProfile().equals("Default")) {
        	tz = "";
        }
        Date date = new Date();
        // Date.getDay gives 0 to 6 in the device zone, with Sunday as 0. If the Calendar steps
        // succeed, this is replaced by DAY_OF_WEEK in the chosen zone, shifted down by one to the
        // same 0 to 6 range.
        int currentDay = date.getDay();
        try {
        	Calendar calendar = Calendar.getInstance(locale);
        	if (!TextUtils.isEmpty(tz)) {
        		try {
        			calendar.setTimeZone(TimeZone.getTimeZone(tz));
        		} catch (Exception e) {}
        	}
        	calendar.setTime(date);
        	// For example, a Calendar Wednesday is DAY_OF_WEEK 4, giving currentDay 3. If any
        	// Calendar step throws, the device-zone value from getDay stays.
        	currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        } catch (Exception e) {}
        SimpleDateFormat scale = new SimpleDateFormat("EEE", locale);
        if (!TextUtils.isEmpty(tz)) {
	        try {
	        	scale.setTimeZone(TimeZone.getTimeZone(tz));
	        } catch (Exception e) {}
        }
        String weekday = scale.format(date);
        // fall back to the bundled names when the locale yields no usable weekday text
        if (TextUtils.isEmpty(weekday) || weekday.equalsIgnoreCase(Integer.toString(currentDay))
        		|| weekday.equalsIgnoreCase(Integer.toString(currentDay + 1))) {
            weekday = this.context.getString(weekdayShortIds[currentDay]);
        }
        // The same formatter and zone are reused, so the day number comes from the same zone as
        // the weekday.
        scale.applyPattern("d");
        String currentDate = scale.format(date);
        // Pads one digit to two, for example "5" to "05", but only when the text equals the
        // device-zone day from getDate. A zone that lands on another day leaves the single digit
        // unpadded.
        if (!TextUtils.isEmpty(currentDate) && currentDate.length() == 1 && 
        		currentDate.equals(Integer.toString(date.getDate()))) {
        	currentDate = "0" + currentDate;
        }
		views.setTextViewText(R.id.today, currentDate);
		views.setTextColor(R.id.today, textColor);
		views.setTextViewText(R.id.weekday, weekday);
		views.setTextColor(R.id.weekday, textColor);
        try {
    		// The tap action comes from settings along with the "date_pkg" and "date_act" keys. A
    		// null intent or an exception leaves both text views without a click handler.
    		PendingIntent intent = createCalendarClickIntent(this.settings.getDateTapAction(), "date_pkg", "date_act");
        	if (intent != null) {
        		views.setOnClickPendingIntent(R.id.today, intent);
        		views.setOnClickPendingIntent(R.id.weekday, intent);
        	}
        } catch (Exception e) {}
		return views;
	}

	private RemoteViews buildBatteryViews() {
		// Battery status is logged unless getExtraInfo returns 3.
		if (this.settings.getExtraInfo() != 3){
			WidgetUtils.logBatteryStatus(this.context);
		}
		int textColor = this.settings.getWidgetTextColor();
		RemoteViews views = new RemoteViews(this.context.getPackageName(), 
				R.layout.widget_11_battery);
		this.applyBackground(views, true, true);
		// the "_c" icon variants are shown while charging
		boolean isCharging = ProviderList.getProviderIndex() == 2;
		// The level is split into ten-point bands using strict greater-than tests. For example, 85
		// gives battery_90, exactly 90 also gives battery_90, 91 gives battery_100, and 10 or any
		// negative value falls to battery_10.
		int batteryLevel = ProviderList.getSelectedIndex();
		int imageId;
		String icon;
		if (batteryLevel > 90) {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_100 : com.ixrazo.fancywidgets.core.R.drawable.battery_100_c;
			icon = !isCharging ? "battery_100" : "battery_100_c";
		} else if (batteryLevel > 80) {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_90 : com.ixrazo.fancywidgets.core.R.drawable.battery_90_c;
			icon = !isCharging ? "battery_90" : "battery_90_c";
		} else if (batteryLevel > 70) {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_80 : com.ixrazo.fancywidgets.core.R.drawable.battery_80_c;
			icon = !isCharging ? "battery_80" : "battery_80_c";
		} else if (batteryLevel > 60) {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_70 : com.ixrazo.fancywidgets.core.R.drawable.battery_70_c;
			icon = !isCharging ? "battery_70" : "battery_70_c";
		} else if (batteryLevel > 50) {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_60 : com.ixrazo.fancywidgets.core.R.drawable.battery_60_c;
			icon = !isCharging ? "battery_60" : "battery_60_c";
		} else if (batteryLevel > 40) {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_50 : com.ixrazo.fancywidgets.core.R.drawable.battery_50_c;
			icon = !isCharging ? "battery_50" : "battery_50_c";
		} else if (batteryLevel > 30) {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_40 : com.ixrazo.fancywidgets.core.R.drawable.battery_40_c;
			icon = !isCharging ? "battery_40" : "battery_40_c";
		} else if (batteryLevel > 20) {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_30 : com.ixrazo.fancywidgets.core.R.drawable.battery_30_c;
			icon = !isCharging ? "battery_30" : "battery_30_c";
		} else if (batteryLevel > 10) {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_20 : com.ixrazo.fancywidgets.core.R.drawable.battery_20_c;
			icon = !isCharging ? "battery_20" : "battery_20_c";
		} else {
			imageId = !isCharging ? com.ixrazo.fancywidgets.core.R.drawable.battery_10 : com.ixrazo.fancywidgets.core.R.drawable.battery_10_c;
			icon = !isCharging ? "battery_10" : "battery_10_c";
		}
		// The bundled drawable for the chosen band is the fallback whenever no skin file is found.
		ThumbnailRef thumbnailRef = new ThumbnailRef(imageId);
		String skinName = this.skinRenderer.settings.getBatterySkin();
		// A non-default skin is looked up first in the app files directory (when the skin cache is
		// enabled) and then on external storage. The first existing file supplies a path URI.
		if (!SkinManager.isDefaultSkin(skinName) && !TextUtils.isEmpty(icon)) {
			if (this.skinRenderer.settings.isSkinCacheEnabled()) {
				File skinDir = this.skinRenderer.context.getFilesDir();
				// For example, skin "Neon" at level 55 while charging looks for
				// "Neon_battery_60_c.png". If that is missing, it tries
				// "Neon_battery_charging.png".
				File iconPNG = new File(skinDir, skinName + "_" + icon + ".png");
				if (iconPNG.exists()) {
					thumbnailRef.iconUri = Uri.parse(iconPNG.getAbsolutePath());
				} else if (isCharging) {
					// Changing icon here also affects the external storage lookup below, which
					// will then look for battery_charging.png under the skin folder.
					icon = "battery_charging";
					iconPNG = new File(skinDir, skinName + "_battery_charging.png");
					if (iconPNG.exists()) {
						thumbnailRef.iconUri = Uri.parse(iconPNG.getAbsolutePath());
					}
				}
			}
			// External storage is only searched when the cache step found nothing and the storage
			// reports mounted.
			if (thumbnailRef.iconUri == null && WidgetUtils.isExternalStorageMounted()) {
				File iconPNG = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/batteryskins/" + skinName + "/" + icon + ".png");
				if (iconPNG.exists()) {
					thumbnailRef.iconUri = Uri.parse(iconPNG.getAbsolutePath());
				} else if (isCharging) {
					iconPNG = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/batteryskins/" + skinName + "/battery_charging.png");
					if (iconPNG.exists()) {
						thumbnailRef.iconUri = Uri.parse(iconPNG.getAbsolutePath());
					}
				}
			}
			// With a non-default skin and no file found, this still falls back to the bundled
			// drawable.
			if (thumbnailRef.iconUri == null) {
				views.setImageViewResource(R.id.icon, thumbnailRef.resourceId);
			} else {
				views.setImageViewUri(R.id.icon, thumbnailRef.iconUri);
			}
		} else {
			views.setImageViewResource(R.id.icon, thumbnailRef.resourceId);
		}
		// The percentage text is re-read from ProviderList. A negative level shows "--%", and 57
		// shows "57%".
		if (this.settings.isPercentageHidden()) {
            views.setViewVisibility(R.id.batterylevel, View.GONE);
		} else {
			views.setViewVisibility(R.id.batterylevel, View.VISIBLE);
			batteryLevel = ProviderList.getSelectedIndex();
			views.setTextColor(R.id.batterylevel, textColor);
            views.setTextViewText(R.id.batterylevel, (batteryLevel >= 0 ? 
            		String.valueOf(batteryLevel) : "--") + "%");
		}
        try {
            // If the power-usage intent cannot be built, the icon simply has no tap action.
            views.setOnClickPendingIntent(R.id.icon, createPowerUsageClickIntent());
        } catch (Exception e) {}
		return views;
	}

	private RemoteViews buildDateViews() {
		int textColor = this.settings.getWidgetTextColor();
		RemoteViews views = new RemoteViews(this.context.getPackageName(), 
				R.layout.widget_12_today);
		this.applyBackground(views, true, false);
        Locale locale = WidgetUtils.toLocale(this.settings.getAppLocale());
        // Time zone handling matches the 1x1 date: a "Default" profile uses the device zone.
        String tz = this.forecastData.getTimeZone();
        if (this.forecastData.getProfile().equals("Default")) {
        	tz = "";
        }
        Date date = new Date();
        // Same range as in the 1x1 date: 0 to 6 from Date.getDay, or DAY_OF_WEEK less one.
        int currentDay = date.getDay();
        try {
        	Calendar calendar = Calendar.getInstance(locale);
        	if (!TextUtils.isEmpty(tz)) {
        		try {
        			calendar.setTimeZone(TimeZone.getTimeZone(tz));
        		} catch (Exception e) {}
        	}
        	calendar.setTime(date);
        	currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        } catch (Exception e) {}
        // "EEEE" gives the full weekday name. It falls back to weekdayLongIds under the same
        // numeric-text test as the short form.
        SimpleDateFormat scale = new SimpleDateFormat("EEEE", locale);
        if (!TextUtils.isEmpty(tz)) {
	        try {
	        	scale.setTimeZone(TimeZone.getTimeZone(tz));
	        } catch (Exception e) {}
        }
        String weekday = scale.format(date);
        // fall back to the bundled names when the locale yields no usable weekday text
        if (TextUtils.isEmpty(weekday) || weekday.equalsIgnoreCase(Integer.toString(currentDay))
        		|| weekday.equalsIgnoreCase(Integer.toString(currentDay + 1))) {
            weekday = this.context.getString(weekdayLongIds[currentDay]);
        }
        scale.applyPattern("d");
        // Day padding follows the 1x1 rule: one digit is padded only when it matches the
        // device-zone getDate value.
        String currentDate = scale.format(date);
        if (!TextUtils.isEmpty(currentDate) && currentDate.length() == 1 && 
        		currentDate.equals(Integer.toString(date.getDate()))) {
        	currentDate = "0" + currentDate;
        }
        // The month abbreviation comes from the same formatter, so it uses the chosen locale and
        // zone with no bundled fallback.
        scale.applyPattern("MMM");
        String currentMonth = scale.format(date);
		views.setTextViewText(R.id.today, currentDate);
		views.setTextColor(R.id.today, textColor);
		views.setTextViewText(R.id.weekday, weekday);
		views.setTextColor(R.id.weekday, textColor);
		views.setTextViewText(R.id.month, currentMonth);
		views.setTextColor(R.id.month, textColor);
        try {
            // When the intent is non-null, one calendar intent is shared by the day, weekday and
            // month views.
            PendingIntent intent = createCalendarClickIntent(this.settings.getDateTapAction(), "date_pkg", "date_act");
        	if (intent != null) {
        		views.setOnClickPendingIntent(R.id.today, intent);
        		views.setOnClickPendingIntent(R.id.weekday, intent);
        		views.setOnClickPendingIntent(R.id.month, intent);
        	}
        } catch (Exception e) {}
		return views;
	}

	@Override
	public final void updateWidget() {
		this.settings = new WidgetPreferences(this.context);
	}

	@Override
	public final Class<?> getServiceClass() {
		return UpdateService.class;
	}

	@Override
	public final Class<?> getUpdateServiceClass() {
		return UpdateWeatherService.class;
	}

	@Override
	public final Class<?> getConfigActivityClass() {
		return PreferencesActivity.class;
	}

	@Override
	public final Class<?> getMoonPhaseActivityClass() {
		return ForecastActivity.class;
	}

	@Override
	public final Class<?> getWidgetActivityClass() {
		return WidgetSettingsActivity.class;
	}

	@Override
	public final Class<?> getSelectWidgetActivityClass() {
		return LocationListActivity.class;
	}

	@Override
	public final Class<?> getSettingsActivityClass() {
		return LocationSettingsActivity.class;
	}
}
