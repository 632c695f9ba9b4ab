/*
 * Downloads current conditions and up to four forecast days for the configured place, parses them
 * with GoogleWeatherHandler and copies the result into WeatherPreferences keys. The constructor
 * takes the query text and the stored coordinates from the settings. updateWeather prefers the
 * coordinates and falls back to the query. With neither it resets the settings and returns false.
 * It also returns false on any download or parse failure. It returns true once the values are
 * written, and it may fill in the stored location name from the feed's city.
 */
package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;
import android.util.Log;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class GoogleWeatherUpdater {
    private WeatherForecast weather = null;
    private WeatherPreferences settings = null;
    /**
     * Read once in the constructor, so later changes to the settings are not seen by this
     * instance.
     */
    private final String location;
    private String encodedLocation = null;
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;

    public GoogleWeatherUpdater(WeatherPreferences settings) {
        this.settings = settings;
        location = settings.getQuery();
        latitude = settings.getFloat("latitude");
        longitude = settings.getFloat("longitude");
    }

    public final boolean updateWeather(boolean logEnabled) {
        HttpURLConnection urlConnection = null;
        String locationName = null;
        if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
            // Coordinates are sent as whole millionths of a degree after three empty fields, e.g.
            // latitude 47.5 becomes 47500000.
            encodedLocation = ",,," + (long) (latitude * 1E6f) + "," + (long) (longitude * 1E6f);
            // logEnabled decides whether the real location appears in the log or only a
            // placeholder word.
            Log.d("GoogleWeather", "Update weather for " + (logEnabled ? Float.toString(latitude) + ", " + Float
                    .toString(longitude) : "coordinates"));
        } else if (!TextUtils.isEmpty(location)) {
            // The one-argument URLEncoder.encode uses the platform default encoding.
            encodedLocation = URLEncoder.encode(location);
            Log.d("GoogleWeather", "Update weather for " + (logEnabled ? location : "query"));
        } else {
            Log.w("GoogleWeather", "Weather update failed: location not available.");
            settings.reset();
            return false;
        }
        // Cleared first, so any failure below leaves null and the method returns false instead of
        // reusing an earlier result.
        weather = null;
        InputStream in = null;
        try {
            URL url = new URL("http://www.google.com/ig/api?hl=en_US&weather=" + encodedLocation);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(30000);

            in = urlConnection.getInputStream();
            // Namespace support is turned on so that startElement gets the localName that the
            // handler compares against.
            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xr.setFeature("http://xml.org/sax/features/namespaces", true);
            // Do not resolve external entities from the downloaded document
            try {
                // If the parser rejects either feature, the exception is ignored and parsing goes
                // ahead with the parser's defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            GoogleWeatherHandler googleWeatherHandler = new GoogleWeatherHandler();
            xr.setContentHandler(googleWeatherHandler);
            // The stream is decoded as ISO-8859-1 by this reader, not by the encoding named in the
            // XML declaration.
            InputStreamReader inputStreamReader = new InputStreamReader(in, "ISO-8859-1");
            InputSource inputSource = new InputSource(inputStreamReader);
            xr.parse(inputSource);
            weather = googleWeatherHandler.weather;
            if (googleWeatherHandler.city != null && googleWeatherHandler.city.length() != 0) {
                // "Name, Name" is shortened to a single name
                String[] split = googleWeatherHandler.city.split(", ");
                // Example: "Paris, Paris" has two equal parts (case ignored) and becomes "Paris",
                // while "Paris, France" stays as it is.
                if (split.length == 2 && split[0].equalsIgnoreCase(split[1])) {
                    googleWeatherHandler.city = split[0];
                }
                locationName = googleWeatherHandler.city;
            }
            urlConnection.disconnect();
        } catch (Exception e) {
            // Any failure, including one partway through the parse, drops the forecast so that
            // nothing half-built is saved.
            weather = null;
            try {
                in.close();
            } catch (Exception ignored) {
            }
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        if (weather == null) {
            return false;
        }
        String location = settings.getLocation();
        // The feed's city replaces the stored location only when none is set, or when it is marked
        // missing and the geocoder setting is 2, and only if the feed named a city.
        if ((TextUtils.isEmpty(location) || (settings.isLocationMissing() && settings
                .getGeocoder() == 2)) && !TextUtils.isEmpty(locationName)) {
            settings.setLocation(locationName);
            location = locationName;
            Log.d("GoogleWeather", "Use Google Weather location" + (logEnabled ? ": " + location : "."));
        }
        // location is URL-encoded into the links below, so null becomes an empty string.
        if (location == null) {
            location = "";
        }
        // Any stored alert is cleared on each successful update, because the handler reads no
        // alert data.
        settings.setString("weather_alert", null);
        CurrentWeather weatherNow = weather.current;

        if (weatherNow != null) {
            settings.setString("weather_icon", weatherNow.icon.toLowerCase());
            settings.setString("current_condition", weatherNow.condition);
            settings.setString("current_url", "http://google.mw.weather.com/setloc?q=" + URLEncoder.encode(location));
            // Temperatures are stored in Fahrenheit, with Integer.MIN_VALUE where the feed value
            // was missing or not a number.
            settings.setInt("current_temp", weatherNow.temp.intValue());
            settings.setString("current_humidity", weatherNow.humidity);
            settings.setInt("current_wind_speed", weatherNow.windSpeed.intValue());
            settings.setString("current_wind_direction", weatherNow.windDirection);
            // forecast_time records when these values were written, in milliseconds since the
            // epoch.
            settings.setLong("forecast_time", System.currentTimeMillis());
        }

        // Days for which getDay returns null are skipped and keep their stored values.
        for (int i = 0; i < 4; i++) {
            WeatherBase daily = weather.getDay(i);
            if (daily != null) {
                settings.setDayIcon(i, daily.icon.toLowerCase());
                settings.setDayOfWeek(i, daily.locationName);
                settings.setDayCondition(i, daily.condition);
                settings.setDayUrl(i, "http://google.mw.weather.com/setloc?q=" + URLEncoder.encode(location));
                settings.setDayHigh(i, daily.tempHigh.intValue());
                settings.setDayLow(i, daily.tempLow.intValue());

                if (i == 0) {
                    // The first day fills in the current condition when the current block gave
                    // none, and it supplies today's high and low.
                    if (TextUtils.isEmpty(settings.getString("current_condition", null))) {
                        settings.setString("current_condition", daily.condition);
                    }
                    settings.setInt("current_high", daily.tempHigh.intValue());
                    settings.setInt("current_low", daily.tempLow.intValue());
                }
                // Sunrise and sunset are written as 0 for each day the feed supplied.
                settings.setDaySunrise(i, 0L);
                settings.setDaySunset(i, 0L);
            }
        }

        return true;
    }
}
