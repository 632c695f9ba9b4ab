/*
 * Each public fetch asks the shared WeatherLocationClient for one data kind (obs, alerts, df or
 * details) through fetch, then copies fields into WeatherPreferences, so callers read the results
 * from prefs and get only a success flag back. The constructor loads the query and coordinates
 * from prefs. fetchLiveWeather fills in coordinates only when those loaded values are NaN, and it
 * may also replace the location name and the time zone. No order between the fetches is enforced.
 * Each fetch returns false before writing anything when its reply is missing or is not a JSON
 * object.
 */
package com.ixrazo.fancywidgets.weather;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches current conditions, alerts, the forecast and the day's details from The Weather Channel
 * data host and writes them into preferences. Each fetch takes the encoded location query and
 * returns false when the request or the parse fails. Icons are stored as "twc_icon_<n>".
 */
public final class TwcWeatherFetcher {

    public WeatherPreferences prefs = null;
    public String location = null;
    /**
     * fetchLiveWeather takes NaN in either coordinate to mean that no coordinates are known yet.
     */
    public float latitude = Float.NaN;
    public float longitude = Float.NaN;
    public String providerKey = null;
    public String providerUser = null;
    public WeatherLocationClient locationLookup = null;
    /**
     * These two become the name and value of one query parameter in every request URL.
     */
    private String providerStation = null;
    private String stationId = null;

    public TwcWeatherFetcher(Context context, WeatherPreferences prefs, String providerKey,
                             String providerUser, String providerStation, String stationId) {
        this.prefs = prefs;
        this.location = prefs.getQuery();
        this.latitude = prefs.getFloat("latitude");
        this.longitude = prefs.getFloat("longitude");
        this.providerKey = providerKey;
        this.providerUser = providerUser;
        this.providerStation = providerStation;
        this.stationId = stationId;
        // Every request goes through this client, so replacing locationLookup changes how all four
        // fetches reach the network.
        this.locationLookup = new WeatherLocationClient();
    }

