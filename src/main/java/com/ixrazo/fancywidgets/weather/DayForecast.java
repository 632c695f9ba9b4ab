package com.ixrazo.fancywidgets.weather;

/**
 * Adds no fields to WeatherBase. WeatherForecast holds one per forecast day.
 */
public final class DayForecast
	extends WeatherBase
{
}
