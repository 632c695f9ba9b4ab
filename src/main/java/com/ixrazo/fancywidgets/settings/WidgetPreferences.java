/*
 * Exposes the widget's settings as typed getters and setters over the inherited store methods
 * readInt, getInt, getBoolean3, getString, setInt and setString. Each key and most fallbacks come
 * from string, bool or integer resources, so every accessor needs a usable context. Most methods
 * pass a value straight through, but a few derive one: the refresh interval maps a stored index to
 * milliseconds, the sunrise and sunset hours are clamped to fixed windows, and the 24-hour setting
 * forces AM/PM to be hidden. Background refresh permission combines the stored auto-refresh mode,
 * the system background-data flag and the overridable isDataRefreshAllowed hook.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.ixrazo.fancywidgets.core.R;
import com.ixrazo.fancywidgets.core.WidgetUtils;

public abstract class WidgetPreferences extends BasePreferences {

	/**
	 * The superclass receives the context first; prefs and remote are set only for a non-null
	 * context. Every accessor below calls context.getString, so with a null context those calls
	 * throw NullPointerException.
	 */
	public WidgetPreferences(Context context) {
		super(context);

		if (context != null) {
			this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.remote = false;
		}
	}

    /**
     * The stored value is an index into a fixed list of intervals, not a number of minutes. For
     * example, index 4 gives 3 * 60 * 60 * 1000 = 10,800,000 ms. Integer.valueOf on the resource
     * default throws NumberFormatException if that resource is not an integer string.
     */
    public final long getRefreshIntervalMillis() {
        long timeinmillisec;
        int timeInMin = readInt(context.getString(R.string.pref_refresh_interval_key),
                Integer.valueOf(context.getString(R.string.pref_refresh_interval_default)));

        // Index 3 is grouped with default, so indices 0 to 7 map in ascending order from 15
        // minutes to 24 hours. Any other value, including a negative one, falls back to 2 hours.
        switch (timeInMin) {
            case 0:
                timeinmillisec = 15 * 60 * 1000L; // 15min
                break;

            case 1:
                timeinmillisec = 30 * 60 * 1000L; // 30min
                break;

            case 2:
                timeinmillisec = 60 * 60 * 1000L; // 60min
                break;

            case 4:
                timeinmillisec = 3 * 60 * 60 * 1000L; // 3hr
                break;

            case 5:
                timeinmillisec = 6 * 60 * 60 * 1000L; // 6hr
                break;

            case 6:
                timeinmillisec = 12 * 60 * 60 * 1000L; // 12hr
                break;

            case 7:
                // The L suffix keeps the multiplication in long arithmetic; index 7 yields
                // 86,400,000 ms.
                timeinmillisec = 24 * 60 * 60 * 1000L; // 24hr
                break;

            case 3:
            default:
                timeinmillisec = 2 * 60 * 60 * 1000L; // 2hr
                break;
        }
        return timeinmillisec;
    }

    /**
     * Like the other boolean getters, both the key and its fallback come from resources, so
     * changing a default means editing the R.bool entry, not this method.
     */
    public final boolean isWakeupRefreshEnabled() {
        return getBoolean3(context.getString(R.string.pref_refresh_wakeup_key),
                context.getResources().getBoolean(R.bool.pref_refresh_wakeup_default));
    }

    public final boolean isPowerSaverModeEnabled() {
        return getBoolean3(context.getString(R.string.pref_power_saver_mode_key),
                context.getResources().getBoolean(R.bool.pref_power_saver_mode_default));
    }

    /**
     * Returned exactly as stored or as the resource default, with no parsing or validation here.
     */
    public final String getPowerSaverStart() {
        return getString(context.getString(R.string.pref_power_saver_start_key),
                context.getString(R.string.pref_power_saver_start_default));
    }

    public final String getPowerSaverEnd() {
        return getString(context.getString(R.string.pref_power_saver_end_key),
                context.getString(R.string.pref_power_saver_end_default));
    }

    /**
     * Unlike getAutoRefreshValue, this method does not guard the parse of the resource default, so
     * a malformed default throws instead of falling back.
     */
    public final int getRefreshUnlockMode() {
        return readInt(context.getString(R.string.pref_refresh_unlock_key),
                Integer.valueOf(context.getString(R.string.pref_refresh_unlock_default)));
    }

    public final int getRefreshUnlockInterval() {
        return getInt(context.getString(R.string.pref_refresh_unlock_interval_key),
                Integer.valueOf(context.getString(R.string.pref_refresh_unlock_interval_default)));
    }

    public final int getRefreshUnlockDelay() {
        return getInt(context.getString(R.string.pref_refresh_unlock_delay_key),
                Integer.valueOf(context.getString(R.string.pref_refresh_unlock_delay_default)));
    }

    public final boolean isWifiRefreshEnabled() {
        return getBoolean3(context.getString(R.string.pref_refresh_wifi_key),
                context.getResources().getBoolean(R.bool.pref_refresh_wifi_default));
    }

    public final boolean isAllLocationsRefresh() {
        return getBoolean3(context.getString(R.string.pref_refresh_all_locations_key),
                context.getResources().getBoolean(R.bool.pref_refresh_all_locations_default));
    }

	/**
	 * The fallback is read directly as a resource integer, so no string parsing is involved.
	 */
	public final int getWidgetTextColor() {
		return getInt(context.getString(R.string.pref_widget_text_color_key),
                context.getResources().getInteger(R.integer.pref_widget_text_color_default));
	}

    public final boolean isBackgroundHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_background_key),
                context.getResources().getBoolean(R.bool.pref_hide_background_default));
    }

    public final boolean isBatteryBackgroundHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_battery_background_key),
                context.getResources().getBoolean(R.bool.pref_hide_battery_background_default));
    }

    public final boolean isTabsHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_tabs_key),
                context.getResources().getBoolean(R.bool.pref_hide_tabs_default));
    }

    /**
     * The 24-hour setting takes priority: while it is on, the method returns true without reading
     * the stored hide-AM/PM flag, so changing that flag has no visible effect.
     */
    public final boolean isAmPmHidden() {
        if (is24HourFormat()) {
            return true;
        }
        return getBoolean3(context.getString(R.string.pref_hide_ampm_key),
                context.getResources().getBoolean(R.bool.pref_hide_ampm_default));
    }

    public final boolean isDateHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_date_key),
                context.getResources().getBoolean(R.bool.pref_hide_date_default));
    }

    public final boolean isLocationHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_location_key),
                context.getResources().getBoolean(R.bool.pref_hide_location_default));
    }

    public final boolean isConditionHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_condition_key),
                context.getResources().getBoolean(R.bool.pref_hide_condition_default));
    }

    public final boolean isIconHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_icon_key),
                context.getResources().getBoolean(R.bool.pref_hide_icon_default));
    }

    public final boolean isTemperatureHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_temperature_key),
                context.getResources().getBoolean(R.bool.pref_hide_temperature_default));
    }

    public final boolean isRangeHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_range_key),
                context.getResources().getBoolean(R.bool.pref_hide_range_default));
    }

    public final boolean isHumidityHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_humidity_key),
                context.getResources().getBoolean(R.bool.pref_hide_humidity_default));
    }

    public final boolean isWindHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_wind_key),
                context.getResources().getBoolean(R.bool.pref_hide_wind_default));
    }

    public final boolean isSunTimeHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_suntime_key),
                context.getResources().getBoolean(R.bool.pref_hide_suntime_default));
    }

    public final boolean isTodayHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_today_key),
                context.getResources().getBoolean(R.bool.pref_hide_today_default));
    }

    public final boolean isPercentageHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_percentage_key),
                context.getResources().getBoolean(R.bool.pref_hide_percentage_default));
    }

	/**
	 * Writes under the same key that getNotifyTextColor reads.
	 */
	public final void setNotifyTextColor(int notifyTextColor) {
		setInt(context.getString(R.string.pref_notify_text_color_key), notifyTextColor);
	}

    public final void setClockSkin(String clockSkin) {
        setString(context.getString(R.string.pref_clock_skin_key), clockSkin);
    }

    /**
     * This is the only non-final accessor, so subclasses can override it. Its only use here is in
     * isBackgroundRefreshAllowed, where it matters for auto-refresh mode 2.
     */
    public boolean isDataRefreshAllowed() {
        return true;
    }

    public final int getForecastTapAction() {
        return readInt(context.getString(R.string.pref_forecast_tap_key),
                Integer.valueOf(context.getString(R.string.pref_forecast_tap_default)));
    }

    /**
     * A missing value falls back to null and is turned into an empty string, and surrounding
     * whitespace is trimmed, so callers never receive null. A value of "  " comes back empty.
     */
    public final String getForecastWebsite() {
        final String website = getString(context.getString(R.string.pref_forecast_website_key), null);
        return website == null ? "" : website.trim();
    }

    public final boolean isAutoSunTime() {
        return getBoolean3(context.getString(R.string.pref_auto_suntime_key),
                context.getResources().getBoolean(R.bool.pref_auto_suntime_default));
    }

    /**
     * Only hours 5 through 9 inclusive are accepted; anything else, including a bad stored value
     * or default, returns 6. For example, 4 gives 6 and 9 gives 9.
     */
    public final int getSunriseHour() {
        final int hr = readInt(context.getString(R.string.pref_sunrise_time_key),
                Integer.valueOf(context.getString(R.string.pref_sunrise_time_default)));
        if (hr < 5 || hr > 9) {
            return 6;
        }
        return hr;
    }

    /**
     * Only hours 17 through 21 inclusive are accepted; anything else returns 18. For example, 22
     * gives 18 and 17 gives 17.
     */
    public final int getSunsetHour() {
        final int hr = readInt(context.getString(R.string.pref_sunset_time_key),
                Integer.valueOf(context.getString(R.string.pref_sunset_time_default)));
        if (hr < 17 || hr > 21) {
            return 18;
        }
        return hr;
    }

    public final String getAppLocale() {
        return getString(
                context.getString(R.string.pref_app_locale_key),
                context.getString(R.string.pref_app_locale_default));
    }

    public final boolean isEnglishLocation() {
        return getBoolean3(context.getString(R.string.pref_english_location_key),
                context.getResources().getBoolean(R.bool.pref_english_location_default));
    }

    public final boolean isEnglishWeather() {
        return getBoolean3(context.getString(R.string.pref_english_weather_key),
                context.getResources().getBoolean(R.bool.pref_english_weather_default));
    }

    /**
     * On KitKat or later, the || short-circuits, so the result is always true and the stored
     * skin-cache preference is not even read.
     */
    public final boolean isSkinCacheEnabled() {
        return WidgetUtils.isKitKatOrLater() || getBoolean3(context.getString(R.string.pref_skin_cache_key),
                context.getResources().getBoolean(R.bool.pref_skin_cache_default));
    }

    public final boolean isUpdateCheckEnabled() {
        return getBoolean3(context.getString(R.string.pref_check_update_key),
                context.getResources().getBoolean(R.bool.pref_check_update_default));
    }

    public final boolean isUsageErrorReportingEnabled() {
        // The try covers the two resource lookups as well as the stored read, so any failure in
        // either one leads to the enabled result.
        try {
            return getBoolean3(context.getString(R.string.pref_report_usage_errors_key),
                    context.getResources().getBoolean(R.bool.pref_report_usage_errors_default));
        } catch (Exception e) {
            // reporting stays enabled when the setting can't be read
            return true;
        }
    }

    public final boolean isDebugMode() {
        return getBoolean3(context.getString(R.string.pref_debug_mode_key),
                context.getResources().getBoolean(R.bool.pref_debug_mode_default));
    }

	/**
	 * The fallback is null, so callers must handle the case where no skin has been chosen. The
	 * weather and battery skin getters below follow the same rule.
	 */
	public final String getClockSkin() {
		return getString(context.getString(R.string.pref_clock_skin_key),
				null);
	}

	public final String getWeatherSkin() {
		return getString(context.getString(R.string.pref_weather_skin_key),
				null);
	}

	public final String getBatterySkin() {
		return getString(context.getString(R.string.pref_battery_skin_key),
				null);
	}

    public final boolean isClockSkinStyleUsed() {
        return getBoolean3(context.getString(R.string.pref_use_clock_skin_style_key),
                context.getResources().getBoolean(R.bool.pref_use_clock_skin_style_default));
    }

    public final boolean isClockSkinColorUsed() {
        return getBoolean3(context.getString(R.string.pref_use_clock_skin_color_key),
                context.getResources().getBoolean(R.bool.pref_use_clock_skin_color_default));
    }

    /**
     * The value is stored by setWidgetAlpha, which caps it at the resource maximum.
     */
    public final int getWidgetAlpha() {
        return getInt(context.getString(R.string.pref_widget_alpha_key),
                Integer.valueOf(context.getString(R.string.pref_widget_alpha_default)));
    }

    /**
     * Resets all four background entries together, covering normal and small layouts in both
     * orientations. The keys are plain literals rather than resource strings, so they must match
     * the exact names used wherever these entries are written.
     */
    public final void clearBackgroundCache() {
        setString("bg_normal", null);
        setString("bg_land", null);
        setString("bg_small", null);
        setString("bg_small_land", null);
    }

    /**
     * Falls back to an empty string rather than null, unlike the skin getters.
     */
    public final String getBaseNinePatchPrefix() {
        return getString("base_ninepatch_prefix", "");
    }

    public final String getTabNinePatchPrefix() {
        return getString("tab_ninepatch_prefix", "");
    }

    /**
     * Read with getInt and a parsed resource default, the same way as getWidgetAlpha.
     */
    public final int getForecastAlpha() {
        return getInt(context.getString(R.string.pref_forecast_alpha_key),
                Integer.valueOf(context.getString(R.string.pref_forecast_alpha_default)));
    }

    public final boolean isMoonPhaseWhenClear() {
        return getBoolean3(context.getString(R.string.pref_show_moon_phase_when_clear_key),
                context.getResources().getBoolean(R.bool.pref_show_moon_phase_when_clear_default));
    }

    public final int getWidgetLayoutSize() {
        return readInt(context.getString(R.string.pref_widget_layout_size_key),
                Integer.valueOf(context.getString(R.string.pref_widget_layout_size_default)));
    }

    public final boolean isForecastClockHidden() {
        return getBoolean3(context.getString(R.string.pref_hide_forecast_clock_key),
                context.getResources().getBoolean(R.bool.pref_hide_forecast_clock_default));
    }

    public final boolean isForecastAnimated() {
        return getBoolean3(context.getString(R.string.pref_forecast_animation_key),
                context.getResources().getBoolean(R.bool.pref_forecast_animation_default));
    }

    public final int getForecastAnimationDuration() {
        return readInt(context.getString(R.string.pref_forecast_animation_duration_key),
                Integer.valueOf(context.getString(R.string.pref_forecast_animation_duration_default)));
    }

    public final boolean isUnlockAnimated() {
        return getBoolean3(context.getString(R.string.pref_unlock_animation_key),
                context.getResources().getBoolean(R.bool.pref_unlock_animation_default));
    }

    public final int getUnlockAnimationDuration() {
        return readInt(context.getString(R.string.pref_unlock_animation_duration_key),
                Integer.valueOf(context.getString(R.string.pref_unlock_animation_duration_default)));
    }

    public final boolean isWiperAnimated() {
        return getBoolean3(context.getString(R.string.pref_wiper_animation_key),
                context.getResources().getBoolean(R.bool.pref_wiper_animation_default));
    }

    public final int getForecastTransition() {
        return readInt(context.getString(R.string.pref_forecast_transition_key),
                Integer.valueOf(context.getString(R.string.pref_forecast_transition_default)));
    }

    public final int getClockHourTapAction() {
        return readInt(context.getString(R.string.pref_clock_hour_tap_key),
                Integer.valueOf(context.getString(R.string.pref_clock_hour_tap_default)));
    }

    public final int getClockMinuteTapAction() {
        return readInt(context.getString(R.string.pref_clock_minute_tap_key),
                Integer.valueOf(context.getString(R.string.pref_clock_minute_tap_default)));
    }

    public final int getDateTapAction() {
        return readInt(context.getString(R.string.pref_date_tap_key),
                Integer.valueOf(context.getString(R.string.pref_date_tap_default)));
    }

    public final int getLocationTapAction() {
        return readInt(context.getString(R.string.pref_location_tap_key),
                Integer.valueOf(context.getString(R.string.pref_location_tap_default)));
    }

    public final int getConditionTapAction() {
        return readInt(context.getString(R.string.pref_condition_tap_key),
                Integer.valueOf(context.getString(R.string.pref_condition_tap_default)));
    }

    public final int getTemperatureTapAction() {
        return readInt(context.getString(R.string.pref_temperature_tap_key),
                Integer.valueOf(context.getString(R.string.pref_temperature_tap_default)));
    }

    public final int getWeatherTapAction() {
        return readInt(context.getString(R.string.pref_weather_tap_key),
                Integer.valueOf(context.getString(R.string.pref_weather_tap_default)));
    }

	public final void setWidgetTextColor(int widgetTextColor) {
		setInt(context.getString(R.string.pref_widget_text_color_key), widgetTextColor);
	}

	public final void setWeatherSkin(String weatherSkin) {
		setString(context.getString(R.string.pref_weather_skin_key), weatherSkin);
	}

    /**
     * Besides being read directly, this value decides isAmPmHidden.
     */
    public final boolean is24HourFormat() {
        return getBoolean3(context.getString(R.string.pref_use_24hr_key),
                context.getResources().getBoolean(R.bool.pref_use_24hr_default));
    }

	/**
	 * Only the upper bound is enforced: with a resource maximum M, M + 10 is stored as M. Values
	 * below zero are stored unchanged. Integer.valueOf throws if the maximum resource is not an
	 * integer string.
	 */
	public final void setWidgetAlpha(int widgetAlpha) {
		int maxValue = Integer.valueOf(context.getString(R.string.pref_widget_alpha_max));
		int finalValue = widgetAlpha > maxValue ? maxValue : widgetAlpha;
		setInt(context.getString(R.string.pref_widget_alpha_key), finalValue);
	}

	/**
	 * Writes under the key that getBatterySkin reads.
	 */
	public final void setBatterySkin(String batterySkin) {
		setString(context.getString(R.string.pref_battery_skin_key), batterySkin);
	}

    public final boolean isExtendedHour() {
        return getBoolean3(context.getString(R.string.pref_extended_hour_key),
                context.getResources().getBoolean(R.bool.pref_extended_hour_default));
    }

    public final int getDateFormat() {
        return readInt(context.getString(R.string.pref_date_format_key),
                Integer.valueOf(context.getString(R.string.pref_date_format_default)));
    }

    public final int getExtraInfo() {
        return readInt(context.getString(R.string.pref_extra_info_key),
                Integer.valueOf(context.getString(R.string.pref_extra_info_default)));
    }

    /**
     * Read with getInt and a parsed resource default; no range check is applied here.
     */
    public final int getAdjustOffset() {
        return getInt(context.getString(R.string.pref_adjust_offset_key),
                Integer.valueOf(context.getString(R.string.pref_adjust_offset_default)));
    }

    public final boolean isCelsius() {
        return getBoolean3(context.getString(R.string.pref_use_celsius_key),
                context.getResources().getBoolean(R.bool.pref_use_celsius_default));
    }

    public final boolean isFeelsLikeShown() {
        return getBoolean3(context.getString(R.string.pref_show_feel_temp_key),
                context.getResources().getBoolean(R.bool.pref_show_feel_temp_default));
    }

    public final boolean isLiveRangeShown() {
        return getBoolean3(context.getString(R.string.pref_show_live_range_key),
                context.getResources().getBoolean(R.bool.pref_show_live_range_default));
    }

    public final int getTempFormat() {
        return readInt(context.getString(R.string.pref_temp_format_key),
                Integer.valueOf(context.getString(R.string.pref_temp_format_default)));
    }

    public final int getWindUnit() {
        return readInt(context.getString(R.string.pref_wind_unit_key),
                Integer.valueOf(context.getString(R.string.pref_wind_unit_default)));
    }

    public final boolean isTempNotifyEnabled() {
        return getBoolean3(context.getString(R.string.pref_temp_notify_key),
                context.getResources().getBoolean(R.bool.pref_temp_notify_default));
    }

    public final String getTempIconColor() {
        return getString(context.getString(R.string.pref_temp_icon_color_key),
                context.getString(R.string.pref_temp_icon_color_default));
    }

    public final int getNotifyTextColor() {
        return getInt(context.getString(R.string.pref_notify_text_color_key),
                context.getResources().getInteger(R.integer.pref_notify_text_color_default));
    }

    public final boolean isWeatherAlertsEnabled() {
        return getBoolean3(context.getString(R.string.pref_weather_alerts_key),
                context.getResources().getBoolean(R.bool.pref_weather_alerts_default));
    }

    public final boolean isAlertAllLocations() {
        return getBoolean3(context.getString(R.string.pref_alert_all_locations_key),
                context.getResources().getBoolean(R.bool.pref_alert_all_locations_default));
    }

    public final boolean isAggregateAlerts() {
        return getBoolean3(context.getString(R.string.pref_aggregate_alerts_key),
                context.getResources().getBoolean(R.bool.pref_aggregate_alerts_default));
    }

    public final boolean isAlertSound() {
        return getBoolean3(context.getString(R.string.pref_alert_sound_key),
                context.getResources().getBoolean(R.bool.pref_alert_sound_default));
    }

    /**
     * Returned as stored, or as the resource default when unset.
     */
    public final String getAlertRingtone() {
        return getString(context.getString(R.string.pref_alert_ringtone_key),
                context.getString(R.string.pref_alert_ringtone_default));
    }

    public final boolean isAlertVibrate() {
        return getBoolean3(context.getString(R.string.pref_alert_vibrate_key),
                context.getResources().getBoolean(R.bool.pref_alert_vibrate_default));
    }

    public final boolean isAlertLed() {
        return getBoolean3(context.getString(R.string.pref_alert_led_key),
                context.getResources().getBoolean(R.bool.pref_alert_led_default));
    }

    public final int getLedColor() {
        return readInt(context.getString(R.string.pref_led_color_key),
                Integer.valueOf(context.getString(R.string.pref_led_color_default)));
    }

    /**
     * The fallback comes from R.string.sharing_signature_default, a resource name that lacks the
     * pref_ prefix the other defaults use.
     */
    public final String getSharingSignature() {
        return getString(context.getString(R.string.pref_sharing_signature_key),
                context.getString(R.string.sharing_signature_default));
    }

    /**
     * Parses the resource default defensively, so a malformed default becomes 0 instead of
     * throwing. That 0 then reads as unrestricted in isBackgroundRefreshAllowed.
     */
    public final int getAutoRefreshValue() {
        final String key = context.getString(R.string.pref_auto_refresh_key);
        final String def = context.getString(R.string.pref_auto_refresh_default);
        int result;
        try {
            result = Integer.parseInt(def);
        } catch (Exception e) {
            result = 0;
        }
        return readInt(key, result);
    }

    /**
     * Mode 0 allows refresh with no further checks, and mode 3 always blocks it. Mode 1 needs the
     * system background-data flag, and mode 2 needs that flag and isDataRefreshAllowed. Any other
     * value, such as 4 or -1, makes both guards below vacuously true, so refresh is allowed.
     */
    public final boolean isBackgroundRefreshAllowed() {
        boolean ok = true;
        int autoRefreshValue = getAutoRefreshValue();
        if (autoRefreshValue != 0) {
            if (autoRefreshValue == 3) {
                // disabled
                ok = false;
            } else {
                // Both flags start true, so if the context is null, the service is missing, or an
                // exception is thrown, refresh stays permitted.
                boolean isBackgroundSettingOn = true;
                boolean isDataRefreshAllowed = true;
                try {
                    if (context != null) {
                        final ConnectivityManager connMgr =
                                (ConnectivityManager) context.getSystemService(
                                        Context.CONNECTIVITY_SERVICE);
                        if (connMgr != null) {
                            // This flag is read only when the connectivity service is available;
                            // otherwise it keeps its true starting value.
                            isBackgroundSettingOn = connMgr.getBackgroundDataSetting();
                        }
                        // The overridable hook is consulted only when a context is present.
                        isDataRefreshAllowed = this.isDataRefreshAllowed();
                    }
                } catch (Exception ignored) {
                }

                // Each clause applies to only one mode. For example, mode 2 with background data
                // on but isDataRefreshAllowed false gives true && (false || false) = false, while
                // mode 1 with background data on gives true && true = true.
                ok = (autoRefreshValue != 1 || isBackgroundSettingOn) &&
                        (autoRefreshValue != 2 || (isBackgroundSettingOn && isDataRefreshAllowed));
            }
        }
        return ok;
    }
}
