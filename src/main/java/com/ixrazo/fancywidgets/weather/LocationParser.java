/*
 * SAX handler for location search results. startDocument creates a new LocationList, and each
 * location element adds one entry: a display name joined from city, admin area and country code,
 * paired with the location attribute as its code. Text and end tags are ignored, so every value
 * comes from attributes.
 */
package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//解析地区搜索结果的XML
public final class LocationParser extends DefaultHandler {
    public LocationList result = null;

    @Override
    public final void characters(char[] ch, int start, int length)
    {
    }

    @Override
    public final void endDocument() throws SAXException
    {
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException
    {
    }

    @Override
    public final void startDocument() throws SAXException
    {
        this.result = new LocationList();
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if (localName.equals("location"))
        {
            String cityName = attributes.getValue("city");
            String adminArea = attributes.getValue("adminArea");
            String countryCode = attributes.getValue("countryCode");
            String locationCode = attributes.getValue("location");

            // Skips an empty adminArea or one that equals the city ignoring case, so "Lyon",
            // "lyon", "FR" gives "Lyon, FR"; a missing city attribute makes this constructor throw
            // NullPointerException.
            StringBuilder name = new StringBuilder(cityName);
            //行政区域（用于区域识别）
            if ((!TextUtils.isEmpty(adminArea)) && (!adminArea.equalsIgnoreCase(cityName)))
                name.append(", ").append(adminArea);
            if (!TextUtils.isEmpty(countryCode))
                name.append(", ").append(countryCode);
            this.result.addLocation(name.toString(), locationCode);
        }
    }
}
