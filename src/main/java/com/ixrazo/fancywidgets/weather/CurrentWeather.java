/*
 * Current-conditions record that extends the shared weather fields; Integer.MIN_VALUE, NaN and
 * null mark values not yet set.
 */
package com.ixrazo.fancywidgets.weather;

public final class CurrentWeather extends WeatherBase
{
	Integer temp = Integer.MIN_VALUE;
	Integer feelsLike = Integer.MIN_VALUE;
	Integer windSpeed = Integer.MIN_VALUE;
	String windDirection = null;
	String humidity = null;
	float latitude = Float.NaN;
	float longitude = Float.NaN;
	Integer moonPhase  = Integer.MIN_VALUE;
}
