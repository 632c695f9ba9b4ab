/*
 * Holds the current conditions plus up to seven DayForecast entries; addDay appends an empty day
 * and getLastDay returns it for filling.
 */
package com.ixrazo.fancywidgets.weather;

import java.util.ArrayList;

public final class WeatherForecast 
{
	private int capacity = 0;
	
	public WeatherForecast(int daysToCapacity) 
	{
		// A count of zero or less leaves days null and capacity 0; counts above seven are clamped,
		// so 10 gives capacity 7.
		if (daysToCapacity > 0) 
		{
			if (daysToCapacity >= 7) 
			{
				daysToCapacity = 7; 
			} 
			
			capacity = daysToCapacity;
			days = new ArrayList<DayForecast>(capacity);
		}
	}
	
	CurrentWeather current = null;
	ArrayList<DayForecast> days = null;
	
	public final DayForecast getDay(int day) 
	{
		// a day the provider did not send gives null
		if (day < 0 || days == null || day >= days.size()) 
		{
			return null;
		} 
		return days.get(day);
	}
	
	public final void addDay() 
	{
		// Caps the list at seven days whatever capacity was given.
		if (days.size() < 7) 
		{
			days.add(new DayForecast());
		}
	}
	
	public final DayForecast getLastDay() 
	{
		int lastIndex = days.size() - 1;
		if (lastIndex < 0) 
		{
			lastIndex = 0;
		}
		
		return days.get(lastIndex);
	}
}
