package com.ixrazo.fancywidgets.weather;

/**
 * WeatherForecast holds one per forecast day. Integer.MIN_VALUE marks a feels-like value not
 * supplied.
 */
public final class DayForecast
	extends WeatherBase
{
	String dayOfWeek = null;
	String url = null;
	Integer feelsHigh = Integer.MIN_VALUE;
	Integer feelsLow = Integer.MIN_VALUE;
}
