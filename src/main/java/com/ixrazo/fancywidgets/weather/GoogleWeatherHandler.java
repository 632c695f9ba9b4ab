/*
 * SAX content handler that builds a WeatherForecast from an XML feed. Every value is read from an
 * element's data attribute, and text content is ignored. startDocument creates the forecast. A
 * current_conditions element opens the current record, and each forecast_conditions element
 * appends a day. Two flags record which block is open, so shared element names such as icon and
 * condition land in the right record. A unit_system of SI turns on Celsius-to-Fahrenheit and
 * km/h-to-mph conversion only for elements that come after it, so it must precede the values it
 * affects.
 */
package com.ixrazo.fancywidgets.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class GoogleWeatherHandler extends DefaultHandler {
    /**
     * Package-visible results that the updater reads after the parse; city stays null when the
     * feed has no city element.
     */
    WeatherForecast weather = null;
    String city = null;
    /**
     * inCurrentConditions is true between the start and end of current_conditions, and inForecast
     * likewise for forecast_conditions; endElement clears them.
     */
    private boolean inCurrentConditions = false;
    private boolean inForecast = false;
    /**
     * Set only by a unit_system of SI and never reset within one handler instance.
     */
    private boolean celsiusInput = false;
    private boolean kmhInput = false;

    @Override
    public final void endDocument() throws SAXException {
    }

    @Override
    public final void characters(char[] arg0, int arg1, int arg2) {
    }

    @Override
    public final void startDocument() throws SAXException {
        // Replaces any forecast left from an earlier parse with this same handler.
        weather = new WeatherForecast(4);
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        if (localName.equals("city")) {
            city = atts.getValue("data");
        } else if (localName.equals("current_conditions")) {
            weather.current = new CurrentWeather();
            inCurrentConditions = true;
        } else if (localName.equals("forecast_conditions")) {
            weather.addDay();
            inForecast = true;
        } else {
            // A missing data attribute becomes an empty string, which then fails the integer parse
            // below.
            String data = atts.getValue("data");
            if (data == null) {
                data = "";
            } else {
                data = data.trim();
            }
            // tempF is computed for every element, numeric or not; data that is not a number
            // leaves the Integer.MIN_VALUE marker.
            int tempF;
            try {
                tempF = Integer.parseInt(data);
                // Celsius values are converted to Fahrenheit; temp_f is Fahrenheit in every unit system
                if (celsiusInput && !localName.equals("temp_f")) {
                    // The check keeps the marker out of the conversion. Example: 20 Celsius gives
                    // 20 * 1.8 + 32 = 68.
                    if (tempF != Integer.MIN_VALUE) {
                        tempF = Math.round(tempF * 1.8f + 32f);
                    } else {
                        tempF = Integer.MIN_VALUE;
                    }
                }
            } catch (NumberFormatException e) {
                tempF = Integer.MIN_VALUE;
            }
            // Any unit_system other than SI leaves both flags false, so values are used unchanged.
            if (localName.equals("unit_system")) {
                if (data.equals("SI")) {
                    celsiusInput = true;
                    kmhInput = true;
                }
            } else if (localName.equals("day_of_week")) {
                // Inside current_conditions the day name is cleared rather than stored; inside a
                // forecast block it goes to the day's locationName, which the updater writes as
                // the day of week.
                if (inCurrentConditions) {
                    weather.current.locationName = null;
                } else if (inForecast) {
                    weather.getLastDay().locationName = data;
                }
            } else if (localName.equals("icon")) {
                if (inCurrentConditions) {
                    weather.current.icon = data;
                } else if (inForecast) {
                    weather.getLastDay().icon = data;
                }
            } else if (localName.equals("condition")) {
                if (inCurrentConditions) {
                    weather.current.condition = data;
                } else if (inForecast) {
                    weather.getLastDay().condition = data;
                }
            } else if (localName.equals("temp_f")) {
                weather.current.temp = tempF;
            } else {
                // temp_c is skipped, so the current temperature comes only from temp_f.
                if (localName.equals("temp_c")) {
                    return;
                }
                if (localName.equals("humidity")) {
                    String humidity = "";
                    try {
                        // Keeps the text after the first space, e.g. "Humidity: 45%" gives "45%";
                        // with no space indexOf returns -1 and the whole string is kept.
                        humidity = data.substring(data.indexOf(" ") + 1);
                    } catch (Exception ignored) {
                    }
                    weather.current.humidity = humidity;
                } else if (localName.equals("wind_condition")) {
                    // Splits on single spaces: "Wind: N at 10 mph" gives five parts, with the
                    // direction in partial[1] and the speed in partial[3]. With fewer than five
                    // parts the wind fields stay unset.
                    String[] partial = data.split(" ");
                    if (partial.length >= 5) {
                        int speed;
                        try {
                            speed = Integer.parseInt(partial[3]);
                            // km/h values are converted to mph
                            if ((kmhInput)) {
                                // Example: 16 km/h * 0.621371 = 9.94, rounded to 10 mph.
                                speed = Math.round(speed * 0.621371f);
                            }
                        } catch (NumberFormatException e) {
                            speed = Integer.MIN_VALUE;
                        }
                        weather.current.windSpeed = speed;
                        weather.current.windDirection = partial[1];
                    }
                } else if (localName.equals("low")) {
                    // low and high go to the most recently added day, so they must follow a
                    // forecast_conditions start.
                    weather.getLastDay().tempLow = tempF;
                } else if (localName.equals("high")) {
                    weather.getLastDay().tempHigh = tempF;
                }
            }
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Clearing the flag at the end of a block keeps later elements from writing into the
        // previous record.
        if (localName.equals("current_conditions")) {
            inCurrentConditions = false;
        } else if (localName.equals("forecast_conditions")) {
            inForecast = false;
        }
    }
}
