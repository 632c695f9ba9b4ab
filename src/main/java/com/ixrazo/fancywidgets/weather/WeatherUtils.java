/*
 * Turns weather-provider values into display form: a custom GMT zone id from an hour offset,
 * Celsius from Fahrenheit, a localized condition text, and a set of yes/no tests that sort a
 * condition into broad kinds. localizeCondition first swaps sunny phrases for clear ones at night.
 * It then tries the condition text against a fixed phrase list, then against a list of icon id
 * strings, and lastly, when the language check allows, against the number
 * WeatherIconMapper.getIconCode gives. Each later step runs only if the earlier ones left no
 * match. The classification tests match the same phrase vocabulary and otherwise compare that same
 * mapped icon number. Several of them share endsWithIgnoreCase for phrases that may carry a
 * leading qualifier.
 */
package com.ixrazo.fancywidgets.weather;

import android.content.res.Resources;
import android.text.TextUtils;

import com.ixrazo.fancywidgets.core.R;

import java.util.Locale;

/**
 * Has no fields, so every method works only from its arguments, apart from the default locale that
 * localizeCondition and endsWithIgnoreCase read.
 */
public final class WeatherUtils {
	/**
	 * A custom time zone id for a provider's offset in hours: 5.5 gives "GMT+5:30" and -6 gives
	 * "GMT-6:00". An unreadable offset (NaN) gives "GMT+0:00".
	 */
	public static String toGmtZoneId(double hours) {
		// The offset is rounded to whole minutes before it is split, and the sign is taken from
		// hours rather than from minutes. For example, -6.25 gives 375 minutes, which becomes 6
		// hours and 15 minutes and so "GMT-6:15". Likewise 5.75 gives 345 minutes, which becomes
		// "GMT+5:45".
		int minutes = (int) Math.round(Math.abs(hours) * 60);
		// The minute part is zero-padded to two digits while the hour part is not. For example,
		// 9.1 hours rounds to 546 minutes, which splits into 9 and 6 and so gives "GMT+9:06".
		return (hours < 0 ? "GMT-" : "GMT+") + (minutes / 60) + ":" + (minutes % 60 < 10 ? "0" : "") + (minutes % 60);
	}

