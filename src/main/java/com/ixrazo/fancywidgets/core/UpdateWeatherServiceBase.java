/*
 * An abstract Android service that refreshes cached weather for a queue of location ids on one
 * background thread. Each start intent goes through handleIntent, which queues ids, may schedule
 * the next automatic update, refreshes widgets and starts the worker thread if none is running and
 * the connection check passes. The worker, run, drains the queue and picks an updater by each
 * location's cached provider number. It then posts UpdateFinishedRunnable and stops the service.
 * The queue, the running flag and the start ids are shared between callers and the worker, guarded
 * by LOCK.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixrazo.commons.Tracker;
import com.ixrazo.commons.util.AppSetup;
import com.ixrazo.fancywidgets.R;
import com.ixrazo.fancywidgets.data.LocationResolver;
import com.ixrazo.fancywidgets.data.Settings;
import com.ixrazo.fancywidgets.data.WeatherCache;
import com.ixrazo.fancywidgets.weather.BasicWeatherUpdater;
import com.ixrazo.fancywidgets.weather.ExtendedWeatherUpdater;
import com.ixrazo.fancywidgets.weather.ForecastWeatherUpdater;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class UpdateWeatherServiceBase extends Service implements Runnable {
    protected static final String LOG_TAG = "UpdateWeatherService";

    // Key constants
    public static final String KEY_UPDATE_TYPE = "update_type";
    public static final String KEY_FORECAST_CATEGORY = "update_forecast_category";
    /**
     * Queue id for the current location, queued ahead of any resolved locations.
     */
    public static final String KEY_CURRENT_LOCATION = "Default";

    // Context and data
    protected Context context = null;
    private Settings settings = null;
    private WeatherCache cache = null;

    // Updates
    private int updateType = 0;

    private boolean scheduled;
    private long interval;

    // Analytics tracking
    private boolean tracking = false;
    private Tracker tracker;

    // Multithreading
    private final Handler handler = new Handler();
    private boolean running = false;
    private int lastStartId = 0;
    /**
     * Copied from lastStartId when the worker finds the queue empty, so the final stopSelf only
     * ends the service if no later start arrived.
     */
    private int finishedStartId = 0;
    /**
     * Static, so every instance shares it; guards pending, running and both start ids.
     */
    private static Object LOCK = new Object();
    /**
     * FIFO of location ids; enqueue and enqueueAll skip duplicates, so an id is refreshed once per
     * drain.
     */
    private Queue pending = new LinkedList();

    protected abstract Context getContext();

    protected abstract void scheduleUpdate(long startTime);

    protected abstract Settings createSettings();

    protected abstract Class getReceiverClass();

    protected abstract void prepare();

    protected abstract String getAnalyticsKey();

    protected abstract void updateWidgets();

    protected String locationCode = null;

    protected String cityName;
    protected String countryCode;
    protected String apiKey;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        context = getContext();
        settings = createSettings();
        AppSetup.apply(this, settings.getSetupOption());
        cache = new WeatherCache(this);
        tracker = Tracker.getInstance();
        tracking = tracker.start(this, getAnalyticsKey());
    }

    public void onDestroy() {
        if (tracking) {
            Tracker.stop(this);
        }

        super.onDestroy();
    }

    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
        finishStart(startId);
    }

    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        handleIntent(intent);
        finishStart(startId);
        // START_STICKY lets the system restart the service with a null intent, which handleIntent
        // treats as a request to queue the current location.
        return START_STICKY;
    }

    private void handleIntent(final Intent i) {
        String location = null;
        String action = null;
        if (i != null) {
            action = i.getAction();
            updateType = i.getIntExtra(KEY_UPDATE_TYPE, 0);
            location = i.getStringExtra(KEY_FORECAST_CATEGORY);
        }

        // An explicit action overrides the requested forecast category
        if (!TextUtils.isEmpty(action)) {
            Toast.makeText(this, R.string.updating_location_weather, Toast.LENGTH_SHORT).show();
            location = action;
        }

        // Type 5 always queues the current and resolved locations, and it never reschedules.
        if (updateType == 5) {
            enqueue(KEY_CURRENT_LOCATION);
            enqueueAll(LocationResolver.resolve(this));
        } else {
            if (TextUtils.isEmpty(location)) {
                enqueue(KEY_CURRENT_LOCATION);
                if (settings.useCurrentLocation()) {
                    enqueueAll(LocationResolver.resolve(this));
                }
            } else {
                enqueue(location);
            }

            // Types 0, 1 and 3 reschedule while auto-update is on, e.g. an interval of 3600000 ms
            // sets the next run one hour from now.
            if (updateType == 1 || updateType == 3 || updateType == 0) {
                scheduled = settings.isAutoUpdate();
                if (scheduled) {
                    interval = settings.getUpdateInterval();
                    scheduleUpdate(System.currentTimeMillis() + interval);
                }
            }
        }

        updateWidgets();

        boolean connected = true;
        synchronized (LOCK) {
            if (!running) {
                // Start update thread
                boolean connectionRequired = settings.isWifiOnly();
                // Types 1 and 3 skip the Wi-Fi-only requirement.
                if (updateType == 1 ||
                        updateType == 3) {
                    connectionRequired = false;
                }

                connected = LocationHelper.checkConnection(this, connectionRequired);
                if (connected) {
                    try {
                        // Set before the thread starts, inside the lock, so a concurrent start
                        // sees it and does not launch a second worker.
                        running = true;
                        new Thread(this).start();
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Failed to start weather update thread.");
                        connected = false;
                    }
                } else {
                    Log.d(LOG_TAG, "No network connection (" + connectionRequired + ").");
                }
            }
        }

        // Stop service if the update thread was not started
        if (!connected) {
            // Queued ids stay in pending and are picked up by the next worker that starts.
            stopSelf();
        }
    }

    /**
     * Records the newest start id; with no worker running, the service stops for this id at once.
     */
    private void finishStart(final int startId) {
        synchronized (LOCK) {
            lastStartId = startId;
            if (!running) {
                stopSelf(startId);
            }
        }
    }

    private void enqueue(final String id) {
        synchronized (LOCK) {
            if (id != null && !pending.contains(id)) {
                pending.add(id);
            }
        }
    }

    private void enqueueAll(final List ids) {
        synchronized (LOCK) {
            if (ids != null) {
                for (String id : (List<String>) ids) {
                    if (!pending.contains(id)) {
                        pending.add(id);
                    }
                }
            }
        }
    }

    private boolean hasPending() {
        synchronized (LOCK) {
            final boolean contains = !pending.isEmpty();
            // Clearing running in the same lock as the empty check means an id queued afterwards
            // finds no worker and starts a new thread, so no id is left unprocessed.
            if (!contains) {
                running = false;
                finishedStartId = lastStartId;
            }
            return contains;
        }
    }

    /**
     * Returns null on an empty queue; run only calls it after hasPending returned true, and only
     * one worker drains the queue.
     */
    private String dequeue() {
        synchronized (LOCK) {
            String id = null;
            if (pending.peek() != null) {
                id = (String) pending.poll();
            }
            return id;
        }
    }

    public void run() {
        Log.d(LOG_TAG, "Updating weather...");
        while (hasPending()) {
            final String id = dequeue();

            // Retrieve cached data about the location
            boolean updateSucceeded = false;
            // Points the cache at this location so the key, provider, units and coordinates below
            // are read for it.
            cache.setLocation(id);
            String key = cache.getLocationKey();
            // 0 selects the basic updater, 1 the extended one with locationCode, and 2 the
            // forecast one with city, country and apiKey; any other value leaves updateSucceeded
            // false.
            int weather_provider = cache.getInt("weather_provider", 0);
            // Perform update
            try {
                if (weather_provider == 0) {
                    final BasicWeatherUpdater updater = new BasicWeatherUpdater(this, key,
                            cache.getUnits());
                    updateSucceeded = updater.update();
                } else if (weather_provider == 1) {
                    final ExtendedWeatherUpdater updater = new ExtendedWeatherUpdater(this, key, cache.getUnits(), locationCode);
                    // Use stored coordinates when available
                    if (cache.hasCoordinates()) {
                        updater.setCoordinates(cache.getLatitude(),
                                cache.getLongitude());
                    }

                    updateSucceeded = updater.update();
                } else if (weather_provider == 2) {
                    final ForecastWeatherUpdater updater = new ForecastWeatherUpdater(this, key, cache.getUnits(), cityName, countryCode, apiKey);

                    // Use stored coordinates when available
                    if (cache.hasCoordinates()) {
                        updater.setCoordinates(cache.getLatitude(),
                                cache.getLongitude());
                    }

                    updateSucceeded = updater.update();
                }
            } catch (Exception e) {
                updateSucceeded = false;
            }

            // Time and result are stored even when the update failed.
            cache.putLong("last_refresh", System.currentTimeMillis());
            cache.putBoolean("last_refresh_result", updateSucceeded);
            if (!updateSucceeded) {
                Log.w(LOG_TAG, "Weather update failed.");
            }
        }

        // Runs on the handler's thread, the one that constructed the service, not on this worker.
        handler.post(new UpdateFinishedRunnable(this));
        stopSelf(finishedStartId);
    }
}
