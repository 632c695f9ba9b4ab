/*
 * Provides a weather location settings screen on top of LocationBase. onCreate loads the layout,
 * fills the controls from WeatherPreferences and attaches listeners that write each change
 * straight to those preferences and set the changed flag. Turning on automatic geolocation locks
 * manual search and unlocks the GPS box. Turning on geolocation or GPS checks the matching system
 * location provider and offers to open the system location settings when it is off. Search results
 * arrive in onLocationSelected, which stores the name, coordinates and query code. On pause the
 * subclass's saveSettings runs only when the changed flag is set.
 */
package com.ixrazo.fancywidgets.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.weather.LocationResult;

/**
 * Subclasses supply the provider setup, the save step, and the two activity classes that the alias
 * and locations buttons open.
 */
public abstract class LocationSettingsBase extends LocationBase implements View.OnClickListener {

    /**
     * Created in onCreate. Every listener writes through it at once, so onPause only has to
     * trigger saveSettings.
     */
    private WeatherPreferences weatherSettings = null;

    private Spinner geocoderSpinner = null;
    private EditText locationText = null;
    private ImageButton searchButton = null;
    private CheckBox geolocationCheck = null;
    private CheckBox gpsCheck = null;
    private Button aliasButton = null;
    private Button locationsButton = null;

    /**
     * Set by each user edit and by each location or provider selection. onPause reads and clears
     * it, and onResume clears it, so only edits made while the screen is visible lead to
     * saveSettings.
     */
    private boolean changed = false;

    /**
     * Mirrors the geocoder spinner position and is written to preferences as a string whenever the
     * user picks an item.
     */
    private int geocoderIndex;

    /**
     * Called in onCreate before setContentView, so implementations cannot use this screen's views
     * yet.
     */
    public abstract void configureProvider();

    public abstract void saveSettings();

    public abstract Class<?> getLocationsActivityClass();

    public abstract Class<?> getAliasActivityClass();

    /**
     * Fetched lazily by initLocationManager and left null if the system service could not be
     * obtained. Every caller checks for null first.
     */
    private LocationManager locationManager = null;

    /**
     * Geolocation and manual search exclude each other. With geolocation on, the geocoder spinner
     * and GPS box are enabled and the text field and search button are locked; with it off, the
     * reverse holds. Focusability and the cursor are switched as well, so the locked text field
     * cannot be edited by touch.
     */
    private void setControlsEnabled(boolean geolocationEnabled) {
        geocoderSpinner.setEnabled(geolocationEnabled);
        locationText.setCursorVisible(!geolocationEnabled);
        locationText.setFocusable(!geolocationEnabled);
        locationText.setFocusableInTouchMode(!geolocationEnabled);
        locationText.setEnabled(!geolocationEnabled);
        searchButton.setEnabled(!geolocationEnabled);
        gpsCheck.setEnabled(geolocationEnabled);
    }

