/*
 * Downloads live conditions, a five-day forecast and alerts from a weather web service and stores
 * the results in WeatherPreferences. Each fetch method opens its own HTTP connection using the API
 * key and the query fragment, then parses the response with a SAX handler. Each method returns
 * false when the download or parse fails, and in that case it writes nothing. fetchLiveWeather
 * fills current values and may adopt the provider's coordinates and time zone. fetchForecast fills
 * per-day values and only fills gaps in the current high, low and condition, so running it after
 * fetchLiveWeather keeps the live values.
 */
package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;
import android.util.Log;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class WeatherFetcher {
    
    public WeatherPreferences settings = null;
    /**
     * Appended verbatim after an ampersand in every request URL, with no encoding here; the
     * constructor does not set it.
     */
    public String query = null;
    public String location = null;
    /**
     * NaN marks an unknown coordinate. fetchLiveWeather adopts the provider's coordinates only
     * when either of these is NaN.
     */
    public float latitude = Float.NaN;
    public float longitude = Float.NaN;
    private CurrentWeather liveWeather = null;
    private WeatherForecast forecast = null;
    private String apiKey;
    
    public WeatherFetcher(WeatherPreferences settings, String apiKey) {
        this.settings = settings;
        this.location = settings.getQuery();
        this.latitude = settings.getFloat("latitude");
        this.longitude = settings.getFloat("longitude");
        this.apiKey = apiKey;
    }

    public final boolean fetchAlerts() {		
        List<WeatherAlert> result = null;
        InputStream content = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) 
                   new URL("http://api.wxbug.net/getAlertsRSS.aspx?ACode=" + apiKey + "&outputtype=1&" + 
                    this.query).openConnection();
            // The connect timeout is 10 seconds and the read timeout 30 seconds. The stream is
            // decoded as ISO-8859-1 before parsing, so this reader, not the XML declaration,
            // decides the charset.
            connection.setConnectTimeout(10000); 
            connection.setReadTimeout(30000); 
            content = connection.getInputStream();
            final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
            AlertFeedHandler alertFeedHandler = new AlertFeedHandler();
            xmlReader.setContentHandler(alertFeedHandler);
            InputStreamReader reader = new InputStreamReader(content, "ISO-8859-1");
            xmlReader.parse(new InputSource(reader));
            result = alertFeedHandler.alerts;
            connection.disconnect();
        } catch (Exception e) {
        } finally {
            // content is still null if the connection failed before the stream opened; the
            // exception from close is swallowed along with any other.
            try {
                content.close();
            } catch (Exception e2) {
            }
        }
        
        // An empty alert list still counts as success and clears the stored alerts through
        // saveAlerts. Only a failed download or parse leaves the stored alerts untouched.
        if (result == null) {
            return false;
        } else {
            WeatherAlert.saveAlerts(settings, result);
            return true;
        }
    }
    
    public final boolean fetchLiveWeather(boolean test) {
        InputStream content = null;
        this.liveWeather = null;
        WeatherXmlParser xmlParser = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) 
               new URL("http://api.wxbug.net/getLiveWeatherRSS.aspx?ACode=" + apiKey + 
                "&unittype=0&outputtype=1&" + this.query).openConnection();
            connection.setConnectTimeout(10000); 
            connection.setReadTimeout(30000); 
            content = connection.getInputStream();
            final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
            xmlParser = new WeatherXmlParser();
            xmlReader.setContentHandler(xmlParser);
            InputStreamReader reader = new InputStreamReader(content, "ISO-8859-1");
            xmlReader.parse(new InputSource(reader));
            this.liveWeather = xmlParser.weather;
            connection.disconnect();
        } catch (Exception e) {
            this.liveWeather = null;
        } finally {
            try {
                content.close();
            } catch (Exception e2) {
            }
        }
        if (liveWeather == null || xmlParser == null || settings == null) {
            return false;
        }		
        // The intValue calls throw NullPointerException when the feed lacked a value. That stops
        // the writes partway, keeps the keys already written, and makes the method return false.
        try {
            if (liveWeather != null) {
                settings.setString("weather_icon", liveWeather.icon);
                settings.setString("current_condition", liveWeather.condition);
                settings.setString("current_url", liveWeather.locationUrl);
                settings.setInt("current_temp", liveWeather.temp.intValue());
                settings.setInt("current_feel", liveWeather.feelsLike.intValue());
                settings.setInt("current_high", liveWeather.tempHigh.intValue());
                settings.setInt("current_low", liveWeather.tempLow.intValue());
                settings.setString("current_humidity", liveWeather.humidity);
                settings.setInt("current_wind_speed", liveWeather.windSpeed.intValue());
                settings.setString("current_wind_direction", liveWeather.windDirection);

                // Stored coordinates take precedence. The provider's coordinates are saved only
                // when a stored one is unknown and both of the provider's are numbers.
                if (Float.isNaN(this.latitude) || Float.isNaN(this.longitude)) {
                    float latitude = liveWeather.latitude;
                    float longitude = liveWeather.longitude;
                    if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                        settings.setCoordinates(latitude, longitude);
                        Log.d("WeatherBug", "Use WeatherBug coordinates" + (test ? 
                        		": " + 
                        		latitude + 
                        		", " + 
                        		longitude : 
                        		"."));
                    }
                }

                String tz = xmlParser.timeZone;
                // The provider's time zone replaces time_zone only when the feed gave a non-empty
                // zone and the use_provider_timezone setting allows it.
                if (!TextUtils.isEmpty(tz) && settings.getBoolean3("use_provider_timezone", true)) {
                    settings.setString("time_zone", tz);
                    Log.d("WeatherBug", "Use WeatherBug time zone" + (test ? ": " + xmlParser.timeZone : "."));
                }

                long sunrise = liveWeather.sunrise;
                long sunset = liveWeather.sunset;
                // Sunrise and sunset are saved only as a pair, and only when both are positive
                // epoch times, so one missing value leaves both stored times unchanged.
                if (sunrise > 0 && sunset > 0) {
                    if (test) {
                        Log.d("WeatherBug", "Sunrise: " + new Date(sunrise).toString());
                        Log.d("WeatherBug", "Sunset: " + new Date(sunset).toString());
                    }
                    settings.setLong("sunrise_time", sunrise);
                    settings.setLong("sunset_time", sunset);
                }
                settings.setInt("moon_phase", liveWeather.moonPhase.intValue());                
                // Records when live data was last stored.
                settings.setLong("forecast_time", System.currentTimeMillis());
            }
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public final void applyChanges() {
            settings.reset();
    }
    
    public final boolean fetchForecast(boolean test) {
        this.forecast = null;
        String locationName = null;
        InputStream content = null;
        String locationCode = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) 
                    new URL("http://api.wxbug.net/getForecastRSS.aspx?ACode=" + apiKey + 
                        "&unittype=0&outputtype=1&" + this.query).openConnection();
            connection.setConnectTimeout(10000); 
            connection.setReadTimeout(30000); 
            content = connection.getInputStream();
            final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
            ForecastHandler forecastHandler = new ForecastHandler();
            xmlReader.setContentHandler(forecastHandler);
            InputStreamReader reader = new InputStreamReader(content, "ISO-8859-1");
            xmlReader.parse(new InputSource(reader));
            this.forecast = forecastHandler.forecast;
            locationName = (forecastHandler.city == null ? null : forecastHandler.city.toString());
            locationCode = forecastHandler.locationCode;
            connection.disconnect();
        } catch (Exception e) {
            this.forecast = null;
            locationName = null;
        } finally {
            try {
                content.close();
            } catch (Exception e2) {
            }
        }

        if (forecast == null) {
            return false;
        }

        if (forecast != null) {
            // At most five days are stored, even if the feed holds more. ForecastHandler puts each
            // day's title text in locationName, which is why that field is saved as the
            // day-of-week label.
            for (int i = 0; i < 5 && i < forecast.days.size(); i++) {
                WeatherBase day = forecast.getDay(i);
                if (day != null) {
                    settings.setDayIcon(i, day.icon);
                    settings.setDayOfWeek(i, day.locationName);
                    settings.setDayCondition(i, day.condition);
                    settings.setDayUrl(i, day.locationUrl);
                    settings.setDayHigh(i, day.tempHigh.intValue());
                    settings.setDayLow(i, day.tempLow.intValue());
                    // The first day only fills gaps left by fetchLiveWeather. current_condition is
                    // filled when empty, and the current high or low when it still equals
                    // Integer.MIN_VALUE. That is the same marker ForecastHandler gives an
                    // unreadable temperature, so such a day leaves the marker in place.
                    if (i == 0) {
                        if (TextUtils.isEmpty(settings.getString("current_condition", null))) {
                            settings.setString("current_condition", day.condition);
                        }
                        if (settings.getCurrentHigh() == Integer.MIN_VALUE) {
                            settings.setInt("current_high", day.tempHigh.intValue());
                        }
                        if (settings.getCurrentLow() == Integer.MIN_VALUE) {
                            settings.setInt("current_low", day.tempLow.intValue());
                        }
                    }
                    // Per-day sunrise and sunset are reset to 0 because ForecastHandler reads
                    // neither value.
                    settings.setDaySunrise(i, 0);
                    settings.setDaySunset(i, 0);
                }
            }
        }

        // The city string from the feed, such as "A, B", becomes the location only when no
        // location is stored, or when the location is flagged missing and the geocoder setting is
        // 2.
        if ((TextUtils.isEmpty(settings.getLocation()) ||
                (settings.isLocationMissing() && 
                        settings.getGeocoder() == 2)) && 
                        !TextUtils.isEmpty(locationName)) {
            settings.setLocation(locationName);
            Log.d("WeatherBug", "Use WeatherBug location" + (test ? ": " + locationName : "."));
        }
        
        // locationCode is "Z:" plus the zip or "C:" plus the city code. It is saved only when no
        // query is stored, and it can be null if the feed had neither.
        if (TextUtils.isEmpty(settings.getQuery())) {
            settings.setQuery(locationCode);
        }
        return true;
    }
}
