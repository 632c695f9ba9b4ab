/*
 * Parses short Google and MSN weather feeds through SAX into their handlers and checks the values
 * stored. Google's SI feed is converted to Fahrenheit and mph. The MSN forecast element's low and
 * high attributes land on day 0 unchanged.
 */
package com.ixrazo.fancywidgets.weather;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The Google and MSN feed parsers, read as their updaters read them. */
public class WeatherFeedHandlersTest {

    /**
     * Each call builds a new reader with the namespaces feature turned on.
     */
    private static void parse(DefaultHandler handler, String xml) throws Exception {
        XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        xr.setFeature("http://xml.org/sax/features/namespaces", true);
        xr.setContentHandler(handler);
        xr.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void googleMetricFeedIsStoredInFahrenheitAndMphWithDayNameAndLow() throws Exception {
        GoogleWeatherHandler handler = new GoogleWeatherHandler();
        parse(handler, "<xml_api_reply><weather><forecast_information><city data=\"Springfield, IL\"/>"
                + "<unit_system data=\"SI\"/></forecast_information>"
                + "<current_conditions><condition data=\"Sunny\"/><temp_f data=\"75\"/><temp_c data=\"24\"/>"
                + "<humidity data=\"Humidity: 40%\"/><wind_condition data=\"Wind: N at 16 km/h\"/></current_conditions>"
                + "<forecast_conditions><day_of_week data=\"Thu\"/><low data=\"10\"/><high data=\"20\"/>"
                + "<condition data=\"Sunny\"/></forecast_conditions></weather></xml_api_reply>");

        // temp_f is taken as is and temp_c is not used for the current temperature.
        assertEquals(75, handler.weather.current.temp.intValue());
        // 16 km/h is about 9.94 mph and is stored as 10, so the conversion rounds.
        assertEquals(10, handler.weather.current.windSpeed.intValue());
        DayForecast day = handler.weather.getDay(0);
        // The forecast day's name is read back from locationName.
        assertEquals("Thu", day.locationName);
        // 10 °C × 9/5 + 32 = 50 °F.
        assertEquals(50, day.tempLow.intValue());
        // 20 °C × 9/5 + 32 = 68 °F.
        assertEquals(68, day.tempHigh.intValue());
    }

    @Test
    public void msnForecastDayKeepsItsLow() throws Exception {
        MsnWeatherHandler handler = new MsnWeatherHandler();
        parse(handler, "<weatherdata><weather weatherlocationname=\"Springfield, IL\" timezone=\"-6\">"
                + "<forecast low=\"60\" high=\"80\" skytextday=\"Sunny\" shortday=\"Thu\"/></weather></weatherdata>");

        // The feed gives no unit system, so 60 and 80 are stored without conversion.
        assertEquals(60, handler.weather.getDay(0).tempLow.intValue());
        assertEquals(80, handler.weather.getDay(0).tempHigh.intValue());
    }
}