    @Override
    public void onClick(View v) {
        // A blank query only shows a toast, so searchLocations in LocationBase is reached only
        // with non-empty text.
        if (v == searchButton) {
            String queryTxt = locationText.getText().toString();
            // isEmpty does not trim, so a query made only of spaces is still passed to
            // searchLocations.
            if (TextUtils.isEmpty(queryTxt)) {
                Toast.makeText(LocationSettingsBase.this,
                        R.string.empty_location_msg, Toast.LENGTH_SHORT).show();
            } else {
                searchLocations(queryTxt);
            }
        } else if (v == locationsButton) {
            final Intent intent = new Intent(LocationSettingsBase.this,
                    getLocationsActivityClass());
            startActivity(intent);
        } else if (v == aliasButton) {
            final Intent intent = new Intent(LocationSettingsBase.this,
                    getAliasActivityClass());
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        // Runs before setContentView and before setupProviderSpinner, so any provider state the
        // subclass prepares is in place when the spinner is filled.
        configureProvider();

        setContentView(R.layout.location_config);

        weatherSettings = new WeatherPreferences(this);

        // providerSpinner is a LocationBase field and must be assigned before setupProviderSpinner
        // is called below.
        providerSpinner = (Spinner) findViewById(R.id.weather_provider);
        geocoderSpinner = (Spinner) findViewById(R.id.geocoder);
        locationText = (EditText) findViewById(R.id.txt_location);
        searchButton = (ImageButton) findViewById(R.id.btn_search);
        geolocationCheck = (CheckBox) findViewById(R.id.geolocation);
        gpsCheck = (CheckBox) findViewById(R.id.use_gps);
        aliasButton = (Button) findViewById(R.id.btn_alias);
        aliasButton.setOnClickListener(this);
        locationsButton = (Button) findViewById(R.id.btn_locations);
        locationsButton.setOnClickListener(this);

        locationText.setText(weatherSettings.getLocation());

        setupProviderSpinner();

        // A stored value other than 1 or 2 selects the first entry. For example, a stored 5 shows
        // position 0, while geocoderIndex keeps 5 until the user picks an item.
        geocoderIndex = weatherSettings.getGeocoder();
        if (geocoderIndex == 1) {
            geocoderSpinner.setSelection(1, true);
        } else if (geocoderIndex == 2) {
            geocoderSpinner.setSelection(2, true);
        } else {
            geocoderSpinner.setSelection(0, true);
        }

        // The listener is attached after the initial setSelection call. Each selection marks the
        // screen changed and stores the new position.
        geocoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                changed = true;
                geocoderIndex = geocoderSpinner.getSelectedItemPosition();
                weatherSettings.setGeocoder(String.valueOf(geocoderIndex));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        searchButton.setOnClickListener(this);
        // Both checkboxes are restored before their listeners are attached, so restoring them
        // neither sets changed nor opens the provider dialogs.
        geolocationCheck.setChecked(weatherSettings.isGeolocationEnabled());
        gpsCheck.setChecked(weatherSettings.isUsingGps());
        // Applies the enable and disable rules once for the restored state, because the
        // geolocation listener is not attached yet.
        setControlsEnabled(geolocationCheck.isChecked());

        geolocationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed = true;
                weatherSettings.setGeolocationEnabled(isChecked);
                setControlsEnabled(isChecked);
                if (isChecked) {
                    initLocationManager();
                    if (locationManager != null) {
                        // Failures from isProviderEnabled are swallowed, so a provider that cannot
                        // be queried never blocks the checkbox change; no dialog is shown in that
                        // case.
                        try {
                            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                showNetworkDisabledDialog();
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        });

        gpsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed = true;
                weatherSettings.setUseGps(isChecked);
                if (isChecked) {
                    // Enabling GPS fetches the manager if it is still missing and checks the GPS
                    // provider the same way the geolocation box checks the network provider.
                    initLocationManager();
                    if (locationManager != null) {
                        try {
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                showGpsDisabledDialog();
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        });
    }

    /**
     * Saving only when something changed avoids a save when the user merely opens and leaves the
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (changed) {
            saveSettings();
            changed = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any earlier edits were already handled by the preceding onPause, so the flag starts
        // fresh for this visible period.
        changed = false;
        initLocationManager();
        if (locationManager != null) {
            // At most one dialog appears per resume: if the network provider is off, the method
            // returns before the GPS check.
            if (geolocationCheck.isChecked()) {
                try {
                    if (!WidgetUtils.isLocationProviderEnabled(this, LocationManager.NETWORK_PROVIDER)) {
                        showNetworkDisabledDialog();
                        return;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            if (gpsCheck.isChecked()) {
                try {
                    if (!WidgetUtils.isLocationProviderEnabled(this, LocationManager.GPS_PROVIDER)) {
                        showGpsDisabledDialog();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Does nothing once a manager is held. On failure it logs and leaves the field null, so the
     * next call tries again.
     */
    private void initLocationManager() {
        if (locationManager == null) {
            try {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            } catch (Exception e) {
                locationManager = null;
                Log.w("LocationSettingsActivity",
                        "Could not initialize location manager.");
            }
        }
    }

    /**
     * Yes opens the system location source settings in a new task, and shows a toast if no
     * activity can handle that intent. No just cancels the dialog.
     */
    private void showNetworkDisabledDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                LocationSettingsBase.this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.geolocation_title);
        builder.setMessage(R.string.network_disabled_msg);
        builder.setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(LocationSettingsBase.this,
                                    R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder.setNegativeButton(R.string.btn_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Same behaviour as showNetworkDisabledDialog, with the GPS message instead of the network
     * one.
     */
    private void showGpsDisabledDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                LocationSettingsBase.this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.geolocation_title);
        builder.setMessage(R.string.gps_disabled_msg);
        builder.setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(LocationSettingsBase.this,
                                    R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    protected final void onLocationSelected(LocationResult result) {
        final String location = result.name;
        if (!TextUtils.isEmpty(location)) {
            changed = true;
            weatherSettings.setLocation(location);
            weatherSettings.setCoordinates(result.latitude, result.longitude);
            weatherSettings.setQuery(result.code);
            locationText.setText(location);
            Toast.makeText(this, R.string.set_location_success_msg,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected final void selectProvider(LocationBase.Provider provider) {
        super.selectProvider(provider);
        weatherSettings.setProvider(String.valueOf(providers));
        changed = true;
    }
}
