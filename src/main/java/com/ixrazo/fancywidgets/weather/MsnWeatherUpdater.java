/*
 * Downloads current conditions and up to five forecast days from an XML endpoint, parses them with
 * MsnWeatherHandler and writes them into WeatherPreferences. The stored query text is used first.
 * Failing that, WeatherLocationClient turns the stored coordinates into a query, which is also
 * saved back as the query. With neither, the settings are reset and false is returned. After a
 * successful parse it may also fill in the location name, coordinates and time zone from the feed,
 * then writes the current values and each available day and returns true.
 */
package com.ixrazo.fancywidgets.weather;

import android.content.Context;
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

public final class MsnWeatherUpdater {
    private Context context = null;
    private WeatherForecast weather = null;
    private WeatherPreferences settings = null;
    private final String location;
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;
    /**
     * Parameter names supplied by the caller: latKey and lonKey go to the coordinate lookup, and
     * queryKey goes to the weather request.
     */
    private String latKey = null;
    private String lonKey = null;
    private String queryKey = null;

    public MsnWeatherUpdater(Context context, WeatherPreferences settings,
                             String latKey, String lonKey, String queryKey) {
        this.context = context;
        this.settings = settings;
        this.location = settings.getQuery();
        this.latitude = settings.getFloat("latitude");
        this.longitude = settings.getFloat("longitude");
        this.latKey = latKey;
        this.lonKey = lonKey;
        this.queryKey = queryKey;
    }

    public final boolean updateWeather(boolean logEnabled) {
        String query = null;
        // Query text takes precedence over coordinates, the reverse of the order
        // GoogleWeatherUpdater uses.
        if (!TextUtils.isEmpty(location)) {
            query = URLEncoder.encode(location);
            Log.d("MSNWeather", "Update weather for " + (logEnabled ? location : "query"));
        } else if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
            WeatherLocationClient wlClient = new WeatherLocationClient();
            // Passing true lets a lookup result of type 4 be replaced by its parent location.
            String queryLoc = wlClient.lookupLocation(latKey, lonKey, latitude, longitude, true);
            if (!TextUtils.isEmpty(queryLoc)) {
                query = queryLoc;
                // The plain lookup result is saved before encoding, so later instances read it
                // through getQuery and skip the lookup.
                settings.setQuery(query);
                query = URLEncoder.encode(query);
            }
            Log.d("MSNWeather", "Update weather for " + (logEnabled ? query + " (" + Float
                    .toString(latitude) + ", " + Float.toString(longitude) + ")" : "coordinates"));
        }
        // Also reached when the coordinate lookup returned nothing.
        if (TextUtils.isEmpty(query)) {
            Log.w("MSNWeather", "Weather update failed: location not available.");
            settings.reset();
            return false;
        }
        weather = null;
        InputStream in = null;
        MsnWeatherHandler msnWeatherHandler = null;
        try {
            // queryKey names the request parameter, and query is already URL-encoded at this
            // point.
            URL url = new URL("http://weather.msn.com/data.aspx?" + queryKey + "=" + query);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(30000);

            in = urlConnection.getInputStream();

            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            xr.setFeature("http://xml.org/sax/features/namespaces", true);
            // Do not resolve external entities from the downloaded document
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            msnWeatherHandler = new MsnWeatherHandler();
            xr.setContentHandler(msnWeatherHandler);
            // Decoded as UTF-8 here, unlike the ISO-8859-1 used by GoogleWeatherUpdater.
            InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8");
            InputSource inputSource = new InputSource(inputStreamReader);
            xr.parse(inputSource);
            weather = msnWeatherHandler.weather;
            urlConnection.disconnect();
        } catch (Exception ignored) {
            weather = null;
            try {
                in.close();
            } catch (Exception ignored2) {
            }
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        // The handler is checked as well because its fields are read below.
        if (weather == null || msnWeatherHandler == null) {
            return false;
        }
        String location = null;
        // The feed's name replaces the stored location only when none is set, or when it is marked
        // missing and the geocoder setting is 2, and only if the feed named a location.
        if (TextUtils.isEmpty(settings.getLocation()) || (settings.isLocationMissing() && settings.getGeocoder() == 2)) {
            if (!TextUtils.isEmpty(msnWeatherHandler.locationName)) {
                location = msnWeatherHandler.locationName;
                settings.setLocation(location);
                Log.d("MSNWeather", "Use MSN Weather location" + (logEnabled ? ": " + location : "."));
            }
        }
        settings.setString("weather_alert", null);
        // Feed coordinates are stored only when the constructor found none in the settings, and
        // only when both values parsed.
        if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
            float latitude = msnWeatherHandler.latitude;
            float longitude = msnWeatherHandler.longitude;
            if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                settings.setCoordinates(latitude, longitude);
                Log.d("MSNWeather", "Use MSN Weather coordinates" + (logEnabled ? ": " + latitude + ", " + longitude : "."));
            }
        }
        String timezone = msnWeatherHandler.timezone;
        // The provider's zone is written only when the feed gave one and use_provider_timezone
        // reads true.
        if (!TextUtils.isEmpty(timezone) && settings.getBoolean3("use_provider_timezone", true)) {
            settings.setString("time_zone", timezone);
            Log.d("MSNWeather", "Use MSN Weather time zone" + (logEnabled ? ": " + timezone : "."));
        }
        CurrentWeather weatherNow = weather.current;
        if (weatherNow != null) {
            settings.setString("current_condition", weatherNow.condition);
            settings.setString("current_url", msnWeatherHandler.url);
            // Values that failed to parse are written as Integer.MIN_VALUE.
            settings.setInt("current_temp", weatherNow.temp.intValue());
            settings.setString("current_humidity", weatherNow.humidity);
            settings.setInt("current_wind_speed", weatherNow.windSpeed.intValue());
            settings.setString("current_wind_direction", weatherNow.windDirection);
            settings.setInt("current_feel", weatherNow.feelsLike.intValue());

            // The icon code gets the msn_icon_ prefix, e.g. code 26 becomes msn_icon_26.
            settings.setString("weather_icon", "msn_icon_" + weatherNow.icon);
            settings.setLong("forecast_time", System.currentTimeMillis());
        }
        // Up to five days; days for which getDay returns null are skipped and keep their stored
        // values.
        for (int i = 0; i < 5; i++) {
            WeatherBase weatherDaily = weather.getDay(i);
            if (weatherDaily != null) {
                settings.setDayOfWeek(i, weatherDaily.locationName);
                settings.setDayCondition(i, weatherDaily.condition);
                settings.setDayUrl(i, msnWeatherHandler.url);
                settings.setDayHigh(i, weatherDaily.tempHigh.intValue());
                settings.setDayLow(i, weatherDaily.tempLow.intValue());

                settings.setDayIcon(i, "msn_icon_" + weatherDaily.icon);
                // Day 0 supplies today's high and low; unlike GoogleWeatherUpdater, the current
                // condition is not filled in from it.
                if (i == 0) {
                    settings.setInt("current_high", weatherDaily.tempHigh.intValue());
                    settings.setInt("current_low", weatherDaily.tempLow.intValue());
                }
                settings.setDaySunrise(i, 0L);
                settings.setDaySunset(i, 0L);
            }
        }

        return true;
    }
}
