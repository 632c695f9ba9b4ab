/*
 * Turns one current-weather XML document into a CurrentWeather during a SAX pass. startDocument
 * creates the record; startElement remembers the element name, clears the text buffer and reads
 * attributes such as the icon, humidity units, time-zone offset and the sunrise and sunset date
 * parts. characters collects text, and endElement stores the trimmed text according to the element
 * opened last. Latitude, longitude and the sunrise and sunset dates stay in parser fields until
 * endDocument copies them, so weather is complete only after the parse ends.
 */
package com.ixrazo.fancywidgets.weather;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class WeatherXmlParser extends DefaultHandler { 
	/**
	 * Replaced by a new record in startDocument; read it only after parsing finishes.
	 */
	CurrentWeather weather = null;
	
	// parser state variables
	private String currentElement = "";
	private String textBuffer = "";
	/**
	 * Units from the latest humidity start tag, appended to its text, so "65" with units "%" gives
	 * "65%".
	 */
	private String humidityUnits = null;
	private StringBuilder locationUrlBuilder = null; // created when an InputLocationURL element starts
	/**
	 * Stay NaN when the element is absent or its text is not a number.
	 */
	private float latitude = Float.NaN;
	private float longitude = Float.NaN;
	
	// Specific to parsing sunrise/sunset times
	private boolean inSunrise = false;
	/**
	 * Route the year through second tags to the matching Date; outside both elements those tags
	 * change nothing.
	 */
	private boolean inSunset = false;
	/**
	 * These start as the current time, so any date part missing from the XML keeps the current
	 * value, except that a month element resets the day to 1. With no sunrise element at all,
	 * weather.sunrise is the parse time.
	 */
	private Date sunriseTime = new Date();
	private Date sunsetTime = new Date();
	
	/**
	 * GMT zone id built from the time-zone offset attribute; it is kept here and not copied into
	 * weather.
	 */
	public String timeZone = null;
	
	/**
	 * Unparsable text gives NaN instead of an exception.
	 */
	private static float parseFloat(String str)
	{
		float retval = Float.NaN;
		try { retval = Float.parseFloat(str); } catch(NumberFormatException e) { ; }
		return retval;
	}
	
	/**
	 * Rounds half up, so "72.5" gives 73 and "-3.5" gives -3; unparsable text gives
	 * Integer.MIN_VALUE, the unset marker.
	 */
	private static int parseRoundedInt(String str)
	{
		int retval = Integer.MIN_VALUE;
		try { retval = Math.round(Float.parseFloat(str)); } catch(NumberFormatException e) { ; }
		return retval;
	}
	
	@Override
	public final void characters(char[] ch, int start, int length)
	{
		// text of one element may arrive in several chunks; collect it
		// and handle the whole text in endElement()
		String text = new String(ch, start, length);
		textBuffer += text;
	}
	
	@Override
	public final void endDocument() throws SAXException
	{
		// The date parts arrive as separate tags, so the millisecond values are taken only once
		// all of them have been applied.
		weather.latitude = latitude;
		weather.longitude = longitude;
		weather.sunrise = sunriseTime.getTime();
		weather.sunset = sunsetTime.getTime();
	}
	
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException
	{
		// currentElement is cleared at the end of each element, so a parent's closing tag finds it
		// empty and stores nothing; only a leaf element's own end stores its text.
		String text = textBuffer.trim();
		
		if (currentElement.equals("InputLocationURL")) {
			if (locationUrlBuilder != null) {
				locationUrlBuilder.append(text);
			}
		}
		else if (currentElement.equals("latitude")) {
			latitude = parseFloat(text);
		}
		else if (currentElement.equals("longitude")) {
			longitude = parseFloat(text);
		}
		else if (currentElement.equals("current-condition")) {
			weather.condition = text;
		}
		else if (currentElement.equals("feels-like")) {
			weather.feelsLike = parseRoundedInt(text);
		}
		else if (currentElement.equals("humidity")) {
			weather.humidity = text+((humidityUnits==null)? "" : humidityUnits);
		}
		else if (currentElement.equals("moon-phase")) {
			weather.moonPhase = parseRoundedInt(text);
		}
		else if (currentElement.equals("temp")) {
			weather.temp = parseRoundedInt(text);
		}
		else if (currentElement.equals("temp-high")) {
			weather.tempHigh = parseRoundedInt(text);
		}
		else if (currentElement.equals("temp-low")) {
			weather.tempLow = parseRoundedInt(text);
		}
		else if (currentElement.equals("wind-speed")) {
			weather.windSpeed = parseRoundedInt(text);
		}
		else if (currentElement.equals("wind-direction")) {
			weather.windDirection = text;
		}
		
		// Closing tags are matched by localName here, apart from the currentElement dispatch
		// above, to end URL collection and the sunrise or sunset scope.
		if (localName.equals("InputLocationURL")) {
			if (locationUrlBuilder != null) {
				weather.locationUrl = locationUrlBuilder.toString().trim();
			}
		}
		else if (localName.equals("sunrise")) {
			inSunrise = false;
		}
		else if (localName.equals("sunset")) {
			inSunset = false;
		}
		
		currentElement = "";
	}
	
	@Override
	public final void startDocument() throws SAXException
	{
		weather = new CurrentWeather();
	}
	
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		currentElement = localName;
		textBuffer = ""; // prepare to receive new buffers from a call or series of calls to characters()
		
		if (localName.equals("time-zone")) {
			timeZone = WeatherUtils.toGmtZoneId(parseFloat(attributes.getValue("offset")));
		}
		else if (localName.equals("InputLocationURL")) {
			locationUrlBuilder = new StringBuilder();
		}
		else if (localName.equals("city-state")) {
			String zip = attributes.getValue("zipcode");
			if (zip != null) {
				zip = zip.trim();
			}
		}
		else if (localName.equals("current-condition")) {
			String icon = attributes.getValue("icon");
			// A missing icon attribute becomes an empty string rather than null.
			if (icon==null) {
				icon = "";
			} else {
				icon = icon.trim();
			}
			weather.icon = icon;
		}
		else if (localName.equals("humidity")) {
			String units = attributes.getValue("units");
			if (units==null) { units = ""; } else { units = units.trim(); }
			humidityUnits = units;
		}
		else if (localName.equals("sunrise")) {
			inSunrise = true;
		}
		else if (localName.equals("sunset")) {
			inSunset = true;
		}
		else if (localName.equals("year")) {
			String year = attributes.getValue("number");
			int y = 0;
			// Date years count from 1900, so 2024 becomes 124; a missing, bad or pre-1900 year
			// gives 0, which is 1900.
			try { y = Integer.parseInt(year) - 1900; } catch(NumberFormatException e) { ; }
			if (y < 0) y = 0;
			if (inSunrise) sunriseTime.setYear(y);
			else if (inSunset) sunsetTime.setYear(y);
		}
		else if (localName.equals("month")) {
			String month = attributes.getValue("number");
			int m = 0;
			try { m = Integer.parseInt(month) - 1; } catch(NumberFormatException e) { ; }
			// XML months are one-based and Date months zero-based, so 3 becomes 2; anything
			// outside 1 to 12 falls back to January.
			if (m < 0 || m > 11) m = 0;
			// The day is set to 1 before the month so a current day such as 31 cannot roll the
			// date over, as 31 in February would land in March.
			if (inSunrise) { sunriseTime.setDate(1); sunriseTime.setMonth(m); }
			else if (inSunset) { sunsetTime.setDate(1); sunsetTime.setMonth(m); }
		}
		else if (localName.equals("day")) {
			String day = attributes.getValue("number");
			int d = 0;
			try { d = Integer.parseInt(day); } catch(NumberFormatException e) { ; }
			// Out-of-range or missing days fall back to 1; a day too large for its month rolls
			// into the next month because Date is lenient.
			if (d <= 0 || d > 31) d = 1;
			if (inSunrise) sunriseTime.setDate(d);
			else if (inSunset) sunsetTime.setDate(d);
		}
		else if (localName.equals("hour")) {
			// Hours come from the hour-24 attribute, unlike the other parts, which use number.
			String hour = attributes.getValue("hour-24");
			int h = 0;
			try { h = Integer.parseInt(hour); } catch(NumberFormatException e) { ; }
			if (h < 0 || h > 23) h = 0;
			if (inSunrise) sunriseTime.setHours(h);
			else if (inSunset) sunsetTime.setHours(h);
		}
		else if (localName.equals("minute")) {
			String minute = attributes.getValue("number");
			int min = 0;
			try { min = Integer.parseInt(minute); } catch(NumberFormatException e) { ; }
			if (min < 0 || min > 59) min = 0;
			if (inSunrise) sunriseTime.setMinutes(min);
			else if (inSunset) sunsetTime.setMinutes(min);
		}
		else if (localName.equals("second")) {
			String second = attributes.getValue("number");
			int s = 0;
			try { s = Integer.parseInt(second); } catch(NumberFormatException e) { ; }
			if (s < 0 || s > 59) s = 0;
			if (inSunrise) sunriseTime.setSeconds(s);
			else if (inSunset) sunsetTime.setSeconds(s);
		}
	}
}
