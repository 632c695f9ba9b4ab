/*
 * Gets one location fix, stores it in the weather cache and starts reverse geocoding. startUpdate
 * runs on every start request and registers this service as a listener on the GPS or network
 * provider. It also posts a timeout task on the shared static handler. handleLocation stores each
 * fix, and on an accurate one it cancels the timeout and launches ReverseGeocodeTask.
 * useLastKnownLocation is the fallback when registration fails. The handler, the timeout task, the
 * geocode task and the start time are static, so a new start can cancel work left by an earlier
 * instance. onDestroy removes the listener and starts the service class again with the same update
 * type.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ixrazo.commons.util.AppSetup;
import com.ixrazo.fancywidgets.data.Settings;
import com.ixrazo.fancywidgets.data.WeatherCache;

public abstract class UpdateLocationServiceBase extends Service implements LocationListener {
	
	private static final Handler handler = new Handler();
	private static Runnable timeoutTask = null;
	private static ReverseGeocodeTask geocodeTask = null;
	/**
	 * Time of the last accepted start, compared against a 300,000 ms (5 minute) window in
	 * startUpdate.
	 */
	private static long lastStartTime = 0;
	private static Object lock = new Object();

	protected Context context = null;
	Settings settings = null;
	WeatherCache cache = null;

	private LocationManager locationManager = null;	
	private int updateType = 0;
	private long locationTimeoutMs = 0;
	private boolean useGps = false;
	private boolean running = false;

	protected abstract Context getContext();
	protected abstract Settings getSettings();
	protected abstract Class getServiceClass();
	protected abstract Class getReceiverClass();

	private void startUpdate(Intent intent) {

		// Check if a previous update is already being performed.
		// Terminate the service if it's too close or a previous update has been running for too long.
		synchronized(lock) {
			// A start is skipped only while this instance is running and its last start was under
			// 5 minutes ago; for example, a repeat at +2 minutes returns, while one at +6 minutes
			// proceeds and restarts the request.
			if (this.running && lastStartTime + 300000L > System.currentTimeMillis()) {
				Log.d("UpdateLocationService", "Update location service already running.");
				return;
			}
			this.running = true;
			lastStartTime = System.currentTimeMillis();
		}

		try {
			if (intent != null) {
				this.updateType = intent.getIntExtra("update_type", 0);
			}

			// Update type 0 waits up to 60,000 ms for a fix; every other type waits 10,000 ms.
			this.locationTimeoutMs = (this.updateType == 0) ? 60000 : 10000;

			// Before replacing the timeout task, pending location updates and the queued timeout
			// are removed, so an older timeout cannot fire against the new request.
			if (timeoutTask == null) {
				timeoutTask = new LocationTimeoutTask(this);
			} else {
				this.stopLocationUpdates();
				handler.removeCallbacks(timeoutTask);
				timeoutTask = new LocationTimeoutTask(this);
			}

			if (geocodeTask != null) {
				geocodeTask.cancel(true);
			}

			// When my-location is off or no location manager is obtained, control falls through to
			// stopSelf.
			if (cache.isMyLocationEnabled()) {
				try {
					this.locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
				} catch (Exception e) {
					this.locationManager = null;
					Log.w("UpdateLocationService", "Could not initialize location manager.");
				}
				if (this.locationManager != null) {
					this.useGps = cache.isGpsEnabled();
					// GPS is used only when the cache enables it and LocationHelper reports the
					// provider enabled; any exception during the check falls back to the network
					// provider.
					if (this.useGps) {
						try {
							if (LocationHelper.isProviderEnabled(this, LocationManager.GPS_PROVIDER) == false) {
								this.useGps = false;
							}
						} catch (Exception e) {
							this.useGps = false;
						}
					}

					// A minimum time and distance of 0 ask for every update, and the posted
					// timeout bounds the wait; returning here keeps the service alive until a fix
					// or the timeout.
					try {
						if (this.useGps) { 
							this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
						} else {
							this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
						}
						handler.postDelayed(timeoutTask, this.locationTimeoutMs);
						return;
					} catch (Exception e) {
						Log.w("UpdateLocationService", "Could not register location listener.");
						this.useLastKnownLocation();
						return;
					}
				} else {
					Log.w("UpdateLocationService", "Location manager not available.");
				}
			}
		} catch (Exception e) {
			// Do nothing
		}

		this.stopSelf();
	}	

	/**
	 * Returns true only when reverse geocoding was started, which useLastKnownLocation uses to
	 * decide whether to stop the service.
	 */
	private boolean handleLocation(Location location) {

		if (location == null) {
			return false;
		}

		try {
			float accuracy = location.getAccuracy();
			float latitude = (float)location.getLatitude();
			float longitude = (float)location.getLongitude();

			// Coordinates are stored even when the accuracy test below rejects the fix.
			cache.setLocation(latitude, longitude);
			Log.d("UpdateLocationService", 
					"Location update: " + Float.toString(latitude) + ", " + 
					Float.toString(longitude) + " +/-" + location.getAccuracy());

			// Accuracy is in metres; a fix at 1,200 m starts geocoding, while one at 6,000 m
			// leaves the listener waiting for a better fix or the timeout.
			if (accuracy >= 0 && accuracy < 5000) {
				handler.removeCallbacks(timeoutTask);
				geocodeTask = new ReverseGeocodeTask(this);
				try {
					geocodeTask.execute();
					return true;
				} catch (Exception e) {
					Log.w("UpdateLocationService", "Failed to start reverse geocoding task.");
				}
			}
		} catch (Exception e) {
			// Do nothing
		}

		return false;
	}

	/**
	 * Builds "locality, admin area, country", dropping an admin area equal to the locality
	 * (ignoring case) and a country named USA or United States. With forSearch, the postal code is
	 * returned when the country was dropped or is missing; for example, Springfield, Illinois,
	 * United States, 62701 gives "62701". If the postal code is null, the built text is returned
	 * instead, and any exception returns null.
	 */
	static String formatAddress(Address address, boolean forSearch) {

		if (address == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		String s = null;

		try {
			if (forSearch) {
				s = address.getPostalCode();
			}
			if (address.getLocality() != null) {
				sb.append(address.getLocality());
			}
			if (address.getAdminArea() != null
					&& ! address.getAdminArea().equalsIgnoreCase(address.getLocality())) {
				// A comma separator is added only when an earlier part is already in the builder.
				if (! sb.toString().equalsIgnoreCase("")) {
					sb.append(", ").append(address.getAdminArea());
				} else {
					sb.append(address.getAdminArea());
				}
			}
			if (address.getCountryName() != null 
					&& !address.getCountryName().equalsIgnoreCase("USA")
					&& !address.getCountryName().equalsIgnoreCase("United States")) {
				if (! sb.toString().equalsIgnoreCase("")) {
					sb.append(", ").append(address.getCountryName());
				} else {
					sb.append(address.getCountryName());
				}
				// remove zip code if the address is not in USA.
				if (forSearch) {
					// For a country outside the US the built text replaces the postal code, so
					// search uses place names.
					s = sb.toString();
				}
			}

			if (s == null) {
				s = sb.toString();
			}
		} catch (Exception e) {
			return null;
		}

		return s;
	}


	/**
	 * Tries the network provider's last fix first and the GPS fix only when GPS was chosen. The
	 * service stops unless handleLocation started geocoding.
	 */
	final void useLastKnownLocation() {

		try {
			if (this.locationManager != null)
			{
				Location location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location == null && this.useGps) {
					location = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}

				if (location != null) {
					Log.d("UpdateLocationService", "Use last location fix.");
					if (this.handleLocation(location)) {
						return;
					}
				}
			}
		} catch (Exception e) {
			// Do nothing
		}

		this.stopSelf();
	}


	final void stopLocationUpdates() {
		if (this.locationManager != null) { 
			this.locationManager.removeUpdates(this);
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.context = this.getContext();

		this.settings = this.getSettings();
		AppSetup.applyLanguage(this, settings.getLanguage());

		this.cache = new WeatherCache(this);
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The restart intent carries the current update_type and uses the context obtained from
		// getContext in onCreate.
		this.stopLocationUpdates();

		Intent intent = new Intent(context, this.getServiceClass());
		intent.putExtra("update_type", this.updateType);
		this.startService(intent);

		super.onDestroy();
	}

	/** (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		this.handleLocation(location);
	}

	/** (non-Javadoc)
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	/** (non-Javadoc)
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) {
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		this.startUpdate(intent);
	}

	/** (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startUpdate(intent);
		// With START_STICKY the system may restart the service with a null intent; startUpdate
		// then keeps the current updateType, which is 0 on a new instance.
		return START_STICKY;
	}

	/** (non-Javadoc)
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Do nothing
	}

}
