/*
 * Reads and writes the weather state of one widget profile: current conditions, a five-day
 * forecast indexed 0 to 4, sunrise and sunset times, and per-provider query and location strings.
 * initialize sets remote to true, so each inherited get and set goes to the widget store under
 * category "Forecast" and the given profile. The SharedPreferences file it also opens is touched
 * only by the inherited remove. Integer.MIN_VALUE marks a missing temperature, and the provider
 * number from getProvider selects which query and location keys are used.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.Context;

import com.ixrazo.fancywidgets.core.R;

public final class WeatherPreferences extends BasePreferences
{
    /**
     * Used only by getDayOfWeek; left null when context is null.
     */
    private android.content.res.Resources resources = null;
    
    public WeatherPreferences(Context context)
    {
        super(context);
        initialize(context,"Default");
    }
    
    public WeatherPreferences(Context context,String profile)
    {
        super(context);
        initialize(context,profile);
    }
    
    private void initialize(Context context,String profile)
    {
        // Set after super, so they replace the base class's "Preference" category and local mode
        // before any read.
        category = "Forecast";
        this.profile = profile;
        remote = true;
        if(context != null)
        {
            prefs = context.getSharedPreferences("FancyWidgetForecast",android.content.Context.MODE_PRIVATE);
            resources = context.getResources();
        }
    }

    public int getProvider()
    {
        // readInt goes through getString, which here reads the store; a missing or non-numeric
        // value falls back to the string resource default parsed to an int.
        return readInt(context.getString(R.string.pref_weather_provider_key),Integer.valueOf(context.getString(R.string.pref_weather_provider_default)));
    }

    // returns the localized short day name, or null when it cannot be resolved
    public String getDayOfWeek(int day)
    {
        String dayOfWeek = null;
        // Only days 0 to 4 are mapped; any other day leaves the value null.
        switch (day)
        {
            case 0:
                dayOfWeek = getString("day0_dayofweek",null);
                break;
            case 1:
                dayOfWeek = getString("day1_dayofweek",null);
                break;
            case 2:
                dayOfWeek = getString("day2_dayofweek",null);
                break;
            case 3:
                dayOfWeek = getString("day3_dayofweek",null);
                break;
            case 4:
                dayOfWeek = getString("day4_dayofweek",null);
                break;
            default:
                break;
        }
        // Stored names match three-letter or full English day names in any case, so "tue" and
        // "TUESDAY" both become the week_tuesday_short resource. Text that matches no day is
        // returned as stored, and null resources yield null even when a value exists.
        if (dayOfWeek != null && resources != null)
        {
            if (dayOfWeek.equalsIgnoreCase("SUN") || dayOfWeek.equalsIgnoreCase("Sunday"))
            {
                dayOfWeek = resources.getString(R.string.week_sunday_short);
            }
            else if (dayOfWeek.equalsIgnoreCase("MON") || dayOfWeek.equalsIgnoreCase("Monday"))
            {
                dayOfWeek = resources.getString(R.string.week_monday_short);
            }
            else if (dayOfWeek.equalsIgnoreCase("TUE") || dayOfWeek.equalsIgnoreCase("Tuesday"))
            {
                dayOfWeek = resources.getString(R.string.week_tuesday_short);
            }
            else if (dayOfWeek.equalsIgnoreCase("WED") || dayOfWeek.equalsIgnoreCase("Wednesday"))
            {
                dayOfWeek = resources.getString(R.string.week_wednesday_short);
            }
            else if (dayOfWeek.equalsIgnoreCase("THU") || dayOfWeek.equalsIgnoreCase("Thursday"))
            {
                dayOfWeek = resources.getString(R.string.week_thursday_short);
            }
            else if (dayOfWeek.equalsIgnoreCase("FRI") || dayOfWeek.equalsIgnoreCase("Friday"))
            {
                dayOfWeek = resources.getString(R.string.week_friday_short);
            }
            else if (dayOfWeek.equalsIgnoreCase("SAT") || dayOfWeek.equalsIgnoreCase("Saturday"))
            {
                dayOfWeek = resources.getString(R.string.week_saturday_short);
            }
        }
        else
        {
            dayOfWeek = null;
        }
        return dayOfWeek;
    }

    /**
     * Synchronized on this instance, so two concurrent setCoordinates calls cannot interleave and
     * leave the latitude of one with the longitude of the other.
     */
    public synchronized void setCoordinates(float latitude,float longitude)
    {
        setFloat("latitude",latitude);
        setFloat("longitude",longitude);
    }

    public long getDaySunrise(int day)
    {
        // Day 0 uses the key "sunrise_time" while days 1 to 4 use "dayN_sunrisetime"; an unknown
        // day or absent value returns 0.
        long sunrise = 0;
        switch (day)
        {
            case 0:
                sunrise = getLong("sunrise_time");
                break;
            case 1:
                sunrise = getLong("day1_sunrisetime");
                break;
            case 2:
                sunrise = getLong("day2_sunrisetime");
                break;
            case 3:
                sunrise = getLong("day3_sunrisetime");
                break;
            case 4:
                sunrise = getLong("day4_sunrisetime");
                break;
            default:
                break;
        }
        return sunrise;
    }

    public void setDayLow(int day,int dayLow)
    {
        // Days outside 0 to 4 are ignored without error, as in the other day setters.
        switch (day)
        {
            case 0:
                setInt("day0_low",dayLow);
                break;
            case 1:
                setInt("day1_low",dayLow);
                break;
            case 2:
                setInt("day2_low",dayLow);
                break;
            case 3:
                setInt("day3_low",dayLow);
                break;
            case 4:
                setInt("day4_low",dayLow);
                break;
            default:
                break;
        }
    }

    public void setDaySunset(int day,long sunset)
    {
        // There is no case for day 0, so this method never writes the "sunset_time" key that
        // getDaySunset reads for day 0.
        switch (day)
        {
            case 1:
                setLong("day1_sunsettime",sunset);
                break;
            case 2:
                setLong("day2_sunsettime",sunset);
                break;
            case 3:
                setLong("day3_sunsettime",sunset);
                break;
            case 4:
                setLong("day4_sunsettime",sunset);
                break;
            default:
                break;
        }
    }

    public void setDayHigh(int day,int dayHigh)
    {
        switch (day)
        {
            case 0:
                setInt("day0_high",dayHigh);
                break;
            case 1:
                setInt("day1_high",dayHigh);
                break;
            case 2:
                setInt("day2_high",dayHigh);
                break;
            case 3:
                setInt("day3_high",dayHigh);
                break;
            case 4:
                setInt("day4_high",dayHigh);
                break;
            default:
                break;
        }
    }

    public void setDaySunrise(int day,long sunrise)
    {
        // As with setDaySunset, day 0 is not handled here; getDaySunrise reads day 0 from
        // "sunrise_time".
        switch (day)
        {
            case 1:
                setLong("day1_sunrisetime",sunrise);
                break;
            case 2:
                setLong("day2_sunrisetime",sunrise);
                break;
            case 3:
                setLong("day3_sunrisetime",sunrise);
                break;
            case 4:
                setLong("day4_sunrisetime",sunrise);
                break;
            default:
                break;
        }
    }

    public void setDayOfWeek(int day,String dayOfWeek)
    {
        // Names are stored as given; they are translated to a localized short name only on read,
        // in getDayOfWeek.
        switch (day)
        {
            case 0:
                setString("day0_dayofweek",dayOfWeek);
                break;
            case 1:
                setString("day1_dayofweek",dayOfWeek);
                break;
            case 2:
                setString("day2_dayofweek",dayOfWeek);
                break;
            case 3:
                setString("day3_dayofweek",dayOfWeek);
                break;
            case 4:
                setString("day4_dayofweek",dayOfWeek);
                break;
            default:
                break;
        }
    }

    public String getDayCondition(int day)
    {
        // Null both for an unset condition and for a day outside 0 to 4.
        String dayCondition = null;
        switch (day)
        {
            case 0:
                dayCondition = getString("day0_condition",null);
                break;
            case 1:
                dayCondition = getString("day1_condition",null);
                break;
            case 2:
                dayCondition = getString("day2_condition",null);
                break;
            case 3:
                dayCondition = getString("day3_condition",null);
                break;
            case 4:
                dayCondition = getString("day4_condition",null);
                break;
            default:
                break;
        }
        return dayCondition;
    }

    public void setProvider(String provider)
    {
        // Stored as a string under the resource key; getProvider parses it back with readInt, so
        // text that is not a decimal number makes getProvider return the default.
        setString(context.getString(R.string.pref_weather_provider_key),provider);
    }

    public void setGeolocationEnabled(boolean geolocationEnabled)
    {
        setBoolean(context.getString(R.string.pref_geolocation_key),geolocationEnabled);
    }

    public int getGeocoder()
    {
        // Parsed like getProvider: a missing or non-numeric value falls back to the resource
        // default.
        return readInt(context.getString(R.string.pref_geocoder_key),Integer.valueOf(context.getString(R.string.pref_geocoder_default)));
    }

    public int getDayHigh(int day)
    {
        // Integer.MIN_VALUE is both the result for a day outside 0 to 4 and the sentinel for an
        // unset high, the same value reset writes.
        int dayHigh = Integer.MIN_VALUE;
        switch (day)
        {
            case 0:
                dayHigh = getInt("day0_high", Integer.MIN_VALUE);
                break;
            case 1:
                dayHigh = getInt("day1_high", Integer.MIN_VALUE);
                break;
            case 2:
                dayHigh = getInt("day2_high", Integer.MIN_VALUE);
                break;
            case 3:
                dayHigh = getInt("day3_high", Integer.MIN_VALUE);
                break;
            case 4:
                dayHigh = getInt("day4_high", Integer.MIN_VALUE);
                break;
            default:
                break;
        }
        return dayHigh;
    }

    public void setDayCondition(int day,String dayCondition)
    {
        switch (day)
        {
            case 0:
                setString("day0_condition",dayCondition);
                break;
            case 1:
                setString("day1_condition",dayCondition);
                break;
            case 2:
                setString("day2_condition",dayCondition);
                break;
            case 3:
                setString("day3_condition",dayCondition);
                break;
            case 4:
                setString("day4_condition",dayCondition);
                break;
            default:
                break;
        }
    }

    public void setGeocoder(String geocoder)
    {
        setString(context.getString(R.string.pref_geocoder_key),geocoder);
    }

    public void setDayUrl(int day, String url)
    {
        switch (day)
        {
            case 0:
                setString("day0_url",url);
                break;
            case 1:
                setString("day1_url",url);
                break;
            case 2:
                setString("day2_url",url);
                break;
            case 3:
                setString("day3_url",url);
                break;
            case 4:
                setString("day4_url",url);
                break;
            default:
                break;
        }
    }

    public String getTimeZone()
    {
        // An absent time zone comes back as an empty string, not null.
        return getString("time_zone","");
    }

    public boolean isGeolocationEnabled()
    {
        // The fallback comes from a boolean resource and is used only when the store has no value
        // for the key.
        return getBoolean3(context.getString(R.string.pref_geolocation_key),context.getResources().getBoolean(R.bool.pref_geolocation_default));
    }

    // the query key depends on the selected weather provider
    public String getQuery()
    {
        String query = null;
        // Provider numbers map to key prefixes: 0 gw, 1 wb, 2 aw, 3 msn and 4 twc; any other
        // provider number yields null.
        switch (getProvider())
        {
            case 4:
                query = getString("twc_query",null);
                break;
            case 3:
                query = getString("msn_query",null);
                break;
		case 0:
			query = getString("gw_query",null);
			break;
		case 2:
			query = getString("aw_query",null);
			break;
		case 1:
			query = getString("wb_query",null);
			break;
		default:
			break;
		}
		return query;
	}

	public int getDayLow(int day)
	{
		int dayLow = Integer.MIN_VALUE;
		// Mirrors getDayHigh with the dayN_low keys, giving Integer.MIN_VALUE for unset or
		// out-of-range days.
		switch (day)
		{
		case 0:
			dayLow = getInt("day0_low",Integer.MIN_VALUE);
			break;
		case 1:
			dayLow = getInt("day1_low",Integer.MIN_VALUE);
			break;
		case 2:
			dayLow = getInt("day2_low",Integer.MIN_VALUE);
			break;
		case 3:
			dayLow = getInt("day3_low",Integer.MIN_VALUE);
			break;
		case 4:
			dayLow = getInt("day4_low",Integer.MIN_VALUE);
			break;
		default:
			break;
		}
		return dayLow;
	}

	public String getDayIcon(int day)
	{
		// Unlike the other day getters, an unset icon for a valid day is an empty string, while a
		// day outside 0 to 4 still gives null.
		String dayIcon = null;
		switch (day)
		{
		case 0:
			dayIcon = getString("day0_weather_icon","");
			break;
		case 1:
			dayIcon = getString("day1_weather_icon","");
			break;
		case 2:
			dayIcon = getString("day2_weather_icon","");
			break;
		case 3:
			dayIcon = getString("day3_weather_icon","");
			break;
		case 4:
			dayIcon = getString("day4_weather_icon","");
			break;
		default:
			break;
		}
		return dayIcon;
	}

	public long getDaySunset(int day)
	{
		// Same key split as getDaySunrise: "sunset_time" for day 0, "dayN_sunsettime" for 1 to 4,
		// and 0 when absent.
		long sunset = 0;
		switch (day)
		{
		case 0:
			sunset = getLong("sunset_time");
			break;
		case 1:
			sunset = getLong("day1_sunsettime");
			break;
		case 2:
			sunset = getLong("day2_sunsettime");
			break;
		case 3:
			sunset = getLong("day3_sunsettime");
			break;
		case 4:
			sunset = getLong("day4_sunsettime");
			break;
		default:
			break;
		}
		return sunset;
	}

	public String getLocation()
	{
		String location = null;
		// Follows the same provider-to-prefix mapping as getQuery, so location and query are read
		// from the same provider's keys.
		switch (getProvider())
		{
		case 4:
			location = getString("twc_location",null);
			break;
		case 3:
			location = getString("msn_location",null);
			break;
		case 0:
			location = getString("gw_location",null);
			break;
		case 2:
			location = getString("aw_location",null);
			break;
		case 1:
			location = getString("wb_location",null);
			break;
		default:
			break;
		}
		return location;
	}

	public int getCurrentTemp()
	{
		// Integer.MIN_VALUE means no temperature is stored.
		return getInt("current_temp", Integer.MIN_VALUE);
	}

	public int getCurrentFeel()
	{
		return getInt("current_feel", Integer.MIN_VALUE);
	}

	public int getCurrentHigh()
	{
		return getInt("current_high", Integer.MIN_VALUE);
	}

	public int getCurrentLow()
	{
		return getInt("current_low", Integer.MIN_VALUE);
	}

	public int getCurrentWindSpeed()
	{
		return getInt("current_wind_speed", Integer.MIN_VALUE);
	}

	public String getWeatherIcon()
	{
		return getString("weather_icon","");
	}

	public boolean isUsingGps()
	{
		boolean isUsingGps = false;
		// The GPS setting is consulted only while geolocation is enabled; otherwise false is
		// returned whatever is stored.
		if (isGeolocationEnabled())
		{
			isUsingGps = getBoolean3(context.getString(R.string.pref_use_gps_key), context.getResources().getBoolean(R.bool.pref_use_gps_default));
		}
		return isUsingGps;
	}

	// true when geolocation is enabled or no query has been set
	public boolean isLocationMissing()
	{
		// For example, with geolocation off, a query of "  " trims to length 0 and the result is
		// true, while a query of "London" gives false.
		boolean isLocationMissing = isGeolocationEnabled();
		if (!isLocationMissing)
		{
			String query = getQuery();
			if (query == null || query.trim().length() == 0)
			{
				isLocationMissing = true;
			}
		}
		return isLocationMissing;
	}

	public void setUseGps(boolean isUsingGps)
	{
		setBoolean(context.getString(R.string.pref_use_gps_key),isUsingGps);
	}

	public void reset()
	{
		// Clears current conditions and, for days 0 to 4, day name, condition, URL, high and low.
		// Icons, sunrise and sunset times, time zone, coordinates and the provider's query and
		// location are left as they are. Null strings go to putRemote as they are, since remote is
		// true.
		setString("current_condition", null);
		setString("current_url", null);
		setInt("current_temp", Integer.MIN_VALUE);
		setInt("current_feel", Integer.MIN_VALUE);
		setInt("current_high", Integer.MIN_VALUE);
		setInt("current_low", Integer.MIN_VALUE);
		setString("current_humidity", null);
		setInt("current_wind_speed", Integer.MIN_VALUE);
		setString("current_wind_direction", null);
		for (int day = 0; day < 5; day++)
		{
			setDayOfWeek(day, null);
			setDayCondition(day, null);
			setDayUrl(day, null);
			setDayHigh(day, Integer.MIN_VALUE);
			setDayLow(day, Integer.MIN_VALUE);
		}
		// forecast_time is set to 0, the same value getLong returns for an absent key.
		setLong("forecast_time", 0);
	}

	public void setQuery(String query)
	{
		// Writes under the key of the provider selected at call time; after setProvider switches
		// providers, getQuery reads the new provider's key and the earlier query is no longer
		// returned.
		switch (getProvider())
		{
		case 4:
			setString("twc_query",query);
			break;
		case 3:
			setString("msn_query",query);
			break;
		case 0:
			setString("gw_query",query);
			break;
		case 2:
			setString("aw_query",query);
			break;
		case 1:
			setString("wb_query",query);
			break;
		default:
			break;
		}
	}

	public void setLocation(String location)
	{
		// Uses the same provider-dependent key choice as setQuery and getLocation.
		switch (getProvider())
		{
		case 4:
			setString("twc_location",location);
			break;
		case 3:
			setString("msn_location",location);
			break;
		case 0:
			setString("gw_location",location);
			break;
		case 2:
			setString("aw_location",location);
			break;
		case 1:
			setString("wb_location",location);
			break;
		default:
			break;
		}
	}

	public void setDayIcon(int day, String dayIcon)
	{
		switch (day)
		{
		case 0:
			setString("day0_weather_icon",dayIcon);
			break;
		case 1:
			setString("day1_weather_icon",dayIcon);
			break;
		case 2:
			setString("day2_weather_icon",dayIcon);
			break;
		case 3:
			setString("day3_weather_icon",dayIcon);
			break;
		case 4:
			setString("day4_weather_icon",dayIcon);
			break;
		default:
			break;
		}
	}
	
}
