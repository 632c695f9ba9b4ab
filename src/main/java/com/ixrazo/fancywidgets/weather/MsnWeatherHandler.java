/*
 * SAX handler for a weather feed whose values are all held in attributes. The weather element
 * gives the place name, link, time zone and coordinates. The current element fills the current
 * conditions, and each forecast element appends one day. Numbers that fail to parse become
 * Integer.MIN_VALUE or NaN, and the parse goes on. The caller reads the public fields and weather
 * after the parse.
 */
package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class MsnWeatherHandler extends DefaultHandler {
    public float latitude = Float.NaN;
    public float longitude = Float.NaN;
    public String timezone = null;
    public String locationName = null;
    public String url = null;
    WeatherForecast weather = null;

    /**
     * Returns Integer.MIN_VALUE when s is not an integer; a null s also ends there, because
     * Integer.parseInt throws NumberFormatException for null.
     */
    private static int parseIntOrMin(String s) {
        int value = Integer.MIN_VALUE;
        try {
            value = Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * Returns NaN when s is not a valid number.
     */
    private static float parseFloatOrNaN(String s) {
        float value = Float.NaN;
        try {
            value = Float.parseFloat(s);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    @Override
    public final void endDocument() throws SAXException {
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }


    @Override
    public final void startDocument() throws SAXException {
        weather = new WeatherForecast(5);
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        if (localName.equals("weather")) {
            locationName = atts.getValue("weatherlocationname");
            url = atts.getValue("url");
            // The time zone attribute is read as a numeric offset, NaN when it cannot be parsed,
            // and WeatherUtils turns it into a zone id.
            timezone = WeatherUtils.toGmtZoneId(parseFloatOrNaN(atts.getValue("timezone")));
            // If either coordinate fails, including a missing attribute, both are reset to NaN, so
            // they are never half set.
            try {
                String latVal = atts.getValue("lat");
                String lonVal = atts.getValue("long");
                latitude = Float.parseFloat(latVal);
                longitude = Float.parseFloat(lonVal);
            } catch (Exception e) {
                latitude = Float.NaN;
                longitude = Float.NaN;
            }
        } else if (localName.equals("current")) {
            weather.current = new CurrentWeather();
            weather.current.condition = atts.getValue("skytext");
            weather.current.icon = atts.getValue("skycode");
            weather.current.temp = parseIntOrMin(atts.getValue("temperature"));
            weather.current.feelsLike = parseIntOrMin(atts.getValue("feelslike"));
            // A percent sign is appended to the raw value, e.g. 60 becomes "60%".
            weather.current.humidity = atts.getValue("humidity") + "%";
            weather.current.windSpeed = parseIntOrMin(atts.getValue("windspeed"));
            String windDirection = atts.getValue("winddisplay");
            if (!TextUtils.isEmpty(windDirection)) {
                // Keeps the last space-separated word, e.g. "10 km/h NW" gives "NW"; with no space
                // the whole value is kept.
                weather.current.windDirection = windDirection
                        .substring(windDirection.lastIndexOf(" ") + 1);
            }
        } else if (localName.equals("forecast")) {
            // addDay must come before getLastDay so the assignments reach the new day; shortday is
            // stored in locationName, which the updater writes as the day of week.
            weather.addDay();
            weather.getLastDay().tempHigh = parseIntOrMin(atts.getValue("high"));
            weather.getLastDay().tempLow = parseIntOrMin(atts.getValue("low"));
            weather.getLastDay().condition = atts.getValue("skytextday");
            weather.getLastDay().icon = atts.getValue("skycodeday");
            weather.getLastDay().locationName = atts.getValue("shortday");
        }
    }
}