    // Returns the JSON object of one data kind for the query, or null
    private JSONObject fetch(String kind, String query) {
        // The path is the data kind, then the query with ".js" after it, then the station
        // parameter and a fixed en_US locale; the query is inserted unchanged, so it must already
        // be encoded.
        String result = locationLookup.fetchWithKeys("http://wxdata.weather.com/wxdata/" + kind + "/" + query +
                ".js?" + providerStation + "=" + stationId + "&locale=en_US");
        // An empty or null reply and any parse failure, including a reply whose top level is an
        // array, all give null, so callers handle them the same way.
        try {
            return TextUtils.isEmpty(result) ? null : new JSONObject(result);
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean fetchLiveWeather(String query, boolean test) {
        JSONObject obs = fetch("obs", query);
        if (obs == null) {
            return false;
        }
        // A missing icon is stored as "twc_icon_-1". Absent numbers are stored as
        // Integer.MIN_VALUE and absent strings as null, and each overwrites the value stored
        // before.
        prefs.setString("weather_icon", "twc_icon_" + obs.optInt("icon", -1));
        prefs.setString("current_condition", obs.optString("condition", null));
        prefs.setString("current_url", obs.optString("url", null));
        prefs.setInt("current_temp", obs.optInt("temperature", Integer.MIN_VALUE));
        prefs.setInt("current_feel", obs.optInt("feelsLike", Integer.MIN_VALUE));
        // Humidity is stored as text with a percent sign, so 65 becomes "65%"; a value that is
        // present but not numeric gives optInt's default of 0, stored as "0%".
        prefs.setString("current_humidity", obs.has("humidity") ? obs.optInt("humidity") + "%" : null);
        prefs.setInt("current_wind_speed", obs.optInt("windSpeed", Integer.MIN_VALUE));
        prefs.setString("current_wind_direction", obs.optString("windDirection", null));

        // Provider coordinates, location name and time zone are used as the other fetchers do
        if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
            // optDouble returns NaN for a missing or non-numeric field and the cast keeps NaN, so
            // the check below never stores half a pair; the fields of this object are not updated
            // here.
            float lat = (float) obs.optDouble("latitude");
            float lng = (float) obs.optDouble("longitude");
            if (!Float.isNaN(lat) && !Float.isNaN(lng)) {
                prefs.setCoordinates(lat, lng);
                // The actual coordinates are logged only when test is true; the same holds for the
                // name and zone logs below.
                Log.d("TWCWeather", "Use TWC coordinates" + (test ? ": " + lat + ", " + lng : "."));
            }
        }
        String name = obs.optString("name", null);
        // The provider's name is used when no location is stored, or when the location is reported
        // missing and getGeocoder returns 2; an empty name never replaces anything.
        if ((TextUtils.isEmpty(prefs.getLocation()) || (prefs.isLocationMissing() && prefs.getGeocoder() == 2))
                && !TextUtils.isEmpty(name)) {
            prefs.setLocation(name);
            Log.d("TWCWeather", "Use TWC location" + (test ? ": " + name : "."));
        }
        // use_provider_timezone defaults to true, so unless that setting is off, the provider's
        // offset is turned into a GMT zone id and overwrites time_zone.
        if (obs.has("gmtOffset") && prefs.getBoolean3("use_provider_timezone", true)) {
            String tz = WeatherUtils.toGmtZoneId(obs.optDouble("gmtOffset"));
            prefs.setString("time_zone", tz);
            Log.d("TWCWeather", "Use TWC time zone" + (test ? ": " + tz : "."));
        }
        // Of the four fetches, only this one records forecast_time, and it does so only after a
        // successful observation reply.
        prefs.setLong("forecast_time", System.currentTimeMillis());
        return true;
    }

    public final boolean fetchAlerts(String query) {
        JSONObject result = fetch("alerts", query);
        if (result == null) {
            return false;
        }
        // A reply with no "alerts" array still passes an empty list to saveAlerts. Entries that
        // are not objects are skipped, and missing type, title or url fields become empty strings.
        List<WeatherAlert> alerts = new ArrayList<WeatherAlert>();
        JSONArray items = result.optJSONArray("alerts");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                WeatherAlert alert = new WeatherAlert();
                alert.type = item.optString("type");
                alert.title = item.optString("title");
                alert.url = item.optString("url");
                alerts.add(alert);
            }
        }
        WeatherAlert.saveAlerts(prefs, alerts);
        return true;
    }

    public final boolean fetchForecast(String query) {
        JSONObject result = fetch("df", query);
        // A missing reply and a reply without a days array both fail here, before any day is
        // written.
        JSONArray days = (result == null) ? null : result.optJSONArray("days");
        if (days == null) {
            return false;
        }
        // At most the first five days are stored. With fewer days, or with an entry that is not an
        // object, the slots that are not written keep their old values.
        for (int i = 0; i < 5 && i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            if (day != null) {
                prefs.setDayOfWeek(i, day.optString("dayOfWeek", null));
                prefs.setDayCondition(i, day.optString("condition", null));
                prefs.setDayUrl(i, day.optString("url", null));
                prefs.setDayHigh(i, day.optInt("high", Integer.MIN_VALUE));
                prefs.setDayLow(i, day.optInt("low", Integer.MIN_VALUE));
                prefs.setDayIcon(i, "twc_icon_" + day.optInt("icon", -1));
                // Day 0 also provides the current high and low.
                if (i == 0) {
                    prefs.setInt("current_high", day.optInt("high", Integer.MIN_VALUE));
                    prefs.setInt("current_low", day.optInt("low", Integer.MIN_VALUE));
                }
                // A missing sunrise or sunset is stored as 0, optLong's default.
                prefs.setDaySunrise(i, day.optLong("sunrise"));
                prefs.setDaySunset(i, day.optLong("sunset"));
            }
        }
        return true;
    }

    public final boolean fetchDetails(String query, boolean test) {
        JSONObject details = fetch("details", query);
        if (details == null) {
            return false;
        }
        long sunrise = details.optLong("sunrise");
        long sunset = details.optLong("sunset");
        // The pair is stored only when both values are positive, so a reply missing either one
        // keeps the earlier times; the UV and moon values below are overwritten either way.
        if (sunrise > 0 && sunset > 0) {
            prefs.setLong("sunrise_time", sunrise);
            prefs.setLong("sunset_time", sunset);
        }
        prefs.setInt("uv_index_value", details.optInt("uvIndex", Integer.MIN_VALUE));
        prefs.setString("uv_index_text", details.optString("uvText", null));
        prefs.setInt("moon_phase", details.optInt("moonPhase", Integer.MIN_VALUE));
        return true;
    }
}
