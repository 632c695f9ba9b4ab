/*
 * Looks up a location key for a latitude and longitude through a JSON web service, trying a list
 * of API keys in turn. The constructor builds the key list once. lookupLocation builds the
 * request, fetchWithKeys appends each key until a response arrives without an "error" field, and
 * fetchUrl performs a single GET. Network and parse failures end as a null or empty result instead
 * of an exception.
 */
package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;

import com.ixrazo.fancywidgets.core.WidgetUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherLocationClient {
    private String encodedKeys = "";
    private String[] keys;

    public WeatherLocationClient() {
        // After decoding, the keys are split on semicolons; the array is built once for each
        // client.
        keys = WidgetUtils.decodeString(encodedKeys).split(";");
    }

    /**
     * Returns the whole body with its line breaks removed, because readLine drops them and the
     * lines are joined directly. It returns null for a status other than 200 or for any exception.
     */
    private static String fetchUrl(String urlString) {
        InputStream in = null;
        String result = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection .setConnectTimeout(10000); 
            urlConnection .setReadTimeout(30000); 
            urlConnection.setRequestMethod("GET");

            int status = urlConnection.getResponseCode();
            // Only HTTP 200 gives a body; any other status disconnects and leaves the result null.
            if (status == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                InputStreamReader ir = new InputStreamReader(in);
                
                BufferedReader reader = new BufferedReader(ir);
                StringBuffer buffer = new StringBuffer();
                for (String line; (line = reader.readLine()) != null; ) {
                	buffer.append(line);
                }
                result = buffer.toString();

            } else {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
        } finally {
            try { 
            	in.close();
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    // Tries each key in turn until one returns a response without an error
    public final String fetchWithKeys(String baseUrl) {
        String result = null;
        for (String key : keys) {
            // The error check is a plain substring test for "error" in quotes, so that text
            // anywhere in the body rejects the response. If every key fails, the result is null.
            String urlString = baseUrl + "&key=" + key;
            result = fetchUrl(urlString);
            if (!TextUtils.isEmpty(result) && result.indexOf("\"error\"") < 0) {
                return result;
            }
        }
        return null;
    }

    public final String lookupLocation(String latKey, String lonKey, float latitude, float longitude, boolean allowFallback) {
        // Example: with latKey "lat" and lonKey "lng", 47.5 and 8.25 give "lat=47.5&lng=8.25".
        String latlon = latKey + "=" + Float.toString(latitude) + "&" +
                lonKey + "=" + Float.toString(longitude);
        String queryLoc = null;
        String baseUrl = "http://wxdata.weather.com/wxdata/loc/get.js?" + latlon +
                "&locale=en_US";
        String result = fetchWithKeys(baseUrl);
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                // optString returns an empty string when key is absent, which callers using
                // TextUtils.isEmpty treat as no result.
                queryLoc = json.optString("key");
                if (allowFallback) {
                    int locType = json.optInt("type");
                    // With allowFallback set, a type of 4 swaps in parentLoc when that is
                    // non-empty; any other type keeps key.
                    if (locType == 4) {
                        String parentLoc = json.optString("parentLoc");
                        if (!TextUtils.isEmpty(parentLoc)) {
                            queryLoc = parentLoc;
                        }
                    }
                }
            } catch (JSONException ignore) {
            }
        }
        return queryLoc;
    }
}
