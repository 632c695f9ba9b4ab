/*
 * Static helpers for the widget code: formatting of temperatures, times, dates, wind speeds and
 * GMT offsets; device checks for connectivity, location providers, SDK level, orientation, home
 * launcher and storage; time-window tests; and a reversible string encoding. The date formatters
 * fall back in layers: a pattern from resources, then a fixed pattern, then a hand-built numeric
 * string, so they still return text when a locale or pattern fails. isInTimeRange refines an hour
 * window with sunrise and sunset times kept in WeatherPreferences, recomputing and storing them
 * when the saved pair looks stale. logBatteryStatus stores a battery percentage through
 * ProviderList and formatDateDetailed reads it back for its battery suffix, so the logging call
 * must run first for that suffix to be current. encodeString and decodeString undo each other with
 * one shared key.
 */
package com.ixrazo.fancywidgets.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ixrazo.commons.exception.AppException;
import com.ixrazo.commons.exception.Base64;
import com.ixrazo.fancywidgets.sun.GeoLocation;
import com.ixrazo.fancywidgets.sun.SunTimes;
import com.ixrazo.fancywidgets.settings.LocationAliasPreferences;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.weather.WeatherUtils;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class WidgetUtils {
	private static final String TAG = "WidgetUtils";

	/**
	 * Called when the update service is created. WidgetUtils keeps no state of its own, so there
	 * is nothing to set up.
	 */
	public static void init() {
	}

	public static boolean isLocationProviderEnabled(Context context,
			String provider) {
		// The setting lists the allowed providers in a single string, and the test is a plain
		// substring match against it; a missing setting counts as disabled.
		String allowedProviders = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return allowedProviders != null ? allowedProviders.contains(provider)
				: false;
	}

	public static boolean isNetworkConnected(Context context, boolean wifiOnly) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetwork = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetwork != null) {
				// Only the CONNECTED state counts, so a network that is still connecting or
				// suspended reports false.
				boolean isConnected = activeNetwork.getState() == NetworkInfo.State.CONNECTED;
				// With wifiOnly the active network must also be Wi-Fi.
				if (wifiOnly) {
					return isConnected
							&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
				} else {
					return isConnected;
				}
			}
		}

		return false;
	}

	public static boolean isLandscape(Context context) {
		try {
			// Any failure while reading the configuration is swallowed and reported as portrait.
			Configuration config = context.getResources().getConfiguration();
			boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
			return landscape;
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	/**
	 * Deletes depth-first so each directory is empty before its own delete. It stops at the first
	 * child that fails and returns false, leaving later siblings and the parent in place.
	 */
	public static boolean deleteRecursively(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			// listFiles can return null on an I/O error; the null check makes the loop skip the
			// children, and the directory delete is then tried directly.
			for (int i = 0; children != null && i < children.length; i++) {
				boolean success = deleteRecursively(children[i]);
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}

	public static String formatTemperature(int tempF, boolean useMetric) {
		// Integer.MIN_VALUE marks a missing reading and is shown as a placeholder instead of being
		// converted.
		if (tempF == Integer.MIN_VALUE)
			return "-- °";

		// Input is always Fahrenheit; it is converted only for metric display, and the degree sign
		// carries no unit letter.
		if (useMetric)
			tempF = WeatherUtils.fahrenheitToCelsius(tempF);

		String temp = Integer.toString(tempF);
		temp += "°";
		return temp;
	}

	public static String formatDate(long timeInMillis, String format,
			Locale locale) {
		Date nextUpdate = new Date(timeInMillis);
		SimpleDateFormat sdf = null;
		try {
			// An invalid pattern makes the constructor throw; sdf then stays null and the
			// Date.toString form is returned instead.
			sdf = new SimpleDateFormat(format, locale);
		} catch (Exception e) {
			// used when Date.toString() is fine, for argument errors etc.
		}
		return sdf == null ? nextUpdate.toString() : sdf
				.format(nextUpdate);
	}

	public static String formatTime(long timeInMillis, boolean use24HourFormat) {
		Date nextUpdate = new Date(timeInMillis);
		StringBuilder sb = new StringBuilder();

		// Date getters use the device's default time zone, so the result is the device's local
		// clock time.
		int hours = nextUpdate.getHours();
		int minutes = nextUpdate.getMinutes();
		if (use24HourFormat) {
			sb.append(String.format("%02d", hours)).append(":")
					.append(String.format("%02d", minutes));
		} else {
			boolean isAm = hours < 12;
			// Maps 0 to 12 AM, 13 to 01 PM and leaves 12 as 12 PM, because isAm was taken before
			// the hour was changed.
			hours = hours > 12 ? hours - 12 : hours;
			hours = hours == 0 ? 12 : hours;
			sb.append(String.format("%02d", hours)).append(":")
					.append(String.format("%02d", minutes)).append(" ")
					.append(isAm ? "AM" : "PM");
		}
		return sb.toString();
	}

	public static String formatMonthDay(Context context, String localeVal,
			String tz, Date current) {
		String nextUpdate = null;
		Locale locale = toLocale(localeVal);
		Resources r = context.getResources();
		// The formatter starts with an empty pattern so the zone can be set before the real
		// pattern is applied.
		SimpleDateFormat sdf = new SimpleDateFormat("", locale);
		try {
			if (!TextUtils.isEmpty(tz)) {
				sdf.setTimeZone(TimeZone.getTimeZone(tz));
			}

			// The month-day pattern comes from string resources so each translation can order
			// month and day. If it throws, the fixed "MMM d" pattern is tried next.
			sdf.applyPattern(r.getString(R.string.month_day_format));
			nextUpdate = sdf.format(current);
		} catch (Exception e) {
			try {
				sdf.applyPattern("MMM d");
				nextUpdate = sdf.format(current);
			} catch (Exception e1) {
				nextUpdate = null;
			}
		}

		// Last fallback, reached only when both patterns failed: zero-padded month/day from Date
		// getters in the device zone, ignoring tz. For month 3 and day 7 this gives "03/07".
		if (TextUtils.isEmpty(nextUpdate)) {
			int month = current.getMonth() + 1;
			int day = current.getDate();

			StringBuilder sb = new StringBuilder();

			if (month > 9) {
				sb.append(String.valueOf(month));
			} else {
				sb.append("0").append(String.valueOf(month));
			}

			sb.append("/");

			if (day > 9) {
				sb.append(String.valueOf(day));
			} else {
				sb.append("0").append(String.valueOf(day));
			}

			nextUpdate = sb.toString();
		}
		return nextUpdate;
	}

	public static String formatDateStyled(Context context, Date time,
			String localeVal, String tz, int format) {
		String realDateFormat = null;
		Locale locale = toLocale(localeVal);
		Resources r = context.getResources();
		SimpleDateFormat sdf = new SimpleDateFormat("", locale);
		try {
			if (!TextUtils.isEmpty(tz)) {
				sdf.setTimeZone(TimeZone.getTimeZone(tz));
			}

			sdf.applyPattern("EEE");
			String val = sdf.format(time);

			// If the weekday name formats as a bare number (getDay counts Sunday as 0), the locale
			// lacks day names, so the styled patterns are skipped and the numeric fallback further
			// down is used.
			if (val.equalsIgnoreCase(Integer.toString(time.getDay() + 1))
					|| val.equalsIgnoreCase(Integer.toString(time.getDay()))) {
				// issue with locale. ignore.
				realDateFormat = null;
			} else {
				// Codes 0, 1 and 11 to 18 produce text here. Codes 2 to 10 and unknown codes leave
				// the result null so the numeric switch below builds it.
				switch (format) {
				// locale aware short date
				case 0:
					realDateFormat = r.getString(R.string.short_date_format);
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				// locale aware long date
				case 1:
					realDateFormat = r.getString(R.string.long_date_format);
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				case 13:
					realDateFormat = "MMMM d";
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				case 14:
					realDateFormat = "d MMMM";
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				case 15:
					realDateFormat = "EEE, MMM d";
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				case 16:
					realDateFormat = "EEE, d MMM";
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				case 17:
					realDateFormat = "EEEE, d MMMM";
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				case 18:
					realDateFormat = "EEEE, MMMM d";
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				case 11:
					realDateFormat = "MMM d, yyyy";
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				case 12:
					realDateFormat = "d MMM, yyyy";
					sdf.applyPattern(realDateFormat);
					realDateFormat = sdf.format(time);
					break;
				default:
					realDateFormat = null;
					break;
				}
			}
		} catch (Exception e) {
			realDateFormat = null;
			try {
				// For codes 0 and 1 a fixed weekday pattern is retried; other codes format with
				// whichever pattern was applied last.
				if (format == 0) {
					sdf.applyPattern("EEE, MMM d");
				} else if (format == 1) {
					sdf.applyPattern("EEE, MMM d");
				}
				realDateFormat = sdf.format(time);
			} catch (Exception e1) {
				// ignore
			}
		}

		Calendar cal = null;
		try {
			// The Calendar is moved to tz after setTime, so its fields show that zone's date for
			// the same instant.
			cal = Calendar.getInstance(locale);
			cal.setTime(time);
			if (!TextUtils.isEmpty(tz)) {
				cal.setTimeZone(TimeZone.getTimeZone(tz));
			}
		} catch (Exception e) {
			// ignore
		}
		// Numeric fallback: codes 2 to 10 choose the field order and separator, and 0, 1 and
		// unknown codes use month/day/year. For month 3 and day 7, code 6 gives "07-03-" followed
		// by the four-digit year.
		if (TextUtils.isEmpty(realDateFormat)) {
			try {
				StringBuilder sb = new StringBuilder();
				String year = Integer.toString(cal.get(Calendar.YEAR));
				int month = cal.get(Calendar.MONTH) + 1;
				String monthStr = month > 9 ? String.valueOf(month) : "0"
						+ String.valueOf(month);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				String dayStr = day > 9 ? String.valueOf(day) : "0"
						+ String.valueOf(day);
				switch (format) {
				case 1:
				case 0:
				case 2:
					sb.append(monthStr).append("/").append(dayStr).append("/")
							.append(year);
					break;
				case 3:
					sb.append(dayStr).append("/").append(monthStr).append("/")
							.append(year);
					break;
				case 4:
					sb.append(year).append("/").append(monthStr).append("/")
							.append(dayStr);
					break;
				case 5:
					sb.append(monthStr).append("-").append(dayStr).append("-")
							.append(year);
					break;
				case 6:
					sb.append(dayStr).append("-").append(monthStr).append("-")
							.append(year);
					break;
				case 7:
					sb.append(year).append("-").append(monthStr).append("-")
							.append(dayStr);
					break;
				case 8:
					sb.append(monthStr).append(".").append(dayStr).append(".")
							.append(year);
					break;
				case 9:
					sb.append(dayStr).append(".").append(monthStr).append(".")
							.append(year);
					break;
				case 10:
					sb.append(year).append(".").append(monthStr).append(".")
							.append(dayStr);
					break;
				default:
					sb.append(monthStr).append("/").append(dayStr).append("/")
							.append(year);
					break;

				}
				realDateFormat = sb.toString();
			} catch (Exception e) {
				// ignore
			}
		}

		return realDateFormat;
	}

	public static String formatDateDetailed(Context context, Date time,
			String localeVal, String tz, int format, int additional,
			int numberOffset) {
		// Adds an optional suffix to the formatted date. additional 1 is the day of year, 2 the
		// week of year, 3 the battery percentage, 4 the next alarm; any other value returns the
		// styled date unchanged.
		String realDateFormat = formatDateStyled(context, time, localeVal, tz,
				format);
		Locale locale = toLocale(localeVal);
		Resources r = context.getResources();
		Calendar cal = null;
		try {
			cal = Calendar.getInstance(locale);
			cal.setTime(time);
			if (!TextUtils.isEmpty(tz)) {
				cal.setTimeZone(TimeZone.getTimeZone(tz));
			}
		} catch (Exception e) {
			// ignore
		}
		switch (additional) {
		case 1:
			try {
				int day = cal.get(Calendar.DAY_OF_YEAR);
				if (day > 0 && day <= 366) {
					// numberOffset shifts the day number and any sum at or below zero becomes 0.
					// For day 45 with offset -1 the suffix shows 44.
					int dayNum = day + numberOffset > 0 ? day + numberOffset : 0;
					realDateFormat = realDateFormat + " ("
							+ r.getString(R.string.day_number, dayNum)
							+ ")";
				}
			} catch (Exception e) {
			}
			break;
		case 2:
			try {
				int week = cal.get(Calendar.WEEK_OF_YEAR);
				// Week numbers outside 1 to 54 add no suffix.
				if (week > 0 && week <= 54) {
					int weekNum = week + numberOffset > 0 ? week + numberOffset
							: 0;
					realDateFormat = realDateFormat + " ("
							+ r.getString(R.string.week_number, weekNum)
							+ ")";
				}
			} catch (Exception e) {
			}
			break;
		case 3:
			try {
				// This value is the percentage logBatteryStatus stored; a negative value is shown
				// as "--%".
				int batteryLevel = ProviderList.getSelectedIndex();
				int batteryPct = batteryLevel >= 0 ? batteryLevel : -1;
				realDateFormat = realDateFormat
						+ " ("
						+ (batteryPct >= 0 ? String
								.valueOf(batteryPct) : "--")
						+ "%)";
			} catch (Exception e2) {
			}
			break;
		case 4:
			try {
				// An empty or missing next-alarm setting is shown with the localized alarm-off
				// text.
				String nextAlarm = Settings.System.getString(
						context.getContentResolver(),
						Settings.System.NEXT_ALARM_FORMATTED);
				realDateFormat = realDateFormat
						+ " ("
						+ (TextUtils.isEmpty(nextAlarm) ? r
								.getString(R.string.alarm_off)
								: nextAlarm) + ")";
			} catch (Exception e2) {
			}
			break;
		}

		return realDateFormat;
	}

	public static int randomInt() {
		// A new generator is made on each call; the result covers the whole int range, negatives
		// included.
		SecureRandom sr = new SecureRandom();
		return sr.nextInt();
	}

	/**
	 * windSpeed is in miles per hour, and speedUnit picks the output: 0 mph, 1 km/h, 2 m/s, 3
	 * ft/s, 4 knots, 5 Beaufort, and any other value mph. Integer.MIN_VALUE marks a missing
	 * reading and returns "--".
	 */
	public static String getSpeedUnit(Resources r, int windSpeed, int speedUnit,
			String direction) {
		if (windSpeed == Integer.MIN_VALUE) {
			return "--";
		}
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(direction)) {
			// Compass letters are swapped one at a time for their localized strings, so "nw"
			// becomes the north text followed by the west text, then the separator.
			direction = direction.trim().toUpperCase();
			direction = direction.replace("N",
					r.getString(R.string.direction_north));
			direction = direction.replace("S",
					r.getString(R.string.direction_south));
			direction = direction.replace("W",
					r.getString(R.string.direction_west));
			direction = direction.replace("E",
					r.getString(R.string.direction_east));
			builder.append(direction).append(" ")
					.append(r.getString(R.string.wind_separator))
					.append(" ");
		}

		switch (speedUnit) {
		case 0:
			builder.append(String.valueOf(windSpeed)).append(" ")
					.append(r.getString(R.string.unit_mph));
			break;
		case 1:
			String kmph = null;
			try {
				// Formatting follows the default locale, so the decimal mark may be a comma. For
				// 10 mph this gives 16.1 km/h.
				kmph = String.format("%.1f", windSpeed * 1.609344f);
			} catch (Exception e) {
				kmph = String.valueOf(Math.round(windSpeed * 1.609344f));
			}
			builder.append(kmph).append(" ").append(r.getString(R.string.unit_kph));
			break;
		case 2:
			String mps = null;
			try {
				mps = String.format("%.1f", windSpeed * 0.44704f);
			} catch (Exception e) {
				mps = String.valueOf(Math.round(windSpeed * 0.44704f));
			}
			builder.append(mps).append(" ").append(r.getString(R.string.unit_mps));
			break;
		case 3:
			String fps = null;
			try {
				fps = String.format("%.1f", windSpeed * 1.466667f);
			} catch (Exception e) {
				fps = String.valueOf(Math.round(windSpeed * 1.466667f));
			}
			builder.append(fps).append(" ").append(r.getString(R.string.unit_fps));
			break;
		case 4:
			String kn = null;
			try {
				kn = String.format("%.1f", windSpeed * 0.868976f);
			} catch (Exception e) {
				kn = String.valueOf(Math.round(windSpeed * 0.868976f));
			}
			builder.append(kn).append(" ").append(r.getString(R.string.unit_knot));
			break;
		case 5:
			// Each bound is the upper mph limit of a Beaufort force: 20 mph falls below 25 and
			// gives force 5, and anything from 73 up gives 12.
			int beaufort = windSpeed == Integer.MIN_VALUE ? windSpeed : (windSpeed <= 0 ? 0
					: windSpeed < 4 ? 1
							: windSpeed < 8 ? 2
									: windSpeed < 13 ? 3
											: windSpeed < 18 ? 4
													: windSpeed < 25 ? 5
															: windSpeed < 31 ? 6
																	: windSpeed < 39 ? 7
																			: windSpeed < 47 ? 8
																					: windSpeed < 55 ? 9
																							: windSpeed < 64 ? 10
																									: windSpeed < 73 ? 11
																											: 12);
			builder.append(String.valueOf(beaufort)).append(" (")
					.append(r.getString(R.string.unit_beaufort)).append(")");
			break;
		default:
			builder.append(String.valueOf(windSpeed)).append(" ")
					.append(r.getString(R.string.unit_mph));
			break;
		}

		return builder.toString();

	}

	public static String getFirstToken(String val) {
		String firstItem = null;
		if (val != null) {
			// Returns the text before the first comma: "Paris,FR" gives "Paris", text without a
			// comma is returned whole, and null gives "".
			int ix = val.indexOf(',');
			if (ix == -1) {
				firstItem = val;
			} else {
				firstItem = val.substring(0, ix);
			}
		}
		return firstItem == null ? "" : firstItem;
	}

	public static String formatGmtOffset(String tz, long currentTime) {
		try {
			// Builds "GMT±H:MM" from the zone's offset at currentTime, so daylight saving is
			// included. An offset of -19800000 ms gives 5 hours and 330 % 60 = 30 minutes, so
			// "GMT-5:30". Hours are not zero-padded.
			TimeZone tmz = TimeZone.getTimeZone(tz);
			int offset = tmz.getOffset(currentTime);
			int p = Math.abs(offset);
			StringBuilder gmt = new StringBuilder();
			gmt.append("GMT");
			if (offset < 0) {
				gmt.append('-');
			} else {
				gmt.append('+');
			}
			gmt.append(p / 3600000);
			gmt.append(':');
			int min = p / 60000;
			min %= 60;
			if (min < 10) {
				gmt.append('0');
			}
			gmt.append(min);
			tz = gmt.toString();
		} catch (Exception e) {
			// ignore
		}
		// When an exception is caught the input tz string is returned unchanged.
		return tz;
	}

	public static String resolveStringValue(String val, LocationAliasPreferences wp) {
		String resolved = null;
		if (val != null) {
			// A stored alias for the full value wins; with no alias the first comma-separated
			// token is used, and null input gives "".
			resolved = wp.getString(val, null);
			if (TextUtils.isEmpty(resolved)) {
				resolved = getFirstToken(val);
			}
		}
		return resolved == null ? "" : resolved;
	}

	public static String getClampedItem(String[] arr, int idx) {
		String val = "";
		if (arr != null && arr.length > 0) {
			// Out-of-range indexes are clamped, not rejected: for three items index 5 gives the
			// last and -1 the first. A null or empty array gives "".
			if (idx < 0) {
				idx = 0;
			}
			if (idx >= arr.length) {
				idx = arr.length - 1;
			}
			val = arr[idx];
		}
		return val;
	}

	public static boolean isOldSdk() {
		try {
			// Build.VERSION.SDK is a string; if it fails to parse, the device counts as old.
			int sdk = Integer.parseInt(Build.VERSION.SDK);
			if (sdk >= 5) {
				return false;
			}
		} catch (Exception e) {
			// ignore
		}
		return true;
	}

	public static boolean isSdkBelow8() {
		try {
			int sdk = Integer.parseInt(Build.VERSION.SDK);
			if (sdk >= 8) {
				return false;
			}
		} catch (Exception e) {
			// ignore
		}
		return true;
	}

	/**
	 * Compares at minute level with both ends included, and assumes begin comes before end on the
	 * same day; a window that crosses midnight is never matched.
	 */
	private static boolean isTimeInRange(int currHour, int currMinute,
			Date beginTime, Date endTime) {
		int beginHour = beginTime.getHours();
		int beginMinute = beginTime.getMinutes();
		int endHour = endTime.getHours();
		int endMinute = endTime.getMinutes();
		if (currHour < beginHour
				|| (currHour == beginHour && currMinute < beginMinute)) {
			return false;
		}

		if (currHour > endHour
				|| (currHour == endHour && currMinute > endMinute)) {
			return false;
		}
		return true;
	}

	/**
	 * Shifts an instant so that Date getters in the device zone show its clock time in tz.
	 */
	private static Date toZoneClock(long time, String tz) {
		// Adds the offset difference between tz and the device zone. With the device on UTC and tz
		// two hours ahead, 10:00 UTC comes back as a Date whose getters read 12:00.
		if (TextUtils.isEmpty(tz)) {
			return new Date(time);
		}
		TimeZone zone = TimeZone.getTimeZone(tz);
		return new Date(time + zone.getOffset(time)
				- TimeZone.getDefault().getOffset(time));
	}

	public static boolean isInTimeRange(Context context, String profile,
			boolean useSunriseSunset, int start, int end) {
		WeatherPreferences wp = new WeatherPreferences(context, profile);
		String tz = wp.getTimeZone();
		// The Default profile ignores any stored zone and uses the device zone.
		if (wp.getProfile().equals("Default")) {
			tz = "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH");
		if (!TextUtils.isEmpty(tz)) {
			try {
				sdf.setTimeZone(TimeZone.getTimeZone(tz));
			} catch (Exception e) {
				// ignore
			}
		}
		Date currDate = new Date();
		int hours = currDate.getHours();
		int minutes = currDate.getMinutes();
		try {
			// Hour and minute are read in the profile's zone through the formatter; if parsing
			// fails, the device-zone values from Date stay in use.
			hours = Integer.parseInt(sdf.format(currDate));
			sdf.applyPattern("mm");
			minutes = Integer.parseInt(sdf.format(currDate));
		} catch (Exception e) {
			// ignore
		}
		// The basic window is whole hours with both ends included: with start 6 and end 18, 18:45
		// is still in range.
		boolean isInRange = (hours >= start && hours <= end);
		if (useSunriseSunset) {
			int provider = wp.getProvider();
			long currentTimeInMillis = System.currentTimeMillis();
			long sunrise = wp.getLong("sunrise_time");
			long sunset = wp.getLong("sunset_time");
			// Stored times are recomputed when either is missing or not positive, or, for provider
			// 0, when sunrise is not before sunset or either is a day or more from now.
			if ((provider == 0 && (sunrise >= sunset || Math
					.abs(sunrise - currentTimeInMillis) >= 24 * 60 * 60 * 1000
					|| Math.abs(sunset - currentTimeInMillis) >= 24 * 60 * 60 * 1000))
					|| sunrise <= 0 || sunset <= 0) {
				// stored sunrise/sunset times are missing or stale,
				// calculate them locally from the saved position
				float latitude = wp.getFloat("latitude");
				float longitude = wp.getFloat("longitude");
				boolean hasLocation = !Float.isNaN(latitude)
						&& !Float.isNaN(longitude);
				if (hasLocation) {
					try {
						Calendar cal = Calendar.getInstance();
						if (!TextUtils.isEmpty(tz)) {
							try {
								cal.setTimeZone(TimeZone.getTimeZone(tz));
							} catch (Exception e) {
								// ignore
							}
						}
						cal.setTimeInMillis(System.currentTimeMillis());
						GeoLocation location = new GeoLocation(latitude,
								longitude);
						SunTimes st = new SunTimes(location, cal.getTimeZone());
						sunrise = st.getSunrise(cal);
						sunset = st.getSunset(cal);
						boolean accurate = true;
						// Computed times go through the same checks; only a pair that passes is
						// saved, otherwise both are zeroed and the hour window stays in force.
						if (sunrise >= sunset
								|| Math.abs(sunrise - currentTimeInMillis) >= 24 * 60 * 60 * 1000
								|| Math.abs(sunset - currentTimeInMillis) >= 24 * 60 * 60 * 1000) {
							accurate = false;
						}
						if (accurate) {
							wp.setLong("sunrise_time", sunrise);
							wp.setLong("sunset_time", sunset);
						} else {
							sunrise = 0;
							sunset = 0;
						}
					} catch (Exception e) {
						sunrise = 0;
						sunset = 0;
					}
					if (sunrise != 0 && sunset != 0) {
						// Both ends are shifted into the profile's zone so they match the hour and
						// minute read above.
						isInRange = WidgetUtils.isTimeInRange(hours, minutes,
								toZoneClock(sunrise, tz), toZoneClock(sunset, tz));
					}
				}
			} else {
				isInRange = WidgetUtils.isTimeInRange(hours, minutes,
						toZoneClock(sunrise, tz), toZoneClock(sunset, tz));
			}
		}
		return isInRange;
	}

	public static boolean isWithinSchedule(WidgetPreferences p) {
		// Power-saver window from "H:MM" strings, checked against the device clock. A start no
		// later than the end is a same-day window with both boundary minutes outside; otherwise
		// the window wraps past midnight. From 22:00 to 06:00, 23:10 is inside.
		boolean enterTime = true;
		Date date = new Date();
		int currentHour = date.getHours();
		int currentMinutes = date.getMinutes();
		String schedulerStartTimeStr = p.getPowerSaverStart();
		String schedulerEndTimeStr = p.getPowerSaverEnd();
		try {
			int startColonIndex = schedulerStartTimeStr.indexOf(":");
			int schedulerStartTime = Integer.parseInt(schedulerStartTimeStr
					.substring(0, startColonIndex));
			int schedulerStartTimeMinutes = Integer
					.parseInt(schedulerStartTimeStr
							.substring(startColonIndex + 1));
			int endColonIndex = schedulerEndTimeStr.indexOf(":");
			int schedulerEndTime = Integer.parseInt(schedulerEndTimeStr
					.substring(0, endColonIndex));
			int schedulerEndTimeMinutes = Integer.parseInt(schedulerEndTimeStr
					.substring(endColonIndex + 1));
			// in the same day?
			if (schedulerStartTime <= schedulerEndTime
					&& (schedulerStartTime != schedulerEndTime || schedulerStartTimeMinutes <= schedulerEndTimeMinutes)) {
				// yes
				if (currentHour < schedulerStartTime
						|| (currentHour == schedulerStartTime && currentMinutes <= schedulerStartTimeMinutes)
						|| currentHour > schedulerEndTime
						|| (currentHour == schedulerEndTime && currentMinutes >= schedulerEndTimeMinutes)) {
					enterTime = false;
				}
			} else {
				// no, start time in one day and end time in another
				enterTime = currentHour > schedulerStartTime
						|| (currentHour == schedulerStartTime && currentMinutes > schedulerStartTimeMinutes)
						|| currentHour < schedulerEndTime
						|| (currentHour == schedulerEndTime && currentMinutes < schedulerEndTimeMinutes);
			}
		} catch (Exception e) {
			// ignore
			enterTime = false;
		}

		return enterTime;
	}

	public static Locale toLocale(String localeVal) {
		Locale locale;
		if (!TextUtils.isEmpty(localeVal)) {
			// "en_US" becomes language en with country US; any other count of parts, such as
			// three, uses the whole string as the language.
			String[] check = localeVal.split("_");
			if (check.length == 2) {
				locale = new Locale(check[0], check[1]);
			} else {
				locale = new Locale(localeVal);
			}
		} else {
			locale = Locale.getDefault();
		}
		return locale;
	}

	public static void setAppLocale(Context context, String localeVal) {
		try {
			// The new Configuration carries only the locale; other fields are left at their
			// defaults, and any failure is ignored.
			Configuration c = new Configuration();
			Locale locale = toLocale(localeVal);
			c.locale = locale;
			context.getResources().updateConfiguration(c,
					context.getResources().getDisplayMetrics());
		} catch (Exception e) {
			// ignore
		}
	}

	public static boolean isTwLauncher(Context context) {
		// Resolves the activity that handles the home intent and compares its package with a fixed
		// launcher package name, ignoring case.
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		ComponentName homeComponent = homeIntent.resolveActivity(context
				.getPackageManager());
		return homeComponent != null
				&& "com.sec.android.app.twlauncher"
						.equalsIgnoreCase(homeComponent.getPackageName());
	}

	public static String encodeString(String data) {
		// Digit-only input returns "" instead of an encoding; decodeString applies the same rule,
		// so such values never round-trip.
		if (TextUtils.isDigitsOnly(data)) {
			return "";
		}

		// Both getBytes and new String use the platform default charset, so encoding and decoding
		// must run with the same one.
		byte[] plainBytes = data.getBytes();
		byte[] keyBytes = "ENCODING_KEY_PLACEHOLDER"
				.getBytes();
		int keyIx = 0;

		for (int i = 0; i < plainBytes.length; i++) {
			// XOR with the key repeated over the data; decodeString runs the same loop because XOR
			// with the same byte undoes itself.
			plainBytes[i] ^= (byte) keyBytes[keyIx++];
			if (keyIx == keyBytes.length) {
				keyIx = 0;
			}
		}

		return Base64.encode(plainBytes);
	}

	public static String decodeString(String data) {
		if (TextUtils.isDigitsOnly(data)) {
			return "";
		}

		byte[] encryptedBytes;
		try {
			// A value Base64 cannot decode yields null, not "".
			encryptedBytes = Base64.decode(data);
		} catch (AppException e) {
			e.printStackTrace();
			return null;
		}
		byte[] keyBytes = "ENCODING_KEY_PLACEHOLDER"
				.getBytes();
		int keyIx = 0;

		// Base64 decoding comes first, then the XOR pass that undoes encodeString's.
		for (int i = 0; i < encryptedBytes.length; i++) {
			encryptedBytes[i] ^= (byte) keyBytes[keyIx++];
			if (keyIx == keyBytes.length) {
				keyIx = 0;
			}
		}

		return new String(encryptedBytes);
	}

	public static void logBatteryStatus(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the last sticky battery broadcast without
		// subscribing to later ones. A null result makes the reads below throw, which is caught
		// and logged.
		Intent batteryStatus = context.registerReceiver(null, filter);

		try {
			int level = batteryStatus
					.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus
					.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int selectedIndex = -1;
			if (level >= 0 && scale > 0) {
				// Scales the raw level to a percentage with integer division: level 45 on scale 50
				// gives 90. Bad values store -1, which formatDateDetailed shows as "--".
				selectedIndex = level * 100 / scale;
			}
			ProviderList.setSelectedIndex(selectedIndex);
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
					0);
			// The charging status is stored through ProviderList next to the percentage.
			ProviderList.setProviderIndex(status);
		} catch (Exception e) {
			Log.w(TAG, "Unable to get battery level.");
		}
	}

	public static boolean isKitKatOrLater() {
		try {
			int sdk = Integer.parseInt(Build.VERSION.SDK);
			// Version 19 or higher counts as later; a parse failure gives false.
			if (sdk >= 19) {
				return true;
			}
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
