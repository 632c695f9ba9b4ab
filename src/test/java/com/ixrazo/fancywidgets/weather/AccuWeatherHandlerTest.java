/*
 * Runs a fixed XML document through a namespace-aware SAX parser into AccuWeatherHandler, then
 * checks the location, current conditions and forecast days it built. Day 1 is complete, day 2 has
 * only a day code and a high, and no later days are sent.
 */
package com.ixrazo.fancywidgets.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AccuWeatherHandlerTest {
    /**
     * Day 2's hightemperature sits directly under day rather than inside daytime.
     */
    private static final String XML = "<adc_database><local><city>Springfield</city><adminArea>IL</adminArea>"
            + "<lat>39.8</lat><lon>-89.6</lon></local>"
            + "<currentconditions><temperature>70.4</temperature><weathertext>Sunny</weathertext></currentconditions>"
            + "<forecast>"
            + "<day number=\"1\"><url>http://example.org/d1</url><obsdate>6/21/2024</obsdate><daycode>Friday</daycode>"
            + "<sunrise>5:25 AM</sunrise><sunset>8:30 PM</sunset>"
            + "<daytime><txtshort>Sunny</txtshort><hightemperature>85</hightemperature><lowtemperature>64</lowtemperature>"
            + "<realfeelhigh>88</realfeelhigh><realfeellow>62</realfeellow></daytime>"
            + "<nighttime><txtshort>Clear</txtshort><hightemperature>70</hightemperature></nighttime></day>"
            + "<day number=\"2\"><daycode>Saturday</daycode><hightemperature>80</hightemperature></day>"
            + "</forecast></adc_database>";

    @Test
    public void forecastDaysAreParsedAndMissingDaysAreNull() throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        XMLReader xr = spf.newSAXParser().getXMLReader();
        AccuWeatherHandler handler = new AccuWeatherHandler();
        xr.setContentHandler(handler);
        xr.parse(new InputSource(new StringReader(XML)));

        // city and adminArea are joined with ", ".
        assertEquals("Springfield, IL", handler.getLocationName());
        // 70.4 comes back as 70 through intValue.
        assertEquals(70, handler.weather.current.temp.intValue());
        DayForecast day = handler.weather.getDay(0);
        assertEquals("Friday", day.dayOfWeek);
        assertEquals("http://example.org/d1", day.url);
        // The condition comes from the daytime txtshort, "Sunny", not the nighttime "Clear".
        assertEquals("Sunny", day.condition);
        // The daytime high of 85 is kept; the nighttime 70 does not overwrite it.
        assertEquals(85, day.tempHigh.intValue());
        assertEquals(88, day.feelsHigh.intValue());
        assertEquals(62, day.feelsLow.intValue());
        // An absent realfeelhigh is held as Integer.MIN_VALUE, not null.
        assertEquals(Integer.MIN_VALUE, handler.weather.getDay(1).feelsHigh.intValue());
        // five days are asked for; the provider sent two
        assertNull(handler.weather.getDay(2));
    }
}
