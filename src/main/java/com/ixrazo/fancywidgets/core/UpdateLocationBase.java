/*
 * Finds the device's position for the widgets and turns it into a stored place name and weather
 * query. handleStart registers this service as a GPS or network listener and arms a timeout. A fix
 * accurate to under 5000 m, or the last known fix once the timeout fires, goes through
 * processLocation, which saves the coordinates and runs LocationLookupTask to reverse-geocode them
 * in the background. With no usable fix and no stored name, GeoIpLookupTask asks an HTTP service
 * instead. Both tasks stop the service when done, and onDestroy then starts the restart service
 * class with the same update type.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.geocode.GeoNamesClient;
import com.ixrazo.fancywidgets.geocode.GoogleGeocoder;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public abstract class UpdateLocationBase extends Service implements LocationListener {

  private static final String LOG_TAG = "UpdateLocationService";

  /**
   * The handler and lookup tasks are static and shared across instances, so a new start can
   * cancel work begun by an earlier instance.
   */
  private static final Handler handler = new Handler();

  /**
   * Posted on the shared handler; when it fires it drops the listener and falls back to the last
   * known fix or IP lookup.
   */
  private Runnable timeoutRunnable = null;
  private static LocationLookupTask locationTask = null;
  private static GeoIpLookupTask geoIpTask = null;
  /**
   * Time of the last accepted start; it is static so the five-minute guard in handleStart reaches
   * across instances.
   */
  private static long lastUpdateTime = 0;
  /**
   * Guards updateRunning and lastUpdateTime in handleStart.
   */
  private static Object lock = new Object();

  protected WidgetPreferences settings = null;

  private WeatherPreferences locationPrefs = null;

  private LocationManager locationManager = null;
  /**
   * Update type from the last intent that carried one. Type 0 gets the long timeout and the
   * power-saver skip; every other value gets a 10-second timeout.
   */
  private int updateType = 0;
  private long updateTimeout = 0;
  /**
   * True only when the GPS preference is set and the GPS provider is enabled. It picks the
   * provider to register and decides whether the fallback also reads the GPS last fix.
   */
  private boolean usingGps = false;
  private boolean updateRunning = false;

  /**
   * Subclasses must assign settings here, because onCreate dereferences it right after this call.
   */
  protected abstract void setup();

  /**
   * Service started from onDestroy, with the current update_type as an extra.
   */
  protected abstract Class<?> getRestartServiceClass();

  /**
   * Service that both lookup tasks stop once their results are saved.
   */
  protected abstract Class<?> getServiceClass();

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    setup();
    CrashReporter.initRelease(this, settings.isUsageErrorReportingEnabled());
    WidgetUtils.setAppLocale(this, settings.getAppLocale());
    locationPrefs = new WeatherPreferences(this);
  }

  @Override
  public void onDestroy() {
    stopLocationUpdates();

    // Every destruction, whether after a finished lookup, a skip or a failure, starts the restart
    // service class and passes on the update type.
    Intent i = new Intent(this, getRestartServiceClass());
    i.putExtra("update_type", updateType);
    this.startService(i);

    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    handleStart(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleStart(intent);
    // The system may recreate the service and pass a null intent, which keeps the previous update
    // type.
    return START_STICKY;
  }

  @Override
  public void onLocationChanged(Location newLocation) {
    // Each fix from the registered provider goes through the same accuracy check. A rejected fix
    // leaves the timeout pending, so the listener keeps waiting.
    processLocation(newLocation);
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  /**
   * Compares the new coordinates with the stored ones exactly as floats. For example, stored 48.1,
   * 11.5 and new 48.1, 11.6 clear the cached query so it is rebuilt, while an identical fix keeps
   * it.
   */
  private void saveCoordinates(float latitude, float longitude) {
    float lastLat = locationPrefs.getFloat("latitude");
    float lastLng = locationPrefs.getFloat("longitude");
    locationPrefs.setCoordinates(latitude, longitude);

    // Clear the cached query when the coordinates have changed
    if (lastLat != latitude || lastLng != longitude) {
      locationPrefs.setQuery(null);
    }
  }

  private void handleStart(Intent intent) {
    synchronized (lock) {
      // A start proceeds if this instance has no update marked running, or if the last accepted
      // start is at least 300000 ms old. For example, a start two minutes after the last one on a
      // running instance is ignored.
      if (!updateRunning || lastUpdateTime + 5 * 60 * 1000 <= System.currentTimeMillis()) {
        updateRunning = true;
        lastUpdateTime = System.currentTimeMillis();
      } else {
        Log.d(LOG_TAG, "Update location service already running.");
        return;
      }
    }

    Log.d(LOG_TAG, "Updating location...");

    try {
      if (intent != null) {
        updateType = intent.getIntExtra("update_type", 0);
      }

      // Skip update while the power saver schedule applies
      if (updateType == 0 && settings.isPowerSaverModeEnabled() &&
        WidgetUtils.isWithinSchedule(settings)) {
        stopSelf();
        return;
      }

      // Type 0 waits up to 60 seconds for an accurate fix; every other type waits 10 seconds.
      updateTimeout = (updateType == 0)
        ? 60000L
        : 10000L;

      // The runnable is created once per instance and reused. On a later start the previous
      // listener and pending timeout are removed first, so the old timeout can't fire during the
      // new attempt.
      if (timeoutRunnable == null) {
        timeoutRunnable = new Runnable() {
          @Override
          public void run() {
            stopLocationUpdates();
            requestFallbackLocation();
          }
        };
      } else {
        stopLocationUpdates();
        handler.removeCallbacks(timeoutRunnable);
      }

      // Cancelling an earlier lookup that hasn't finished keeps its onPostExecute from saving
      // results and stopping the service during this attempt.
      if (locationTask != null) {
        locationTask.cancel(true);
      }

      if (geoIpTask != null) {
        geoIpTask.cancel(true);
      }

      // Work continues only when the preferences report a missing location. Otherwise the service
      // stops at once, which still starts the restart service in onDestroy.
      if (!locationPrefs.isLocationMissing()) {
        stopSelf();
        return;
      }

      try {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
      } catch (Exception e) {
        locationManager = null;
        Log.w(LOG_TAG, "Could not initialize location manager.");
      }
      if (locationManager != null) {
        // Check if GPS is enabled and we specified to use GPS
        // if not, fall back to using network location
        usingGps = locationPrefs.isUsingGps();
        // The GPS preference holds only if the provider is actually enabled; an error while
        // checking counts as disabled.
        if (usingGps) {
          try {
            usingGps = WidgetUtils.isLocationProviderEnabled(this, LocationManager.GPS_PROVIDER);
          } catch (Exception e) {
            usingGps = false;
          }
        }
        try {
          if (usingGps) {
            // A minimum time and distance of 0 ask for every update the provider produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
          } else {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
          }

          // The timeout is armed only after registration succeeds; if registration throws, the
          // fallback runs immediately instead.
          handler.postDelayed(timeoutRunnable, updateTimeout);
          return;
        } catch (Exception e) {
          Log.w(LOG_TAG, "Could not register location listener.");
          requestFallbackLocation();
          return;
        }
      }
      Log.w(LOG_TAG, "Location manager not available.");
    } catch (Exception e) {
      // Catch any unexpected error
    }
    // Reached when the location manager is unavailable or an unexpected error occurs; every
    // successful branch above returns earlier.
    stopSelf();
  }

  /**
   * Returns true only when the fix was accurate enough and the reverse-geocoding task started.
   * requestFallbackLocation uses this to decide whether IP lookup is still needed.
   */
  private boolean processLocation(Location newLocation) {
    boolean locationValid = false;

    try {
      if (newLocation != null) {
        float accuracy = newLocation.getAccuracy();
        float latitude = (float) newLocation.getLatitude();
        float longitude = (float) newLocation.getLongitude();
        if (settings.isDebugMode()) {
          Log.d(LOG_TAG, "Location update: " + Float.toString(latitude) + ", " +
            Float.toString(longitude) + " +/-" + accuracy);
        } else {
          Log.d(LOG_TAG, "Location updated with accuracy +/-" + accuracy);
        }

        // Do not update if the location is not accurate enough
        if (accuracy >= 0 && accuracy < 5000) {
          // Removing the timeout keeps it from starting the fallback while the lookup runs; the
          // listener itself stays registered until onDestroy removes it.
          handler.removeCallbacks(timeoutRunnable);

          saveCoordinates(latitude, longitude);

          locationTask = new LocationLookupTask();
          try {
            locationTask.execute();
            locationValid = true;
          } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to start reverse geocoding task.");
          }
        }
      }
    } catch (Exception e) {
      // Catch any unexpected error
    }

    return locationValid;
  }

  /**
   * Joins locality, admin area and country with ", ". It skips null parts, an admin area equal to
   * the locality ignoring case, and the country names USA and United States, so Springfield,
   * Illinois, United States gives Springfield, Illinois. It returns null for a null address or on
   * an exception, and an empty string if every part is skipped.
   */
  private static String formatAddress(Address address) {
    String formattedAddress = null;
    if (address != null) {
      StringBuilder adr = new StringBuilder();
      try {
        String locality = address.getLocality();
        if (locality != null) {
          adr.append(locality);
        }
        String thoroughfare = address.getAdminArea();
        if (thoroughfare != null && !thoroughfare.equalsIgnoreCase(address.getLocality())) {
          if (!adr.toString().equalsIgnoreCase("")) {
            adr.append(", ").append(thoroughfare);
          } else {
            adr.append(thoroughfare);
          }
        }
        String country = address.getCountryName();
        if (country != null && !country.equalsIgnoreCase("USA") && !country.equalsIgnoreCase("United States")) {
          if (!adr.toString().equalsIgnoreCase("")) {
            adr.append(", ").append(country);
          } else {
            adr.append(country);
          }
        }
      } catch (Exception e) {
        return formattedAddress;
      }
      formattedAddress = adr.toString();
    }
    return formattedAddress;
  }

  /**
   * Runs on timeout or when registration fails. It prefers the last network fix, reads the GPS fix
   * only when GPS was in use, and accepts a fix only if processLocation does.
   */
  private void requestFallbackLocation() {
    // Try to use last network or GPS fix
    try {
      if (locationManager != null) {
        Location lastFix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastFix == null && usingGps) {
          lastFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (lastFix != null) {
          Log.d(LOG_TAG, "Use last location fix.");
          if (processLocation(lastFix)) {
            return;
          }
        }
      }
    } catch (Exception e) {
      // Ignore exception
    }

    // If no location name is stored yet, use IP geolocation
    if (TextUtils.isEmpty(locationPrefs.getLocation())) {
      geoIpTask = new GeoIpLookupTask();
      try {
        geoIpTask.execute();
        return;
      } catch (Exception e) {
        Log.w(LOG_TAG, "Failed to start IP geocoding task.");
      }
    }

    stopSelf();
  }

  private void stopLocationUpdates() {
    if (locationManager != null) {
      // Called on timeout, on a later start and in onDestroy; does nothing before the location
      // manager has been obtained.
      locationManager.removeUpdates(UpdateLocationBase.this);
    }
  }

  /**
   * Reverse-geocodes the coordinates saved by processLocation into a display name (address) and a
   * weather query (cityName) on a background thread, then stores them on the main thread.
   */
  private final class LocationLookupTask extends AsyncTask<Void, Void, Void> {

    private String address = null;
    private String cityName = null;
    private int source;
    private GeoNamesClient geoNamesLookup = null;

    @Override
    protected Void doInBackground(Void... params) {
      float lat = locationPrefs.getFloat("latitude");
      float lng = locationPrefs.getFloat("longitude");
      // Provider of the current weather profile; onPostExecute stores the query only for provider
      // 0.
      source = locationPrefs.getProvider();

      // First try Android reverse geocoding
      Locale locale = (settings.isEnglishLocation()) ? Locale.US : WidgetUtils.toLocale(settings.getAppLocale());
      if (!Float.isNaN(lat) && !Float.isNaN(lng)) {
        Log.d(LOG_TAG, "Geocoder lookup" + (settings.isDebugMode() ?
          ": " + String.valueOf(lat) + ", " + String.valueOf(lng) : ""));

        try {
          Geocoder geocoder = new Geocoder(UpdateLocationBase.this, locale);
          List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
          if (addresses.size() > 0) {
            address = formatAddress(addresses.get(0));
          }
        } catch (Exception e) {
          Log.w(LOG_TAG, "Geocoder lookup failed.");
          address = null;
        }

        // Falls back to the Google reverse geocoder when the platform geocoder gives no result,
        // fails, or formats to an empty string.
        if (TextUtils.isEmpty(address)) {
          address = GoogleGeocoder.reverseGeocode(lat, lng,
            (settings.isEnglishLocation()) ? "en" : settings.getAppLocale(), settings.isDebugMode());
        }

        if (!TextUtils.isEmpty(address)) {
          Log.d(LOG_TAG, "Location" +
            (settings.isDebugMode() ? ": " + address : " found"));
        }
      }

      // Geocoder preference 1 makes GeoNames run even when an address was found, and its results
      // then replace the earlier ones.
      boolean preferred = locationPrefs.getGeocoder() == 1;
      if (TextUtils.isEmpty(address) || preferred) {
        Log.d(LOG_TAG, "GeoNames lookup" + (settings.isDebugMode() ?
          ": " + String.valueOf(lat) + ", " + String.valueOf(lng) : ""));

        geoNamesLookup = new GeoNamesClient(lat, lng, settings.isDebugMode());
        boolean success = true;
        if (!Float.isNaN(geoNamesLookup.latitude) && !Float.isNaN(geoNamesLookup.longitude)) {
          geoNamesLookup.query = "&lat=" + Float.toString(geoNamesLookup.latitude) +
            "&lng=" + Float.toString(geoNamesLookup.longitude);
          // Use the second lookup only if the first one fails
          if (!geoNamesLookup.findNearbyPostalCode()) {
            success = geoNamesLookup.findNearbyPlaceName();
          }
        } else {
          Log.w("GeoNames", "Reverse geocoding failed: location not available.");
          success = false;
        }
        if (success) {
          String postalCode = geoNamesLookup.postalCode;
          String placeName = geoNamesLookup.placeName;
          // cityName is still null here on every run, so it takes the postal code when GeoNames
          // found one and the place name otherwise.
          if (cityName == null || (preferred && (postalCode != null || placeName != null))) {
            cityName = (postalCode != null) ? postalCode : placeName;
          }
          // A non-null address from the first step is kept unless GeoNames is preferred.
          if (address == null || preferred) {
            address = placeName;
          }
          Log.d(LOG_TAG, "GeoNames location" +
            (settings.isDebugMode() ? ": " + placeName + ((postalCode != null ? ("(" + postalCode + ")") : "")) : " found"));
        } else {
          Log.w(LOG_TAG, "GeoNames lookup failed.");
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // A failed lookup leaves the stored location name unchanged.
      if (address != null) {
        locationPrefs.setLocation(address);
      }

      if (source == 0) {
        // Make sure we have some valid query to cache
        if (cityName == null && address != null) {
          // When no postal code or place name came back, the display address doubles as the query.
          cityName = address;
        }

        if (cityName != null) {
          locationPrefs.setQuery(cityName);
        } else {
          Log.w(LOG_TAG, "Location update failed.");
        }
      }

      // Stopping the service runs onDestroy, which removes the listener and starts the restart
      // service.
      stopService(new Intent(UpdateLocationBase.this, getServiceClass()));
    }
  }

  /**
   * Looks up the location through an HTTP request instead of a device fix.
   */
  private final class GeoIpLookupTask extends AsyncTask<Void, Void, Void> {

    private String geoIpResponse = null;

    @Override
    protected Void doInBackground(Void... params) {
      HttpURLConnection con = null;
      InputStream is = null;

      try {
        String link = "http://geoip.widgets.example/";
        con = (HttpURLConnection) (new URL(link)).openConnection();
        con.addRequestProperty("User-Agent", "Dalvik (Linux; U; Android; FancyWidget)");
        // Connect and read limits of 10 and 30 seconds bound the background work; any failure
        // leaves geoIpResponse null.
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        con.setRequestMethod("GET");
        int status = con.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
          is = con.getInputStream();
          InputStreamReader isr = new InputStreamReader(is);
          BufferedReader in = new BufferedReader(isr);

          String buffer = null;
          StringBuffer jsonString = new StringBuffer();
          // Lines are joined without separators.
          while ((buffer = in.readLine()) != null) {
            jsonString.append(buffer);
          }
          geoIpResponse = jsonString.toString();
        }
        if (con != null) {
          con.disconnect();
        }
      } catch (Exception e) {
      } finally {
        try {
          is.close();
        } catch (Exception e) {
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (!TextUtils.isEmpty(geoIpResponse)) {
        if (settings.isDebugMode()) {
          Log.d(LOG_TAG, "GeoIP result: " + geoIpResponse);
        }

        // The response is read as semicolon-separated fields, with latitude, longitude and place
        // name in the second to fourth fields. For example, a;48.1;11.5;Munich saves 48.1, 11.5
        // and the name Munich. Fewer than four fields, or numbers that don't parse, change
        // nothing.
        String[] parts = geoIpResponse.split(";");
        if (parts.length >= 4) {
          try {
            saveCoordinates(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
            locationPrefs.setLocation(parts[3]);
          } catch (Exception e) {
            // Ignore malformed result
          }
        }
      }

      // The service stops whether or not the response could be used.
      stopService(new Intent(UpdateLocationBase.this, getServiceClass()));
    }
  }
}
