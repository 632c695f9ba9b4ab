/*
 * Turns free-text searches and coordinates into display names using a JSON geocoding service over
 * HTTP. searchPlaces and reverseGeocode each build a request URL and get the body through
 * fetchContent. They then pass each "Placemark" object to parseAddress, which walks the nested
 * AddressDetails hierarchy to choose a short name. searchPlaces returns a LocationList of
 * deduplicated results with coordinates, while reverseGeocode returns only the name of the first
 * placemark. Network and parse failures are swallowed, so callers see an empty list or null rather
 * than an exception.
 */
package com.ixrazo.fancywidgets.geocode;

import android.text.TextUtils;
import android.util.Log;

import com.ixrazo.fancywidgets.weather.LocationList;
import com.ixrazo.fancywidgets.weather.LocationResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleGeocoder
{
    private static String tag = "GoogleGeo";
    private static String baseUrl = "http://maps.google.com/maps/geo?q=";

    /**
     * Builds a LocationResult from one placemark. The name comes from the most specific address
     * levels under Country.AdministrativeArea; if either of those is absent, the full "address"
     * string is used. Geometry is read only when includeGeometry is true. Throws JSONException
     * when AddressDetails is missing or a nested value has the wrong type.
     */
    private static LocationResult parseAddress(JSONObject obj, boolean includeGeometry) throws JSONException
    {
        LocationResult result = new LocationResult();
        JSONObject addressDetails = obj.getJSONObject("AddressDetails");

        String adminName, localName, dependentName;
        // Empty strings rather than null, so levels that were never reached and empty optString
        // results are tested the same way by TextUtils.isEmpty.
        adminName = localName = dependentName = "";

        if (addressDetails.has("Country"))
        {
            JSONObject countryObj = addressDetails.getJSONObject("Country");
            if (countryObj.has("AdministrativeArea"))
            {
                JSONObject adminObj = countryObj.getJSONObject("AdministrativeArea");
                adminName = adminObj.optString("AdministrativeAreaName");
                if (adminObj.has("Locality"))
                {
                    JSONObject localObj = adminObj.getJSONObject("Locality");
                    localName = localObj.optString("LocalityName");
                    if (localObj.has("DependentLocality"))
                    {
                        JSONObject dependentObj = localObj.getJSONObject("DependentLocality");
                        dependentName = dependentObj.optString("DependentLocalityName");
                    }
                }
                else if (adminObj.has("SubAdministrativeArea"))
                {
                    // Without a Locality, the sub-administrative area name stands in as the local
                    // name, and no dependent locality is read.
                    JSONObject subAdminObj = adminObj.getJSONObject("SubAdministrativeArea");
                    localName = subAdminObj.optString("SubAdministrativeAreaName");
                }

                // Picks the two most specific non-empty levels. Dependent "Soho" with local
                // "London" gives "Soho, London". Local "Paris" with admin "Ile-de-France" gives
                // "Paris, Ile-de-France". A local name alone is used as is; otherwise adminName is
                // used, which may be empty.
                if (!TextUtils.isEmpty(dependentName) && !TextUtils.isEmpty(localName))
                {
                    result.name = dependentName + ", " + localName;
                }
                else if (!TextUtils.isEmpty(localName) && !TextUtils.isEmpty(adminName))
                {
                    result.name = localName + ", " + adminName;
                }
                else if (!TextUtils.isEmpty(localName))
                {
                    result.name = localName;
                }
                else
                {
                    result.name = adminName;
                }
            }
            else
            {
                result.name = obj.optString("address");
            }
        }
        else
        {
            result.name = obj.optString("address");
        }

        if (includeGeometry && obj.has("Point"))
        {
            JSONObject point = obj.getJSONObject("Point");
            // coordinates lists longitude first and latitude second, so index 0 goes to longitude.
            // Each value is parsed from its string form, which accepts both numeric and string
            // entries.
            JSONArray coordinates = point.optJSONArray("coordinates");
            if (coordinates != null)
            {
                result.longitude = Float.parseFloat(String.valueOf(coordinates.get(0)));
                result.latitude = Float.parseFloat(String.valueOf(coordinates.get(1)));
            }
        }
        return result;
    }

    public static LocationList searchPlaces(String query, String language, boolean debugging)
    {
        // The search text is URL-encoded; language is added as the hl parameter only when it is
        // given.
        String url = baseUrl + URLEncoder.encode(query);
        if (!TextUtils.isEmpty(language))
        {
            url += "&hl=" + language;
        }
        // The URL contains the search text, so it is logged only when debugging.
        Log.d(tag, debugging ? url : "Search for location.");
        LocationList result = new LocationList();
        // names records every accepted name, including those past the cap, so duplicates are
        // detected across the whole response.
        ArrayList<String> names = new ArrayList<String>();

        String json = fetchContent(url);
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                JSONObject root = new JSONObject(json);
                // A response without a Placemark array throws here and leaves the list empty.
                JSONArray array = root.getJSONArray("Placemark");
                for (int i = 0; i < array.length(); i++)
                {
                    // Each placemark is parsed in its own try, so one malformed entry is skipped
                    // without losing the rest.
                    try
                    {
                        JSONObject placemark = array.getJSONObject(i);
                        LocationResult locationResult = parseAddress(placemark, true);
                        // Entries with an empty name, or with a name already taken by an earlier
                        // placemark, are dropped; the first placemark with a given name wins.
                        if (!TextUtils.isEmpty(locationResult.name) && !names.contains(locationResult.name))
                        {
                            names.add(locationResult.name);
                            // At most 50 locations are kept; later unique names are still recorded
                            // but not added.
                            if (result.locations.size() < 50)
                            {
                                result.locations.add(locationResult);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }

    public static String reverseGeocode(float latitude, float longitude, String language, boolean debugging)
    {
        // Coordinates go in latitude,longitude order, e.g. 51.5 and -0.12 become q=51.5,-0.12.
        String url = baseUrl + String.valueOf(latitude) + "," + String.valueOf(longitude);
        if (TextUtils.isEmpty(language))
        {
            // Falls back to the device locale's language code, so unlike searchPlaces this method
            // always sends hl.
            language = Locale.getDefault().getLanguage();
        }
        url += "&hl=" + language;
        Log.d(tag, debugging ? url : "Get location name.");
        String json = fetchContent(url);
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                JSONObject root = new JSONObject(json);
                // Only the first placemark is used; an empty array throws, and the method then
                // returns null.
                JSONObject placemark = root.getJSONArray("Placemark").getJSONObject(0);
                // Geometry is skipped because only the name is returned.
                LocationResult locationResult = parseAddress(placemark, false);
                return locationResult.name;
            }
            catch (Exception e)
            {
            }
        }
        return null;
    }

    /**
     * Performs a GET and returns the whole body as one string, or null for any non-200 status or
     * any I/O failure.
     */
    private static String fetchContent(String url)
    {
        InputStream stream = null;
        HttpURLConnection connection = null;
        try
        {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            // Stop request if connection was not OK
            if (status != HttpURLConnection.HTTP_OK)
            {
                connection.disconnect();
                return null;
            }
            stream = connection.getInputStream();
            // No charset is given, so the platform default charset decodes the body.
            InputStreamReader isr = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            String line;
            // readLine drops line terminators, so lines are joined with no separator; in JSON,
            // line breaks outside strings are only whitespace between tokens.
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