	/**
	 * Converts with a float factor close to 5/9 and rounds to the nearest whole degree, so the
	 * result is an int with no fractional part.
	 */
	public static int fahrenheitToCelsius(int fahrenheit) {
		// Integer.MIN_VALUE is returned as is instead of being converted, because subtracting 32
		// from it would overflow int and wrap to a large positive number.
		if (fahrenheit == Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		// Worked values: 100 gives 68 * 0.5555556 = 37.78, which rounds to 38. 32 gives 0. -40
		// gives -40. 33 gives 0.56, which rounds to 1. Math.round on a float rounds halves toward
		// positive infinity.
		return Math.round(0.5555556F * (fahrenheit - 32));
	}

	/**
	 * Returns a display string for a provider condition. When no match is found, or when the
	 * language check skips lookup, it returns the night-adjusted input text unchanged. When
	 * forEconomicWidget is true, no lookup happens at all. The resources argument alone decides
	 * which translation a matched string resolves to.
	 */
	public static String localizeCondition(Resources resources, String condition, String iconCode, boolean isDaytime, String language, boolean forEconomicWidget) {
		String newCondition = "";
		// TextUtils.isEmpty treats null and "" alike, so either input returns an empty string,
		// never null. In that case no other argument is read.
		if (TextUtils.isEmpty(condition)) {
			return newCondition;
		}
		// The night swap runs before matching, so "Sunny" at night reaches the "Clear" branch.
		// Text that stays unmatched is also returned in its swapped form.
		condition = adjustConditionForTimeOfDay(condition, isDaytime);

		// With forEconomicWidget set, the whole lookup is skipped and the night-adjusted English
		// text is returned. On that path iconCode and language are never read.
		if (!forEconomicWidget) {
			// Branches are tried top to bottom and the first match wins. equalsIgnoreCase needs
			// the whole phrase to match apart from letter case, so extra words such as in "Sunny
			// Skies" fall through.
			if (condition.equalsIgnoreCase("Sunny")) {
				newCondition  = resources.getString(R.string.weather_sunny);
			} else if (condition.equalsIgnoreCase("Mostly Sunny")) {
				newCondition  = resources.getString(R.string.weather_mostly_sunny);
			} else if (condition.equalsIgnoreCase("Partly Sunny")) {
				newCondition = resources.getString(R.string.weather_partly_sunny);
			} else if (condition.equalsIgnoreCase("Clear")) {
				newCondition = resources.getString(R.string.weather_clear);
			} else if (condition.equalsIgnoreCase("Mostly Clear")) {
				newCondition = resources.getString(R.string.weather_mostly_clear);
			} else if (condition.equalsIgnoreCase("Partly Clear")) {
				newCondition = resources.getString(R.string.weather_partly_clear);
			} else if (condition.equalsIgnoreCase("Clearing")) {
				newCondition = resources.getString(R.string.weather_clearing);
			} else if (condition.equalsIgnoreCase("Fair")) {
				newCondition = resources.getString(R.string.weather_fair);
			} else if (condition.equalsIgnoreCase("Cloudy")) {
				newCondition = resources.getString(R.string.weather_cloudy);
			} else if (condition.equalsIgnoreCase("Mostly Cloudy")) {
				newCondition = resources.getString(R.string.weather_mostly_cloudy);
			} else if (condition.equalsIgnoreCase("Partly Cloudy")) {
				newCondition = resources.getString(R.string.weather_partly_cloudy);
			} else if (condition.equalsIgnoreCase("Increasing Clouds")) {
				newCondition = resources.getString(R.string.weather_increasing_clouds);
			} else if (condition.equalsIgnoreCase("Overcast")) {
				newCondition = resources.getString(R.string.weather_overcast);
			} else if (condition.equalsIgnoreCase("Windy")) {
				newCondition = resources.getString(R.string.weather_windy);
			} else if (condition.equalsIgnoreCase("Drizzle")) {
				newCondition = resources.getString(R.string.weather_drizzle);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Drizzle")) {
				newCondition = resources.getString(R.string.weather_chance_of_drizzle);
			} else if (condition.equalsIgnoreCase("Light Drizzle")) {
				newCondition = resources.getString(R.string.weather_light_drizzle);
			} else if (condition.equalsIgnoreCase("Moderate Drizzle")) {
				newCondition = resources.getString(R.string.weather_moderate_drizzle);
			} else if (condition.equalsIgnoreCase("Freezing Drizzle")) {
				newCondition = resources.getString(R.string.weather_freezing_drizzle);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Freezing Drizzle") || WeatherUtils.endsWithIgnoreCase(condition, "Chance Freezing Drizzle")) {
				newCondition = resources.getString(R.string.weather_chance_of_freezing_drizzle);
			} else if (condition.equalsIgnoreCase("Light Freezing Drizzle")) {
				newCondition = resources.getString(R.string.weather_light_freezing_drizzle);
			} else if (condition.equalsIgnoreCase("Moderate Freezing Drizzle")) {
				newCondition = resources.getString(R.string.weather_moderate_freezing_drizzle);
			} else if (condition.equalsIgnoreCase("Rain")) {
				newCondition = resources.getString(R.string.weather_rain);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Rain")) {
				newCondition = resources.getString(R.string.weather_chance_of_rain);
			} else if (condition.equalsIgnoreCase("Light Rain")) {
				newCondition = resources.getString(R.string.weather_light_rain);
			} else if (condition.equalsIgnoreCase("Moderate Rain")) {
				newCondition = resources.getString(R.string.weather_moderate_rain);
			} else if (condition.equalsIgnoreCase("Heavy Rain")) {
				newCondition = resources.getString(R.string.weather_heavy_rain);
			} else if (condition.equalsIgnoreCase("Freezing Rain")) {
				newCondition = resources.getString(R.string.weather_freezing_rain);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Freezing Rain") || WeatherUtils.endsWithIgnoreCase(condition, "Chance Freezing Rain")) {
				newCondition = resources.getString(R.string.weather_chance_of_freezing_rain);
			} else if (condition.equalsIgnoreCase("Light Freezing Rain")) {
				newCondition = resources.getString(R.string.weather_light_freezing_rain);
			} else if (condition.equalsIgnoreCase("Moderate Freezing Rain")) {
				newCondition = resources.getString(R.string.weather_moderate_freezing_rain);
			} else if (condition.equalsIgnoreCase("Showers")) {
				newCondition = resources.getString(R.string.weather_showers);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Showers")) {
				newCondition = resources.getString(R.string.weather_chance_of_showers);
			} else if (condition.equalsIgnoreCase("Scattered Showers")) {
				newCondition = resources.getString(R.string.weather_scattered_showers);
			} else if (condition.equalsIgnoreCase("Light Showers")) {
				newCondition = resources.getString(R.string.weather_light_showers);
			} else if (condition.equalsIgnoreCase("Moderate Showers")) {
				newCondition = resources.getString(R.string.weather_moderate_showers);
			} else if (condition.equalsIgnoreCase("Rain Showers")) {
				newCondition = resources.getString(R.string.weather_rain_showers);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Rain Showers") || WeatherUtils.endsWithIgnoreCase(condition, "Chance Rain Shower")) {
				newCondition = resources.getString(R.string.weather_chance_of_rain_showers);
			} else if (condition.equalsIgnoreCase("Light Rain Showers")) {
				newCondition = resources.getString(R.string.weather_light_rain_showers);
			} else if (condition.equalsIgnoreCase("Moderate Rain Showers")) {
				newCondition = resources.getString(R.string.weather_moderate_rain_showers);
			} else if (condition.equalsIgnoreCase("Flurries")) {
				newCondition = resources.getString(R.string.weather_flurries);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Flurry")) {
				newCondition = resources.getString(R.string.weather_chance_of_flurry);
			} else if (condition.equalsIgnoreCase("Snow")) {
				newCondition = resources.getString(R.string.weather_snow);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Snow")) {
				newCondition = resources.getString(R.string.weather_chance_of_snow);
			} else if (condition.equalsIgnoreCase("Light Snow")) {
				newCondition = resources.getString(R.string.weather_light_snow);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Light Snow")) {
				newCondition = resources.getString(R.string.weather_chance_of_light_snow);
			} else if (condition.equalsIgnoreCase("Moderate Snow")) {
				newCondition = resources.getString(R.string.weather_moderate_snow);
			} else if (condition.equalsIgnoreCase("Heavy Snow")) {
				newCondition = resources.getString(R.string.weather_heavy_snow);
			} else if (condition.equalsIgnoreCase("Blowing Snow")) {
				newCondition = resources.getString(R.string.weather_blowing_snow);
			} else if (condition.equalsIgnoreCase("Snow Showers")) {
				newCondition = resources.getString(R.string.weather_snow_showers);
			}  else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Snow Showers") ||  WeatherUtils.endsWithIgnoreCase(condition, "Chance Snow Shower")) {
				newCondition = resources.getString(R.string.weather_chance_of_snow_showers);
			} else if (condition.equalsIgnoreCase("Scattered Snow Showers")) {
				newCondition = resources.getString(R.string.weather_scattered_snow_showers);
			} else if (condition.equalsIgnoreCase("Light Snow Showers")) {
				newCondition = resources.getString(R.string.weather_light_snow_showers);
			} else if (condition.equalsIgnoreCase("Moderate Snow Showers")) {
				newCondition = resources.getString(R.string.weather_moderate_snow_showers);
			} else if (condition.equalsIgnoreCase("Snow Flurry")) {
				newCondition = resources.getString(R.string.weather_snow_flurry);
			} else if (condition.equalsIgnoreCase("Snow Grains")) {
				newCondition = resources.getString(R.string.weather_snow_grains);
			} else if (condition.equalsIgnoreCase("Light Snow Grains")) {
				newCondition = resources.getString(R.string.weather_light_snow_grains);
			} else if (condition.equalsIgnoreCase("Moderate Snow Grains")) {
				newCondition = resources.getString(R.string.weather_moderate_snow_grains);
			} else if (condition.equalsIgnoreCase("Snow Storm")) {
				newCondition = resources.getString(R.string.weather_snow_storm);
			} else if (condition.equalsIgnoreCase("Ice/Snow")) {
				newCondition = resources.getString(R.string.weather_ice_snow);
			} else if (condition.equalsIgnoreCase("Rain and Snow")) {
				newCondition = resources.getString(R.string.weather_rain_and_snow);
			} else if (condition.equalsIgnoreCase("Mostly Cloudy with Snow")) {
				newCondition = resources.getString(R.string.weather_mostly_cloudy_with_snow);
			} else if (condition.equalsIgnoreCase("Frozen Mix")) {
				newCondition = resources.getString(R.string.weather_frozen_mix);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Frozen Mix")) {
				newCondition = resources.getString(R.string.weather_chance_of_frozen_mix);
			} else if (condition.equalsIgnoreCase("Sleet")) {
				newCondition = resources.getString(R.string.weather_sleet);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Sleet")) {
				newCondition = resources.getString(R.string.weather_chance_of_sleet);
			} else if (condition.equalsIgnoreCase("Light Sleet")) {
				newCondition = resources.getString(R.string.weather_light_sleet);
			} else if (condition.equalsIgnoreCase("Moderate Sleet")) {
				newCondition = resources.getString(R.string.weather_moderate_sleet);
			} else if (condition.equalsIgnoreCase("Storm")) {
				newCondition = resources.getString(R.string.weather_storm);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of Storm") || WeatherUtils.endsWithIgnoreCase(condition, "Chance of Storms")) {
				newCondition = resources.getString(R.string.weather_chance_of_storm);
			} else if (WeatherUtils.endsWithIgnoreCase(condition, "Chance of TStorm")) {
				newCondition = resources.getString(R.string.weather_chance_of_tstorm);
			} else if (condition.equalsIgnoreCase("Thunderstorm") || condition.equalsIgnoreCase("Thunderstorms")) {
				newCondition = resources.getString(R.string.weather_thunderstorm);
			} else if (condition.equalsIgnoreCase("Scattered Thunderstorms")) {
				newCondition = resources.getString(R.string.weather_scattered_thunderstorms);
			} else if (condition.equalsIgnoreCase("Scattered Storm") || condition.equalsIgnoreCase("Scattered Storms")) {
				newCondition = resources.getString(R.string.weather_scattered_storm);
			} else if (condition.equalsIgnoreCase("Isolated Thunderstorms")) {
				newCondition = resources.getString(R.string.weather_isolated_thunderstorms);
			} else if (condition.equalsIgnoreCase("Light Thunderstorm")) {
				newCondition = resources.getString(R.string.weather_light_thunderstorm);
			} else if (condition.equalsIgnoreCase("Moderate Thunderstorm")) {
				newCondition = resources.getString(R.string.weather_moderate_thunderstorm);
			} else if (condition.equalsIgnoreCase("Heavy Thunderstorm")) {
				newCondition = resources.getString(R.string.weather_heavy_thunderstorm);
			} else if (condition.equalsIgnoreCase("Hot")) {
				newCondition = resources.getString(R.string.weather_hot);
			} else if (condition.equalsIgnoreCase("Very Hot")) {
				newCondition = resources.getString(R.string.weather_very_hot);
			} else if (condition.equalsIgnoreCase("Hot and Humid")) {
				newCondition = resources.getString(R.string.weather_hot_and_humid);
			} else if (condition.equalsIgnoreCase("Warm and Humid")) {
				newCondition = resources.getString(R.string.weather_warm_and_humid);
			} else if (condition.equalsIgnoreCase("Cold")) {
				newCondition = resources.getString(R.string.weather_cold);
			} else if (condition.equalsIgnoreCase("Very Cold")) {
				newCondition = resources.getString(R.string.weather_very_cold);
			} else if (condition.equalsIgnoreCase("Ice") || condition.equalsIgnoreCase("Icy")) {
				newCondition = resources.getString(R.string.weather_ice);
			} else if (condition.equalsIgnoreCase("Fog") || condition.equalsIgnoreCase("Foggy")) {
				newCondition = resources.getString(R.string.weather_fog);
			} else if (condition.equalsIgnoreCase("Freezing Fog")) {
				newCondition = resources.getString(R.string.weather_freezing_fog);
			} else if (condition.equalsIgnoreCase("Light Freezing Fog")) {
				newCondition = resources.getString(R.string.weather_light_freezing_fog);
			} else if (condition.equalsIgnoreCase("Moderate Freezing Fog")) {
				newCondition = resources.getString(R.string.weather_moderate_freezing_fog);
			} else if (condition.equalsIgnoreCase("Haze") || condition.equalsIgnoreCase("Hazy")) {
				newCondition = resources.getString(R.string.weather_haze);
			} else if (condition.equalsIgnoreCase("Mist")) {
				newCondition = resources.getString(R.string.weather_mist);
			} else if (condition.equalsIgnoreCase("Dust")) {
				newCondition = resources.getString(R.string.weather_dust);
			} else if (condition.equalsIgnoreCase("Smoke")) {
				newCondition = resources.getString(R.string.weather_smoke);
			}

			// The icon id fallback runs only when no phrase matched. Here iconCode must be
			// non-null, or the first equalsIgnoreCase call throws a NullPointerException. Ids
			// absent from this list, for example accu_icon_09, leave newCondition empty. Some
			// pairs, such as 04 and 36, share one string.
			if (TextUtils.isEmpty(newCondition)) {
				if (iconCode.equalsIgnoreCase("accu_icon_01")) {
					newCondition = resources.getString(R.string.weather_sunny);
				} else if (iconCode.equalsIgnoreCase("accu_icon_02")) {
					newCondition = resources.getString(R.string.weather_mostly_sunny);
				} else if (iconCode.equalsIgnoreCase("accu_icon_03")) {
					newCondition = resources.getString(R.string.weather_partly_sunny);
				} else if (iconCode.equalsIgnoreCase("accu_icon_04") || iconCode.equalsIgnoreCase("accu_icon_36")) {
					newCondition = resources.getString(R.string.weather_intermittent_clouds);
				}  else if (iconCode.equalsIgnoreCase("accu_icon_05")) {
					newCondition = resources.getString(R.string.weather_hazy_sunshine);
				}  else if (iconCode.equalsIgnoreCase("accu_icon_06") || iconCode.equalsIgnoreCase("accu_icon_38")) {
					newCondition = resources.getString(R.string.weather_mostly_cloudy);
				} else if (iconCode.equalsIgnoreCase("accu_icon_07")) {
					newCondition = resources.getString(R.string.weather_cloudy);
				} else if (iconCode.equalsIgnoreCase("accu_icon_08")) {
					newCondition = resources.getString(R.string.weather_dreary);
				} else if (iconCode.equalsIgnoreCase("accu_icon_11")) {
					newCondition = resources.getString(R.string.weather_fog);
				} else if (iconCode.equalsIgnoreCase("accu_icon_12")) {
					newCondition = resources.getString(R.string.weather_showers);
				}  else if (iconCode.equalsIgnoreCase("accu_icon_13") || iconCode.equalsIgnoreCase("accu_icon_40")) {
					newCondition = resources.getString(R.string.weather_mostly_cloudy_with_showers);
				} else if (iconCode.equalsIgnoreCase("accu_icon_14")) {
					newCondition = resources.getString(R.string.weather_partly_sunny_with_showers);
				} else if (iconCode.equalsIgnoreCase("accu_icon_15")) {
					newCondition = resources.getString(R.string.weather_thunderstorm);
				} else if (iconCode.equalsIgnoreCase("accu_icon_16") || iconCode.equalsIgnoreCase("accu_icon_42")) {
					newCondition = resources.getString(R.string.weather_mostly_cloudy_with_thunder_showers);
				} else if (iconCode.equalsIgnoreCase("accu_icon_17")) {
					newCondition = resources.getString(R.string.weather_partly_sunny_with_thunder_showers);
				} else if (iconCode.equalsIgnoreCase("accu_icon_18")) {
					newCondition = resources.getString(R.string.weather_rain);
				} else if (iconCode.equalsIgnoreCase("accu_icon_19")) {
					newCondition = resources.getString(R.string.weather_flurries);
				} else if (iconCode.equalsIgnoreCase("accu_icon_20") || iconCode.equalsIgnoreCase("accu_icon_43")) {
					newCondition = resources.getString(R.string.weather_mostly_cloudy_with_flurries);
				} else if (iconCode.equalsIgnoreCase("accu_icon_21")) {
					newCondition = resources.getString(R.string.weather_partly_sunny_with_flurries);
				} else if (iconCode.equalsIgnoreCase("accu_icon_22")) {
					newCondition = resources.getString(R.string.weather_snow);
				} else if (iconCode.equalsIgnoreCase("accu_icon_23") || iconCode.equalsIgnoreCase("accu_icon_44")) {
					newCondition = resources.getString(R.string.weather_mostly_cloudy_with_snow);
				} else if (iconCode.equalsIgnoreCase("accu_icon_24")) {
					newCondition = resources.getString(R.string.weather_ice);
				} else if (iconCode.equalsIgnoreCase("accu_icon_25")) {
					newCondition = resources.getString(R.string.weather_sleet);
				} else if (iconCode.equalsIgnoreCase("accu_icon_26")) {
					newCondition = resources.getString(R.string.weather_freezing_rain);
				}else if (iconCode.equalsIgnoreCase("accu_icon_29")) {
					newCondition = resources.getString(R.string.weather_rain_and_snow);
				}else if (iconCode.equalsIgnoreCase("accu_icon_30")) {
					newCondition = resources.getString(R.string.weather_hot);
				}else if (iconCode.equalsIgnoreCase("accu_icon_31")) {
					newCondition = resources.getString(R.string.weather_cold);
				}else if (iconCode.equalsIgnoreCase("accu_icon_32")) {
					newCondition = resources.getString(R.string.weather_windy);
				}else if (iconCode.equalsIgnoreCase("accu_icon_33")) {
					newCondition = resources.getString(R.string.weather_clear);
				}else if (iconCode.equalsIgnoreCase("accu_icon_34")) {
					newCondition = resources.getString(R.string.weather_mostly_clear);
				}else if (iconCode.equalsIgnoreCase("accu_icon_35")) {
					newCondition = resources.getString(R.string.weather_partly_cloudy);
				}else if (iconCode.equalsIgnoreCase("accu_icon_37")) {
					newCondition = resources.getString(R.string.weather_haze);
				}else if (iconCode.equalsIgnoreCase("accu_icon_39")) {
					newCondition = resources.getString(R.string.weather_partly_cloudy_with_showers);
				}else if (iconCode.equalsIgnoreCase("accu_icon_41")) {
					newCondition = resources.getString(R.string.weather_partly_cloudy_with_thunder_showers);
				}
			}

			// Unmatched text stays as it is when the language is English
			if (!TextUtils.isEmpty(newCondition) || (!TextUtils.isEmpty(language) || !Locale.getDefault().getLanguage().equalsIgnoreCase("en")) && !"en".equalsIgnoreCase(language)) {
				if (TextUtils.isEmpty(newCondition)) {

					// The numeric fallback is reached only with no text or id match and a
					// non-English language. Any number without a case, 9 included, leaves
					// newCondition empty, since the switch has no default.
					switch (WeatherIconMapper.getIconCode(iconCode)) {
						case 1:
							// Case 1 is the only case that looks at isDaytime, choosing between
							// the sunny and clear strings.
							newCondition = resources.getString(isDaytime ? R.string.weather_sunny : R.string.weather_clear);
							break;
						case 2:
							newCondition = resources.getString(R.string.weather_chance_of_rain);
							break;
						case 3:
							newCondition = resources.getString(R.string.weather_chance_of_snow);
							break;
						case 4:
							newCondition = resources.getString(R.string.weather_chance_of_storm);
							break;
						case 5:
							newCondition = resources.getString(R.string.weather_cloudy);
							break;
						case 6:
							newCondition = resources.getString(R.string.weather_fog);
							break;
						case 7:
							newCondition = resources.getString(R.string.weather_freezing_rain);
							break;
						case 8:
							newCondition = resources.getString(R.string.weather_light_rain);
							break;
						case 10:
							newCondition = resources.getString(R.string.weather_mostly_cloudy);
							break;
						case 11:
							newCondition = resources.getString(R.string.weather_partly_cloudy);
							break;
						case 12:
							newCondition = resources.getString(R.string.weather_mostly_sunny);
							break;
						case 13:
							newCondition = resources.getString(R.string.weather_partly_sunny);
							break;
						case 14:
							newCondition = resources.getString(R.string.weather_rain);
							break;
						case 15:
							newCondition = resources.getString(R.string.weather_snow);
							break;
						case 16:
							newCondition = resources.getString(R.string.weather_storm);
							break;
						case 17:
							newCondition = resources.getString(R.string.weather_windy);
					}
				}

				// Keeps the night-adjusted original when every fallback failed, so the caller
				// always gets some text back for a non-empty condition.
				condition = TextUtils.isEmpty(newCondition) ? condition : newCondition;
			}
		}

		// Holds either a resource string or the input text, depending on whether the block above
		// replaced it.
		return condition;
	}

