/*
 * Builds the shared parts of a home-screen widget's RemoteViews and wires each tappable view to a
 * PendingIntent chosen by that view's tap-action preference. The shared parts are the skin
 * background, a digital or flip clock, current conditions, a multi-day forecast, and the
 * feels-like and range text. The constructor reads the per-widget location category, calls the
 * subclass's updateWidget, then creates the SkinManager and the WeatherPreferences store for that
 * category. The apply methods then read settings for colours and hidden flags, forecastData for
 * weather values and skinRenderer for images. Subclasses supply the activity and service classes
 * that every tap intent targets and call the apply methods with their own layout's RemoteViews.
 */
package com.ixrazo.fancywidgets.core;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixrazo.commons.view.NinePatchChunks;
import com.ixrazo.fancywidgets.settings.LocationAliasPreferences;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences2;
import com.ixrazo.fancywidgets.weather.WeatherUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class BaseWidget {
	protected Context context;
	protected SkinManager skinRenderer;
	protected WeatherPreferences forecastData;
	/**
	 * Location profile key read from the per-widget preferences in the constructor. It selects
	 * which WeatherPreferences store feeds every weather view and is passed as the action and
	 * extra of weather and moon-phase tap intents.
	 */
	protected String locationCategory;
	protected WidgetPreferences settings;
	protected int widgetId;
	protected WidgetPreferences2 prefs;
	/**
	 * Turns the stored location name into display text through WidgetUtils.resolveStringValue in
	 * applyCurrentConditions.
	 */
	protected LocationAliasPreferences textFormatter = null;
	
	/**
	 * create pending intent to handle weather icon tap
	 */
	private PendingIntent createTapIntent(int tapAction, String pkgPref, String actPref, String category) {
        // Tap mapping for weather icons: 1 forces a refresh through the update service, 2 opens
        // the moon phase screen, 3 the widget's own activity, and any value other than 0 to 3
        // opens a user-chosen activity with ForecastActivity as the default.
        PendingIntent pendingIntent;
        if (tapAction == 0) {
            pendingIntent = PendingIntent.getActivity(context, 0, null, 0);
        } else if (tapAction == 1) {
        	// The category is set as the action as well as an extra. PendingIntent matching
        	// ignores extras and every request code here is 0, so a differing action is what keeps
        	// taps for different locations from sharing one PendingIntent.
        	Intent intent = new Intent(context, getUpdateServiceClass());
        	intent.putExtra("from_widget", true);
        	intent.setAction(category);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			intent.putExtra("category", category);
			intent.putExtra("update_type", 4);
			pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        } else if (tapAction == 2) {      
        	pendingIntent = createMoonPhaseClickIntent(category);
        } else if (tapAction == 3) {            
        	pendingIntent = createWidgetClickIntent();
        } else {
        	pendingIntent = createActivityIntent(pkgPref, actPref, ".ForecastActivity");
        }
        return pendingIntent;
	}
	
	/**
	 * Launches the package and class stored under pkgPref and actPref. If either is missing or
	 * empty, it falls back to this app's own activity named by appending defClassName to the
	 * package name, so package p with .ForecastActivity gives p.ForecastActivity.
	 */
	private PendingIntent createActivityIntent(String pkgPref, String actPref, String defClassName) {
        Intent clickIntent = new Intent();
        String pkg = settings.getString(pkgPref, null);
        String cls = settings.getString(actPref, null);
        clickIntent.putExtra("from_widget", true);
        if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls)) {
	        clickIntent.setClassName(context.getPackageName(), context.getPackageName() + defClassName);
        } else {
    		clickIntent.setClassName(pkg, cls);
			// NEW_TASK is added only when targeting the stored external class; the fallback to
			// this app's own class goes without it.
			clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    	return PendingIntent.getActivity(context, 0, clickIntent, 0);
	}
	
	/**
	 * Opens the widget-selection activity when more than one provider is loaded, and the settings
	 * activity when there is one or none.
	 */
	private PendingIntent createForecastClickIntent() {
        Intent clickIntent = new Intent();      
		clickIntent.putExtra("from_widget", true);
        if (ProviderList.loadProviders(context).size() > 1) {
        	// Using the widget id as the action makes each widget's intent distinct, since
        	// EXTRA_APPWIDGET_ID and other extras are ignored when Android matches PendingIntents
        	// and all of these share request code 0.
        	clickIntent.setAction(String.valueOf(widgetId));
    		clickIntent.setClass(context, getSelectWidgetActivityClass());
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        } else {
    		clickIntent.setClass(context, getSettingsActivityClass());
        }
    	
    	return PendingIntent.getActivity(context, 0, clickIntent, 0);
	}

    /**
     * Opens the widget activity for this widget id. The id-as-action makes the PendingIntent
     * distinct per widget, for the same reason as in createForecastClickIntent.
     */
    private PendingIntent createWidgetClickIntent() {
        Intent clickIntent = new Intent(context, getWidgetActivityClass());
        clickIntent.setAction(String.valueOf(widgetId));
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		clickIntent.putExtra("from_widget", true);
        return PendingIntent.getActivity(context, 0, clickIntent, 0);
    }

	/**
	 * With no category the intent carries the fixed LAUNCH_MOON_PHASE action. Otherwise the
	 * category becomes both the action and the category extra, so moon-phase taps for different
	 * locations resolve to separate PendingIntents.
	 */
	protected final PendingIntent createMoonPhaseClickIntent(String category) {
        Intent clickIntent = new Intent(context, getMoonPhaseActivityClass());
        clickIntent.putExtra("from_widget", true);
        if (TextUtils.isEmpty(category)) {
            clickIntent.setAction("com.ixrazo.fancywidgets.LAUNCH_MOON_PHASE");
        } else {
        	clickIntent.setAction(category);
            clickIntent.putExtra("category", category);
        }
    	return PendingIntent.getActivity(context, 0, clickIntent, 0);
	}
	
	/**
	 * Tap mapping for the clock digits: 1 sends LAUNCH_ALARM_APP to the service class, 2 opens the
	 * config activity, 3 the widget activity, and any value other than 0 to 3 a user-chosen
	 * activity that defaults to PreferencesActivity.
	 */
	private PendingIntent createAlarmClickIntent(int clickPref, String pkgPref, String actPref) {
		PendingIntent pendingIntent;
        if (clickPref == 0) {
            pendingIntent = PendingIntent.getActivity(context, 0, null, 0);
        } else if (clickPref == 1) {
        	Intent intent = new Intent(context, getServiceClass());
        	intent.setAction("com.ixrazo.fancywidgets.LAUNCH_ALARM_APP");
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        } else if (clickPref == 2) {
        	Intent intent = new Intent(context, getConfigActivityClass());
        	intent.putExtra("from_widget", true);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        } else if (clickPref == 3) {            
        	pendingIntent = createWidgetClickIntent();
        } else {
        	pendingIntent = createActivityIntent(pkgPref, actPref, ".PreferencesActivity");
        }
        return pendingIntent;
	}
	
	/**
	 * Same mapping as createAlarmClickIntent except that choice 1 sends the LAUNCH_CALENDAR_APP
	 * action to the service; applyClock uses it for the date text.
	 */
	protected final PendingIntent createCalendarClickIntent(int clickPref, String pkgPref, String actPref) {
		PendingIntent pendingIntent;
        if (clickPref == 0) {
            pendingIntent = PendingIntent.getActivity(context, 0, null, 0);
        } else if (clickPref == 1) {
        	Intent intent = new Intent(context, getServiceClass());
        	intent.setAction("com.ixrazo.fancywidgets.LAUNCH_CALENDAR_APP");
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        } else if (clickPref == 2) {
        	Intent intent = new Intent(context, getConfigActivityClass());
        	intent.putExtra("from_widget", true);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        } else if (clickPref == 3) {            
        	pendingIntent = createWidgetClickIntent();
        } else {
        	pendingIntent = createActivityIntent(pkgPref, actPref, ".PreferencesActivity");
        }
        return pendingIntent;
	}
	
	/**
	 * Has no preference switch: it targets the service class with the LAUNCH_POWER_USAGE action.
	 */
	protected final PendingIntent createPowerUsageClickIntent() {
        Intent intent = new Intent(context, getServiceClass());
    	intent.putExtra("from_widget", true);
    	intent.setAction("com.ixrazo.fancywidgets.LAUNCH_POWER_USAGE");
        return PendingIntent.getService(context, 0, intent, 0);
	}
	
	/**
	 * Order matters here. updateWidget runs while skinRenderer and forecastData are still null, so
	 * it cannot use them. SkinManager is built from whatever settings holds once updateWidget
	 * returns. The location category defaults to Default, which applyClock treats as device time.
	 */
	public BaseWidget(Context context, int widgetId) {
		this.context = context;
		this.widgetId = widgetId;
		textFormatter = new LocationAliasPreferences(context);
		prefs = new WidgetPreferences2(context, widgetId);
		locationCategory = prefs.getString("widget_location_category", "Default");
		updateWidget();
		skinRenderer = new SkinManager(context, settings);
		forecastData = new WeatherPreferences(context, locationCategory);
	}
	
	
	/**
	 * The background is shown only when three things hold: it is not hidden, the widget alpha is
	 * nonzero, and, for callers passing hasBatteryBackground, the battery background is not
	 * hidden.
	 */
	protected final void applyBackground(RemoteViews views, boolean alternateSkin, boolean hasBatteryBackground) {
		if (!settings.isBackgroundHidden() && settings.getWidgetAlpha() != 0 && (!hasBatteryBackground || !settings.isBatteryBackgroundHidden())) {
    		Uri targetUri = null;
    		boolean landscape = WidgetUtils.isLandscape(skinRenderer.context);
    		String skinName = skinRenderer.settings.getClockSkin();
    		// look for the skin in the app's own files first
    		if (skinRenderer.settings.isSkinCacheEnabled()) {
    			// Cached skin files carry the skin name plus an underscore as prefix, so a skin
    			// named retro looks for files starting with retro_.
    			String prefix = skinName + "_";
    			File filesDir = skinRenderer.context.getFilesDir();
    			targetUri = skinRenderer.getBackgroundUri(filesDir, filesDir, alternateSkin, landscape, prefix);
    		}
    		// then fall back to skins on external storage
    		if (targetUri == null && WidgetUtils.isExternalStorageMounted()) {
    			// This path is consulted only when the cache lookup is disabled or found nothing,
    			// and only while external storage is mounted. It reads from a folder named after
    			// the skin, passes the sibling cache folder, and uses no prefix.
    			File skinDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/clockskins/" + skinName);
    			targetUri = skinRenderer.getBackgroundUri(new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/"), skinDir, alternateSkin, landscape, "");
    		}
   			// use9patch ends true in two cases: no skin file was found, or a .9.png skin could not
   			// be applied as pieces. Either way the built-in base drawable is used below.
   			boolean use9patch = false;
   			if (targetUri == null) {
   				use9patch = true;
   			} else if (targetUri.getPath().endsWith(".9.png")) {
				// A nine-patch skin is drawn through the base9 piece views rather than the single
				// base image. If applyTabImages reports failure, the default drawable below is
				// used instead.
				views.setViewVisibility(R.id.base, View.GONE);
   				views.setViewVisibility(R.id.base9, View.VISIBLE);
   				use9patch = !skinRenderer.applyTabImages(views, SkinManager.baseIds, skinRenderer.settings.getBaseNinePatchPrefix());
   			} else {
   				views.setViewVisibility(R.id.base, View.VISIBLE);
				views.setViewVisibility(R.id.base9, View.GONE);
				// A plain image is set by URI on the single base view, and base9 is hidden.
				views.setImageViewUri(R.id.base, targetUri);
   			}
   			if (use9patch) {
				views.setViewVisibility(R.id.base, View.GONE);
				views.setViewVisibility(R.id.base9, View.VISIBLE);
   				// The default base drawable is split into pieces and saved in the files directory
   				// only if piece 0 is absent. Otherwise the saved pieces are reused under the
   				// default_skin_base_ prefix.
   				File newSkinFile = new File(skinRenderer.context.getFilesDir(), NinePatchChunks.pieceFileName("default_skin_base_", 0));
   				if (!newSkinFile.exists()) {
    		    	NinePatchChunks chunks = new NinePatchChunks(skinRenderer.context, R.drawable.base);
    		    	chunks.savePieces(skinRenderer.context, "default_skin_base_");
   				}
   				skinRenderer.applyTabImages(views, SkinManager.baseIds, "default_skin_base_");
   			}	
    	} else {
			// INVISIBLE rather than GONE keeps the background's layout space, so surrounding views
			// do not shift when it is hidden.
			views.setViewVisibility(R.id.base, View.INVISIBLE);
			views.setViewVisibility(R.id.base9, View.INVISIBLE);
		}
	}


	/**
	 * Each getter names the activity or service that a tap intent in this class starts; they are
	 * called every time an intent is built.
	 */
	public abstract void updateWidget();
	public abstract Class<?> getServiceClass();
	public abstract Class<?> getUpdateServiceClass();
	public abstract Class<?> getConfigActivityClass();
	public abstract Class<?> getMoonPhaseActivityClass();
	public abstract Class<?> getWidgetActivityClass();
	public abstract Class<?> getSelectWidgetActivityClass();
	public abstract Class<?> getSettingsActivityClass();
	
    /**
     * Wires the temperature, high, low, indicator, feels-like and range views to one intent picked
     * by the temperature tap action. The numbering differs from the weather mapping: 1 opens the
     * moon phase screen, 2 the config activity, 3 the widget activity, and any value other than 0
     * to 3 an activity stored under temperature_pkg and temperature_act.
     */
    private void setClickListeners(RemoteViews views) {
    	// A failure while building the intent leaves none of these views with a new click intent.
    	try {
    		PendingIntent pendingIntent;
            int tempTap = settings.getTemperatureTapAction();
            String category = locationCategory;
	        if (tempTap == 0) {
	            pendingIntent = PendingIntent.getActivity(context, 0, null, 0);
	        } else if (tempTap == 1) {            
	        	pendingIntent = createMoonPhaseClickIntent(category);
	        } else if (tempTap == 2) {
	            Intent intent = new Intent(context, getConfigActivityClass());
	            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	        } else if (tempTap == 3) {            
	        	pendingIntent = createWidgetClickIntent();
	        } else {
	        	pendingIntent = createActivityIntent("temperature_pkg", "temperature_act", ".ForecastActivity");
	        }
	        // not every layout has all of these views
	        try {
	        	views.setOnClickPendingIntent(R.id.temp, pendingIntent);
	        } catch (Exception e) {}
	        // High, low and both indicators share one try, so a layout lacking the high view also
	        // skips the low and indicator views.
	        try {
	        	views.setOnClickPendingIntent(R.id.high, pendingIntent);		
	        	views.setOnClickPendingIntent(R.id.low, pendingIntent);		
	        	views.setOnClickPendingIntent(R.id.high_indicator, pendingIntent);		
	        	views.setOnClickPendingIntent(R.id.low_indicator, pendingIntent);		
	        } catch (Exception e) {}
	        try {
	        	views.setOnClickPendingIntent(R.id.feel, pendingIntent);		
	        } catch (Exception e) {}
	        try {
	        	views.setOnClickPendingIntent(R.id.range, pendingIntent);		
	        } catch (Exception e) {}
        } catch (Exception e) {}
    }
    
    /**
     * Fills the feels-like and range text, then wires the temperature click targets. Provider 0
     * gets no feels-like line at all; provider 2 labels it real_feel, and every other provider
     * feel_like.
     */
    protected final void applyCommonViews(RemoteViews views) {
		int color = settings.getWidgetTextColor();
		int provider = forecastData.getProvider();
		boolean isCelsius = settings.isCelsius();
		int tempFormat = settings.getTempFormat();
		
        if (provider != 0) {
			String feelsLikeText = context.getString(R.string.feel_like);
			if (provider == 2) {
				feelsLikeText = context.getString(R.string.real_feel);
			}
			String feelTemp = WidgetUtils.formatTemperature(forecastData.getCurrentFeel(), isCelsius);
	    	String feelsLikeFormat = feelsLikeText + ": " + feelTemp;
	    	views.setTextViewText(R.id.feel, feelsLikeFormat);
	    	views.setTextColor(R.id.feel, color);
	    	views.setViewVisibility(R.id.feel, View.VISIBLE);
        } else {
	    	views.setViewVisibility(R.id.feel, View.GONE);
        }
		
		// tempFormat 0 orders the range as high/low and any other value as low/high. For a high of
		// 25 and a low of 14, that gives 25/14 or 14/25, each number passed through
		// formatTemperature.
		if (settings.isRangeHidden()) {
			views.setViewVisibility(R.id.range, View.GONE);
		} else {
	    	views.setViewVisibility(R.id.range, View.VISIBLE);
	    	String high = WidgetUtils.formatTemperature(forecastData.getCurrentHigh(), isCelsius);
	    	String low = WidgetUtils.formatTemperature(forecastData.getCurrentLow(), isCelsius);	    	
	    	views.setTextViewText(R.id.range, tempFormat == 0 ? high + "/" + low : low + "/" + high);
			views.setTextColor(R.id.range, color);
		}
        
		setClickListeners(views);	
    }

    /**
     * Draws the clock digits, AM/PM marker, date line and their tap targets. flip selects the
     * flip-clock layout, with tab backgrounds, a centred hour slot and tab-based tap targets;
     * otherwise the digital layout with separator dots is used.
     */
    protected final void applyClock(RemoteViews views, boolean flip) {
		int color = settings.getWidgetTextColor();
		
		int[] hourTabIds = new int[] { R.id.hour_tab, R.id.hour_tab0, R.id.hour_tab1, R.id.hour_tab2, R.id.hour_tab3, R.id.hour_tab4, R.id.hour_tab5,
			R.id.hour_tab6, R.id.hour_tab7, R.id.hour_tab8
		};
		
		int[] minuteTabIds = new int[] { R.id.minute_tab, R.id.minute_tab0, R.id.minute_tab1, R.id.minute_tab2, R.id.minute_tab3, R.id.minute_tab4, R.id.minute_tab5,
			R.id.minute_tab6, R.id.minute_tab7, R.id.minute_tab8
		};
		
      	// Tabs are touched only in flip mode. Hiding them clears all ten ids in each list; showing
      	// them lets SkinManager fill the range hour_tab to hour_tab9 with the tab and tab_alt
      	// images.
      	if (flip) {
    		if (settings.isTabsHidden()) {
		        for (int tabId: hourTabIds)
		        	views.setImageViewResource(tabId, 0);
		        for (int tabId: minuteTabIds)
		        	views.setImageViewResource(tabId, 0);
    		} else {
    			skinRenderer.setTabs(views, R.id.hour_tab, R.id.hour_tab9, SkinManager.hourTabIds, "tab");
    			skinRenderer.setTabs(views, R.id.minute_tab, R.id.minute_tab9, SkinManager.minuteTabIds, "tab_alt");
    		}
      	}
		
        // The Default profile uses device time by clearing tz. Other profiles format hours and
        // minutes in the profile's zone, and if setting the zone or parsing fails, the device's
        // own values stay.
        String tz = forecastData.getTimeZone();
        if (forecastData.getProfile().equals("Default"))
        	tz = "";
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        if (!TextUtils.isEmpty(tz)) try {
        	sdf.setTimeZone(TimeZone.getTimeZone(tz));
        } catch (Exception e) {}
    	// Date.getHours and getMinutes give the device-local fallback used when the formatted text
    	// cannot be parsed.
    	int hour = now.getHours();
        try {
        	hour = Integer.parseInt(sdf.format(now));
        } catch (Exception e) {}
        // Only the pattern changes, so the time zone set above still applies to the minutes.
        sdf.applyPattern("mm");
        int minute = now.getMinutes();
        try {
       		minute = Integer.parseInt(sdf.format(now));
        } catch (Exception e)  {}
        
    	// isAM is taken from the 24-hour value before conversion. In 12-hour mode, 0 and 12 both
    	// show as 12 and hours 13 to 23 drop by 12, so 00:30 gives 12 AM and 15:05 gives 3 PM.
    	boolean isAM = (hour < 12);
    	if (!settings.is24HourFormat()) {
    	    if (hour == 0 || hour == 12) {
    	    	hour = 12;
    	    } else if (hour > 12) {
    	    	hour = hour - 12;
    	    }
    	}
    	
    	if (settings.isAmPmHidden()) {
    		views.setImageViewResource(R.id.am_pm, 0);
    		// Digital layouts also collapse the AM/PM view; flip layouts keep its space with an
    		// empty image.
    		if (!flip) views.setViewVisibility(R.id.am_pm, View.GONE);
    	} else {
    		skinRenderer.setClockImage(views, R.id.am_pm, isAM ? (flip ? R.drawable.flip_am : R.drawable.digital_am) : (flip ? R.drawable.flip_pm : R.drawable.digital_pm), isAM ? "am" : "pm");
    		views.setViewVisibility(R.id.am_pm, View.VISIBLE);   
    	}
    	// Hours below 10 drop the tens digit unless extended hour is set. Flip puts the single
    	// digit in the centred slot and blanks units; digital hides tens and uses units. So 9
    	// shows as one digit, and as 0 and 9 when extended.
    	if (hour < 10 && !settings.isExtendedHour()) {
    		views.setImageViewResource(R.id.hour_tens, 0);		
	    	if (flip) {
	    		views.setImageViewResource(R.id.hour_units, 0);
	    		skinRenderer.setDigit(views, R.id.hour_center, hour, flip);
	    	} else {
	    		views.setViewVisibility(R.id.hour_tens, View.GONE);
    			skinRenderer.setDigit(views, R.id.hour_units, hour, flip);
	    	}
		} else {
			// Two-digit path: hour 15 in 24-hour mode gives tens 1 and units 5. The flip centre
			// slot is cleared so a digit left there from an earlier single-digit hour is removed.
			skinRenderer.setDigit(views, R.id.hour_tens, hour / 10, flip);
			skinRenderer.setDigit(views, R.id.hour_units, hour % 10, flip);
			if (flip) {
	    		views.setImageViewResource(R.id.hour_center, 0);
			}
    		views.setViewVisibility(R.id.hour_tens, View.VISIBLE); 
		}
    	// Minutes always use two digits, so minute 7 shows as 0 and 7.
    	skinRenderer.setDigit(views, R.id.minute_tens, minute / 10, flip);
    	skinRenderer.setDigit(views, R.id.minute_units, minute % 10, flip);   
    	if (!flip) skinRenderer.setClockImage(views, R.id.dots, R.drawable.dots, "dots");
    	// The date text gets the same tz string as the clock, so both follow the same profile
    	// zone.
    	views.setTextViewText(R.id.date, WidgetUtils.formatDateDetailed(context, now, settings.getAppLocale(), tz, settings.getDateFormat(), settings.getExtraInfo(), settings.getAdjustOffset()));
    	views.setTextColor(R.id.date, color);
    	views.setViewVisibility(R.id.date, settings.isDateHidden() ? View.INVISIBLE : View.VISIBLE);
    	// attach alarm clock icon to launch intent
        try {
	        // Each click group sits in its own try, so a failure in one leaves the others wired.
	        // Flip mode attaches taps to the first and last tab views; the digital layout uses the
	        // digits, with dots in the hour group and AM/PM in the minute group.
	        int clickPref = settings.getClockHourTapAction();
	        PendingIntent pendingIntent = createAlarmClickIntent(clickPref, "clock_hour_pkg", "clock_hour_act");	        
	        if (flip) {
	        	views.setOnClickPendingIntent(R.id.hour_tab9, pendingIntent);
	        	views.setOnClickPendingIntent(R.id.hour_tab, pendingIntent);
	        } else {
	        	views.setOnClickPendingIntent(R.id.hour_tens, pendingIntent);
	        	views.setOnClickPendingIntent(R.id.hour_units, pendingIntent);
	        	views.setOnClickPendingIntent(R.id.dots, pendingIntent);
	        }
        } catch (Exception e) {}
        try {
        	int clickPref = settings.getClockMinuteTapAction();
        	PendingIntent pendingIntent = createAlarmClickIntent(clickPref, "clock_minute_pkg", "clock_minute_act");	        
	        if (flip) {
	        	views.setOnClickPendingIntent(R.id.minute_tab9, pendingIntent);
	        	views.setOnClickPendingIntent(R.id.minute_tab, pendingIntent);
	        } else {
	        	views.setOnClickPendingIntent(R.id.minute_tens, pendingIntent);
	        	views.setOnClickPendingIntent(R.id.minute_units, pendingIntent);
	        	views.setOnClickPendingIntent(R.id.am_pm, pendingIntent);
	        }
        } catch (Exception e) {}
 	    // attach calendar icon to launch intent
        try {
        	int clickPref = settings.getDateTapAction();
        	PendingIntent pendingIntent = createCalendarClickIntent(clickPref, "date_pkg", "date_act");	        
        	views.setOnClickPendingIntent(R.id.date, pendingIntent);        	
        } catch (Exception e) {}

    }
    
    /**
     * Fills the forecast strip. Slot day0 is shown only when forceToday or is3Col is set, slot
     * day3 only in the wide layout, and slot day4 only in the wide layout with a provider other
     * than 0. Each slot takes the next day offset: is3Col without forceToday shows days 1, 2, 3 in
     * slots 0 to 2, while forceToday in the wide layout shows days 0 to 4.
     */
    protected final void applyForecast(RemoteViews views, boolean forceToday, boolean is3Col) {
		String dayOfWeek, condition;
		int textColor = settings.getWidgetTextColor();
		int provider = forecastData.getProvider();
		boolean isCelsius = settings.isCelsius();
		int tempFormat = settings.getTempFormat();
		boolean isDateHidden = settings.isDateHidden();
		boolean isRangeHidden = settings.isRangeHidden();
		boolean isIconHidden = settings.isIconHidden();
		// 72 hours in milliseconds, 259,200,000. An older forecast only makes empty_forecast
		// visible; no day views or icon click targets are updated then.
		final long EXPIRE_TIME = 72L * 60L * 60L * 1000L;
		// Reset first so a fresh forecast hides a notice left over from an earlier expired pass.
		views.setViewVisibility(R.id.empty_forecast, View.GONE);
		long forecastTime = forecastData.getLong("forecast_time");
		if (forecastTime + EXPIRE_TIME < System.currentTimeMillis())
			// expired forecast
			views.setViewVisibility(R.id.empty_forecast, View.VISIBLE);
		else {
			int dayOffset = is3Col && !forceToday ? 1 : 0;

	    	if (forceToday || is3Col) {
				dayOfWeek = forecastData.getDayOfWeek(dayOffset);
				condition = forecastData.getDayCondition(dayOffset);
	        	String high = WidgetUtils.formatTemperature(forecastData.getDayHigh(dayOffset), isCelsius);
	        	String low = WidgetUtils.formatTemperature(forecastData.getDayLow(dayOffset), isCelsius);
				views.setTextViewText(R.id.dow_day0, dayOfWeek);
				views.setTextViewText(R.id.temp_day0, tempFormat == 0 ? high + "/" + low : low + "/" + high);
				views.setTextColor(R.id.dow_day0, textColor);
				views.setTextColor(R.id.temp_day0, textColor);
				views.setViewVisibility(R.id.dow_day0, isDateHidden ? View.INVISIBLE : View.VISIBLE);
				views.setViewVisibility(R.id.temp_day0, isRangeHidden ? View.INVISIBLE : View.VISIBLE);
				if (isIconHidden) {
					views.setImageViewResource(R.id.icon_day0, 0);
				} else {
					// Forecast icons pass fixed true and false in the argument positions where
					// applyCurrentConditions passes its night flag and moon-phase setting.
					skinRenderer.setWeatherImage(views, R.id.icon_day0, null, condition, forecastData.getDayIcon(dayOffset), true, false);
				}
				views.setViewVisibility(R.id.fc_day0, View.VISIBLE);
	    	} else {
	    		views.setViewVisibility(R.id.fc_day0, View.GONE);
	    	}
	    	
	    	// From here each slot advances the offset by one, so slot day1 always shows the day
	    	// after whatever slot day0 would show.
	    	dayOffset++;
			dayOfWeek = forecastData.getDayOfWeek(dayOffset);
			condition = forecastData.getDayCondition(dayOffset);
        	String high = WidgetUtils.formatTemperature(forecastData.getDayHigh(dayOffset), isCelsius);
        	String low = WidgetUtils.formatTemperature(forecastData.getDayLow(dayOffset), isCelsius);
			views.setTextViewText(R.id.dow_day1, dayOfWeek);
			views.setTextViewText(R.id.temp_day1, tempFormat == 0 ? high + "/" + low : low + "/" + high);
			views.setTextColor(R.id.dow_day1, textColor);
			views.setTextColor(R.id.temp_day1, textColor);
			views.setViewVisibility(R.id.dow_day1, isDateHidden ? View.INVISIBLE : View.VISIBLE);
			views.setViewVisibility(R.id.temp_day1, isRangeHidden ? View.INVISIBLE : View.VISIBLE);
			if (isIconHidden) {
				views.setImageViewResource(R.id.icon_day1, 0);
			} else {
				skinRenderer.setWeatherImage(views, R.id.icon_day1, null, condition, forecastData.getDayIcon(dayOffset), true, false);
			}

	    	dayOffset++;
			dayOfWeek = forecastData.getDayOfWeek(dayOffset);
			condition = forecastData.getDayCondition(dayOffset);
        	high = WidgetUtils.formatTemperature(forecastData.getDayHigh(dayOffset), isCelsius);
        	low = WidgetUtils.formatTemperature(forecastData.getDayLow(dayOffset), isCelsius);
			views.setTextViewText(R.id.dow_day2, dayOfWeek);
			views.setTextViewText(R.id.temp_day2, tempFormat == 0 ? high + "/" + low : low + "/" + high);
			views.setTextColor(R.id.dow_day2, textColor);
			views.setTextColor(R.id.temp_day2, textColor);
			views.setViewVisibility(R.id.dow_day2, isDateHidden ? View.INVISIBLE : View.VISIBLE);
			views.setViewVisibility(R.id.temp_day2, isRangeHidden ? View.INVISIBLE : View.VISIBLE);
			if (isIconHidden) {
				views.setImageViewResource(R.id.icon_day2, 0);
			} else {
				skinRenderer.setWeatherImage(views, R.id.icon_day2, null, condition, forecastData.getDayIcon(dayOffset), true, false);
			}
			
	    	if (!is3Col) {
		    	dayOffset++;
				dayOfWeek = forecastData.getDayOfWeek(dayOffset);
				condition = forecastData.getDayCondition(dayOffset);
	        	high = WidgetUtils.formatTemperature(forecastData.getDayHigh(dayOffset), isCelsius);
	        	low = WidgetUtils.formatTemperature(forecastData.getDayLow(dayOffset), isCelsius);
				views.setTextViewText(R.id.dow_day3, dayOfWeek);
				views.setTextViewText(R.id.temp_day3, tempFormat == 0 ? high + "/" + low : low + "/" + high);
				views.setTextColor(R.id.dow_day3, textColor);
				views.setTextColor(R.id.temp_day3, textColor);
				views.setViewVisibility(R.id.dow_day3, isDateHidden ? View.INVISIBLE : View.VISIBLE);
				views.setViewVisibility(R.id.temp_day3, isRangeHidden ? View.INVISIBLE : View.VISIBLE);
				if (isIconHidden) {
					views.setImageViewResource(R.id.icon_day3, 0);
				} else {
					skinRenderer.setWeatherImage(views, R.id.icon_day3, null, condition, forecastData.getDayIcon(dayOffset), true, false);
				}
				
		    	// With provider 0 the fifth slot is hidden and its forecast day is never read.
		    	if (provider == 0) {
			    	views.setViewVisibility(R.id.fc_day4, View.GONE);
		    	} else {
			    	dayOffset++;
					dayOfWeek = forecastData.getDayOfWeek(dayOffset);
					condition = forecastData.getDayCondition(dayOffset);
		        	high = WidgetUtils.formatTemperature(forecastData.getDayHigh(dayOffset), isCelsius);
		        	low = WidgetUtils.formatTemperature(forecastData.getDayLow(dayOffset), isCelsius);
					views.setTextViewText(R.id.dow_day4, dayOfWeek);
					views.setTextViewText(R.id.temp_day4, tempFormat == 0 ? high + "/" + low : low + "/" + high);
					views.setTextColor(R.id.dow_day4, textColor);
					views.setTextColor(R.id.temp_day4, textColor);
					views.setViewVisibility(R.id.dow_day4, isDateHidden ? View.INVISIBLE : View.VISIBLE);
					views.setViewVisibility(R.id.temp_day4, isRangeHidden ? View.INVISIBLE : View.VISIBLE);
					if (isIconHidden) {
						views.setImageViewResource(R.id.icon_day4, 0);
					} else {
						skinRenderer.setWeatherImage(views, R.id.icon_day4, null, condition, forecastData.getDayIcon(dayOffset), true, false);
					}
			    	views.setViewVisibility(R.id.fc_day4, View.VISIBLE);
		    	}
	    	}
	    	// Every icon gets the weather tap intent, even in hidden slots, inside one try. A
	    	// layout missing one icon id skips the icons after it.
	    	try {
	    		PendingIntent pendingIntent =  createTapIntent(settings.getWeatherTapAction(), "weather_pkg", "weather_act", locationCategory);
	    		views.setOnClickPendingIntent(R.id.icon_day0, pendingIntent);
	    		views.setOnClickPendingIntent(R.id.icon_day1, pendingIntent);
	    		views.setOnClickPendingIntent(R.id.icon_day2, pendingIntent);
	    		views.setOnClickPendingIntent(R.id.icon_day3, pendingIntent);
	    		views.setOnClickPendingIntent(R.id.icon_day4, pendingIntent);
	    	} catch (Exception e) {  }
		}
    }

    /**
     * Fills current-weather views. Each hide flag, when true, makes the method write its group
     * (location, condition, temperature, range, humidity, wind, sun times); when false, that
     * group's views are left as they were. hideRangeIndicators counts only inside the range group,
     * and the settings' own hidden flags then decide visibility of what was written.
     */
    protected final void applyCurrentConditions(RemoteViews views, boolean hideLocation, boolean hideCond, boolean hideTemp, boolean hideRange, boolean hideRangeIndicators, boolean hideHumidity, boolean hideWind, boolean hideSunrise) {
		Resources resources = context.getResources();
		int textColor = settings.getWidgetTextColor();
		int provider = forecastData.getProvider();
		// isNight chooses night condition text and icons; it is derived from auto sun times or
		// from the manual sunrise and sunset hours.
		boolean isNight = WidgetUtils.isInTimeRange(context, locationCategory, settings.isAutoSunTime(), settings.getSunriseHour(), settings.getSunsetHour());
		boolean englishWeather = settings.isEnglishWeather();
		boolean is24HourFormat = settings.is24HourFormat();
		int temp, high, low;

		String condition = forecastData.getString("current_condition", null);   		
		String iconId = forecastData.getWeatherIcon();
		
		// display location
		if (hideLocation) {
	    	String location = forecastData.getLocation();
	    	if (!TextUtils.isEmpty(location)) {
	    		// An empty stored location falls back to the generic current_location string.
	    		views.setTextViewText(R.id.location, WidgetUtils.resolveStringValue(location, textFormatter));
	    	} else {
	    		views.setTextViewText(R.id.location, context.getString(R.string.current_location));
	    	}
			views.setTextColor(R.id.location, textColor);
			views.setViewVisibility(R.id.location, settings.isLocationHidden() ? View.INVISIBLE : View.VISIBLE);
		}
		if (hideCond) {
			String conditionTxt = WeatherUtils.localizeCondition(resources, condition, iconId, isNight, settings.getAppLocale(), englishWeather);
			views.setTextViewText(R.id.condition, conditionTxt);
			views.setTextColor(R.id.condition, textColor);
			views.setViewVisibility(R.id.condition, settings.isConditionHidden() ? View.INVISIBLE : View.VISIBLE);
		}
    	// The current icon is drawn regardless of the method's flags; only the icon-hidden setting
    	// clears it.
    	if (settings.isIconHidden()) {
			views.setImageViewResource(R.id.icon, 0);
    	} else {
    		skinRenderer.setWeatherImage(views, R.id.icon, null, condition, iconId, isNight, settings.isMoonPhaseWhenClear());
    	}
    	
    	if (hideHumidity) {
    		String humidity = forecastData.getString("current_humidity", null);
			// Missing or blank humidity clears the text instead of showing a bare label.
			if (humidity != null && humidity.trim().length() > 0) {
				String humidityLabel = resources.getString(R.string.humidity);
				views.setTextViewText(R.id.humidity, humidityLabel + ": " + humidity);
			} else {			
				views.setTextViewText(R.id.humidity, "");
			}
			views.setTextColor(R.id.humidity, textColor);
			views.setViewVisibility(R.id.humidity, settings.isHumidityHidden() ? View.INVISIBLE : View.VISIBLE);
		}
    	if (hideWind) {
    		int windSpeed = forecastData.getCurrentWindSpeed();
    		// Integer.MIN_VALUE marks a missing wind reading and clears the text.
    		if (windSpeed != Integer.MIN_VALUE) {
	    		String windLabel = resources.getString(R.string.wind);
    			views.setTextViewText(R.id.wind, windLabel + ": " + WidgetUtils.getSpeedUnit(resources, windSpeed, settings.getWindUnit(), forecastData.getString("current_wind_direction", null)));
	    	} else {
				views.setTextViewText(R.id.wind, "");	    		
	    	}
			views.setTextColor(R.id.wind, textColor);
			views.setViewVisibility(R.id.wind, settings.isWindHidden() ? View.INVISIBLE : View.VISIBLE);
		}
		
    	if (hideSunrise) {
	    	long sunrise = forecastData.getLong("sunrise_time");
	    	long sunset = forecastData.getLong("sunset_time");
	    	// Manual mode indexes the entry arrays from the stored hours, sunrise offset by 5 and
	    	// sunset by 17, so hours 6 and 19 look up entries 1 and 2. Auto mode formats the
	    	// stored times and leaves the old text when either time is 0 or less.
	    	if (!settings.isAutoSunTime()) {
	    		String sunriseTxt = WidgetUtils.getClampedItem(context.getResources().getStringArray(R.array.sunrise_entries), settings.getSunriseHour() - 5);
	    		views.setTextViewText(R.id.sunrise, context.getString(R.string.sunrise) + ": " + sunriseTxt);
	    		String sunsetTxt = WidgetUtils.getClampedItem(context.getResources().getStringArray(R.array.sunset_entries), settings.getSunsetHour() - 17);
				views.setTextViewText(R.id.sunset, context.getString(R.string.sunset) + ": " + sunsetTxt);
	    	} else if (sunrise > 0 && sunset > 0) {
	    		String sunriseTxt = WidgetUtils.formatTime(sunrise, is24HourFormat);
	    		views.setTextViewText(R.id.sunrise, context.getString(R.string.sunrise) + ": " + sunriseTxt);
	    		String sunsetTxt = WidgetUtils.formatTime(sunset, is24HourFormat);
				views.setTextViewText(R.id.sunset, context.getString(R.string.sunset) + ": " + sunsetTxt);
	    	}
	    	// Colour and visibility are applied even when no new sun text was written in this
	    	// pass.
	    	views.setTextColor(R.id.sunrise, textColor);
	    	views.setTextColor(R.id.sunset, textColor);
	    	views.setViewVisibility(R.id.sunrise, settings.isSunTimeHidden() ? View.INVISIBLE : View.VISIBLE);
	    	views.setViewVisibility(R.id.sunset, settings.isSunTimeHidden() ? View.INVISIBLE : View.VISIBLE);
       	}

       	// An empty condition is treated as no current data, so the temperature and range text are
       	// blanked instead of formatted.
       	if (!TextUtils.isEmpty(condition)) {
           	// Feels-like replaces the actual temperature only when enabled and the provider is not
           	// 0, matching applyCommonViews, which shows no feels-like line for provider 0.
           	if (settings.isFeelsLikeShown() && provider != 0)
           		temp = forecastData.getCurrentFeel();
           	else
           		temp = forecastData.getCurrentTemp();
           	boolean isCelsius = settings.isCelsius();
           	if (hideTemp) {
           		views.setTextViewText(R.id.temp, WidgetUtils.formatTemperature(temp, isCelsius));
				views.setTextColor(R.id.temp, textColor);
				views.setViewVisibility(R.id.temp, settings.isTemperatureHidden() ? View.INVISIBLE : View.VISIBLE);
           	}
  
	        if (hideRange) {
				if (settings.isRangeHidden()) {
			        if (hideRangeIndicators) {
            			views.setViewVisibility(R.id.high_indicator, View.INVISIBLE);
            			views.setViewVisibility(R.id.low_indicator, View.INVISIBLE);
			        }
           			views.setViewVisibility(R.id.high, View.INVISIBLE);
           			views.setViewVisibility(R.id.low, View.INVISIBLE);
				} else {
			        if (hideRangeIndicators) {
	            		views.setViewVisibility(R.id.high_indicator, View.VISIBLE);
	            		views.setViewVisibility(R.id.low_indicator, View.VISIBLE);
	            		views.setTextViewText(R.id.high_indicator, resources.getString(R.string.high_indicator));
	            		views.setTextColor(R.id.high_indicator, textColor);
	            		views.setTextViewText(R.id.low_indicator, resources.getString(R.string.low_indicator));
	            		views.setTextColor(R.id.low_indicator, textColor);
			        }
					// The live range uses the current high and low. Otherwise day 0 of the
					// forecast is used, with Integer.MIN_VALUE in either value falling back to its
					// current counterpart.
					if (settings.isLiveRangeShown() && provider != 0) {
						high = forecastData.getCurrentHigh();
						low = forecastData.getCurrentLow();
					} else {
						high = forecastData.getDayHigh(0);
						if (high == Integer.MIN_VALUE)
							high = forecastData.getCurrentHigh();
						low = forecastData.getDayLow(0);
						if (low == Integer.MIN_VALUE)
							low = forecastData.getCurrentLow();
					}
					// The range is widened to contain the shown temperature: high 20, low 12,
					// temperature 23 gives high 23 and low 12.
					if (high < temp)
						high = temp;
					if (low > temp)
						low = temp;
					views.setViewVisibility(R.id.high, View.VISIBLE);
					views.setViewVisibility(R.id.low, View.VISIBLE);	
					views.setTextViewText(R.id.high, WidgetUtils.formatTemperature(high, isCelsius));
					views.setTextColor(R.id.high, textColor);
					views.setTextViewText(R.id.low, WidgetUtils.formatTemperature(low, isCelsius));
					views.setTextColor(R.id.low, textColor);
				}
	        }
       	} else {
       		// Without data the text is cleared but visibility is left as it was.
       		if (hideTemp)
       			views.setTextViewText(R.id.temp, "");
       		if (hideRange) {
   		        if (hideRangeIndicators) {
   		        	views.setTextViewText(R.id.high_indicator, "");
   		        	views.setTextViewText(R.id.low_indicator, "");
   		        }
       			views.setTextViewText(R.id.high, "");
       			views.setTextViewText(R.id.low, "");
       		}
       	}
    	
    	// create click intent for the location
        try {
            // Location taps: 1 leads to the provider-selection or settings screen, 2 the config
            // activity, 3 the widget activity, and any value other than 0 to 3 an activity stored
            // under location_pkg and location_act.
            int tapAction = settings.getLocationTapAction();
            PendingIntent pendingIntent;
            if (tapAction == 0) {
                pendingIntent = PendingIntent.getActivity(context, 0, null, 0);
            } else if (tapAction == 1) {
            	pendingIntent = createForecastClickIntent();
            } else  if (tapAction == 2) {
                Intent intent = new Intent(context, getConfigActivityClass());
                intent.putExtra("from_widget", true);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            } else if (tapAction == 3) {            
            	pendingIntent = createWidgetClickIntent();
            } else {	
            	pendingIntent = createActivityIntent("location_pkg", "location_act", ".ForecastActivity");
            }
            views.setOnClickPendingIntent(R.id.location, pendingIntent);
        } catch (Exception e) {	}
        

        try {
            // Condition taps follow the location mapping except that 2 opens the moon phase screen
            // for this location.
            int tapAction = settings.getConditionTapAction();
            String category = locationCategory;
            PendingIntent pendingIntent;
            if (tapAction == 0) {
                pendingIntent = PendingIntent.getActivity(context, 0, null, 0);
            } else if (tapAction == 1) {
            	pendingIntent = createForecastClickIntent();
            } else if (tapAction == 2) {      
            	pendingIntent = createMoonPhaseClickIntent(category);
            } else if (tapAction == 3) {            
            	pendingIntent = createWidgetClickIntent();
            } else {	
            	pendingIntent = createActivityIntent("condition_pkg", "condition_act", ".ForecastActivity");
            }
            views.setOnClickPendingIntent(R.id.condition, pendingIntent);
        } catch (Exception e) {	}
        
        // Temperature and range targets are wired here as well as in applyCommonViews, so either
        // entry point leaves them clickable.
        setClickListeners(views);

        try {
        	// The current icon shares the weather tap mapping with the forecast icons.
        	PendingIntent pendingIntent =  createTapIntent(settings.getWeatherTapAction(), "weather_pkg", "weather_act", locationCategory);
        	views.setOnClickPendingIntent(R.id.icon, pendingIntent);
        } catch (Exception e) {  }
    }
}
