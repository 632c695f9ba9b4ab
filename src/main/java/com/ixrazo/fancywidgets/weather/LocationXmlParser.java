/*
 * Builds a LocationList from location-search XML in one SAX pass. startDocument creates a fresh
 * list, and each location start tag adds one entry pairing a display title with a lookup value.
 * Text and closing events do nothing, so only attributes matter.
 */
package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class LocationXmlParser extends DefaultHandler {
	public LocationList result = null;
	
	@Override
	public final void characters(char[] ch, int start, int length) {
		;
	}
	
	@Override
	public final void endDocument() throws SAXException {
		;
	}
	
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		;
	}
	
	@Override
	public final void startDocument() throws SAXException {
		result = new LocationList();
	}
	
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("location")) {
			String city = attributes.getValue("cityname");
			String statename = attributes.getValue("statename");
			String countryname = attributes.getValue("countryname");
			
			String zip = attributes.getValue("zipcode");
			String cityCode = attributes.getValue("citycode");
			
			// The state is skipped when it repeats the city, so "Springfield"/"Springfield" gives
			// "Springfield" and "Springfield"/"IL" gives "Springfield, IL"; the country is added
			// only when a city code is present.
			StringBuilder title = new StringBuilder(city);
			if (!TextUtils.isEmpty(statename))
				if (!statename.equalsIgnoreCase(city)) title.append(", ").append(statename);
			if (!TextUtils.isEmpty(cityCode) && !TextUtils.isEmpty(countryname))
				title.append(", ").append(countryname);
			
			// A zip code wins over a city code, e.g. zip "12345" gives "Z:12345"; with neither,
			// the entry is still added with a null value.
			String value = null;
			if (!TextUtils.isEmpty(zip)) {
				value = "Z:" + zip;
			}
			else if (!TextUtils.isEmpty(cityCode)) {
				value = "C:" + cityCode;
			}
			
			result.addLocation(title.toString(), value);
		}
	}
}