	/**
	 * Only the three exact sunny phrases change, and only at night. Any other text, including
	 * longer phrases that merely contain "Sunny", comes back unchanged.
	 */
	private static String adjustConditionForTimeOfDay(String condition, boolean isDaytime) {
		// At night, sunny conditions are shown as clear.
		if (!isDaytime) {
			if (condition.equalsIgnoreCase("Sunny")) {
				condition = "Clear";
			} else if (condition.equalsIgnoreCase("Mostly Sunny")) {
				condition = "Mostly Clear";
			} else if (condition.equalsIgnoreCase("Partly Sunny")) {
				condition = "Partly Clear";
			}
		}
		return condition;
	}

	/**
	 * A null condition returns false without consulting the icon. Otherwise the text tests and the
	 * icon test are ORed. A condition of one kind plus an icon of another can therefore make two
	 * predicates true at once: "Rain" with an icon id that maps to 1 passes both this test and
	 * isRainCondition. Both the day and night wordings are listed, so the raw text needs no night
	 * swap first.
	 */
	public static boolean isSunnyCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}

		return condition.equalsIgnoreCase("Sunny") ||
				condition.equalsIgnoreCase("Clear") ||
				condition.equalsIgnoreCase("Fair") ||
				condition.equalsIgnoreCase("Hot") ||
				condition.equalsIgnoreCase("Very Hot") ||
				condition.equalsIgnoreCase("Hot and Humid") ||
				WeatherIconMapper.getIconCode(iconCode) == 1;
	}

	/**
	 * Groups "Partly Cloudy" and "Warm and Humid" with the mostly sunny wordings. The mapped icon
	 * number is read only after the text fails, and is compared against 12 and 11.
	 */
	public static boolean isMostlySunnyCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		if ( condition.equalsIgnoreCase("Mostly Sunny") ||
				condition.equalsIgnoreCase("Mostly Clear") ||
				condition.equalsIgnoreCase("Partly Cloudy") ||
				condition.equalsIgnoreCase("Warm and Humid")) {
			return true;
		}
		int icon = WeatherIconMapper.getIconCode(iconCode);
		return icon == 12 || icon == 11;
	}

	/**
	 * Counts "Mostly Cloudy" and "Clearing" as partly sunny alongside the partly sunny and partly
	 * clear wordings, and otherwise accepts mapped icon 10 or 13.
	 */
	public static boolean isPartlySunnyCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		if ( condition.equalsIgnoreCase("Partly Sunny") ||
				condition.equalsIgnoreCase("Partly Clear") ||
				condition.equalsIgnoreCase("Mostly Cloudy") ||
				condition.equalsIgnoreCase("Clearing")) {
			return true;
		}
		int icon = WeatherIconMapper.getIconCode(iconCode);
		return icon == 10 || icon == 13;
	}

	/**
	 * Accepts three exact cloud phrases or mapped icon 5. "Mostly Cloudy" and "Partly Cloudy" are
	 * sorted into other tests.
	 */
	public static boolean isCloudyCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		return condition.equalsIgnoreCase("Cloudy") ||
				condition.equalsIgnoreCase("Increasing Clouds") ||
				condition.equalsIgnoreCase("Overcast") ||
				WeatherIconMapper.getIconCode(iconCode) == 5;
	}

	/**
	 * Covers the "chance" wordings of drizzle, rain and showers by suffix, so qualified phrases
	 * still match. "Scattered Showers" is the only exact phrase, and mapped icon 2 is the numeric
	 * fallback.
	 */
	public static boolean isShowersCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		return endsWithIgnoreCase(condition, "Chance of Drizzle") ||
				endsWithIgnoreCase(condition, "Chance of Rain") ||
				endsWithIgnoreCase(condition, "Chance of Showers") ||
				endsWithIgnoreCase(condition, "Chance of Rain Showers") ||
				endsWithIgnoreCase(condition, "Chance Rain Shower") ||
				condition.equalsIgnoreCase("Scattered Showers") ||
				WeatherIconMapper.getIconCode(iconCode) == 2;
	}

	/**
	 * Takes drizzle and shower wordings stated without "chance", together with "Light Rain", and
	 * otherwise accepts mapped icon 8. Plain "Rain" belongs to isRainCondition instead.
	 */
	public static boolean isLightRainCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		return condition.equalsIgnoreCase("Drizzle") ||
				condition.equalsIgnoreCase("Light Drizzle") ||
				condition.equalsIgnoreCase("Moderate Drizzle") ||
				condition.equalsIgnoreCase("Light Rain") ||
				condition.equalsIgnoreCase("Showers") ||
				condition.equalsIgnoreCase("Light Showers") ||
				condition.equalsIgnoreCase("Moderate Showers") ||
				condition.equalsIgnoreCase("Rain Showers") ||
				condition.equalsIgnoreCase("Light Rain Showers") ||
				condition.equalsIgnoreCase("Moderate Rain Showers") ||
				WeatherIconMapper.getIconCode(iconCode) == 8;
	}

	/**
	 * Holds only plain, moderate and heavy rain, or mapped icon 14. Light rain and every shower
	 * wording are left to other tests.
	 */
	public static boolean isRainCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		return condition.equalsIgnoreCase("Rain") ||
				condition.equalsIgnoreCase("Moderate Rain") ||
				condition.equalsIgnoreCase("Heavy Rain") ||
				WeatherIconMapper.getIconCode(iconCode) == 14;
	}

	/**
	 * Accepts definite storm wordings and mapped icon 16. Scattered and isolated thunderstorms are
	 * left to isChanceOfStormCondition.
	 */
	public static boolean isThunderstormCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		return condition.equalsIgnoreCase("Storm")
				|| condition.equalsIgnoreCase("Thunderstorm")
				|| condition.equalsIgnoreCase("Thunderstorms")
				|| condition.equalsIgnoreCase("Light Thunderstorm")
				|| condition.equalsIgnoreCase("Moderate Thunderstorm")
				|| condition.equalsIgnoreCase("Heavy Thunderstorm")
				|| WeatherIconMapper.getIconCode(iconCode) == 16;
	}

	/**
	 * Combines the suffix-matched chance wordings with the exact scattered and isolated phrases,
	 * or mapped icon 4.
	 */
	public static boolean isChanceOfStormCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		return endsWithIgnoreCase(condition, "Chance of Storm")
				|| endsWithIgnoreCase(condition, "Chance of Storms")
				|| endsWithIgnoreCase(condition, "Chance of TStorm")
				|| condition.equalsIgnoreCase("Scattered Storm")
				||condition.equalsIgnoreCase("Scattered Thunderstorms")
				||condition.equalsIgnoreCase("Isolated Thunderstorms")
				|| WeatherIconMapper.getIconCode(iconCode) == 4;
	}

	/**
	 * Groups freezing drizzle, freezing rain, "Rain and Snow", frozen mix and sleet, including
	 * their chance wordings, or mapped icon 7. Both "Chance Freezing" and "Chance of Freezing"
	 * spellings are listed because each is matched as a separate suffix.
	 */
	public static boolean isFreezingPrecipitationCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		return condition.equalsIgnoreCase("Freezing Drizzle")
				|| endsWithIgnoreCase(condition, "Chance of Freezing Drizzle")
				|| endsWithIgnoreCase(condition, "Chance Freezing Drizzle")
				|| condition.equalsIgnoreCase("Light Freezing Drizzle")
				|| condition.equalsIgnoreCase("Moderate Freezing Drizzle")
				|| condition.equalsIgnoreCase("Freezing Rain")
				|| endsWithIgnoreCase(condition, "Chance Freezing Rain")
				|| endsWithIgnoreCase(condition, "Chance of Freezing Rain")
				|| condition.equalsIgnoreCase("Light Freezing Rain")
				|| condition.equalsIgnoreCase("Moderate Freezing Rain")
				|| condition.equalsIgnoreCase("Rain and Snow")
				|| condition.equalsIgnoreCase("Frozen Mix")
				|| endsWithIgnoreCase(condition, "Chance of Frozen Mix")
				|| condition.equalsIgnoreCase("Sleet")
				|| endsWithIgnoreCase(condition, "Chance of Sleet")
				|| condition.equalsIgnoreCase("Light Sleet")
				|| condition.equalsIgnoreCase("Moderate Sleet")
				|| WeatherIconMapper.getIconCode(iconCode) == 7;
	}

	/**
	 * Besides the suffix-matched chance wordings, it counts the exact "Mostly Cloudy with Snow" as
	 * a chance of snow, with mapped icon 3 as the fallback.
	 */
	public static boolean isChanceOfSnowCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		return
				endsWithIgnoreCase(condition, "Chance of Flurry") ||
						endsWithIgnoreCase(condition, "Chance of Snow") ||
						endsWithIgnoreCase(condition, "Chance of Light Snow") ||
						endsWithIgnoreCase(condition, "Chance of Snow Showers") ||
						endsWithIgnoreCase(condition, "Chance Snow Shower") ||
						condition.equalsIgnoreCase("Mostly Cloudy with Snow") ||
						WeatherIconMapper.getIconCode(iconCode) == 3;
	}

	/**
	 * Along with the snow, flurry and snow grain wordings, it counts "Cold", "Very Cold" and "Icy"
	 * as snow. When the text fails, mapped icon 15 or 9 also qualifies.
	 */
	public static boolean isSnowCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		if (condition.equalsIgnoreCase("Flurries") ||
				condition.equalsIgnoreCase("Snow") ||
				condition.equalsIgnoreCase("Light Snow") ||
				condition.equalsIgnoreCase("Moderate Snow") ||
				condition.equalsIgnoreCase("Heavy Snow") ||
				condition.equalsIgnoreCase("Blowing Snow") ||
				condition.equalsIgnoreCase("Snow Showers") ||
				condition.equalsIgnoreCase("Scattered Snow Showers") ||
				condition.equalsIgnoreCase("Light Snow Showers") ||
				condition.equalsIgnoreCase("Moderate Snow Showers") ||
				condition.equalsIgnoreCase("Snow Flurry") ||
				condition.equalsIgnoreCase("Snow Grains") ||
				condition.equalsIgnoreCase("Light Snow Grains") ||
				condition.equalsIgnoreCase("Moderate Snow Grains") ||
				condition.equalsIgnoreCase("Snow Storm") ||
				condition.equalsIgnoreCase("Ice/Snow") ||
				condition.equalsIgnoreCase("Cold") ||
				condition.equalsIgnoreCase("Very Cold") ||
				condition.equalsIgnoreCase("Icy")) {
			return true;
		}
		// getIconCode is called once and its value reused for both comparisons.
		int icon = WeatherIconMapper.getIconCode(iconCode);
		return icon == 15 || icon == 9;
	}

	/**
	 * Treats haze, mist, dust and smoke as fog alongside the fog wordings, or mapped icon 6.
	 */
	public static boolean isFogCondition(String condition, String iconCode) {
		if (condition == null) {
			return false;
		}
		return condition.equalsIgnoreCase("Fog") ||
				condition.equalsIgnoreCase("Foggy") ||
				condition.equalsIgnoreCase("Freezing Fog") ||
				condition.equalsIgnoreCase("Light Freezing Fog") ||
				condition.equalsIgnoreCase("Moderate Freezing Fog") ||
				condition.equalsIgnoreCase("Haze") ||
				condition.equalsIgnoreCase("Hazy") ||
				condition.equalsIgnoreCase("Mist") ||
				condition.equalsIgnoreCase("Dust") ||
				condition.equalsIgnoreCase("Smoke") ||
				WeatherIconMapper.getIconCode(iconCode) == 6;
	}

	/**
	 * Lowercases both sides with the default locale, so the comparison ignores case consistently
	 * on both sides. For example, "Slight CHANCE of Rain" ends with "chance of rain" and returns
	 * true. A null value returns false. The suffix must be non-null, and an empty suffix matches
	 * any non-null value.
	 */
	public static boolean endsWithIgnoreCase(String value, String suffix) {
		if (value == null) {
			return false;
		}
		return value.toLowerCase().endsWith(suffix.toLowerCase());
	}
}
