/*
 * Collects a multi-day forecast and location details from a forecast feed. startDocument creates
 * the forecast, and each forecast element adds a day. The title, short-prediction, image, high and
 * low elements that follow fill the most recently added day, so they are expected after a forecast
 * element. Location pieces (city, state or country, zip, citycode) are kept in package fields that
 * the fetcher reads after parsing.
 */
package com.ixrazo.fancywidgets.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ForecastHandler extends DefaultHandler {
	
	private String elementName = "";
	private String text = "";	
	private StringBuilder webUrl = null;
	WeatherForecast forecast = null;
	StringBuilder city = null;
	String locationCode = null;
	
	/**
	 * Rounds a decimal reading to the nearest integer, so "72.5" gives 73. Empty or non-numeric
	 * text gives Integer.MIN_VALUE, which marks a missing value.
	 */
	private static int parseRoundedInt(String s) {
		int result = Integer.MIN_VALUE;
		try {
			result = Math.round(Float.parseFloat(s));
		} catch (NumberFormatException e) {
		}
		return result;		
	}
	
	@Override
	public final void characters(char ch[], int start, int length) {
		String s = new String(ch, start, length);
		text += s;
	}

	@Override
	public final void endDocument() throws SAXException {
	}

	@Override
	public final void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {
		String s = text.trim();
		
		if (elementName.equals("WebURL")) {
			if (webUrl != null) {
				webUrl.append(s);
			}
		} else if (elementName.equals("city")) {
			if (s.length() > 0) {
				city = new StringBuilder(s);
			}
		} else if (elementName.equals("state") || 
				elementName.equals("country")) {
			// State and country are appended only after a non-empty city, so city A, then state B,
			// then country C gives "A, B, C".
			if (city != null && s.length() > 0) {
				city.append(", ").append(s);
			}
		} else if (elementName.equals("zip")) {
			if (s.length() > 0) {
				// A zip always overwrites locationCode, while a citycode is used only while
				// locationCode is still null. The zip-based code therefore wins in either order.
				locationCode = "Z:" + s;
			}
		} else if (elementName.equals("citycode")) {
			if (locationCode == null && s.length() > 0) {
				locationCode = "C:" + s;
			}
		} else if (elementName.equals("title")) {
			// Empty title text keeps the alttitle value that startElement set.
			if (s.length() > 0) {
				forecast.getLastDay().locationName = s;
			}
		} else if (elementName.equals("short-prediction")) {
			forecast.getLastDay().condition = s;
		} else if (elementName.equals("image")) {
			forecast.getLastDay().icon = s;
		} else if (elementName.equals("high")) {
			forecast.getLastDay().tempHigh = parseRoundedInt(s);
		} else if (elementName.equals("low")) {
			forecast.getLastDay().tempLow = parseRoundedInt(s);
		} 
		elementName = "";
	}

	@Override
	public final void startDocument() throws SAXException {
		this.forecast = new WeatherForecast(5);
	}

	@Override
	public final void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		elementName = localName;
		this.text = "";
		if (localName.equals("WebURL")) {
			webUrl = new StringBuilder();
		} else if (localName.equals("forecast")) {
			this.forecast.addDay();
		} else if (localName.equals("title")) {
			// The alttitle attribute is applied first, and the title's own text replaces it in
			// endElement when that text is non-empty. The day's URL is the WebURL text seen so
			// far.
			String s = atts.getValue("alttitle");
			this.forecast.getLastDay().locationName = s;
			this.forecast.getLastDay().locationUrl = (webUrl == null ? "" : webUrl.toString().trim());
		}
	}
}
