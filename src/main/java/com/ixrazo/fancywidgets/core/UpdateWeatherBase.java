/*
 * Refreshes weather for one or more named profiles on a worker thread. handleIntent schedules the
 * next refresh alarm, adds profiles to a pending queue, and starts one worker if none is running
 * and the network allows it. run drains the queue, calls the updater chosen by each profile's
 * provider, and records the refresh time and result. It then posts widget updates and broadcasts
 * to the main thread. A start that arrives during a refresh only enqueues, and the running worker
 * picks its profiles up.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixrazo.commons.StatsTracker;
import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.weather.GoogleWeatherUpdater;
import com.ixrazo.fancywidgets.weather.MsnWeatherUpdater;
import com.ixrazo.fancywidgets.weather.TwcWeatherFetcher;
import com.ixrazo.fancywidgets.weather.WeatherFetcher;
import com.ixrazo.fancywidgets.weather.WeatherUpdater;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class UpdateWeatherBase extends Service implements Runnable {

  /**
   * Static, but it guards the per-instance queue and refreshRunning.
   */
  private static Object lock = new Object();

  protected WidgetPreferences settings = null;

  private WeatherPreferences prefs = null;

  /**
   * Kept across starts, so a null intent reuses the previous value.
   */
  private int updateType = 0;
  private boolean autoRefresh;
  private long refreshInterval;
  private StatsTracker analytics;
  private boolean analyticsStarted = false;
  /**
   * Passed only to the provider-2 updater.
   */
  protected boolean useCache = true;
  protected String weatherBugLocation = "";
  protected String cityName = "";
  /**
   * These four values are handed as they stand to the provider-3 and provider-4 updaters.
   */
  protected String providerKey = "";
  protected String providerUser = "";
  protected String providerStation = "";
  protected String stationId = "";

  /**
   * Created on the thread that constructs the service, the main thread, so the final post in run
   * executes there rather than on the worker.
   */
  private final Handler handler = new Handler();

  /**
   * True from the moment a worker is started until hasPendingLocations finds the queue empty.
   */
  private boolean refreshRunning = false;
  /**
   * Profile names waiting for a refresh, kept without duplicates.
   */
  private Queue<String> pendingLocations = new LinkedList<String>();

  public abstract void setup();

  /**
   * Receives an absolute time in milliseconds for the next auto refresh.
   */
  public abstract void scheduleAlarm(long firstAlarm, boolean wakeup);

  public abstract Class<?> getServiceClass();

  public abstract void updateWidgets();

  public abstract String getAnalyticsKey();

  public abstract void clearRefreshState();

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // setup must assign settings, which the following lines dereference.
    setup();
    CrashReporter.initRelease(this, settings.isUsageErrorReportingEnabled());
    WidgetUtils.setAppLocale(this, settings.getAppLocale());
    prefs = new WeatherPreferences(this);

    if (settings.isUsageErrorReportingEnabled()) {
      analytics = StatsTracker.getInstance();
      analyticsStarted = analytics.trackDaily(this, getAnalyticsKey());
    }
  }

  @Override
  public void onDestroy() {
    if (analyticsStarted) {
      StatsTracker.initFlurry(this);
    }

    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    handleIntent(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleIntent(intent);
    return START_STICKY;
  }

  @Override
  public void run() {
    Log.d("UpdateWeatherService", "Updating weather...");
    // Each loop handles one profile; the check clears refreshRunning under the lock once the queue
    // is empty, so a profile added after that starts a new worker instead of being missed.
    while (hasPendingLocations()) {

      // Get location to update
      String location = dequeueLocation();

      // Read location specific weather preferences
      prefs.setProfile(location);

      boolean result = false;

      // Update weather...
      int provider = prefs.getProvider();
      // The provider code picks the updater; any code other than 0 to 4 leaves result false and
      // still records a failed refresh.
      if (provider == 0) {
        GoogleWeatherUpdater updater = new GoogleWeatherUpdater(prefs);
        result = updater.updateWeather(settings.isDebugMode());

      } else if (provider == 2) {
        WeatherUpdater updater = new WeatherUpdater(prefs, useCache);
        result = updater.updateWeather(settings.isDebugMode());

      } else if (provider == 1) {
        WeatherFetcher weatherBug = new WeatherFetcher(prefs, weatherBugLocation);
        boolean fetchFcst = false;
        // Alerts are fetched only if they are enabled and either every location gets alerts or
        // this is the Default profile.
        if (settings.isWeatherAlertsEnabled()) {
          if (settings.isAlertAllLocations() ||
            "Default".equals(prefs.getProfile())) {
            fetchFcst = true;
          }
        }
        boolean debugOut = settings.isDebugMode();
        boolean wcrResp = false;
        boolean fcastResp = false;
        boolean alertsResp = false;
        boolean currentSuccess = false;
        if (!TextUtils.isEmpty(weatherBug.location)) {
          Log.d("WeatherBug", "Update weather for " + (debugOut ? weatherBug.location : "query"));
          // Stored locations carry a type prefix: Z:10001 becomes zipcode=10001, and C: marks a
          // city code. Any other non-empty value fails without a request.
          if (weatherBug.location.startsWith("Z:")) {
            weatherBug.query = "zipcode=" + URLEncoder.encode(weatherBug.location.substring(2));
            currentSuccess = true;
          } else if (weatherBug.location.startsWith("C:")) {
            weatherBug.query = "citycode=" + URLEncoder.encode(weatherBug.location.substring(2));
            currentSuccess = true;
          } else {
            Log.w("WeatherBug", "Weather update failed: location not available." +
              (debugOut ? " (" + weatherBug.location + ")" : ""));
            weatherBug.applyChanges();
          }
        } else {
          // With no stored location the profile's coordinates are used, for example
          // lat=40.7&long=-74.0; NaN means none are known.
          if (!Float.isNaN(weatherBug.latitude) && !Float.isNaN(weatherBug.longitude)) {
            weatherBug.query = "lat=" + Float.toString(weatherBug.latitude) + "&long=" + Float.toString(weatherBug.longitude);
            Log.d("WeatherBug", "Update weather for " + (debugOut ? Float.toString(weatherBug.latitude) + ", "
              + Float.toString(weatherBug.longitude) : "coordinates"));
            currentSuccess = true;
          } else {
            Log.w("WeatherBug", "Weather update failed: location not available.");
            weatherBug.applyChanges();
          }
        }
        if (currentSuccess) {
          wcrResp = weatherBug.fetchLiveWeather(debugOut);
          fcastResp = weatherBug.fetchForecast(debugOut);
          // fetchAlerts isn't called when alerts are off; the stored alert is cleared instead.
          alertsResp = fetchFcst && weatherBug.fetchAlerts();
          if (!fetchFcst) {
            weatherBug.settings.setString("weather_alert", null);
          }
          // The refresh counts as successful if any one request succeeded.
          result = (wcrResp || fcastResp || alertsResp);
        }
      } else if (provider == 3) {
        MsnWeatherUpdater fcastUpdater = new MsnWeatherUpdater(this, prefs, providerKey,
          providerUser, cityName);
        result = fcastUpdater.updateWeather(settings.isDebugMode());

      } else if (provider == 4) {
        TwcWeatherFetcher twcUpdater = new TwcWeatherFetcher(this, prefs, providerKey,
          providerUser, providerStation, stationId);
        boolean debugOut = settings.isDebugMode();
        boolean wcrResp = false;
        boolean fcastResp = false;
        boolean detailsResp = false;
        boolean alertsResp = false;
        String cityZipCode;
        if (!TextUtils.isEmpty(twcUpdater.location)) {
          cityZipCode = URLEncoder.encode(twcUpdater.location);
          Log.d("TWCWeather", "Update weather for " + (debugOut ? twcUpdater.location : "query"));
        } else if (!Float.isNaN(twcUpdater.latitude) && !Float.isNaN(twcUpdater.longitude)) {
          // Look up a location for the coordinates and store it as query
          cityZipCode = twcUpdater.locationLookup.lookupLocation(twcUpdater.providerKey, twcUpdater.providerUser,
            twcUpdater.latitude, twcUpdater.longitude, false);
          // The looked-up value is stored as the query even when it is empty.
          twcUpdater.prefs.setQuery(cityZipCode);
          Log.d("TWCWeather", "Update weather for " + (debugOut ? cityZipCode + " (" +
            Float.toString(twcUpdater.latitude) + ", " + Float.toString(twcUpdater.longitude) + ")" : "coordinates"));
          if (!TextUtils.isEmpty(cityZipCode)) {
            cityZipCode = URLEncoder.encode(cityZipCode);
          }
        } else {
          cityZipCode = null;
        }
        // Without a query the profile's stored weather is reset.
        if (TextUtils.isEmpty(cityZipCode)) {
          Log.w("TWCWeather", "Weather update failed: location not available.");
          twcUpdater.prefs.reset();
        } else {
          wcrResp = twcUpdater.fetchLiveWeather(cityZipCode, debugOut);
          alertsResp = twcUpdater.fetchAlerts(cityZipCode);
          fcastResp = twcUpdater.fetchForecast(cityZipCode);
          detailsResp = twcUpdater.fetchDetails(cityZipCode, debugOut);
          // Alerts that were just fetched and saved stay; only a failed fetch clears them
          if (!alertsResp) {
            twcUpdater.prefs.setString("weather_alert", null);
          }
          result = (wcrResp || alertsResp || detailsResp || fcastResp);
        }
      }

      // Time and result are written for every dequeued profile, including failures and unknown
      // providers.
      prefs.setLong("last_refresh", System.currentTimeMillis());
      prefs.setBoolean("last_refresh_result", result);

      if (!result) {
        Log.w("UpdateWeatherService", "Weather update failed.");
      }
    }

    // Posted once after the whole queue is done, so widgets are redrawn after all profiles have
    // been written.
    handler.post(new Runnable() {
      @Override
      public void run() {
        Intent serviceIntent = new Intent(UpdateWeatherBase.this, getServiceClass());
        serviceIntent.setAction("com.ixrazo.fancywidgets.WEATHER_UPDATED");
        startService(serviceIntent);

        updateWidgets();

        // Notify listeners that the weather has changed
        Intent intent = new Intent("com.ixrazo.fancywidgets.WEATHER_CHANGED");
        sendBroadcast(intent);
      }
    });

    // A start that came after the queue ran empty has its own worker, which stops the service.
    synchronized (lock) {
      if (!refreshRunning) {
        stopSelf();
      }
    }
  }

  /**
   * Runs on each start, including sticky restarts with a null intent; these reuse the previous
   * update type and fall back to the Default profile.
   */
  private void handleIntent(Intent intent) {
    String profile = null;
    if (intent != null) {
      // For a new widget display progress message
      if (intent.getIntExtra("appWidgetId", 0) != 0) {
        Toast.makeText(this, R.string.updating_weather, Toast.LENGTH_SHORT).show();
      }

      updateType = intent.getIntExtra("update_type", 0);

      // Get profile name from intent
      profile = intent.getStringExtra("category");
    }

    // Set next auto refresh
    if (updateType == 1 || updateType == 3 || updateType == 0) {
      autoRefresh = settings.isBackgroundRefreshAllowed();
      if (autoRefresh) {
        refreshInterval = settings.getRefreshIntervalMillis();
        scheduleAlarm(System.currentTimeMillis() + refreshInterval, settings.isWakeupRefreshEnabled());
      }
    }

    // Skip update while the power saver schedule applies
    if (updateType == 0 && settings.isPowerSaverModeEnabled() &&
      WidgetUtils.isWithinSchedule(settings)) {
      stopSelf();
    } else {
      // Make sure the location(s) are in the pending queue
      if (TextUtils.isEmpty(profile)) {
        enqueueLocation("Default");
        if (settings.isAllLocationsRefresh()) {
          List<String> locations = ProviderList.loadProviders(this);
          synchronized (lock) {
            if (locations != null) {
              for (String location : locations) {
                if (!pendingLocations.contains(location)) {
                  pendingLocations.add(location);
                }
              }
            }
          }
        }
      } else {
        enqueueLocation(profile);
      }

      clearRefreshState();

      // Start update thread if not already running
      boolean started = true;
      synchronized (lock) {
        if (!refreshRunning) {
          boolean wifiOnly = settings.isWifiRefreshEnabled();
          // Update types 1 and 3 take any network, whatever the setting.
          if (updateType == 1 || updateType == 3) {
            wifiOnly = false;
          }
          // Without a suitable connection no worker starts and the service stops, leaving the
          // profiles in the queue.
          if (WidgetUtils.isNetworkConnected(this, wifiOnly)) {
            try {
              // Set before the thread starts, inside the lock, so a concurrent start can't launch
              // a second worker.
              refreshRunning = true;
              new Thread(this).start();
            } catch (Exception e) {
              started = false;
              Log.w("UpdateWeatherService", "Failed to start weather update thread.");
            }
          } else {
            Log.d("UpdateWeatherService", "No network connection (" +
              String.valueOf(wifiOnly) + ").");
            started = false;
          }
        }
      }

      if (!started) {
        // Stop service if update thread can't be started
        stopSelf();
      }
    }
  }

  private void enqueueLocation(String location) {
    synchronized (lock) {
      if (location != null) {
        if (!pendingLocations.contains(location)) {
          pendingLocations.add(location);
        }
      }
    }
  }

  /**
   * The empty check and the reset of refreshRunning happen in one locked step; this lets
   * handleIntent start a new worker for anything enqueued afterwards.
   */
  private boolean hasPendingLocations() {
    synchronized (lock) {
      boolean more = !pendingLocations.isEmpty();
      if (!more) {
        // Mark the refresh thread as finished
        refreshRunning = false;
      }
      return more;
    }
  }

  /**
   * Only the single worker dequeues, and only after hasPendingLocations returned true, so it
   * receives a non-null name.
   */
  private String dequeueLocation() {
    synchronized (lock) {
      return (pendingLocations.peek() == null) ? null : pendingLocations.poll();
    }
  }
}
