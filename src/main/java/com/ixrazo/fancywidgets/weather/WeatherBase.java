/*
 * Fields shared by current and per-day weather records; Integer.MIN_VALUE, null and zero sunrise
 * or sunset are the defaults meaning unset.
 */
package com.ixrazo.fancywidgets.weather;

public class WeatherBase
{
	public String locationId;
	String locationName = null;
	String icon = null;
	String condition = null;
	String locationUrl = null;
	Integer tempHigh = Integer.MIN_VALUE;
	Integer tempLow = Integer.MIN_VALUE;
	long sunrise = 0;
	long sunset = 0;
	public Integer pressure = Integer.MIN_VALUE;
	public Integer dewPoint = Integer.MIN_VALUE;
	public Integer visibility = Integer.MIN_VALUE;
}
